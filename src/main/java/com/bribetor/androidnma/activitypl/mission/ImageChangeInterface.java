/*
 * Single no-argument callback; what changeImage does is left to each implementer.
 */
package com.bribetor.androidnma.activitypl.mission;

/**
 * 说明:任务附件刷新接口
 */
public interface ImageChangeInterface {
	public void changeImage();
}
