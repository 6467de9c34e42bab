/*
 * Converts density-independent pixels to physical pixels using the screen density of the given
 * context.
 */
package com.bribetor.util;

import android.content.Context;

/**
 * 尺寸单位转换
 */
public class DensityUtils {

	/**
	 * dip 转为 px
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel, e.g. 10dp at density 1.5 gives
		// 15.5, which truncates to 15.
		return (int) (dpValue * scale + 0.5f);
	}
}
