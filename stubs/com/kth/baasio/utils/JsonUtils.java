package com.kth.baasio.utils;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stand-in for the push SDK's JSON helper, parsing with Jackson.
 */
public class JsonUtils {
	private static final ObjectMapper mapper = new ObjectMapper();

	/** Returns null when the text does not parse into the class. */
	public static <T> T parse(String json, Class<T> c) {
		try {
			return mapper.readValue(json, c);
		} catch (Exception e) {
			return null;
		}
	}
}
