/*
 * Implements a change-password screen in which the user fills old, new and confirm fields, and
 * tapping submit runs savePassword. savePassword checks the inputs in a fixed order and stops at
 * the first failure, showing an alert beside the offending field. When every check passes, it
 * starts MyAsyntask, which shows a progress dialog, sends the old and new passwords through
 * MineClient off the UI thread, and then either stores the new password in Cache and closes the
 * screen or shows an error toast and clears all fields.
 */
package com.bribetor.androidnma.activitypl.mine;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.MineClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.crouton.Style;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.RegexlUtils;
import com.bribetor.util.StringHelper;

public class ChangePasswordActivity extends BaseActivity {
	private EditText mOldPwdET;
	private EditText mNewPwdET;
	private EditText mConfirmPwdET;
	/**
	 * Snapshot of the three fields taken at submit time; the background task reads mOldPwd and
	 * mNewPwd from here, not from the views.
	 */
	private String   mOldPwd;
	private String   mNewPwd;
	private String   mConfirmPwd;
	private MineClient mineClient = new MineClient();
	private String  mPrePwd; 
	private String  mPreUsername;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mine_change_pwd);
		activity = this;
		commonTopOptBtn = (Button) findViewById(R.id.common_top_panel_right_btn);
		commonTopOptBtn.setVisibility(View.INVISIBLE);
		mOldPwdET = (EditText)findViewById(R.id.mine_change_pwd_original_pwd_et);
		mNewPwdET = (EditText)findViewById(R.id.mine_change_pwd_new_pwd_et);
		mConfirmPwdET = (EditText)findViewById(R.id.mine_change_pwd_confirm_pwd_et);
		init();
	}
	
	private void init() {
		initCommonTopBar(getResources().getString(R.string.mine_change_password));
		mPrePwd = Cache.USER_PWD;
		mPreUsername = Cache.USER_NAME;
		Button topRightBtn = (Button)findViewById(R.id.common_top_panel_right_btn);
		// GONE also frees the button's layout space, whereas the earlier INVISIBLE call only hid
		// it.
		topRightBtn.setVisibility(View.GONE);
		Button submitBtn = (Button)findViewById(R.id.mine_change_pwd_submit_btn);
		submitBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				savePassword();
			}
		});
	}
	
	public void resetPassword () {
		mOldPwdET.setText("");
		mNewPwdET.setText("");
		mConfirmPwdET.setText("");
		mOldPwdET.requestFocus();
	}
	
	/**
	 * Checks run in this order: old blank after trimming, new blank after trimming, new failing
	 * the password pattern, confirm empty, confirm not equal to new.
	 */
	public void savePassword () {
		mOldPwd = mOldPwdET.getText().toString();
		mNewPwd = mNewPwdET.getText().toString();
		mConfirmPwd = mConfirmPwdET.getText().toString();
		if (mOldPwd.trim().equals("")) {
			// Focus moves to another field first and then back, so the field with the error ends
			// up focused even if it already had focus.
			if(mOldPwdET.isFocusable()){
				mNewPwdET.requestFocus();
 			}
			mOldPwdET.requestFocus();
			showCrouton(createCrouton(activity,"原密码不能为空!",Style.ALERT,R.id.mine_change_pwd_original_pwd_fl),1000);
		}else if(mNewPwd.trim().equals("")){
			if(mNewPwdET.isFocusable()){
				mOldPwdET.requestFocus();
 			}
			mNewPwdET.requestFocus();
			showCrouton(createCrouton(activity,"新密码不能为空!",Style.ALERT,R.id.mine_change_pwd_new_pwd_fl),1000);
		}else if(!RegexlUtils.isValidPassword(mNewPwd)){
			if(mNewPwdET.isFocusable()){
				mConfirmPwdET.requestFocus();
 			}
			mNewPwdET.requestFocus();
			showCrouton(createCrouton(activity,"密码格式不正确，必须是8-20位由数字、大写字母、小写字母、特殊字符其中三种的组合!",Style.ALERT,R.id.mine_change_pwd_new_pwd_fl),1000);
		}else if(mConfirmPwd.equals("")){
			if(mConfirmPwdET.isFocusable()){
				mNewPwdET.requestFocus();
 			}
			mConfirmPwdET.requestFocus();
			showCrouton(createCrouton(activity,"确认密码不能为空!",Style.ALERT,R.id.mine_change_pwd_confirm_pwd_fl),1000);
		}else if (!mConfirmPwd.equals(mNewPwd)) {
			if(mConfirmPwdET.isFocusable()){
				mNewPwdET.requestFocus();
 			}
			mConfirmPwdET.requestFocus();
			showCrouton(createCrouton(activity,"新密码和确认密码不一致!",Style.ALERT,R.id.mine_change_pwd_confirm_pwd_fl),1000);
			// Only the confirm field is cleared, so the user retypes just that value.
			mConfirmPwdET.setText("");
		}else{
			//异步变更密码
			new MyAsyntask().execute("");
		}
	}
	
	//变更密码，异步任务
	private class MyAsyntask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog
					.show(ChangePasswordActivity.this, "", "正在修改登录密码，请稍候...",
							true);
		}

		/**
		 * Runs off the UI thread and returns true only for a non-null response whose success code
		 * is 0; a null response or any exception yields false.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Cleared on every attempt so a message from an earlier failure cannot resurface.
				msg = "";
				resInfo = mineClient.modifyPassword(mOldPwd,mNewPwd);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try{
				if (result) {
					Cache.USER_PWD = mNewPwd;	// 本次会话此后用新密码
					mOldPwdET.setText("");
					mNewPwdET.setText("");
					mConfirmPwdET.setText("");
					showToast(activity,"密码修改成功!",Constants.TOAST_TYPE.INFO,1);
					finish();
				} else {
					// A non-blank server message wins; otherwise, because msg was reset to empty,
					// the generic failure text is shown.
					if(resInfo != null && StringHelper.isNotBlank(resInfo.getMsg())){
						msg = resInfo.getMsg();
					}else if(StringHelper.isBlank(msg)){
						msg = "修改密码失败!";
					}
					showToast(activity,msg,Constants.TOAST_TYPE.ALERT,1);
					mOldPwdET.setText("");
					mNewPwdET.setText("");
					mConfirmPwdET.setText("");
				}
			}catch(Exception e){
				e.printStackTrace();
				showToast(activity,"密码修改失败",Constants.TOAST_TYPE.ALERT,1);
			}finally {
				// Runs on success, failure and exception alike, so the dialog never stays open.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
	
}
