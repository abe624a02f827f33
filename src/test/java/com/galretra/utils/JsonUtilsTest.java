/*
 * Checks JsonUtils helpers, most of which come in pairs: the plain form takes JSON text and the
 * form ending in 2 takes an already parsed JSONObject. They are tried on one sample document, then
 * on bad text, missing keys and wrong types.
 */
package com.galretra.utils;

import static org.junit.Assert.*;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {
	private static final String JSON = "{\"name\":\"galretra\",\"score\":9.5,\"inner\":{\"k\":\"v\"},"
			+ "\"list\":[\"a\",\"b\"],\"items\":[{\"k\":\"x\"},3]}";

	@Test
	public void valuesFromGoodJson() {
		JSONObject jo = JsonUtils.newJsonObject(JSON);
		assertEquals("galretra", jo.optString("name"));
		assertEquals("v", JsonUtils.getJsonObj(JSON, "inner").optString("k"));
		assertEquals("v", JsonUtils.getJsonObj2(jo, "inner").optString("k"));
		assertTrue(JsonUtils.hasKey(jo, "score"));
		assertFalse(JsonUtils.hasKey(jo, "missing"));
		assertEquals(9.5, JsonUtils.getJsonDouble(JSON, "score"), 0);
		assertEquals(9.5, JsonUtils.getJsonDouble2(jo, "score"), 0);
		assertEquals("galretra", JsonUtils.getJsonString(JSON, "name"));
		// A number read as a string gives its text form, "9.5".
		assertEquals("9.5", JsonUtils.getJsonString2(jo, "score"));
		JSONArray items = JsonUtils.getJsonArray(jo, "items");
		// Index 0 of items is an object; getJsonArrayItem2 returns it, and getJsonArrayItem reads
		// its key k.
		assertEquals("x", JsonUtils.getJsonArrayItem2(items, 0).optString("k"));
		assertEquals("x", JsonUtils.getJsonArrayItem(items, 0, "k"));
		assertEquals(List.of("a", "b"), JsonUtils.parseJsonArray(JSON, "list"));
	}

	@Test
	public void badTextAndMissingKeys() {
		JSONObject jo = JsonUtils.newJsonObject(JSON);
		// Failures give a neutral value instead of throwing: null for objects and arrays, 0 for
		// doubles, an empty string for strings, and an empty list from parseJsonArray.
		assertNull(JsonUtils.newJsonObject("not json"));
		assertNull(JsonUtils.getJsonObj("not json", "inner"));
		assertNull(JsonUtils.getJsonObj(JSON, "missing"));
		// Wrong types count as missing: a string value is not an object, and a string asked for as
		// a double gives 0.
		assertNull(JsonUtils.getJsonObj2(jo, "name"));
		assertEquals(0, JsonUtils.getJsonDouble("not json", "score"), 0);
		assertEquals(0, JsonUtils.getJsonDouble2(jo, "name"), 0);
		assertEquals("", JsonUtils.getJsonString("not json", "name"));
		assertEquals("", JsonUtils.getJsonString2(jo, "missing"));
		assertNull(JsonUtils.getJsonArray(jo, "inner"));
		JSONArray items = JsonUtils.getJsonArray(jo, "items");
		// Item 1 is the number 3, not an object, and index 5 is past the end of the array.
		assertNull(JsonUtils.getJsonArrayItem2(items, 1));
		assertEquals("", JsonUtils.getJsonArrayItem(items, 5, "k"));
		assertTrue(JsonUtils.parseJsonArray("not json", "list").isEmpty());
		assertTrue(JsonUtils.parseJsonArray(JSON, "missing").isEmpty());
	}
}
