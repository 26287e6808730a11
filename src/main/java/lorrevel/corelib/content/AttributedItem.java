/*
 * Adds to KeyValueItem a map of named attributes of any type; they take no part in JSON, equality
 * or hashing.
 */
package lorrevel.corelib.content;

import java.util.HashMap;
import java.util.Map;

public class AttributedItem extends KeyValueItem {

	final private Map<String, Object> attributes = new HashMap<String, Object>();
	
	public Object getAttribute(String name) {
		return attributes.get(name);
	}
	
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}


}
