/*
 * Settings screen with an about row, an exit button and two checkboxes for incoming-call popup and
 * push. Each checkbox is stored in the NMA_SETTING preferences under Constants.SCREEN_POPUP or
 * Constants.PUSH_SET as "1" or "0". initLayout restores the saved state before attaching the
 * change listener, and onCheckedChanged writes the new value on each toggle. The exit button
 * builds a confirm dialog whose left button calls quit(). The two AsyncTask classes show a
 * progress dialog, work on the shared resInfo field, and report through toasts, dismissing the
 * dialog in finally.
 */
package com.bribetor.androidnma.activitypl.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.MessageSetClient;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;
import com.bribetor.util.SharedPreferenceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设置-Activity
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private MessageSetClient mClient = new MessageSetClient();
	private LinearLayout mAboutLL; // 关于
	private Button mExitBtn; // 退出
	private CheckBox mSettingIncomingShellCB; // 来电弹屏选择框
	private CheckBox mSettingPushSetCB; // 推送设置选择框
	/**
	 * Last value written for each checkbox: "1" when checked, "0" when not.
	 */
	private String mPhoneRoll= "",mPushSet= "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mine_setting);

		activity = this;

		initLayout();

	}

	/**
	 * 初始化布局
	 */
	private void initLayout() {
		initCommonTopBar("设置");
		commonTopOptBtn = (Button) findViewById(R.id.common_top_panel_right_btn);
		commonTopOptBtn.setVisibility(View.INVISIBLE);

		mAboutLL = (LinearLayout) findViewById(R.id.mine_setting_about_ll);
		mAboutLL.setOnClickListener(this);
		mExitBtn = (Button) findViewById(R.id.mine_exit_btn);
		mExitBtn.setOnClickListener(this);

		mSettingIncomingShellCB = (CheckBox) findViewById(R.id.mine_setting_incoming_shells_cb);
		mSettingPushSetCB = (CheckBox) findViewById(R.id.mine_setting_push_set_cb);
		//获取SharedPreferences对象
		Map preferences = SharedPreferenceHelper.getParams(activity, "NMA_SETTING");
		// These are the "1"/"0" strings written by onCheckedChanged; null means the key was never
		// saved.
		String screenPopup = (String) preferences.get(Constants.SCREEN_POPUP);
		String pushSet = (String) preferences.get(Constants.PUSH_SET);
		// 未设置时默认选中
		if(null !=screenPopup  && !screenPopup.equals("1")){
			mSettingIncomingShellCB.setChecked(false);
		} else {
			mSettingIncomingShellCB.setChecked(true);
		}
		if(null != pushSet && !pushSet.equals("1")){
			mSettingPushSetCB.setChecked(false);
		} else {
			mSettingPushSetCB.setChecked(true);
		}
		// Attached only after setChecked, because setChecked notifies an attached listener and the
		// restored state would then be written straight back.
		mSettingIncomingShellCB.setOnCheckedChangeListener(this);
		mSettingPushSetCB.setOnCheckedChangeListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mine_setting_about_ll: // 关于
			intent = new Intent();
			intent.setClass(activity, SettingAboutActivity.class);
			startActivity(intent);
			break;
		case R.id.mine_exit_btn: // 退出按钮
			// The left "confirm" button runs quit(); the right button only dismisses the dialog.
			final AlertDialog dialog = new AlertDialog(activity);
			dialog.setTitle("提示").setIcon(R.drawable.common_tips)
					.setMsg("您确定要退出系统吗？").setLeftBtnText("确定")
					.setRightBtnText("取消")
					.setLeftBtnListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							quit();
						}
					}).setRightBtnListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.mine_setting_incoming_shells_cb: // 来电弹屏选择框
			// Each toggle saves a map holding just this checkbox's key, so the push setting is not
			// touched here.
			if (mSettingIncomingShellCB.isChecked()) {
				mPhoneRoll = "1";
				Map<String,String> params = new HashMap<String, String>();
				params.put(Constants.SCREEN_POPUP, mPhoneRoll);
				//保存数据
				SharedPreferenceHelper.saveParams(activity, "NMA_SETTING", params);
			} else {
				mPhoneRoll = "0";
				Map<String,String> params = new HashMap<String, String>();
				params.put(Constants.SCREEN_POPUP, mPhoneRoll);
				//保存数据
				SharedPreferenceHelper.saveParams(activity, "NMA_SETTING", params);
			}
			break;
		case R.id.mine_setting_push_set_cb: // 推送设置选择框
			// Same save pattern as the popup box, but under Constants.PUSH_SET.
			if (mSettingPushSetCB.isChecked()) {
				mPushSet = "1";
				Map<String,String> params = new HashMap<String, String>();
				params.put(Constants.PUSH_SET, mPushSet);
				//保存数据
				SharedPreferenceHelper.saveParams(activity, "NMA_SETTING", params);
			} else {
				mPushSet = "0";
				Map<String,String> params = new HashMap<String, String>();
				params.put(Constants.PUSH_SET, mPushSet);
				//保存数据
				SharedPreferenceHelper.saveParams(activity, "NMA_SETTING", params);
			}
			break;

		default:
			break;
		}
	}

	public void AsynMenuList(List<String> ListResult) {
		for (int i = 0; i < ListResult.size(); i++) {
		}
	}

	/**
	 * 数据重异步
	 * 
	 *
	 */
	class MenuAsyn extends AsyncTask<String, Integer, Boolean> {
		String msg = "";

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "", "正在获取数据，请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Any response without an exception counts as success; getSuccess() is not checked
				// here.
				resInfo = mClient.getSetList();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					// A null resInfo, missing data or a non-list REMIND_LIST throws inside this
					// try and ends in the failure toast below.
					List<String> listResult = (List<String>) resInfo.getData().get("REMIND_LIST");
					AsynMenuList(listResult);
				}
			} catch (Exception e) {
				showToast(activity, "获取数据失败！", Constants.TOAST_TYPE.ALERT, 1); // 提示
				e.printStackTrace();
			} finally {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}

	/**
	 * 保存异步
	 * 
	 *
	 */
	class SaveAsync extends AsyncTask<String, Integer, Boolean> {
		String msg = "";

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "", "正在保存数据，请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// No client call is made here; the result depends on whatever resInfo already
				// holds. A null resInfo skips the first test, fails in the else branch, is caught,
				// and returns false.
				if (null != resInfo && resInfo.getSuccess() == 0) {
					return true;
				} else {
					msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					// The toast depends only on the boolean from doInBackground; the server
					// message kept in msg is not shown.
					showToast(activity, "保存成功！", Constants.TOAST_TYPE.INFO, 1);// 提示
				} else {
					showToast(activity, "保存失败！", Constants.TOAST_TYPE.ALERT, 1);// 提示
				}
			} catch (Exception e) {
				showToast(activity, "保存失败！", Constants.TOAST_TYPE.ALERT, 1);// 提示
				e.printStackTrace();
			} finally {
				// Dismissed on every path so that the dialog shown in onPreExecute does not stay
				// on screen.
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}

}
