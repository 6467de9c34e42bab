/*
 * A singleton that init installs as the default uncaught-exception handler. When a thread dies, it
 * renders the stack trace as text, opens NmaErrorActivity with that text, and then kills its own
 * process.
 */
package com.bribetor.androidnma.activitypl;

import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 程序异常处理: 未捕获的异常打开错误页面 (NmaErrorActivity), 错误信息放在 "msg" 中。
 */
public class NmaExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final NmaExceptionHandler INSTANCE = new NmaExceptionHandler();
	private Context mContext;

	public static NmaExceptionHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		Intent intent = new Intent(mContext, NmaErrorActivity.class);
		intent.putExtra("msg", trace.toString());
		// NEW_TASK is needed because mContext may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
