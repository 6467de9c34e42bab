/*
 * Computes the MD5 digest of a string's UTF-8 bytes and renders it as 32 uppercase hexadecimal
 * characters.
 */
package com.bribetor.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */
public class MD5Utils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * 字符串（UTF-8）的 MD5 值，32 位大写十六进制
	 */
	public String getMD5ofStr(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// The high nibble is written first, so byte 0xA5 becomes 'A' then '5'; the 0x0f
				// mask drops the sign bits that the shift carries in for negative bytes.
				out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX[digest[i] & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			// Both checked exceptions are rethrown as unchecked, because every Java platform must
			// provide MD5 and UTF-8.
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
