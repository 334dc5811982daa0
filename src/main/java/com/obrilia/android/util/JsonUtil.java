/*
 * Converts between JSON text and Java objects with Gson, and reads typed values from org.json
 * objects and arrays. Each getter swallows JSONException and returns a default instead. That is
 * null for strings, objects and arrays read from a JSONObject, an empty string for a string read
 * from a JSONArray, and 0, 0.0 or false for numbers and booleans. A null json argument is not
 * handled and throws NullPointerException.
 */
package com.obrilia.android.util;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	
	/**
	 * Round-trips through the object's string form; a null object yields null without calling
	 * Gson.
	 */
	public static <T> T fromJson(JSONObject jsonObj, Class<T> typeOfT) {
		T data = null;
		if(jsonObj == null) return data;
		String jsonString = jsonObj.toString();
		data = fromJson(jsonString, typeOfT);
		return data;
	}
	
	public static <T> T fromJson(String jsonString, Class<T> typeOfT) {
		T data = null;
		// A null string returns null. Malformed text is not caught, so Gson's JsonSyntaxException
		// reaches the caller.
		if(jsonString == null) return data;
		Gson gson = new Gson();
		data = gson.fromJson(jsonString, typeOfT);
		return data;
	}
	
	/**
	 * A null object gives an empty string rather than the text "null".
	 */
	public static <T> String toJson(T obj) {
		String data = "";
		if(obj == null) return data;
		Gson gson = new Gson();
		data = gson.toJson(obj);
		return data;
	}
	
	public static String getString(JSONObject json, String key) {
		String content = null;
		try {
			content = json.getString(key);
		} catch (JSONException e) {
		}
		return content;
	}
	
	public static int getInt(JSONObject json, String key) {
		int content = 0;
		try {
			content = json.getInt(key);
		} catch (JSONException e) {
		}
		return content;
	}
	
	public static int getInt(JSONArray json, int key) {
		int content = 0;
		try {
			content = json.getInt(key);
		} catch (JSONException e) {
		}
		return content;
	}
	
	public static long getLong(JSONArray json, int key) {
		long content = 0;
		try {
			content = json.getLong(key);
		} catch (JSONException e) {
		}
		return content;
	}
	
	public static String getString(JSONArray json, int key) {
		String content = "";
		try {
			content = json.getString(key);
		} catch (JSONException e) {
		}
		return content;
	}
	
	public static boolean getBoolean(JSONObject json, String key) {
		boolean content = false;
		try {
			content = json.getBoolean(key);
		} catch (JSONException e) {
		}
		return content;
	}
	
	public static JSONArray getJSONArray(JSONObject json, String key) {
		JSONArray content = null;
		try {
			content = json.getJSONArray(key);
		} catch (JSONException e) {
		}
		return content;
	}
	
	/**
	 * Same call and default as getString(JSONObject, String).
	 */
	public static String getJSONString(JSONObject json, String key) {
		String content = null;
		try {
			content = json.getString(key);
		} catch (JSONException e) {
		}
		return content;
	}
	
	public static JSONObject getJSONObject(JSONObject json, String key) {
		JSONObject content = null;
		try {
			content = json.getJSONObject(key);
		} catch (JSONException e) {
		}
		return content;
	}
	
	public static JSONObject getJSONObject(JSONArray json, int index) {
		JSONObject content = null;
		try {
			content = json.getJSONObject(index);
		} catch (JSONException e) {
		}
		return content;
	}

	public static long getLong(JSONObject json, String key) {
		long content = 0;
		try {
			content = json.getLong(key);
		} catch (JSONException e) {
		}
		return content;
	}
	
	/**
	 * Boxed but never null here: a missing or non-numeric value yields 0.0.
	 */
	public static Double getDouble(JSONObject json, String key) {
		Double content = 0.0;
		try {
			content = json.getDouble(key);
		} catch (JSONException e) {
		}
		return content;
	}
}
