/*
 * Wraps org.json lookups so that parse or lookup failures print a stack trace and return a
 * fallback instead of throwing: null for objects and arrays, 0 for doubles, "" for strings, and an
 * empty list from parseJsonArray. The String-taking methods parse the whole text on every call, so
 * reading several keys from one document costs one parse per key. The "2" variants and the array
 * helpers take an already parsed JSONObject or JSONArray instead. Callers cannot tell a missing
 * key from a stored 0 or "" value.
 */
package com.galretra.utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json工具类
 *
 */
public class JsonUtils {
	/**
	 * 从一个json字符串中获得一个jsonObject
	 *
	 * @param json
	 *            字符串
	 * @return json对象
	 */
	public static JSONObject newJsonObject(String json) {
		// Stays null if the text is not a JSON object, so callers must null-check the result.
		JSONObject jo = null;
		try {
			jo = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	/**
	 * 从json字符串中提取key对应的jsonobject值
	 *
	 * @param json
	 * @param key
	 * @return
	 */
	public static JSONObject getJsonObj(String json, String key) {
		JSONObject jo = null;
		JSONObject rjo = null;

		try {
			jo = new JSONObject(json);
			// getJSONObject throws when the key is absent or its value is not an object, and both
			// cases return null.
			rjo = jo.getJSONObject(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rjo;
	}

	public static JSONObject getJsonObj2(JSONObject jo, String key) {
		JSONObject rjo = null;

		try {
			rjo = jo.getJSONObject(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rjo;
	}

	/**
	 * Reports presence without throwing, unlike the getters.
	 */
	public static boolean hasKey(JSONObject jo, String key) {
		return jo.has(key);
	}

	/**
	 * 从一个json string中提取出来一个key对应的double值
	 *
	 * @param json
	 * @param key
	 * @return
	 */
	public static double getJsonDouble(String json, String key) {
		// 0 comes back both when the key is missing and when it really holds 0.
		double ret = 0;

		try {
			JSONObject jo = new JSONObject(json);
			ret = jo.getDouble(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static double getJsonDouble2(JSONObject jo, String key) {
		double ret = 0;

		try {
			ret = jo.getDouble(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * 从一个json string中提取出一个key对应的字符串
	 *
	 * @param json
	 * @param key
	 * @return
	 */
	public static String getJsonString(String json, String key) {
		// The empty default is returned only when parsing or the lookup throws.
		String ret = "";

		try {
			JSONObject jo = new JSONObject(json);
			ret = jo.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static String getJsonString2(JSONObject jo, String key) {
		String ret = "";

		try {
			ret = jo.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static JSONArray getJsonArray(JSONObject jo, String key) {
		JSONArray ja = null;

		try {
			ja = jo.getJSONArray(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ja;
	}

	public static JSONObject getJsonArrayItem2(JSONArray ja, int i) {
		JSONObject jo = null;

		try {
			jo = ja.getJSONObject(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jo;
	}

	/**
	 * Combines getJsonArrayItem2 and getJsonString2 in one try, so an index out of range, a
	 * non-object element or a missing key all yield "".
	 */
	public static String getJsonArrayItem(JSONArray ja, int i, String key) {
		String ret = "";
		try {
			JSONObject jo = ja.getJSONObject(i);
			ret = jo.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 解析一个JSON数组数据,由ArrayList<String>返回
	 *
	 * @param json
	 * @param key
	 * @return
	 */
	public static ArrayList<String> parseJsonArray(String json, String key) {
		// Returned even when parsing fails, so callers get an empty list rather than null.
		ArrayList<String> al = new ArrayList<String>();
		JSONArray ja = null;
		try {
			JSONObject jo = new JSONObject(json);
			ja = jo.getJSONArray(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (ja == null) {
			return al;
		}
		for (int i = 0; i < ja.length(); i++) {
			try {
				// A failing element is skipped and the loop continues, so the list can be shorter
				// than the array.
				al.add(ja.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return al;
	}

}
