/*
 * Lets a tab's child activity receive results of activities its parent started.
 */
package com.bribetor.androidnma.activitypl;

import android.content.Intent;

public interface OnTabActivityResultListener {
	/** 
	 * 获取TabActivity的返回值
	 */
	public void onTabActivityResult(int requestCode, int resultCode, Intent data);
}
