/*
 * Loads one mail by its "mailId" extra in MailViewTask, which stores the mail map and fills
 * fileList. It then shows the header, the To and Cc lines, the HTML body and the attachment rows.
 * If loading fails, the screen closes, so forClick's actions only run after mail has been set.
 * Reply and forward pass the map as the "mail" extra and the attachments through the static
 * MailClient.fileList. Successful loads and deletes both set RESULT_OK.
 */
package com.bribetor.androidnma.activitypl.mail;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.MailClient;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants.TOAST_TYPE;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 邮件查看: 收件箱、首页待办、推送和桌面小部件以 "mailId" 打开。显示主题、发件人、时间、主送、抄送、正文和附件,
 * 可回复、带原文回复、回复全部、转发(交给 MailAddActivity, 带 "mail" 和 MailClient.MAIL_OPT)和删除。
 */
@SuppressWarnings("rawtypes")
public class MailViewActivity extends BaseActivity {

	private String mailId;
	private Map mail;
	/**
	 * Filled by MailViewTask from MAIL_FILE_LIST. toMailAdd hands this same list to the compose
	 * screen.
	 */
	private List<FileInfo> fileList = new ArrayList<FileInfo>();
	private MailClient mailClient = new MailClient();
	/** 从首页待办进入时, 读过后通知首页移除该条 */
	private boolean bIfFromHome;
	/**
	 * Position in the home to-do list, echoed in the refresh broadcast. It is -1 when the extra is
	 * absent.
	 */
	private int postion = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mail_view);
		initCommonTopBar(getResources().getString(R.string.top_title_mail_view));
		mailId = getIntent().getStringExtra("mailId");
		bIfFromHome = getIntent().getBooleanExtra("bIfFromHome", false);
		postion = getIntent().getIntExtra("postion", -1);
		// Loading starts at once; the reply, delete and receiver links all read mail, which only
		// this task sets.
		new MailViewTask().execute("");
	}

	public void forClick(View v) {
		switch (v.getId()) {
		case R.id.mail_view_reply:
			toMailAdd(MailClient.MAIL_OPT_REPLY);
			break;
		case R.id.mail_view_reply_content:
			toMailAdd(MailClient.MAIL_OPT_REPLY_CONTENT);
			break;
		case R.id.mail_view_reply_all:
			toMailAdd(MailClient.MAIL_OPT_REPLY_ALL);
			break;
		case R.id.mail_view_resend:
			toMailAdd(MailClient.MAIL_OPT_RESEND);
			break;
		case R.id.mail_view_delete:
			final AlertDialog dialog = new AlertDialog(this);
			dialog.setTitle("邮件删除确认").setIcon(R.drawable.common_tips).setMsg("你确认要删除吗?").setLeftBtnText("确定")
					.setRightBtnText("取消").setLeftBtnListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							new MailDeleteTask().execute("");
						}
					}).setRightBtnListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			break;
		case R.id.mail_mainsend_view_more_tv:
		case R.id.mail_mainSend_view_up_tv:
			// The "more" and "up" links share one case. The boolean is true for "more", which
			// expands the full list, and false for "up", which collapses it.
			showReceivers(R.id.mail_mainsend_view_tv, R.id.mail_mainsend_view_more_tv, R.id.mail_mainSend_view_up_tv,
					(String) mail.get("ADDR_TEXT"), v.getId() == R.id.mail_mainsend_view_more_tv);
			break;
		case R.id.mail_copysend_view_more_tv:
		case R.id.mail_copySend_view_up_tv:
			showReceivers(R.id.mail_copysend_view_tv, R.id.mail_copysend_view_more_tv, R.id.mail_copySend_view_up_tv,
					(String) mail.get("COPY_TEXT"), v.getId() == R.id.mail_copysend_view_more_tv);
			break;
		}
	}

	/** 回复、转发: 写邮件界面从 "mail" 取原邮件, 从 MailClient.fileList 取附件 */
	private void toMailAdd(int opt) {
		// The static field carries the attachment list, because the intent only carries the mail
		// map.
		MailClient.fileList = fileList;
		intent = new Intent(this, MailAddActivity.class);
		intent.putExtra("mail", (Serializable) mail);
		intent.putExtra(MailClient.MAIL_OPT, opt);
		startActivity(intent);
	}

	/** 收件人多于 3 个时先显示前 3 个, "更多" 显示全部, "收起" 收回 */
	private void showReceivers(int tvId, int moreId, int upId, String names, boolean all) {
		// Example: "A,B,C,D" splits into 4 names, so the collapsed view shows "A,B,C…" with "more"
		// visible. "A,B" is shown unchanged, with both links hidden.
		String[] arr = names.split(",");
		boolean many = arr.length > 3;
		((TextView) findViewById(tvId)).setText(many && !all ? arr[0] + "," + arr[1] + "," + arr[2] + "…" : names);
		findViewById(moreId).setVisibility(many && !all ? View.VISIBLE : View.GONE);
		findViewById(upId).setVisibility(many && all ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reads the mail in the background and converts each attachment entry into a FileInfo. On the
	 * UI thread it either fills the screen or shows msg and finishes.
	 */
	private class MailViewTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(MailViewActivity.this, "", "正在加载数据,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = mailClient.readMail(mailId);
				// A getSuccess() of 0 means success. Any other value keeps the server's message
				// for the toast.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					mail = resInfo.getData();
					List<Map<String, String>> ls = resInfo.getList("MAIL_FILE_LIST");
					for (Map<String, String> f : ls) {
						FileInfo fileInfo = new FileInfo();
						fileInfo.setFileId(f.get("MAIL_FILE_ID"));
						fileInfo.setFileName(f.get("MAIL_FILE_TITLE"));
						fileInfo.setFileType(f.get("MAIL_FILE_TYPE"));
						fileInfo.setFileSize(f.get("MAIL_FILE_SIZE"));
						fileInfo.setaUrl(f.get("MAIL_FILE_URL"));
						fileList.add(fileInfo);
					}
					return true;
				}
				// A null response falls back to a fixed load-failure message.
				msg = resInfo != null ? resInfo.getMsg() : "数据加载失败,请稍后重试!";
			} catch (Exception e) {
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Finishing here means none of the view code below runs while mail is still null.
			if (!result) {
				showToast(activity, msg, TOAST_TYPE.INFO, 0);
				finish();
				return;
			}
			setResult(RESULT_OK);	// 详情已标为已读, 列表返回时重载
			((TextView) findViewById(R.id.tv_title)).setText((String) mail.get("MAIL_TITLE"));
			((TextView) findViewById(R.id.tv_name)).setText("发件人：" + mail.get("SEND_USER_NAME"));
			((TextView) findViewById(R.id.display_time)).setText((String) mail.get("SEND_TIME"));
			showReceivers(R.id.mail_mainsend_view_tv, R.id.mail_mainsend_view_more_tv, R.id.mail_mainSend_view_up_tv,
					(String) mail.get("ADDR_TEXT"), false);
			showReceivers(R.id.mail_copysend_view_tv, R.id.mail_copysend_view_more_tv, R.id.mail_copySend_view_up_tv,
					(String) mail.get("COPY_TEXT"), false);
			((TextView) findViewById(R.id.tv_content)).setText(Html.fromHtml((String) mail.get("MAIL_CONTENT")));
			setFileRowView((LinearLayout) findViewById(R.id.layout_file), activity, fileList, 1);
			// Only when the screen was opened from the home to-do list does it broadcast postion,
			// so that list can drop the item now read.
			if (bIfFromHome) {
				Intent refresh = new Intent("com.bribetor.REFRESH_OFFICE_LIST");
				refresh.putExtra("postion", postion);
				sendBroadcast(refresh);
			}
		}
	}

	/**
	 * Deletes the mail by mailId. On success it shows a toast, sets RESULT_OK and closes; on
	 * failure it shows msg and stays open.
	 */
	private class MailDeleteTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(MailViewActivity.this, "", "正在提交数据,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = mailClient.deleteMail(mailId);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
				msg = resInfo != null ? resInfo.getMsg() : "邮件删除失败";
			} catch (Exception e) {
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (result) {
				showToast(activity, "删除邮件成功!", TOAST_TYPE.INFO, 0);
				setResult(RESULT_OK);
				finish();
			} else {
				showToast(activity, msg, TOAST_TYPE.INFO, 0);
			}
		}
	}
}
