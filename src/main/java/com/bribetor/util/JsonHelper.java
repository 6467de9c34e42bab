/*
 * Serializes lists of maps to JSON strings with one shared Jackson ObjectMapper.
 */
package com.bribetor.util;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * json 转换工具类
 */
public class JsonHelper {

	/**
	 * Both methods use this single mapper, and nothing here changes its configuration after it is
	 * created.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * 列表转为 json 字符串
	 */
	public static String listToJson(List<Map<String, String>> list) throws IOException {
		return MAPPER.writeValueAsString(list);
	}

	/**
	 * Map 列表（如日程）转为 json 字符串
	 */
	@SuppressWarnings("rawtypes")
	public static String listToJsonMap(List<Map> list) throws IOException {
		return MAPPER.writeValueAsString(list);
	}
}
