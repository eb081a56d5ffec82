/*
 * Copies every top-level key of a JSONObject, with the value exactly as get returns it, into a new
 * HashMap.
 */
package it.lordedor.driver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chiavi e valori di un oggetto JSON in una mappa. Nested objects and arrays stay JSONObject and
 * JSONArray, so their toString() is JSON that callers can parse again.
 */
public class ClassJsonHelper {

	/**
	 * An empty object gives an empty map; a JSON null arrives as the JSONObject.NULL sentinel, not
	 * as Java null.
	 */
	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, object.get(key));
		}
		return map;
	}
}
