/*
 * Builds log tags by adding a fixed prefix to a class's simple name and cutting the result to 23
 * characters.
 */
package com.bribetor.util;

/**
 * 日志工具类
 */
public class LogUtils {

	private static final String LOG_PREFIX = "nma_";
	/** Android 日志标签的最大长度 */
	private static final int MAX_LOG_TAG_LENGTH = 23;

	/**
	 * 以类名生成日志标签，如 CalendarHelper 得到 "nma_CalendarHelper"
	 */
	public static String makeLogTag(Class<?> cls) {
		String tag = LOG_PREFIX + cls.getSimpleName();
		// Example: a 30-character tag keeps only its first 23 characters.
		return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
	}
}
