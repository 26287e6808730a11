/*
 * Checks KeyValueItem's JSON round trip and its sort by value. An AttributedItem writes only its
 * key and value, so it compares equal to a plain KeyValueItem read back from that JSON.
 */
package lorrevel.corelib.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class KeyValueItemTest {
	@Test
	public void jsonRoundTripLeavesAttributesOut() throws Exception {
		AttributedItem item = new AttributedItem();
		item.setKey("key1");
		item.setValue("Value");
		item.setAttribute("color", "red");
		JSONObject json = item.toJson();
		// Two fields: the key and the value, with the color attribute left out.
		assertEquals(2, json.length());
		assertFalse(json.has("color"));

		KeyValueItem back = new KeyValueItem();
		back.fromJson(new JSONObject(json.toString()));
		assertEquals("key1", back.getKey());
		assertEquals("Value", back.getValue());
		// An AttributedItem and a plain KeyValueItem compare equal here, with the attribute
		// playing no part.
		assertEquals(item, back);
	}

	@Test
	public void sortByValueIsCaseSensitive() {
		List<KeyValueItem> items = new ArrayList<>(Arrays.asList(new KeyValueItem("1", "b"),
				new KeyValueItem("2", "B"), new KeyValueItem("3", "a")));
		KeyValueItem.sortByValue(items);
		// Uppercase sorts before lowercase, so "B" comes before "a" and "b"; the list prints each
		// item's value.
		assertEquals("[B, a, b]", items.toString());
	}
}
