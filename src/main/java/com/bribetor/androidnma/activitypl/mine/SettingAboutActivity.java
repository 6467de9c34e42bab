/*
 * Shows the installed version on an about screen and checks the server for a newer one. Tapping
 * the update row starts checkUpdate with "1" when a LOGIN_USER_ID_WEI_PAI value is cached or
 * stored in the NMA_SETTING preferences, and with "" otherwise; the flag picks which client call
 * fills the shared resInfo field. On success, initParam copies the version, download address and
 * message out of resInfo. If the version differs from getVersion(), they are passed to
 * AppUpdateActivity; otherwise a toast says the app is current. The help row just opens
 * HelpActivity.
 */
package com.bribetor.androidnma.activitypl.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.file.AppUpdateActivity;
import com.bribetor.androidnma.client.SysClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.SharedPreferenceHelper;
import com.bribetor.util.StringHelper;

import java.util.Map;

/**
 * 设置-关于-Activity
 */
public class SettingAboutActivity extends BaseActivity implements View.OnClickListener {

	private SysClient mClient = new SysClient();
	private TextView mVersionTV;
	private LinearLayout mUpdateLL; // 版本更新
	private LinearLayout mHelpLL; // 帮助&反馈
	// 更新相关变量
	private String updVer;
	private String updUrl;
	private String updMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mine_about);

		activity = this;

		initLayout();

	}

	/**
	 * 初始化布局
	 */
	private void initLayout() {
		initCommonTopBar("关于");
		commonTopOptBtn = (Button) findViewById(R.id.common_top_panel_right_btn);
		commonTopOptBtn.setVisibility(View.INVISIBLE);

		mVersionTV = (TextView) findViewById(R.id.mine_app_version_tv);
		mUpdateLL = (LinearLayout) findViewById(R.id.mine_about_version_update_ll);
		mHelpLL = (LinearLayout) findViewById(R.id.mine_about_help_and_feedback_ll);

		mVersionTV.setText(getVersion());

		mUpdateLL.setOnClickListener(this);
		mHelpLL.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mine_about_version_update_ll: // 版本更新
			// 检查更新
			if(StringHelper.isNotBlank(Cache.LOGIN_USER_ID_WEI_PAI)){
				// Flag "1" makes doInBackground call userAuthWeiPai with the cached id.
				new checkUpdate().execute("1");
			}else{
				//获取SharedPreferences对象
				Map preferences = SharedPreferenceHelper.getParams(activity, "NMA_SETTING");
				if (preferences != null) {
					// Copies the stored id into Cache, so later taps take the first branch without
					// reading preferences again.
					Cache.LOGIN_USER_ID_WEI_PAI=(String) preferences.get("LOGIN_USER_ID_WEI_PAI");
					if(StringHelper.isNotBlank(Cache.LOGIN_USER_ID_WEI_PAI)){
						new checkUpdate().execute("1");
					}else{
						// An empty flag makes doInBackground fall back to userAuth with
						// Cache.USER_ACCOUNT and Cache.USER_PWD.
						new checkUpdate().execute("");
					}
				}else{
					new checkUpdate().execute("");
				}
			}

			break;
		case R.id.mine_about_help_and_feedback_ll: // 帮助&反馈
			intent = new Intent();
			intent.setClass(activity, HelpActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * 初始化更新所需变量
	 * 
	 *
	 */
	private void initParam() {
		// Valid only once resInfo holds a successful response, which is why it is called only from
		// the true branch of onPostExecute.
		updVer = resInfo.getString("NEW_VERSION");
		updUrl = resInfo.getString("DOWNLOAD_ADDRESS");
		updMsg = resInfo.getString("UPDATE_MSG");
	}

	/**
	 * 检查更新
	 * 
	 * 
	 */
	private class checkUpdate extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			// Cleared so that an error text from an earlier run is not shown for this one.
			msg = null;
			progressDialog = CustomProgressDialog.show(activity, "",
					"正在查询最新版本,请稍候...", false);
		}

		@Override
		protected Boolean doInBackground(String... flg) {
			try {
				// Only the exact string "1" selects userAuthWeiPai; any other flag, "" included,
				// uses account and password.
				if(flg[0].equals("1")){
					resInfo = mClient.userAuthWeiPai(Cache.LOGIN_USER_ID_WEI_PAI);
				}else{
					resInfo = mClient.userAuth(Cache.USER_ACCOUNT, Cache.USER_PWD);
				}
				// Success means getSuccess() returns 0. Any other value returns false without
				// setting msg, so onPostExecute shows resInfo.getMsg().
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "查询版本失败!";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					initParam();
					// This is a plain string inequality, not an ordering. Server "1.2" against
					// installed "1.3" also opens the update screen.
					if (!updVer.equals(getVersion())) {
						intent = new Intent(activity, AppUpdateActivity.class);
						intent.putExtra("updVer", updVer);
						intent.putExtra("updUrl", updUrl);
						intent.putExtra("updMsg", updMsg);
						startActivityForResult(intent, 1);
					} else {
						showToast(activity, "已经是最新版本!", Constants.TOAST_TYPE.INFO, 1);
					}
				} else {
					// Error text is chosen in this order: the exception message set in
					// doInBackground, then the server's message, then a generic failure text when
					// resInfo is null.
					if (!TextUtils.isEmpty(msg)) {
						showToast(activity, msg, Constants.TOAST_TYPE.INFO, 1);
					} else if (resInfo != null) {
						showToast(activity, resInfo.getMsg(),
								Constants.TOAST_TYPE.ALERT, 1);
					} else {
						showToast(activity, "查询版本失败!",
								Constants.TOAST_TYPE.ALERT, 1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "查询版本失败!";
			} finally {
				// Runs on every path, including exceptions from initParam or the version
				// comparison, so the dialog never stays up.
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}

	}

}
