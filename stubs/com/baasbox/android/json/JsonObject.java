// Stands in for the BaasBox Android SDK and server: JSON object.
package com.baasbox.android.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LinkedHashMap keeps the keys in insertion order for toString. Each typed getter goes through
 * as(), which passes null and throws JsonException on any other type. parse maps org.json values
 * across, turning Integer into Long and NULL into null.
 */
public class JsonObject {
	final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public JsonObject put(String name, String value) { map.put(name, value); return this; }
	public JsonObject put(String name, long value) { map.put(name, value); return this; }
	public JsonObject put(String name, boolean value) { map.put(name, value); return this; }
	public JsonObject put(String name, JsonObject value) { map.put(name, value); return this; }
	public JsonObject put(String name, JsonArray value) { map.put(name, value); return this; }

	/** Any value the parser or the server yields (String, Long, Double, Boolean, JsonObject, JsonArray, null). */
	public JsonObject putValue(String name, Object value) { map.put(name, value); return this; }
	public Object get(String name) { return map.get(name); }

	static <T> T as(Object o, Class<T> c, String name) {
		if (o == null || c.isInstance(o)) return c.cast(o);
		throw new JsonException(name + " is not a " + c.getSimpleName());
	}

	public String getString(String name) { return as(map.get(name), String.class, name); }
	public JsonObject getObject(String name) { return as(map.get(name), JsonObject.class, name); }
	public JsonArray getArray(String name) { return as(map.get(name), JsonArray.class, name); }
	public Boolean getBoolean(String name) { return as(map.get(name), Boolean.class, name); }
	public boolean getBoolean(String name, boolean otherwise) {
		Boolean b = as(map.get(name), Boolean.class, name);
		return b == null ? otherwise : b;
	}
	public Integer getInt(String name) {
		Number n = as(map.get(name), Number.class, name);
		return n == null ? null : n.intValue();
	}
	public int getInt(String name, int otherwise) {
		Integer i = getInt(name);
		return i == null ? otherwise : i;
	}
	public long getLong(String name, long otherwise) {
		Number n = as(map.get(name), Number.class, name);
		return n == null ? otherwise : n.longValue();
	}
	public boolean contains(String name) { return map.containsKey(name); }
	public boolean isNull(String name) { return map.containsKey(name) && map.get(name) == null; }
	public Object remove(String name) { return map.remove(name); }

	/** A deep copy. */
	public JsonObject copy() {
		JsonObject o = new JsonObject();
		for (Map.Entry<String, Object> e : map.entrySet()) o.map.put(e.getKey(), copyOf(e.getValue()));
		return o;
	}

	static Object copyOf(Object v) {
		return v instanceof JsonObject ? ((JsonObject) v).copy() : v instanceof JsonArray ? ((JsonArray) v).copy() : v;
	}

	/** Parses JSON text (an object, array or plain value). */
	public static Object parse(String text) {
		try {
			return fromOrg(new org.json.JSONTokener(text).nextValue());
		} catch (org.json.JSONException e) {
			throw new JsonException(e.getMessage());
		}
	}

	static Object fromOrg(Object o) throws org.json.JSONException {
		if (o instanceof org.json.JSONObject) {
			org.json.JSONObject j = (org.json.JSONObject) o;
			JsonObject r = new JsonObject();
			for (java.util.Iterator<String> it = j.keys(); it.hasNext(); ) {
				String k = it.next();
				r.map.put(k, fromOrg(j.get(k)));
			}
			return r;
		}
		if (o instanceof org.json.JSONArray) {
			org.json.JSONArray j = (org.json.JSONArray) o;
			JsonArray r = new JsonArray();
			for (int i = 0; i < j.length(); i++) r.list.add(fromOrg(j.get(i)));
			return r;
		}
		if (o == org.json.JSONObject.NULL) return null;
		if (o instanceof Integer) return ((Integer) o).longValue();
		return o;
	}

	/**
	 * Only Strings are quoted. Any other value, null included, is appended by its toString, so
	 * nested objects and arrays serialize recursively and a missing value prints as null.
	 */
	static void write(StringBuilder sb, Object v) {
		if (v instanceof String) {
			sb.append('"');
			for (char c : ((String) v).toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		} else sb.append(v);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (sb.length() > 1) sb.append(',');
			write(sb, e.getKey());
			sb.append(':');
			write(sb, e.getValue());
		}
		return sb.append('}').toString();
	}
}
