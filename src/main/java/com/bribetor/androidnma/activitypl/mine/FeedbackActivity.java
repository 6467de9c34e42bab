/*
 * Collects a feedback title and body, checks them on the UI thread and submits them through
 * MineClient on a background thread. The click listener trims both fields into mAdTitle and
 * mAdContent. It rejects blank input or any '<' or '>' by focusing the field, showing an alert
 * crouton and selecting the offending character, and only then starts FeedbackAsync. The task
 * shows a progress dialog and calls newFeedback with the stored strings. On success it toasts and
 * closes the screen; on failure it toasts the server's message or a default text.
 */
package com.bribetor.androidnma.activitypl.mine;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.MineClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.crouton.Style;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

import im.yixin.sdk.util.StringUtil;

/**
 * 意见反馈(新建反馈)
 */
public class FeedbackActivity extends BaseActivity {
	private MineClient mineClient=new MineClient();
	private Button mSubmitBtn;
	private EditText mAdContentET;//反馈内容
	private EditText mAdTitleET;//反馈标题
	private String mAdContent;
	private String mAdTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mine_feedback);
		// The keyboard stays hidden when the window gains focus, so it appears only after the user
		// taps a field.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.activity = this;
		initCommonTopBar("新建反馈");
		commonTopOptBtn.setVisibility(View.INVISIBLE);
		mAdContentET = (EditText)this.findViewById(R.id.mine_feedback_content_et);
		mSubmitBtn = (Button)this.findViewById(R.id.mine_feedback_submit_btn);
		mAdTitleET = (EditText)this.findViewById(R.id.mine_feedback_title_et);
		mSubmitBtn.setOnClickListener(btnOnClickListener);
	}
	
	/**
	 * 按钮添加点击事件
	 */
	private View.OnClickListener btnOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The trimmed copies are what get sent and what the blank checks use, so a field
			// holding only spaces counts as empty. The later character checks read the untrimmed
			// text, so their indexOf offsets match positions in the field itself.
			mAdContent = mAdContentET.getText().toString().trim();
			mAdTitle = mAdTitleET.getText().toString().trim();
			if (mAdTitle.equals("")) {
				mAdTitleET.requestFocus();
				showCrouton(createCrouton(activity,"请您输入反馈标题!", Style.ALERT,R.id.mine_feedback_title_fl),1000);
			} else if (mAdContent.equals("")) {
				mAdContentET.requestFocus();
				showCrouton(createCrouton(activity,"请您输入信息后提交!", Style.ALERT,R.id.mine_feedback_content_fl), 1000);
			} else if(mAdTitleET.getText().toString().indexOf("<")>=0){
				mAdTitleET.requestFocus();
				showCrouton(createCrouton(activity,"请不要输入非法字符!", Style.ALERT,R.id.mine_feedback_title_fl),1000);
				mAdTitleET.setSelection(mAdTitleET.getText().toString().indexOf("<"), mAdTitleET.getText().toString().indexOf("<")+1);
			} else if (mAdTitleET.getText().toString().indexOf(">") >= 0) {
				mAdTitleET.requestFocus();
				showCrouton(createCrouton(activity,"请不要输入非法字符!", Style.ALERT,R.id.mine_feedback_title_fl),1000);
				mAdTitleET.setSelection(mAdTitleET.getText().toString().indexOf(">"), mAdTitleET.getText().toString().indexOf(">")+1);
			} else if(mAdContentET.getText().toString().indexOf("<")>=0){
				mAdContentET.requestFocus();
				showCrouton(createCrouton(activity,"请不要输入非法字符!", Style.ALERT,R.id.mine_feedback_content_fl),1000);
				mAdContentET.setSelection(mAdContentET.getText().toString().indexOf("<"), mAdContentET.getText().toString().indexOf("<")+1);
			} else if(mAdContentET.getText().toString().indexOf(">")>=0){
				mAdContentET.requestFocus();
				showCrouton(createCrouton(activity,"请不要输入非法字符!", Style.ALERT,R.id.mine_feedback_content_fl),1000);
				mAdContentET.setSelection(mAdContentET.getText().toString().indexOf(">"), mAdContentET.getText().toString().indexOf(">")+1);
			} else {
				// doInBackground ignores the string argument and reads mAdTitle and mAdContent,
				// which were set at the top of this click.
				new FeedbackAsync().execute("");
			}
		}
	};
	
	private class FeedbackAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(
					FeedbackActivity.this, "", "正在提交意见反馈，请稍候...",true);			
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// msg is cleared on each run so a message from an earlier attempt is not shown
				// again.
				msg = "";
				resInfo = mineClient.newFeedback(mAdTitle, mAdContent);
				// Only a success code of 0 counts as accepted. A null response, any other code or
				// a thrown exception all end in false.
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
			try {
				if (result) {
					showToast(activity, "意见反馈成功!",
							Constants.TOAST_TYPE.INFO, 1);
					FeedbackActivity.this.finish();// 关闭页面
				} else {
					// The server's own message takes priority when it is present; otherwise the
					// default failure text fills a blank msg.
					if (resInfo != null && StringUtil.isNotBlank(resInfo.getMsg())) {
						msg = resInfo.getMsg();
					} else if (StringHelper.isBlank(msg)) {
						msg = "意见反馈失败!";
					}
					showToast(activity, msg, Constants.TOAST_TYPE.INFO,1);
				}

			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "意见反馈失败!", Constants.TOAST_TYPE.INFO, 1);
			} finally {
				// The dismissal sits in finally so the dialog closes on every outcome, including
				// an exception thrown while toasting.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

}
