/*
 * LoadDataTask loads the rollback targets for a task, and a row is added for each target activity.
 * The user ticks one row and picks its handlers in CollborateSelectUserActivity, then RollBackTask
 * sends the activity code, user ids and message. The chosen row index, activity code and
 * comma-joined ids and names are fields shared by the row listeners, onActivityResult and submit.
 * Cache.colLs2 holds selection state shared with the select page: choose marks its entries
 * unchecked, and leaving this page clears it.
 */
package com.bribetor.androidnma.activitypl.collaborate;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.CollborateClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 审批回退: 选一个之前办理过的环节和其办理人, 填写回退意见后提交; 成功时以 RESULT_OK 返回。
 */
public class CollborateRollbackActivity extends BaseActivity {
	private final int REQUEST_CODE_USER = 1001;

	private CollborateClient mClient = new CollborateClient();
	private String mDocId, mTaskId, mWorkflowId;
	private String mActivityName;
	/**
	 * Parsed from DEF_NEXT_ACTIVITY. Each element is a map with activityName, activityCode and
	 * userList, and a row's position is its index in this list.
	 */
	private List mActivityList;
	private List<CheckBox> mSList = new ArrayList<CheckBox>();
	private List<EditText> mUList = new ArrayList<EditText>();
	private EditText mCurrentEt, mMessageEt;
	private int mCurrentIndex;
	/**
	 * selectUser and onActivityResult set these; choose resets the ids and names, so an earlier
	 * pick is never sent with a newly ticked row.
	 */
	private String mActivityCode, mUserIds, mUserNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_doc_roll_back);
		mDocId = getIntent().getStringExtra("docId");
		mTaskId = getIntent().getStringExtra("taskId");
		mWorkflowId = getIntent().getStringExtra("workflowId");
		// Both server calls need all three ids, so the page closes without loading if any of them
		// is blank.
		if (StringHelper.isBlank(mDocId) || StringHelper.isBlank(mTaskId) || StringHelper.isBlank(mWorkflowId)) {
			showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.ALERT, 0);
			finish();
			return;
		}
		((TextView) findViewById(R.id.top_title)).setText("审批回退");
		mMessageEt = (EditText) findViewById(R.id.et_sign);
		findViewById(R.id.btn_rollback).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
		findViewById(R.id.common_top_panel_left_btn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		new LoadDataTask().execute("");
	}

	@Override
	public void onBackPressed() {
		// Both back paths, the hardware back and the top bar, come here and clear the shared
		// selection cache.
		Cache.colLs2.clear();
		finish();
	}

	/** 每个可回退的环节一行: 勾选环节, 点办理人一栏选人; 同时只能选一个环节 */
	private void addActivit(String label, final int position) {
		LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.app_doc_deal_select, null);
		final EditText et = (EditText) view.findViewById(R.id.et_users);
		final CheckBox ckb = (CheckBox) view.findViewById(R.id.cb_activity);
		((TextView) view.findViewById(R.id.tv_label)).setText("办理环节 ：" + label);
		mSList.add(ckb);
		mUList.add(et);
		AndroidHelper.setEditTextReadOnly(et);
		et.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCurrentEt = et;
				choose(position, true);
				selectUser();
			}
		});
		view.findViewById(R.id.btn_sel).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				et.performClick();
			}
		});
		ckb.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				choose(position, ckb.isChecked());
			}
		});
		((LinearLayout) findViewById(R.id.layout_doc)).addView(view, LP_FW);
	}

	/** 勾选或取消一个环节, 重新选人; 其他环节连同选过的人一并取消 */
	private void choose(int position, boolean checked) {
		// With three rows, choose(1, true) leaves only row 1 ticked, empties all three user
		// fields, and sets check=f on colLs2 entries whose currentIndex is "0" or "2". choose(1,
		// false) unticks every row and marks the entries of all rows.
		mCurrentIndex = position;
		for (int i = 0; i < mSList.size(); i++) {
			mSList.get(i).setChecked(i == position && checked);
			mUList.get(i).setText("");
			for (Map<String, String> m : Cache.colLs2) {
				if ((i != position || !checked) && String.valueOf(i).equals(m.get("currentIndex"))) {
					m.put("check", "f");
				}
			}
		}
		mUserIds = "";
		mUserNames = "";
	}

	private void selectUser() {
		// The activity code is read when selection opens, so submit sends the code of the row
		// whose handlers were picked last.
		Map activity = (Map) mActivityList.get(mCurrentIndex);
		mActivityCode = (String) activity.get("activityCode");
		intent = new Intent(this, CollborateSelectUserActivity.class);
		intent.putExtra("title", "选择回退环节办理人");
		intent.putExtra("isBack", true);
		intent.putExtra("type", "user");
		intent.putExtra("currentIndex", String.valueOf(mCurrentIndex));
		intent.putParcelableArrayListExtra("userList", (ArrayList<? extends Parcelable>) activity.get("userList"));
		startActivityForResult(intent, REQUEST_CODE_USER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_USER && resultCode == RESULT_OK) {
			mUserIds = "";
			mUserNames = "";
			// Ids and names are joined with a trailing comma, so two users give "u1,u2,". The
			// names go into the field of the row that was clicked, mCurrentEt.
			for (Object o : data.getParcelableArrayListExtra("selList")) {
				Map m = (Map) o;
				mUserIds += m.get("id") + ",";
				mUserNames += m.get("name") + ",";
			}
			mCurrentEt.setText(mUserNames);
		}
	}

	/** 依次检查环节、办理人、回退意见, 只提示第一项未填的 */
	private void submit() {
		// choose keeps at most one row ticked, so a ticked row is always the one at mCurrentIndex.
		boolean hasStep = false;
		for (CheckBox ckb : mSList) {
			hasStep |= ckb.isChecked();
		}
		if (!hasStep) {
			showToast(activity, "请选择要回退的办理环节!", Constants.TOAST_TYPE.INFO, 0);
		} else if (StringHelper.isBlank(mUserIds)) {
			showToast(activity, "请选择回退环节的办理人!", Constants.TOAST_TYPE.INFO, 0);
		} else if (StringHelper.isBlank(mMessageEt.getText().toString())) {
			mMessageEt.requestFocus();
			mMessageEt.setError("请填写回退意见！");
		} else {
			new RollBackTask().execute("");
		}
	}

	private class RollBackTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";

		protected void onPreExecute() {
			// Uses the base class's progressDialog field, which onPostExecute dismisses; both
			// tasks share that field.
			progressDialog = CustomProgressDialog.show(activity, "", "数据提交中,请稍候...", true);
		}

		protected Boolean doInBackground(String... params) {
			try {
				resInfo = mClient.rollBack(mDocId, mWorkflowId, mTaskId, mActivityCode, mUserIds,
						mMessageEt.getText().toString(), "");
				// A response with success 0 counts as done. Otherwise the server's message is
				// shown, or a fixed text when there is no response.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
				msg = resInfo != null ? resInfo.getMsg() : "审批回退失败！";
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}

		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			if (result) {
				showToast(activity, "审批回退成功！", Constants.TOAST_TYPE.INFO, 0);
				// RESULT_OK tells the caller the rollback went through, and colLs2 is cleared just
				// as on back.
				setResult(RESULT_OK);
				Cache.colLs2.clear();
				finish();
			} else {
				showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
			}
		}
	}

	private class LoadDataTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";

		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "", "数据加载中,请稍候...", true);
		}

		protected Boolean doInBackground(String... params) {
			try {
				// Loads the current activity name and the targets; DEF_NEXT_ACTIVITY arrives as a
				// JSON string and is parsed into raw maps.
				resInfo = mClient.getBackUserList(mTaskId, mWorkflowId);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					mActivityName = resInfo.getString("CURRENT_ACTIVITY_NAME");
					mActivityList = new ObjectMapper().readValue(resInfo.getString("DEF_NEXT_ACTIVITY"), List.class);
					return true;
				}
				msg = resInfo != null ? resInfo.getMsg() : "数据加载失败,请稍后重试!";
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}

		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			if (result) {
				((TextView) findViewById(R.id.tv_name)).setText(mActivityName);
				// Rows are added in list order, so the index passed to addActivit matches
				// mActivityList.
				for (int i = 0; i < mActivityList.size(); i++) {
					addActivit((String) ((Map) mActivityList.get(i)).get("activityName"), i);
				}
			} else {
				showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
				// A failed load shows the message and closes the page, since there is nothing to
				// choose from.
				finish();
			}
		}
	}
}
