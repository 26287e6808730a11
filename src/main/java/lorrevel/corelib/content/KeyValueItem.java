/*
 * Holds a string key and a string display value and round-trips them through a JSONObject with the
 * fields key and value. Equality and hashCode use only the key, so two items with the same key but
 * different values are equal. toString and sortByValue work on the value instead.
 */
package lorrevel.corelib.content;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValueItem implements JsonConvertible {
	private String key;

	private String value;

	public KeyValueItem() {
	}
	
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject();
		// org.json drops a field that is put with null, so fromJson's getString would then throw
		// JSONException for it.
		o.put("key", key);
		o.put("value", value);
		return o;
	}


	@Override
	public void fromJson(JSONObject o) throws JSONException {
		key = o.getString("key");
		value = o.getString("value");
	}


	public static void sortByValue(List<KeyValueItem> collection) {
		Collections.sort(collection,
				new Comparator<KeyValueItem>() {
					@Override
					public int compare(KeyValueItem lhs, KeyValueItem rhs) {
						// A null value on either side throws NullPointerException during the sort.
						return lhs.getValue().compareTo(rhs.getValue());
					}
				});
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (!(o instanceof KeyValueItem)) return false;
		return Objects.equals(key, ((KeyValueItem) o).key);
	}

	@Override
	public int hashCode() {
		return key == null ? 0: key.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}

	public KeyValueItem(String key, String value) {
		super();
		this.key = key;
		this.value = value;
	}


	
}
