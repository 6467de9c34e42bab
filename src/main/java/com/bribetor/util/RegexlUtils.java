/*
 * Validates phone numbers and passwords with precompiled regular expressions.
 */
package com.bribetor.util;

import java.util.regex.Pattern;

/**
 * 正则校验工具类
 */
public class RegexlUtils {

	/** 手机号码：1 开头的 11 位数字 */
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	/** 固定电话：区号（可带 -）加 7 至 8 位号码 */
	private static final Pattern TELEPHONE = Pattern.compile("^0\\d{2,3}-?\\d{7,8}$");
	/** 可拨打的号码：数字，可带 +、- */
	private static final Pattern DIAL_NUMBER = Pattern.compile("^\\+?[0-9][0-9-]{2,19}$");
	/** 密码：8-20 位可见字符 */
	private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7e]{8,20}$");

	/**
	 * 是否为手机或固定电话号码
	 */
	public static boolean isPhone(String phone) {
		// An 11-digit number starting with 1 passes as a mobile number; a number such as
		// 010-12345678, an area code starting with 0 followed by 7 or 8 digits, passes as a
		// landline.
		return MOBILE.matcher(phone).matches() || TELEPHONE.matcher(phone).matches();
	}

	/**
	 * 是否为可拨打的电话号码（手机、固话、短号）
	 */
	public static boolean phoneValidate(String phone) {
		// Accepts an optional leading '+', then a digit, then 2 to 19 digits or hyphens, so 3 to
		// 20 characters follow the plus.
		return DIAL_NUMBER.matcher(phone).matches();
	}

	/**
	 * 密码是否合规：8-20 位，由数字、大写字母、小写字母、特殊字符其中至少三种组成
	 */
	public static boolean isValidPassword(String password) {
		// This check alone limits the value to 8 to 20 printable ASCII characters without spaces,
		// so the tests below only count character kinds.
		if (!PASSWORD.matcher(password).matches()) {
			return false;
		}
		int kinds = 0;
		if (password.matches(".*[0-9].*")) {
			kinds++;
		}
		if (password.matches(".*[A-Z].*")) {
			kinds++;
		}
		if (password.matches(".*[a-z].*")) {
			kinds++;
		}
		// Any character other than a digit or a letter counts as special, which after the first
		// check means printable punctuation.
		if (password.matches(".*[^0-9A-Za-z].*")) {
			kinds++;
		}
		// Example: "abcDEF12" has lowercase, uppercase and digits, three kinds, and passes;
		// "abcdefgh" has one kind and fails.
		return kinds >= 3;
	}
}
