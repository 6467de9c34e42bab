/*
 * Decrypts DESede data with a raw key and converts hexadecimal strings to byte arrays.
 */
package com.bribetor.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES（DESede）解密
 */
public class ThreeDES {

	private static final String ALGORITHM = "DESede";

	/**
	 * 解密
	 *
	 * @param keybyte 24 字节密钥
	 * @param src     密文
	 * @return 明文
	 */
	public static byte[] decryptMode(byte[] keybyte, byte[] src) throws GeneralSecurityException {
		SecretKey deskey = new SecretKeySpec(keybyte, ALGORITHM);
		// Only the algorithm name is given, so the provider chooses its default mode and padding,
		// and the ciphertext must match those defaults.
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, deskey);
		return cipher.doFinal(src);
	}

	/**
	 * 十六进制字符串转为字节数组，如 "0aff" 得到 {0x0a, 0xff}
	 */
	public static byte[] hex2Byte(String str) {
		// Two hex characters make one byte, so an odd trailing character is ignored; a pair that
		// is not valid hex throws NumberFormatException.
		byte[] b = new byte[str.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// parseInt yields 0 to 255, and the cast keeps the low 8 bits, so "ff" becomes the
			// byte -1.
			b[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}
}
