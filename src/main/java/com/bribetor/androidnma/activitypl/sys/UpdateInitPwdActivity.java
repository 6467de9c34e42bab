/*
 * Lets a user replace an initial password in a centred, dialog-sized window. onCreate needs
 * non-empty loginName, userId and oldPW intent extras, and otherwise shows a toast and finishes
 * without building any views. initView sizes the window and fills in the account text. initEvent
 * wires two buttons: the back button returns result code 1004, and the submit button validates the
 * input and starts MyAsyntask. The task sends oldPW and the new password through MineClient on a
 * background thread and returns RESULT_OK to the caller on success.
 */
package com.bribetor.androidnma.activitypl.sys;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.MineClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.crouton.Style;
import com.bribetor.util.Constants;
import com.bribetor.util.RegexlUtils;
import com.bribetor.util.StringHelper;

/**
 * 修改初始密码页面
 * 
 * 此页面的返回结果通过 setResult 实现
 * 
 */
@SuppressLint("HandlerLeak")
public class UpdateInitPwdActivity extends BaseActivity {
	private Button submit_btn;
	private EditText step3_account_et;
	private EditText step3_pw_et;
	private EditText step3_pw_confirm_et;
	private MineClient client = new MineClient();
	/**
	 * Set from the trimmed field on each submit click and read by the background task, which
	 * starts only after validation passes, so an empty or unmatched value is never sent.
	 */
	private String newPW = "";
	private String loginName = "";
	private String userId = "";
	private String oldPW = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题
		this.setContentView(R.layout.sys_update_init_pwd);	
		activity = this;
		
		loginName = this.getIntent().getStringExtra("loginName");
		// Each missing extra finishes the activity, and initView and initEvent run only when all
		// three are present, so the view fields stay null otherwise.
		if (loginName == null || loginName.equals("")) {
			showToast(activity, "\u8d26\u53f7\u4e0d\u5b58\u5728\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458!", Constants.TOAST_TYPE.ALERT, Toast.LENGTH_LONG);
			finish();
		} else {
			userId = this.getIntent().getStringExtra("userId");
			if (userId == null || userId.length() <= 0) {
				showToast(activity, "\u8d26\u53f7\u4e0d\u5b58\u5728\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458", Constants.TOAST_TYPE.ALERT, Toast.LENGTH_LONG);
				finish();
			} else {
				oldPW = this.getIntent().getStringExtra("oldPW");
				if (oldPW == null || oldPW.length() <= 0) {
					showToast(activity, "\u8d26\u53f7\u4e0d\u5b58\u5728\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458", Constants.TOAST_TYPE.ALERT, Toast.LENGTH_LONG);
					finish();
				} else {
					initView();
					initEvent();
				}
			}
		}
	}
	
	private void initView() {
		Display display = this.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
	    // On a 1080 by 1920 display this gives a 972 by 1344 window.
	    layoutParams.height = (int) (display.getHeight() * 0.7);
	    layoutParams.width = (int) (display.getWidth() * 0.9);
	    this.getWindow().setAttributes(layoutParams);
	    this.getWindow().setGravity(Gravity.CENTER);
	    
	    step3_account_et = (EditText) findViewById(R.id.step3_account_et);
	    step3_pw_et = (EditText) findViewById(R.id.step3_pw_et);
	    step3_pw_confirm_et = (EditText)findViewById(R.id.step3_pw_confirm_et);
	    submit_btn = (Button)findViewById(R.id.submit_btn);
	    
	    TextView mMiddleTv = (TextView) findViewById(R.id.common_top_panel_middle_tv);
	    mMiddleTv.setText("\u4fee\u6539\u5bc6\u7801");
	    
	    step3_account_et.setText(this.loginName);
	    
	    Button rightBtn = (Button) findViewById(R.id.common_top_panel_right_btn);
	    rightBtn.setVisibility(View.GONE);
	}

	/**
	 * 初始化事件
	 */
	private void initEvent() {
		
		final Button mLeftBtn = (Button) findViewById(R.id.common_top_panel_left_btn);
		mLeftBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(1004); // 结束Activity，返回取消标记
				finish();
			}
		});
	    
		submit_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both entries are trimmed, so leading and trailing spaces are neither checked nor
				// sent.
				newPW = step3_pw_et.getText().toString().trim(); // 新密码
				String pwConfirm = step3_pw_confirm_et.getText().toString().trim(); // 再次确认密码

				// 新密码输入验证
				if (newPW.equals("")) {// 密码空验证
					step3_pw_et.requestFocus();
					showCrouton(createCrouton(activity,"\u65b0\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a!", Style.ALERT, R.id.step3_pw_fl),1000);
				} else if (!RegexlUtils.isValidPassword(newPW)) {
					step3_pw_et.requestFocus();
					showCrouton(createCrouton(activity,"\u5bc6\u7801\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u5fc5\u987b\u662f8-20\u4f4d\u6570\u5b57\u3001\u5b57\u6bcd\u6216\u7279\u6b8a\u5b57\u7b26\u7684\u7ec4\u5408!", Style.ALERT, R.id.step3_pw_fl),1000);
				} else if (pwConfirm.equals("")) {
					step3_pw_confirm_et.requestFocus();
					showCrouton(createCrouton(activity,	"\u786e\u8ba4\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a!", Style.ALERT,	R.id.step3_pw_confirm_fl),1000);
				} else if (!newPW.equals(pwConfirm)) {
					step3_pw_confirm_et.requestFocus();
					showCrouton(createCrouton(activity,	"\u4e24\u6b21\u5bc6\u7801\u8f93\u5165\u4e0d\u4e00\u81f4!", Style.ALERT,	R.id.step3_pw_confirm_fl),1000);
				} else {
					// doInBackground never reads the empty string argument.
					new MyAsyntask().execute("");
				}
			}
		});
	}
	
	/**
	 * Returns success as a Boolean and keeps the server's reply in resInfo, so that onPostExecute,
	 * running on the UI thread, can read its message.
	 */
	private class MyAsyntask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(UpdateInitPwdActivity.this, "", "\u6b63\u5728\u4fee\u6539\u767b\u5f55\u5bc6\u7801\uff0c\u8bf7\u7a0d\u5019...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try { 
				// msg is cleared before each request so that text from an earlier attempt is not
				// shown.
				msg="";
				resInfo = client.modifyPassword(oldPW, newPW);
				// Success needs a non-null reply whose success code is 0; a null reply, any other
				// code or an exception gives false.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}else{ 
					return false; 
				}
			} catch (Exception e) { 
				e.printStackTrace();
				return false;
			} 
		}
		@Override
		protected void onPostExecute(Boolean result) {
			try { 
				if (result) {
					setResult(RESULT_OK);
					activity.finish();
				} else {
					// The failure text is the server's message when it is not blank; otherwise msg
					// is still empty from doInBackground, so the fixed default is used.
					if (resInfo != null && StringHelper.isNotBlank(resInfo.getMsg())) {
						msg = resInfo.getMsg();
					} else if (StringHelper.isBlank(msg)) {
						msg = "\u4fee\u6539\u5bc6\u7801\u5931\u8d25,\u8bf7\u91cd\u8bd5!";
					}
					showToast(activity, msg, Constants.TOAST_TYPE.ALERT, Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "\u5bc6\u7801\u4fee\u6539\u5931\u8d25", Constants.TOAST_TYPE.ALERT, Toast.LENGTH_LONG);
			}finally{
				// Kept in finally so the dialog from onPreExecute is dismissed even when showing
				// the toast throws.
				if(progressDialog != null){
					progressDialog.dismiss(); 
				}
			}
		} 
	}  
}
