/*
 * Builds the client's directory layout under external storage and offers helpers to create those
 * directories, delete file trees, open files and Base64-encode file contents. The path constants
 * are fixed when the class loads, and initDir creates each subdirectory together with any missing
 * parents.
 */
package com.bribetor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import android.os.Environment;
import android.util.Base64;

/**
 * 文件工具类，客户端文件存放在 SD 卡的 nmafiles 目录下
 */
public class FileHelper {

	/** 客户端文件根目录 */
	private static final String BASE_PATH = Environment.getExternalStorageDirectory() + File.separator
			+ "nmafiles" + File.separator;
	/** 手写签批图片目录 */
	public static final String SIGN_PATH = BASE_PATH + "sign" + File.separator;
	/** 启动页图片目录 */
	public static final String LOGIN_START_PAGE = BASE_PATH + "startpage" + File.separator;
	/** 头像目录 */
	public static final String HEADER_PATH = BASE_PATH + "header" + File.separator;

	/**
	 * 创建客户端文件目录
	 */
	public static void initDir() {
		new File(SIGN_PATH).mkdirs();
		new File(LOGIN_START_PAGE).mkdirs();
		new File(HEADER_PATH).mkdirs();
	}

	/**
	 * 删除目录及其中的全部文件（也可删除单个文件）
	 */
	public static void deleteDir(File dir) {
		// listFiles returns null for a plain file or an unreadable path, so a single file skips
		// the loop and goes straight to delete.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteDir(f);
			}
		}
		// Children are removed first because File.delete fails on a directory that still has
		// entries.
		dir.delete();
	}

	/**
	 * 打开本地文件，文件不存在时返回 null
	 */
	public static InputStream loadFileNew(String path) {
		try {
			return new FileInputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 文件内容转为 Base64 字符串
	 */
	public static String encodeBase64File(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		byte[] buffer = new byte[(int) file.length()];
		int offset = 0;
		// read may return fewer bytes than asked for, so the loop repeats until the buffer is full
		// or the stream ends; offset then holds the number of bytes actually read.
		while (offset < buffer.length) {
			int read = in.read(buffer, offset, buffer.length - offset);
			if (read < 0) {
				break;
			}
			offset += read;
		}
		in.close();
		// Only the first offset bytes are encoded, and NO_WRAP produces a single line with no line
		// breaks.
		return Base64.encodeToString(buffer, 0, offset, Base64.NO_WRAP);
	}
}
