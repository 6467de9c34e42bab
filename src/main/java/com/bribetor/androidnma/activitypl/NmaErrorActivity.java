/*
 * Shows an error-report form for the crash text passed in the "msg" extra. The report button leads
 * to a restart at the login screen (code 1) and the close button to quitting the app (code -1).
 * report() sends the log through SysClient.logOff on a background thread when online, then posts a
 * Message whose what is that code to handler. On the main thread, handler dismisses the progress
 * dialog, restarts or quits, and shows a success toast when obj was set to true. Back also quits.
 */
package com.bribetor.androidnma.activitypl;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.bribetor.androidnma.client.SysClient;
import com.bribetor.util.CompleteQuit;

public class NmaErrorActivity extends BaseActivity {

	private Message mMsg;
	private EditText mUserIdeaET;
	private CheckBox mRreportCB;
	private String mIdea;
	private String mMessage;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_report_error);

		mMessage = getIntent().getStringExtra("msg");
		mUserIdeaET = (EditText) findViewById(R.id.et_user_idea);
		mRreportCB = (CheckBox) findViewById(R.id.ckb_report);

	}

	/**
	 * Dispatches by view id: report passes 1 (restart), close passes -1 (quit); other ids do
	 * nothing.
	 */
	public void forClick(View v) {

		if (v.getId() == R.id.btn_report) {
			report(1);

		} else if (v.getId() == R.id.btn_close) {

			report(-1);

		}
	}

	@Override
	public void onBackPressed() {
		// After the default back handling, quit ends the whole app.
		super.onBackPressed();
		this.quit();

	}

	private void report(int code) {

		// A new Message per call; obj stays null unless the upload succeeds, which keeps the
		// success toast off.
		mMsg = new Message();
		mMsg.what = code;
		mIdea = mUserIdeaET.getText().toString();

		// Read on the UI thread and captured as finals for the worker thread.
		final String sid = (String) getInitParams().get("sid");
		final String sessionId = (String) getInitParams().get(
				"sessionId");

		// With the box ticked, a description and a network connection are required, and the
		// success toast follows once the log is sent. Without it, the log is still sent when online,
		// but with no toast.
		if (mRreportCB.isChecked()) {

			if (mUserIdeaET.getText() == null
					|| mUserIdeaET.getText().toString().equals("")) {
				// With an empty description nothing is sent and the screen stays open showing the
				// field error.
				mUserIdeaET.requestFocus();
				mUserIdeaET.setError("请您输入问题描述!");
			} else if (isNetConected()) {
				
				mProgressDialog = ProgressDialog.show(this, "",
						"正在提交数据,请稍候...", true);
				
				new Thread() {

					@Override
					public void run() {
						try {
							new SysClient().logOff(sid, mMessage, mIdea,
									sessionId);
							// Set only after logOff returns without throwing; on failure the
							// message still goes out with obj null, so restart or quit still
							// happens, just without the toast.
							mMsg.obj = true;
						} catch (Exception e) {
							e.printStackTrace();
						}

						handler.sendMessage(mMsg);
					}

				}.start();
			} else {
				
				// Offline with the box ticked: only a toast, and the screen stays.
				Toast.makeText(this,
						"网络连接错误，请检查您的手机是否联网!",
						Toast.LENGTH_SHORT).show();
				
			}
		} else {

			if (isNetConected()) {
				new Thread() {

					@Override
					public void run() {
						try {
							new SysClient().logOff(sid, mMessage, mIdea,
									sessionId);
						} catch (Exception e) {
							e.printStackTrace();
						}

						handler.sendMessage(mMsg);
					}

				}.start();
			} else {
				// Offline without the box: the message is sent straight away, so restart or quit
				// still happens.
				handler.sendMessage(mMsg);
			}
		}
	}

	/**
	 * Created on the UI thread, so handleMessage runs there even when a worker thread posts the
	 * message.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(mProgressDialog != null)
				mProgressDialog.dismiss();
			
			switch (msg.what) {

			case -1:
				quit();
				break;
			case 1:
				restart();
				break;

			}

			if (msg.obj != null) {
				Boolean result = (Boolean) msg.obj;
				if (result.booleanValue() == true) {
					Toast.makeText(NmaErrorActivity.this,
							"错误报告提交成功!",
							Toast.LENGTH_SHORT).show();
				}
			}
			
		}

	};

	/**
	 * Waits 500 ms on the calling thread, launches LoginActivity by explicit component with the
	 * MAIN action, then finishes; a launch error is only printed and finish still runs.
	 */
	private void restart() {

		try {
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}



		try {
			Intent mIntent = new Intent();
			ComponentName comp = new ComponentName("com.bribetor.androidnma.activitypl",
					"com.bribetor.androidnma.activitypl.LoginActivity");
			mIntent.setComponent(comp);
			mIntent.setAction("android.intent.action.MAIN");
			startActivity(mIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}

		NmaErrorActivity.this.finish();

	}


	@Override
	protected void quit() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);// 获取应用程序管理器
		am.restartPackage(getPackageName());
		NmaErrorActivity.this.finish();

		CompleteQuit.getInstance().exitAll(true);

	}

	/**
	 * True only when an active network exists and reports itself available; any exception yields
	 * false.
	 */
	private boolean isNetConected() {
		boolean flag = false;
		try {

			ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cManager.getActiveNetworkInfo();
			if (info != null && info.isAvailable())
				flag = true;

		} catch (Exception e) {

		}
		return flag;
	}
}
