/*
 * Shows one meeting identified by "meetingId". MeetViewAsync fetches the details into resInfo and
 * fills the fields and attachments. It also shows or hides the applicant-only and attendee-only
 * controls. MeetOperAsync deletes the meeting or records attendance as "00Y", or as "00N" with the
 * typed reason. It then either closes the screen or reloads the details. Editing passes this
 * screen's extras, plus bIfEdit, to MeetingApplyActivity; a RESULT_OK from it is passed on and
 * triggers a reload. Every successful operation broadcasts a refresh of the home to-do list with
 * postion.
 */
package com.bribetor.androidnma.activitypl.meeting;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.MeetingClient;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.crouton.Style;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 会议详情: 会议列表、会议查询、首页待办、推送和桌面插件以 "meetingId" 打开。
 * 申请人可修改、删除会议; 参会人员确认参加或不参加(填写原因)。
 */
public class MeetingViewActivity extends BaseActivity {

	/** 删除成功时置位, 会议列表在 onResume 中移除 S_DELETED_ID 这一行 */
	public static boolean B_IF_DELETE = false;
	/**
	 * Id of the last deleted meeting; it only has meaning while B_IF_DELETE is true.
	 */
	public static String S_DELETED_ID = "";
	/**
	 * Request code that lets onActivityResult pick out the return from the edit screen.
	 */
	private static final int REQ_MEET_EDIT = 1;

