/*
 * Turns org.json objects and arrays into trees of Dictionary and Object[], recursing so nested
 * values at every level are converted too, while other values stay as get returned them.
 */
package org.godotengine.godot.utils;

import java.util.Iterator;

import org.godotengine.godot.Dictionary;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDScriptBindingUtils {

	public static final Object[] EMPTY_PARAMS = new Object[0];

	public static Dictionary jsonToDictionary(JSONObject json) throws JSONException {
		Dictionary map;
		// JSONObject.NULL gives an empty Dictionary instead of being iterated.
		if (json == JSONObject.NULL)
			map = new Dictionary();
		else {
			map = new Dictionary();
			Iterator<String> keysItr = json.keys();
			while (keysItr.hasNext()) {
				String key = keysItr.next();
				Object o = json.get(key);
				// For example {"a":[1,{"b":2}]} becomes a Dictionary whose "a" holds Object[]{1,
				// Dictionary{b=2}}.
				if (o instanceof JSONArray)
					o = jsonToArray((JSONArray) o);
				else if (o instanceof JSONObject)
					o = jsonToDictionary((JSONObject)o);
				map.put(key, o);
			}
		}
		return map;
	}

	public static Object[] jsonToArray(JSONArray array) throws JSONException {
		Object[] result = new Object[array.length()];
		for (int i = 0; i < array.length(); i++) {
			Object o = array.get(i);
			if (o instanceof JSONArray)
				o = jsonToArray((JSONArray) o);
			else if (o instanceof JSONObject)
				o = jsonToDictionary((JSONObject) o);
			result[i] = o;
		}
		return result;
	}

	/**
	 * Maps null to an empty string and returns any other string unchanged.
	 */
	public static String noNullString(String str) {
		return str == null ? "" : str;
	}
}
