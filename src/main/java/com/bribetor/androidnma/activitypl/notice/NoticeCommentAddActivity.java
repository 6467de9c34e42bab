/*
 * Lets the user write a comment on the notice named by the "noticeId" intent extra and posts it
 * off the UI thread. onCreate closes the screen at once when that id is blank. forClick checks the
 * trimmed text and refuses it when it is empty or holds '<' or '>', and otherwise starts
 * submitCommentAsync. When the post succeeds, the task finishes any comment list published in
 * NoticeCommentListActivity.activity2, opens a new list for the same notice and then finishes this
 * screen.
 */
package com.bribetor.androidnma.activitypl.notice;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.NoticeClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.crouton.Crouton;
import com.bribetor.components.crouton.Style;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

public class NoticeCommentAddActivity extends BaseActivity {
	/**
	 * Set only when addComment throws; while it stays empty, onPostExecute falls back to the
	 * generic failure toast.
	 */
	private String msg = "";
	private String noticeId;
	private NoticeClient client;
	private ResponseObject resInfo;
	private EditText contentEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notice_comment_add);
		findViewById(
				R.id.common_top_panel_right_btn).setVisibility(
				View.GONE);
		noticeId = getIntent().getStringExtra("noticeId");
		if(StringHelper.isBlank(noticeId)){
			showToast(activity,"参数传递错误!",Constants.TOAST_TYPE.ALERT,0);
			finish();
		}else{
			// Assigned only on the valid path, so the later handlers and the task can use activity
			// as this screen.
			activity = this;
			contentEditText = (EditText) findViewById(R.id.notice_comment_add_msg);
			initCommonTopBar("添加评论");
		}
	}
	
	/**
	 * 事件处理函数
	 * @param v
	 */
	public void forClick(View v) {
		switch (v.getId()) {
		case R.id.notice_comment_add_btn:
			String content = contentEditText.getText().toString().trim();
			if (StringHelper.isBlank(content)) {
				Crouton crouton = createCrouton(activity, "请输入评论内容!",
						Style.ALERT, R.id.notice_comment_add_msg_fl);
				showCrouton(crouton, 1000);
			} else if (content.indexOf("<") > -1) {
				contentEditText.setSelection(content.indexOf("<"), content
						.indexOf("<") + 1);
				Crouton crouton = createCrouton(activity, "请不要输入特殊字符!",
						Style.ALERT, R.id.notice_comment_add_msg_fl);
				showCrouton(crouton, 1000);
			} else if (content.indexOf(">") > -1) {
				contentEditText.setSelection(content.indexOf(">"), content
						.indexOf(">") + 1);
				Crouton crouton = createCrouton(activity, "请不要输入特殊字符!",
						Style.ALERT, R.id.notice_comment_add_msg_fl);
				showCrouton(crouton, 1000);
			} else {
				// The string argument is never read; doInBackground takes the text from
				// contentEditText again.
				new submitCommentAsync().execute("");
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 提交评论
	 */
	class submitCommentAsync extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog
					.show(activity, "", "正在提交评论，请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			client = new NoticeClient();
			try {
				resInfo = client.addComment(noticeId,contentEditText.getText().toString().trim());
				
				// Only a non-null response with success code 0 counts as posted; any other code
				// falls through to false with msg left unchanged.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "提交评论失败!";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					// The old list instance is finished and its static reference cleared before a
					// new one starts, so the stack holds a single list that loads the comments
					// afresh.
					if(NoticeCommentListActivity.activity2 != null){
						NoticeCommentListActivity.activity2.finish();
						NoticeCommentListActivity.activity2 = null;
					}
					intent = new Intent(NoticeCommentAddActivity.this, NoticeCommentListActivity.class);
					intent.putExtra("noticeId", noticeId);
					startActivity(intent);
					activity.finish();
				}else{
					if (StringHelper.isNotBlank(msg)) {
						showToast(activity, msg, Constants.TOAST_TYPE.ALERT, 0);
					} else {
						showToast(activity, "提交评论失败!", Constants.TOAST_TYPE.ALERT, 0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "提交评论失败!", Constants.TOAST_TYPE.ALERT, 0);
			} finally {
				// Runs in finally, so the dialog opened in onPreExecute is closed on success, on
				// failure and when a toast throws.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
}
