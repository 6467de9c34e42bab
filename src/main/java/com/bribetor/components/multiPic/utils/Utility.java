/*
 * Parses JSON text into an instance of the given class through one shared Jackson ObjectMapper;
 * parse errors are thrown to the caller.
 */
package com.bribetor.components.multiPic.utils;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 上传应答的解析
 */
public class Utility {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * JSON 文本转为对象, 如 Map.class
	 */
	public static Object stringToObject(String json, Class<?> clazz) throws Exception {
		return MAPPER.readValue(json, clazz);
	}
}
