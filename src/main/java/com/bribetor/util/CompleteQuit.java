/*
 * Keeps a process-wide list of open activities so that exitAll can finish them all and, if asked,
 * end the process. Every access goes through synchronized methods on the single instance.
 */
package com.bribetor.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import android.app.Activity;

/**
 * 记录打开的 Activity，退出时全部关闭
 */
public class CompleteQuit {

	private static CompleteQuit instance;

	private List<Activity> activities = new LinkedList<Activity>();

	private CompleteQuit() {
	}

	public static synchronized CompleteQuit getInstance() {
		if (instance == null) {
			instance = new CompleteQuit();
		}
		return instance;
	}

	/**
	 * 添加 Activity 到堆栈
	 */
	public synchronized void pushActivity(Activity activity) {
		// Finishing activities are dropped on each push, so the list does not keep them; the same
		// activity pushed twice is kept twice.
		Iterator<Activity> it = activities.iterator();
		while (it.hasNext()) {
			if (it.next().isFinishing()) {
				it.remove();
			}
		}
		activities.add(activity);
	}

	/**
	 * 关闭堆栈中的全部 Activity
	 *
	 * @param killProcess 是否同时结束本应用进程
	 */
	public synchronized void exitAll(boolean killProcess) {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
		if (killProcess) {
			// Kills the current process, so nothing after this call runs.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
