/*
 * Static holder for the screen size in pixels. initScreen stores the activity's display metrics,
 * and both getters return 0 until it has run.
 */
package com.bribetor.components.multiPic.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕宽高 (像素): 页面打开时 initScreen 记下, 图片加载按它缩小
 */
public class ScreenUtils {

	private static int screenW;
	private static int screenH;

	public static void initScreen(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		screenW = dm.widthPixels;
		screenH = dm.heightPixels;
	}

	public static int getScreenW() {
		return screenW;
	}

	public static int getScreenH() {
		return screenH;
	}
}
