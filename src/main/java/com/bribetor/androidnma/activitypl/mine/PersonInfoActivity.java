/*
 * Shows the user's profile from the static Cache fields and lets the signature be edited. Tapping
 * the signature row opens a dialog prefilled with the current text. Submit stores the trimmed text
 * in mSign and starts ModifySignAsync. On success, that task writes the signature to
 * Cache.SIGNATURE and to the page, and sets a RESULT_OK intent. A later failed edit does not clear
 * that result.
 */
package com.bribetor.androidnma.activitypl.mine;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.MineClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

/**
 * 个人信息: 登录时缓存的姓名、个性签名、手机、办公电话、部门; 点击个性签名修改。
 * 修改成功后以 RESULT_OK 返回 mIsSignModify 和 user_sign ("我的"页面据此更新签名)。
 */
public class PersonInfoActivity extends BaseActivity {

	private MineClient mineClient = new MineClient();
	private EditText mSignET;
	/**
	 * Written by the dialog's submit handler before ModifySignAsync starts, then read by the task
	 * in both the background and UI steps.
	 */
	private String mSign;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mine_personal_information);
		activity = this;
		initCommonTopBar(getString(R.string.mine_personal_information));
		// INVISIBLE rather than GONE keeps the top bar's layout unchanged while hiding the button.
		commonTopOptBtn.setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.mine_person_infor_user_name_tv)).setText(Cache.USER_NAME);
		((TextView) findViewById(R.id.mine_person_infor_phone_tv)).setText(Cache.USER_PHONE);
		((TextView) findViewById(R.id.mine_person_infor_office_phone_tv)).setText(Cache.OFFICE_PHONE);
		((TextView) findViewById(R.id.mine_person_infor_dept_tv)).setText(Cache.DEPTS);
		mSignET = (EditText) findViewById(R.id.mine_person_infor_sign_et);
		mSignET.setText(Cache.SIGNATURE);
		findViewById(R.id.mine_person_infor_sign_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showModifySign();
			}
		});
	}

	/**
	 * 修改个性签名的对话框
	 */
	private void showModifySign() {
		final Dialog dialog = new Dialog(activity, R.style.CustomDialog);
		dialog.setContentView(R.layout.mine_person_infor_modify_sign);
		((TextView) dialog.findViewById(R.id.alert_dialog_title_tv)).setText(R.string.mine_person_infor_modify_sign);
		final EditText signET = (EditText) dialog.findViewById(R.id.mine_person_infor_modify_sign_et);
		signET.setHint(R.string.mine_person_infor_modify_sign_tips);
		// Prefilled from the page field, which holds the last successfully saved signature.
		signET.setText(mSignET.getText());
		Button submit = (Button) dialog.findViewById(R.id.mine_person_infor_modify_submit);
		Button cancel = (Button) dialog.findViewById(R.id.mine_person_infor_modify_cancel);
		submit.setText(R.string.mine_person_infor_modify_submit);
		cancel.setText(R.string.mine_person_infor_modify_cancel);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so a signature of only spaces is sent as an empty string.
				mSign = signET.getText().toString().trim();
				dialog.dismiss();
				new ModifySignAsync().execute("");
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/* ----------------------异步修改个性签名 ---------------------- */
	private class ModifySignAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "", "正在修改个性签名，请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = mineClient.modifyUserSign(mSign);
				// Success needs a non-null response with getSuccess() of 0; exceptions are logged
				// and count as failure.
				return resInfo != null && resInfo.getSuccess() == 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					// Cache is updated only on success, so other screens reading Cache.SIGNATURE
					// see only saved values.
					Cache.SIGNATURE = mSign;
					mSignET.setText(mSign);
					intent = new Intent();
					intent.putExtra("mIsSignModify", true);
					intent.putExtra("user_sign", mSign);
					// Each success replaces the previous result, so the caller receives the last
					// saved signature.
					setResult(RESULT_OK, intent);
					showToast(activity, "个性签名修改成功!", Constants.TOAST_TYPE.INFO, 1);
				} else {
					showToast(activity, resInfo != null && StringHelper.isNotBlank(resInfo.getMsg()) ? resInfo.getMsg()
							: "个性签名修改失败!", Constants.TOAST_TYPE.ALERT, 1);
				}
			} finally {
				// Placed in finally so the progress dialog closes even if the success or failure
				// branch throws.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
}