	private String meetingId;
	private int postion;// 首页待办列表中的位置
	private MeetingClient client = new MeetingClient();
	private EditText unjoinEt;// 不参加原因

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_view);
		activity = this;
		meetingId = getIntent().getStringExtra("meetingId");
		postion = getIntent().getIntExtra("postion", -1);
		// Without an id there is nothing to load, so the screen closes before the top bar and
		// listeners are set up.
		if (meetingId == null) {
			showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.ALERT, 1);
			finish();
			return;
		}
		initCommonTopBar("会议详情");
		// Whether this delete button is visible is decided later by MeetViewAsync from IS_APPLYER.
		commonTopOptBtn.setText("删除");
		commonTopOptBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AlertDialog dialog = new AlertDialog(activity);
				dialog.setTitle("提示").setIcon(R.drawable.common_tips).setMsg("您确定要删除该会议吗？")
						.setLeftBtnText("确定").setRightBtnText("取消")
						.setLeftBtnListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								new MeetOperAsync().execute("delete");
							}
						}).setRightBtnListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
			}
		});
		// 修改: 带上列表(或查询)的条件, 申请界面保存后带回
		findViewById(R.id.meeting_view_edit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// putExtras copies every extra this screen received, including meetingId, so the
				// apply screen edits this meeting.
				intent = new Intent(activity, MeetingApplyActivity.class).putExtras(getIntent());
				intent.putExtra("bIfEdit", true);
				startActivityForResult(intent, REQ_MEET_EDIT);
			}
		});
		unjoinEt = (EditText) findViewById(R.id.meeting_view_unjoin_et);
		findViewById(R.id.meeting_view_joined).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "00Y" confirms attendance; checkMeeting still receives the trimmed reason text.
				new MeetOperAsync().execute("00Y");
			}
		});
		findViewById(R.id.meeting_view_unjoin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A blank reason blocks "00N" and shows an alert over the reason field for 1000
				// ms.
				if (StringHelper.isBlank(unjoinEt.getText().toString())) {
					showCrouton(createCrouton(activity, "请填写不参加的原因!", Style.ALERT, R.id.meeting_view_unjoin_et_fl), 1000);
				} else {
					new MeetOperAsync().execute("00N");
				}
			}
		});
		new MeetViewAsync().execute("");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_MEET_EDIT && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);// 列表按修改后的日期刷新
			// Reloads the details so the screen shows the edited values.
			new MeetViewAsync().execute("");
		}
	}

	/**
	 * Reads from resInfo, so it is only valid right after a successful detail load.
	 */
	private void setText(int id, String key) {
		((TextView) findViewById(id)).setText(resInfo.getString(key));
	}

	/**
	 * 获取会议详情
	 */
	private class MeetViewAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "", "正在获取会议详情,请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = client.getMeetView(meetingId);
				// Success needs a non-null response with getSuccess() of 0. Exceptions are only
				// logged and count as failure.
				return resInfo != null && resInfo.getSuccess() == 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			if (!result) {
				// Shows the server's message if it is not blank, otherwise a fixed one, then
				// closes the screen.
				showToast(activity, resInfo != null && StringHelper.isNotBlank(resInfo.getMsg()) ? resInfo.getMsg()
						: "获取会议详情失败!", Constants.TOAST_TYPE.ALERT, 1);
				finish();
				return;
			}
			setText(R.id.meeting_view_theme, "MEET_TITLE");
			setText(R.id.meeting_view_date, "MEET_DATE");
			((TextView) findViewById(R.id.meeting_view_time)).setText(resInfo.getString("MEET_START_TIME") + " ~ "
					+ resInfo.getString("MEET_END_TIME"));
			setText(R.id.meeting_view_room, "M_ROOM_NAME");
			setText(R.id.meeting_view_apply, "APPLY_PERSON");
			setText(R.id.meeting_view_host, "MEET_PERSON");
			setText(R.id.meeting_view_record, "MEET_RECORDER");
			setText(R.id.meeting_view_joiner, "MEET_USERS");
			setText(R.id.meeting_view_content, "MEET_CONTENT");
			setText(R.id.meeting_view_joined_tv, "JOINED_USERS");
			setText(R.id.meeting_view_unjoin_tv, "UNJOIN_USERS");
			// 申请人可修改、删除; 参会人员可确认
			int applyer = "ok".equals(resInfo.getString("IS_APPLYER")) ? View.VISIBLE : View.GONE;
			// Only the value "ok" shows delete and edit; any other value, including null, hides
			// both.
			commonTopOptBtn.setVisibility(applyer);
			findViewById(R.id.meeting_view_edit_btn).setVisibility(applyer);
			// The attendance block, with the reason field and both buttons, is shown only when
			// IS_USER_SELF is "ok".
			findViewById(R.id.meeting_view_unjoin_ll).setVisibility(
					"ok".equals(resInfo.getString("IS_USER_SELF")) ? View.VISIBLE : View.GONE);
			// The list is rebuilt and the layout cleared on every load, so a reload after an edit
			// or attendance does not duplicate attachment rows.
			List<FileInfo> fileList = new ArrayList<FileInfo>();
			for (Map<String, String> m : (List<Map<String, String>>) resInfo.getList("MEET_FILE_LIST")) {
				FileInfo fileInfo = new FileInfo();
				fileInfo.setFileId(m.get("MEET_FILE_ID"));
				fileInfo.setFileName(m.get("MEET_FILE_TITLE"));
				fileInfo.setFileType(m.get("MEET_FILE_TYPE"));
				fileInfo.setFileSize(m.get("MEET_FILE_SIZE"));
				fileInfo.setaUrl(m.get("MEET_FILE_URL"));
				fileList.add(fileInfo);
			}
			LinearLayout filesLayout = (LinearLayout) findViewById(R.id.meeting_view_file_ll);
			filesLayout.removeAllViews();
			setFileRowView(filesLayout, activity, fileList, 1);
			// With no attachments, the whole attachment section is hidden.
			findViewById(R.id.meeting_view_file_out_ll).setVisibility(fileList.isEmpty() ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * 删除会议 ("delete"), 确认参加 ("00Y") 或不参加 ("00N")
	 */
	private class MeetOperAsync extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Set in doInBackground and read in onPostExecute to choose between closing and reloading.
		 */
		private String oper;

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "", "正在提交,请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			oper = params[0];
			try {
				// Any operation other than "delete" is sent to checkMeeting as the attendance
				// status.
				resInfo = oper.equals("delete") ? client.meetDelete(meetingId)
						: client.checkMeeting(meetingId, oper, unjoinEt.getText().toString().trim());
				return resInfo != null && resInfo.getSuccess() == 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			if (!result) {
				showToast(activity, resInfo != null && StringHelper.isNotBlank(resInfo.getMsg()) ? resInfo.getMsg()
						: "操作失败!", Constants.TOAST_TYPE.ALERT, 1);
				return;
			}
			// 首页待办去掉这一条
			sendBroadcast(new Intent("com.bribetor.REFRESH_OFFICE_LIST").putExtra("postion", postion));
			if (oper.equals("delete")) {
				// Both statics are set before finish, so they are already in place when the list
				// screen resumes.
				B_IF_DELETE = true;
				S_DELETED_ID = meetingId;
				showToast(activity, "删除会议成功!", Constants.TOAST_TYPE.INFO, 1);
				// Returns a copy of the extras this screen was started with.
				setResult(RESULT_OK, new Intent().putExtras(getIntent()));
				finish();
			} else {
				showToast(activity, "提交成功!", Constants.TOAST_TYPE.INFO, 1);
				// After attendance, the details are reloaded to show the updated joined and
				// not-joined lists.
				new MeetViewAsync().execute("");
			}
		}
	}
}
