// Stands in for the BaasBox Android SDK and server: JSON array.
package com.baasbox.android.json;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of values whose typed getters cast through JsonObject.as, and whose copy and
 * toString recurse through JsonObject.copyOf and write.
 */
public class JsonArray {
	final List<Object> list = new ArrayList<Object>();

	public JsonArray add(JsonObject value) { list.add(value); return this; }
	public JsonArray add(String value) { list.add(value); return this; }
	public int size() { return list.size(); }
	public JsonObject getObject(int index) { return JsonObject.as(list.get(index), JsonObject.class, "item " + index); }
	public String getString(int index) { return JsonObject.as(list.get(index), String.class, "item " + index); }
	public boolean isArray() { return true; }

	public JsonArray copy() {
		JsonArray a = new JsonArray();
		for (Object o : list) a.list.add(JsonObject.copyOf(o));
		return a;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (Object o : list) {
			if (sb.length() > 1) sb.append(',');
			JsonObject.write(sb, o);
		}
		return sb.append(']').toString();
	}
}
