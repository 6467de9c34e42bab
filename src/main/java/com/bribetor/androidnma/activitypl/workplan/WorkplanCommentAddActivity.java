/*
 * Posts one comment for the work plan whose id arrives in the intent. The button checks the text,
 * SubmitCommentAsync sends it, and on success the screen closes with RESULT_OK so the comment list
 * reloads.
 */
package com.bribetor.androidnma.activitypl.workplan;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.WorkplanClient;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

/**
 * 计划评论添加 (id 为计划id); 成功后以 RESULT_OK 回到评论列表
 */
public class WorkplanCommentAddActivity extends BaseActivity {
	private String id;
	/**
	 * Trimmed text, read on the click and sent by the background task.
	 */
	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.workplan_comment_add);
		activity = this;
		id = getIntent().getStringExtra("id");
		initCommonTopBar("添加评论");
		commonTopOptBtn.setVisibility(View.GONE);
		findViewById(R.id.workplan_comment_add_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				content = ((EditText) findViewById(R.id.workplan_comment_add_msg)).getText().toString().trim();
				// Blank or whitespace-only input is rejected with a toast, and nothing is sent.
				if (StringHelper.isBlank(content)) {
					showToast(activity, "请输入评论内容!", Constants.TOAST_TYPE.ALERT, 0);
				} else {
					new SubmitCommentAsync().execute("");
				}
			}
		});
	}

	/** 提交评论 */
	private class SubmitCommentAsync extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = new WorkplanClient().addComment(id, content);
				return resInfo != null && resInfo.getSuccess() == 0;
			} catch (Exception e) {
				e.printStackTrace();
				// Clearing resInfo after an exception makes the failure toast fall back to the
				// fixed message instead of an earlier response's text.
				resInfo = null;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				showToast(activity, "提交评论成功!", Constants.TOAST_TYPE.INFO, 0);
				setResult(RESULT_OK);
				finish();
			} else {
				// On failure the screen stays open with the text kept, so the user can try again.
				showToast(activity, resInfo != null && StringHelper.isNotBlank(resInfo.getMsg()) ? resInfo.getMsg()
						: "提交评论失败!", Constants.TOAST_TYPE.ALERT, 0);
			}
		}
	}
}
