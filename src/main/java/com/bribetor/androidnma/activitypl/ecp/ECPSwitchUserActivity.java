/*
 * Lets the user pick which phone-meeting account to use: one button per organisation number from
 * the comma-separated Cache.ECP_ORG_PHONE and one button for the personal number in
 * Cache.ECP_USER_PHONE. Each button stores the chosen number in account and whether it is an
 * organisation account in ifOrgAccount, then starts SwitchUserAsync, which calls
 * EcpClient.switchUser off the main thread and reads those two fields again when it finishes. On
 * success the choice is saved in Cache.ECP_ORG_OR_USER, and the screen either opens the next
 * screen, when the ifStep2 extra was set, or returns RESULT_OK to its caller; in both cases it
 * then finishes.
 */
package com.bribetor.androidnma.activitypl.ecp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.EcpClient;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

/**
 * @Description: 切换协同通信账号
 * 
 */
public class ECPSwitchUserActivity extends BaseActivity {
	
	private LinearLayout mUnitNumLL;
	private EcpClient client;
	private LinearLayout userLL;
	private LinearLayout unitLL;
	private LinearLayout dynamicLL;
	/**
	 * Set by the clicked button just before the task starts and read by the task's onPostExecute
	 * to decide the cached marker and the next screen.
	 */
	private boolean ifOrgAccount = false;
	private String msg;
	private String account;
	/**
	 * When true, a successful switch opens the next screen directly instead of returning a result
	 * to the caller.
	 */
	private boolean ifStep2 = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_ecp_switch_user);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//隐藏软件盘 
		ifStep2 = getIntent().getBooleanExtra("ifStep2", false);  
		activity = this;
		init();

	}

	private void init() {
		// 页面标题初始化
        TextView tvtitlename = (TextView) findViewById(R.id.common_top_panel_middle_tv);
        tvtitlename.setText(getResources().getString(R.string.ecp_apply_metting_title));
		// 标题返回
		Button ivback = (Button) findViewById(R.id.common_top_panel_left_btn);
		ivback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				activity.finish();
			}
		});
		// 初始化
		msg = "";
		client = new EcpClient();
		account = "";
		userLL = (LinearLayout) findViewById(R.id.ecp_switch_user_ll);
		unitLL = (LinearLayout) findViewById(R.id.ecp_switch_unit_ll);
		dynamicLL = (LinearLayout) findViewById(R.id.ecp_switch_dynamic);
		mUnitNumLL = (LinearLayout) findViewById(R.id.ecp_switch_groupnum);
		// A blank number hides its whole section, but the buttons below are still built.
		if (StringHelper.isBlank(Cache.ECP_USER_PHONE)) {
			userLL.setVisibility(View.GONE);
		}
		if (StringHelper.isBlank(Cache.ECP_ORG_PHONE)) {
			unitLL.setVisibility(View.GONE);
		}
		// Each comma-separated entry becomes one button, for example "a,b" gives two; an empty
		// string still yields one element and so one button with empty text.
		String orgPhones[] = Cache.ECP_ORG_PHONE.split(",");
		android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin=15;
		for (String s : orgPhones) {
			Button button=new Button(this);
			button.setBackgroundResource(R.drawable.common_blue_btn);
			button.setText(s);
			button.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			button.setTextColor(getResources().getColor(R.color.white));
			button.setGravity(Gravity.CENTER);
			button.setPadding(10, 20, 10, 20);
			// The number is kept in the tag so each listener reads its own button's value instead
			// of sharing the loop variable.
			button.setTag(s);
			
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String retTmpPhone = v.getTag().toString();
					account = retTmpPhone;
					ifOrgAccount = true;
					new SwitchUserAsync().execute(new String[] {});
				}
			});
			dynamicLL.addView(button,layoutParams);
		}
		String userPhone = Cache.ECP_USER_PHONE;
		Button button=new Button(this);
		button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		button.setBackgroundResource(R.drawable.common_blue_btn);
		button.setText(userPhone);
		button.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		button.setTextColor(getResources().getColor(R.color.white));
		button.setGravity(Gravity.CENTER);
		button.setPadding(10, 20, 10, 20);
		button.setTag(userPhone);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String retTmpPhone = v.getTag().toString();
				account = retTmpPhone;
				// Without a token the personal account may still need activation, so the switch
				// waits for the user to confirm in a dialog; cancelling only closes it.
				if (StringHelper.isBlank(Cache.ECP_TOKEN)) {
					final AlertDialog alert = new AlertDialog(activity);
					alert.setTitle("提示")
							.setIcon(R.drawable.common_tips)
							.setMsg(
									"您电话会议的个人账号如果没有激活，需要激活才能使用电话会议功能，是否继续切换个人帐号?")
							.setLeftBtnText("确定")
							.setRightBtnText("取消")
							.setLeftBtnListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									// The flag is set at confirmation time, right before the task
									// starts, so the task sees the personal-account choice.
									ifOrgAccount = false;
									new SwitchUserAsync().execute(new String[] {});
									alert.dismiss();
								}
							})
							.setRightBtnListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									alert.dismiss();
								}
							});
				} else {
					ifOrgAccount = false;
					new SwitchUserAsync().execute(new String[] {});
				}
			}
		});
		mUnitNumLL.addView(button);
	}
	private View getView(){
		View view=new View(this);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)this.getResources().getDimension(R.dimen.margin_space_15)));
		return view;
	}
	private class SwitchUserAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "", "正在切换协同通信账号，请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean ret = true;
			try {
				// Switches to whatever number the last tapped button stored in account.
				resInfo = client.switchUser(account);

				// A success code of 0 is the only success path; a null response or an exception
				// leaves a failure message in msg.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				} else {
					ret = false;
					if (resInfo!= null) {
						msg = resInfo.getMsg();
					} else {
						msg = "切换协同通信账号失败!";
					}
				}
			} catch (Exception e) {
				ret = false;
				msg = "切换协同通信账号失败!";
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					intent = new Intent();
					if (ifOrgAccount) {
						// The "ORG_" prefix is what ECPInstructionActivity checks with
						// startsWith("ORG") to route organisation accounts.
						Cache.ECP_ORG_OR_USER = "ORG_" + account;
					} else {
						Cache.ECP_ORG_OR_USER = "USER";
					}
					// From step two, a personal account is sent to plan activation and an
					// organisation account straight to meeting step two.
					if (ifStep2) {
						if (!ifOrgAccount) {
							intent.setClass(activity, ECPActivatePlanActivity.class);
						} else {
							intent.setClass(activity, ECPApplyMeetingStep2Activity.class);
						} 
						startActivity(intent);
					} else {
						// The number is returned in the phone extra only for an organisation
						// account or when a token exists; otherwise the OK result carries no
						// phone.
						if (ifOrgAccount
								|| StringHelper.isNotBlank(Cache.ECP_TOKEN)) {
							intent.putExtra("phone", account);
							setResult(Activity.RESULT_OK, intent); 
						} else {
							setResult(Activity.RESULT_OK, intent); 
						}
					}
					// The screen closes after every successful switch, whichever branch ran.
					activity.finish();
				} else {
					if (msg != null && !msg.equals("")) {
						showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
					} else {
						showToast(activity, "切换协同通信账号失败!", Constants.TOAST_TYPE.INFO, 0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "切换协同通信账号失败!", Constants.TOAST_TYPE.ALERT, 0);
			} finally {
				// Dismissal sits in finally so the dialog closes after success, failure and
				// exceptions alike.
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}

}
