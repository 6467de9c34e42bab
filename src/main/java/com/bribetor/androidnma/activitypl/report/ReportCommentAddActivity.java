/*
 * Collects a comment for the report whose id arrives in the intent and submits it to the server.
 * onCreate rejects a blank id, and init wires the top bar. forClick validates the text before
 * starting submitCommentAsync, which sends the comment off the UI thread and closes the screen
 * with RESULT_OK on success. The content field is written on the UI thread just before the task
 * starts and is read by doInBackground. The top back button and the system back key both go
 * through existPrompt, which asks before discarding typed text.
 */
package com.bribetor.androidnma.activitypl.report;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.ReportClient;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

/**
 * 评论添加
 */
public class ReportCommentAddActivity extends BaseActivity {
	private Button backButton;					//回退
	private String id;							//编号
	
	private EditText contentEditText;			//评论信息
	
	private String content;						//评论信息内容
	
	private ReportClient client;				//服务器接口
	
	/**
	 * Set only when the request throws; onPostExecute shows it in place of the generic failure
	 * toast.
	 */
	private String msg = "";					//系统提示
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//隐藏键盘
		getWindow().setSoftInputMode(
		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.report_comment_add);
		activity = this;
		
		id = getIntent().getStringExtra("id");
		
		if(StringHelper.isBlank(id)){
			showToast(activity, "参数传递错误!",Constants.TOAST_TYPE.ALERT, 0);
			finish();
		}else{
			init();
		}
	}
	
	private void init(){
		//初始化标题
		initCommonTopBar("添加评论");
		contentEditText = (EditText)findViewById(R.id.report_comment_add_msg);
		
		//隐藏右上角提交评论功能按钮（该评论只用于发布评论或提交用）
		commonTopOptBtn.setVisibility(View.GONE);

		//返回监听
		commonTopBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				existPrompt();
			}
		});
	}
	
	/**
	 * Handles clicks dispatched with the clicked view; only the submit button does anything.
	 */
	public  void forClick(View view){
		switch(view.getId()){
			case R.id.report_comment_add_btn://提交添加
				content = contentEditText.getText().toString().trim();
				if(StringHelper.isBlank(content)){
					showToast(activity, "请输入评论内容!",Constants.TOAST_TYPE.ALERT, 0);
				}else if(content.indexOf("<")>-1){//去除特殊符号
					showToast(activity, "请不要输入特殊字符!",Constants.TOAST_TYPE.ALERT, 0);
					contentEditText.setSelection(content.indexOf("<"), content.indexOf("<")+1);
				}else if(content.indexOf(">")>-1){//去除特殊符号
					showToast(activity, "请不要输入特殊字符!",Constants.TOAST_TYPE.ALERT, 0);
					contentEditText.setSelection(content.indexOf(">"), content.indexOf(">")+1);
				}else{
					new submitCommentAsync().execute("");
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * 提交评论
	 *
	 */
	class submitCommentAsync extends AsyncTask<String,Integer,Boolean>{

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "", "正在提交评论，请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			client = new ReportClient();
			try {
				resInfo = client.addComment(id,content);
				// A response counts as success only when it is present and its success code is 0.
				// Any other code returns false and leaves msg unchanged, so the generic failure
				// toast appears.
				if(resInfo!=null&&resInfo.getSuccess()==0){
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
				if(result){
					showToast(activity, "提交评论成功!",Constants.TOAST_TYPE.INFO, 0);
					// The result intent carries the report id back to the caller together with
					// RESULT_OK.
					intent = new Intent(activity,ReportCommentListActivity.class);
					intent.putExtra("id", id);
					setResult(RESULT_OK,intent);
					activity.finish();
				}else if(StringHelper.isNotBlank(msg)){
					showToast(activity, msg,Constants.TOAST_TYPE.ALERT, 0);
				}else{
					showToast(activity, "提交评论失败!",Constants.TOAST_TYPE.ALERT, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "提交评论失败!",Constants.TOAST_TYPE.ALERT, 0);
			} finally{
				// The dismissal sits in finally so the progress dialog closes even when showing a
				// toast throws.
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
			}
		}
	}
	private void existPrompt(){
		// Only non-blank text triggers the confirmation; an empty field leaves straight away with
		// RESULT_CANCELED.
		if(!contentEditText.getText().toString().trim().equals("")){
			final AlertDialog dialog = new AlertDialog(activity);
			dialog.setTitle("退出提示")
			.setIcon(R.drawable.common_tips)
			.setMsg("评论内容已经改变,您确认要退出?")
			.setLeftBtnText("确定")
			.setRightBtnText("取消")
			.setLeftBtnListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					activity.finish();
					dialog.dismiss();
				}
			}).setRightBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();	
				}
			});
		}else{
			setResult(RESULT_CANCELED);
			activity.finish();
		}
		
	}
	@Override
	public void onBackPressed() {
		existPrompt();
	}
}
