/*
 * Saves a bitmap as a JPEG at quality 90 into the photo directory under external storage, creating
 * that directory when it is missing.
 */
package com.bribetor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;
import android.os.Environment;

/**
 * 拍照图片的保存
 */
public class FileUtils {

	/** 拍照图片目录 */
	public static String SDPATH = Environment.getExternalStorageDirectory() + File.separator + "nmafiles"
			+ File.separator + "photo" + File.separator;

	/**
	 * 把图片以 JPEG 格式保存到 SDPATH 下，文件名为 picName
	 */
	public static void saveBitmap(Bitmap bm, String picName) {
		try {
			File dir = new File(SDPATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// A file that already has this name is overwritten.
			FileOutputStream out = new FileOutputStream(new File(dir, picName));
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			// Failures are only printed, so the caller gets no signal that the file was not
			// written.
			e.printStackTrace();
		}
	}
}
