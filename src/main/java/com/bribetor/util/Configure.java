/*
 * Copies the default display's width, height and density into static fields when init is called.
 */
package com.bribetor.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 拖动排序界面的屏幕参数
 */
public class Configure {

	public static int screenWidth;
	public static int screenHeight;
	public static float screenDensity;

	/**
	 * 读取屏幕宽、高和密度
	 */
	public static void init(Activity context) {
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// These fields stay 0 until init runs; density is the scale factor, for example 2.0 on a
		// 320 dpi screen.
		screenDensity = dm.density;
	}
}
