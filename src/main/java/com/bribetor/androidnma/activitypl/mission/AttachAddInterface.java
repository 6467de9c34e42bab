/*
 * Callback that gives a file list and the layout that should show those files.
 */
package com.bribetor.androidnma.activitypl.mission;

import android.widget.LinearLayout;

import com.bribetor.androidnma.domain.FileInfo;

import java.util.List;

/**
 * 说明:汇报附件接口类
 */
public interface AttachAddInterface {
	public void attachAdd(List<FileInfo> list,LinearLayout fileRowLayout);
}
