/*
 * Loads the candidate steps with LoadDataTask, then builds one row per step with a checkbox and a
 * read-only user field. The parallel lists mSList, mUList and mUserList share the step's position
 * as index. Tapping the field or its button records that index in mCurrentIndex and opens a
 * picker, whose result onActivityResult writes back to the same index. Saving collects the checked
 * steps with their users into JSON. Leaving by back returns RESULT_CANCELED with chooseState
 * instead.
 */
package com.bribetor.androidnma.activitypl.doc;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.client.DocClient;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.androidnma.domain.User;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 选择办理环节: 列出下一环节 (按回退提交时为回退人所在环节), 勾选环节并选择其办理人
 * (环节有可选人员时从中选, 否则从通讯录选), 以 docActivity (所选环节及办理人的 json) 交回公文办理。
 * 环节选择类型 splitType: ONL 只选一个, AND 全部提交, 其他 (XOR) 任选。
 */
public class DocDealSelectActivity extends BaseActivity {

	private static final int REQUEST_CODE_USER = 1001;// 从环节人员中选
	private static final int REQUEST_CODE_CONTACT = 1002;// 从通讯录选

	private String mDocId;
	private String mTaskId;
	private String mWorkflowId;
	/**
	 * Read with String.valueOf, so a missing extra becomes the text "null". That matches neither
	 * ONL nor AND, so any steps may be chosen.
	 */
	private String mSplitType;
	private String mChooseState;
	private boolean mIsBack;
	private DocClient mClient;
	private List<Map<String, Object>> mActivityList;// 环节: activityCode, activityName, userList
	private List<CheckBox> mSList = new ArrayList<CheckBox>();
	private List<EditText> mUList = new ArrayList<EditText>();
	private List<List<User>> mUserList = new ArrayList<List<User>>();// 各环节已选的办理人
	/**
	 * Index of the step whose picker is open; onActivityResult relies on it still pointing there.
	 */
	private int mCurrentIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_hand_sign_doc_flows);
		activity = this;
		mDocId = getIntent().getStringExtra("docId");
		mTaskId = getIntent().getStringExtra("taskId");
		mWorkflowId = getIntent().getStringExtra("workflowId");
		mSplitType = String.valueOf(getIntent().getStringExtra("splitType"));
		mChooseState = getIntent().getStringExtra("chooseState");
		// isBack arrives as a string extra, and only exactly "true" counts.
		mIsBack = "true".equals(getIntent().getStringExtra("isBack"));
		mClient = new DocClient();
		initCommonTopBar(mIsBack ? "选择要办理用户" : "选择下一环节办理人");
		findViewById(R.id.layout_toolbar).setVisibility(View.VISIBLE);
		commonTopBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		new LoadDataTask().execute("");
	}

	private void updateUI() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_doc);
		for (int i = 0; i < mActivityList.size(); i++) {
			final int position = i;
			Map<String, Object> step = mActivityList.get(i);
			View view = LayoutInflater.from(this).inflate(R.layout.app_doc_deal_select, null);
			((TextView) view.findViewById(R.id.tv_label)).setText("办理环节 ：" + step.get("activityName"));
			final EditText et = (EditText) view.findViewById(R.id.et_users);
			final CheckBox ckb = (CheckBox) view.findViewById(R.id.cb_activity);
			AndroidHelper.setEditTextReadOnly(et);
			mSList.add(ckb);
			mUList.add(et);
			// Grown together with mSList and mUList so setUsers can index all three.
			mUserList.add(new ArrayList<User>());
			if (mIsBack) {// 回退人已定
				List<User> users = new ArrayList<User>();
				// Back rows take their users from the step's own userList, reading USER_ID and
				// USER_NAME.
				for (Map<String, String> u : (List<Map<String, String>>) step.get("userList")) {
					users.add(new User(u.get("USER_ID"), u.get("USER_NAME")));
				}
				setUsers(position, users);
				view.findViewById(R.id.layout_select).setVisibility(View.GONE);
			}
			// Checked and locked, because in back mode and for AND every step is submitted.
			if (mIsBack || "AND".equals(mSplitType)) {
				ckb.setChecked(true);
				ckb.setEnabled(false);
			}
			et.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mCurrentIndex = position;
					// Opening the picker ticks this step first, so under ONL the other steps are
					// cleared before choosing.
					ckb.setChecked(true);
					uncheckOthers();
					selectUser();
				}
			});
			view.findViewById(R.id.btn_sel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					et.performClick();
				}
			});
			ckb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mCurrentIndex = position;
					// Unticking empties the step's users and its text.
					if (!ckb.isChecked()) {// 取消环节时清空其办理人
						setUsers(position, new ArrayList<User>());
					}
					uncheckOthers();
				}
			});
			layout.addView(view, LP_FW);
		}
	}

	/** ONL: 只能选一个环节, 其他环节取消并清空办理人 */
	private void uncheckOthers() {
		// Only ONL is exclusive. For example, with three steps and index 1, steps 0 and 2 are
		// unticked and emptied.
		if ("ONL".equals(mSplitType)) {
			for (int i = 0; i < mSList.size(); i++) {
				if (i != mCurrentIndex) {
					mSList.get(i).setChecked(false);
					setUsers(i, new ArrayList<User>());
				}
			}
		}
	}

	private void setUsers(int index, List<User> users) {
		mUserList.set(index, users);
		String names = "";
		for (User user : users) {
			// Every name is followed by a comma: users A and B give "A,B,".
			names += user.getName() + ",";
		}
		mUList.get(index).setText(names);
	}

	private void selectUser() {
		List ls = (List) mActivityList.get(mCurrentIndex).get("userList");
		// A step with its own candidate users uses DocSelectUserActivity. Otherwise the contact
		// picker is opened, with the shared selection caches cleared first so old ticks do not
		// carry over.
		if (ls != null && ls.size() > 0) {
			intent = new Intent(this, DocSelectUserActivity.class);
			intent.putExtra("title", "选择下一环节办理人");
			intent.putExtra("type", "user");
			intent.putExtra("currentIndex", String.valueOf(mCurrentIndex));
			intent.putParcelableArrayListExtra("userList", (ArrayList<? extends Parcelable>) ls);
			startActivityForResult(intent, REQUEST_CODE_USER);
		} else {
			Cache.conUnitSel.clear();
			Cache.conPersonSel.clear();
			intent = new Intent(this, ConDeptSelActivity.class);
			intent.putExtra("title", "选择下一环节办理人");
			startActivityForResult(intent, REQUEST_CODE_CONTACT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves the step's users unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}
		List<User> users = new ArrayList<User>();
		// Rows returned as selList carry USER_ID and USER_NAME.
		if (requestCode == REQUEST_CODE_USER) {
			List<Map<String, String>> ls = (List) data.getParcelableArrayListExtra("selList");
			for (Map<String, String> m : ls) {
				users.add(new User(m.get("USER_ID"), m.get("USER_NAME")));
			}
		} else if (requestCode == REQUEST_CODE_CONTACT) {
			// 选中的部门展开为其人员
			for (Map.Entry<String, LinkedHashMap<String, Contact>> unit : Cache.conUnitSel.entrySet()) {
				for (Contact dept : unit.getValue().values()) {
					getUserIdAndNameByDeptId(unit.getKey(), dept.getDeptCode());
				}
			}
			// Each ticked person becomes a User built from its getDeptId and getDeptName.
			for (LinkedHashMap<String, Contact> persons : Cache.conPersonSel.values()) {
				for (Contact person : persons.values()) {
					users.add(new User(person.getDeptId(), person.getDeptName()));
				}
			}
		}
		// Replaces rather than appends the step's users, so each pick starts over.
		setUsers(mCurrentIndex, users);
	}

	/** 保存: 所选环节都须有办理人 */
	public void forClick(View v) {
		if (v.getId() != R.id.btn_save) {
			return;
		}
		List<Map<String, Object>> chosen = new ArrayList<Map<String, Object>>();
		// The first checked step without users stops the save; unchecked steps are ignored.
		for (int i = 0; i < mSList.size(); i++) {
			if (mSList.get(i).isChecked()) {
				if (mUserList.get(i).isEmpty()) {
					showToast(activity, "请选择办理环节的办理人!", Constants.TOAST_TYPE.INFO, 0);
					return;
				}
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("activityCode", mActivityList.get(i).get("activityCode"));
				m.put("activityName", mActivityList.get(i).get("activityName"));
				m.put("userList", mUserList.get(i));
				chosen.add(m);
			}
		}
		if (chosen.isEmpty()) {
			showToast(activity, "请选择提交的办理环节!", Constants.TOAST_TYPE.INFO, 0);
			return;
		}
		try {
			intent = new Intent();
			// Each entry holds activityCode, activityName and userList, serialised to a JSON
			// string by Jackson.
			intent.putExtra("docActivity", new ObjectMapper().writeValueAsString(chosen));
			setResult(RESULT_OK, intent);
			// Cache.ls2 is cleared on both exits, save and back.
			Cache.ls2.clear();
			finish();
		} catch (Exception e) {
			showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
		}
	}

	/** 返回: 交回人员选择状态 (按回退时是否连续回退) */
	@Override
	public void onBackPressed() {
		intent = new Intent();
		intent.putExtra("chooseState", mChooseState);
		setResult(RESULT_CANCELED, intent);
		Cache.ls2.clear();
		finish();
	}

	private class LoadDataTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.show(DocDealSelectActivity.this, "", "数据加载中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = mClient.getUserList(mDocId, mTaskId, mWorkflowId, mIsBack);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					// An IS_EXIST_DOC of "-1" sets result code -2; the failure path then shows the
					// message and finishes the screen.
					if ("-1".equals(resInfo.getString("IS_EXIST_DOC"))) {// 已被办理: 告知公文办理关闭
						msg = "该记录已被办理!";
						setResult(-2);
						return false;
					}
					mActivityList = resInfo.getList("DOC_ACTIVITY");
					return true;
				}
				// A null reply gives a fixed message; otherwise the server's message is used.
				msg = resInfo != null ? resInfo.getMsg() : "数据加载失败！";
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					updateUI();
				} else {
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
					finish();
				}
			} finally {
				// The dialog is dismissed even if building the rows throws.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
}
