/*
 * Formats and parses dates with SimpleDateFormat, creating a new formatter on each call, and does
 * day arithmetic with Calendar. The string parsers route through convertDateTime, which returns
 * null for text it cannot parse. addDay and formatDate turn that null into an
 * IllegalArgumentException naming the input.
 */
package com.bribetor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间工具类，日期格式 yyyy-MM-dd，时间格式 yyyy-MM-dd HH:mm:ss
 */
public class TimeHelper {

	private static final String DATE_PATTERN = "yyyy-MM-dd";
	private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 当前日期，yyyy-MM-dd
	 */
	public static String getCurrentDate() {
		return new SimpleDateFormat(DATE_PATTERN).format(new Date());
	}

	/**
	 * 当前时间，yyyy-MM-dd HH:mm:ss
	 */
	public static String getCurrentTime() {
		return new SimpleDateFormat(TIME_PATTERN).format(new Date());
	}

	/**
	 * 按给定格式把字符串转为日期，无法解析时返回 null
	 */
	public static Date convertDateTime(String pattern, String str) {
		try {
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over into the
			// next unit instead of failing, and text after the matched pattern is ignored.
			return new SimpleDateFormat(pattern).parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * yyyy-MM-dd 转为日期
	 */
	public static Date convertToDate(String date) {
		return convertDateTime(DATE_PATTERN, date);
	}

	/**
	 * yyyy-MM-dd 转为日期
	 */
	public static Date parseDate(String date) {
		return convertDateTime(DATE_PATTERN, date);
	}

	/**
	 * 年、月（1-12）、日转为日期
	 */
	public static Date parseDate(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// clear() resets every field, so the result is at midnight and not at the current time of
		// day.
		c.clear();
		// Calendar months start at 0, hence month - 1; month 12 is stored as index 11.
		c.set(year, month - 1, day);
		return c.getTime();
	}

	/**
	 * yyyy-MM-dd HH:mm 转为时间；只有 HH:mm 时按 HH:mm 解析
	 */
	public static Date convertToTime2(String time) {
		// A hyphen after the first character selects the full date-time pattern; a value such as
		// "09:30" has none and is read as a time of day only.
		return convertDateTime(time.indexOf('-') > 0 ? "yyyy-MM-dd HH:mm" : "HH:mm", time);
	}

	/**
	 * 按给定格式比较两个时间
	 *
	 * @return date1 早于 date2 返回 -1，相同返回 0，晚于返回 1
	 */
	public static int compareToDate(String date1, String date2, String pattern) {
		// Date.compareTo returns exactly -1, 0 or 1. If either string cannot be parsed,
		// convertDateTime returns null and this line throws NullPointerException.
		return convertDateTime(pattern, date1).compareTo(convertDateTime(pattern, date2));
	}

	/**
	 * yyyy-MM-dd 日期加减天数
	 */
	public static String addDay(String date, int days) {
		Date d = convertToDate(date);
		if (d == null) throw new IllegalArgumentException("Unparseable date: " + date);
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// add carries across month and year ends, so adding 1 to a month's last day gives the
		// first day of the next month; negative values go back.
		c.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat(DATE_PATTERN).format(c.getTime());
	}

	/**
	 * 把 yyyy-MM-dd 日期按给定格式输出，如 "yyyy年MM月dd日"
	 */
	public static String formatDate(String date, String pattern) {
		Date d = convertToDate(date);
		if (d == null) throw new IllegalArgumentException("Unparseable date: " + date);
		return new SimpleDateFormat(pattern).format(d);
	}

	/**
	 * 毫秒数按给定格式输出
	 */
	public static String getDateFormatForString(long time, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	/**
	 * 某年某月（1-12）的天数
	 */
	public static int getMaxDayByYearMonth(int year, int month) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, 1);
		// getActualMaximum depends on the year, giving 29 for February in a leap year and 28
		// otherwise.
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
