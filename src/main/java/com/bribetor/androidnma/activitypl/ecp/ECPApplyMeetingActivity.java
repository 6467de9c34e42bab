/*
 * Collects the first step of a phone-meeting request: a date and time chosen through picker
 * dialogs, a host and a join password, and a choice between two radio buttons. forClick routes
 * every tap; the pickers write into step1Date and step1Time and their text fields, and the submit
 * button copies the form into fields that ApplyTask sends through EcpClient.applyMeeting off the
 * main thread. On success the returned meeting identifier is passed to
 * ECPApplyMeetingStep2Activity, which is started for a result, and this screen finishes itself
 * when that result asks it to close.
 */
package com.bribetor.androidnma.activitypl.ecp;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.EcpClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;
import com.bribetor.util.TimeHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * @Description: 申请电话会议 -- 第一步
 * 
 */
public class ECPApplyMeetingActivity extends BaseActivity {
	public static final int max_user = 25;
	private String curDate = "";
	private String curTime = "";
	private String hostPwd = "";
	private String joinPwd = "";
	private String joinAllowed = "";
	private String step1Date;
	private String step1Time;
	private EditText step1DateEditText;
	private EditText step1TimeEditText;
	private EditText step1HostPwdEditText;
	private EditText step1JoinPwdEditText;
	private RadioButton step1YesRadioButton;
	private EcpClient client;
	private String meetingId;
	/**
	 * Formats picked dates as yyyy-MM-dd, the same shape the date handler later parses back after
	 * appending a time part.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Request code for the step-two screen; onActivityResult only acts on results carrying this
	 * code.
	 */
	private final int REQUEST_CHOOSE_PERSON = 342325;
	
	private LinearLayout ll1;
	private ImageView directionImageView;
	private LinearLayout pswLL;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_ecp_apply_meeting_step1);
		activity = this;
		init();
	}

	private void init() {
		// 页面标题初始化
        TextView tvtitlename = (TextView) findViewById(R.id.common_top_panel_middle_tv);
        tvtitlename.setText(getResources().getString(R.string.ecp_apply_metting_title));
		client = new EcpClient();
		ll1 = (LinearLayout) findViewById(R.id.ecp_apply_metting_step1_ll);
		step1Date = "";
		step1Time = "";
		step1DateEditText = (EditText) findViewById(R.id.ecp_apply_metting_step1_date_edt);
		// The date is prefilled, so the date picker opens on the stored value, while step1Time
		// stays empty, so the time picker first opens on the current clock time.
		step1Date = TimeHelper.getCurrentDate();
		step1DateEditText.setText(step1Date);
		step1TimeEditText = (EditText) findViewById(R.id.ecp_apply_metting_step1_time_edt);
		step1HostPwdEditText = (EditText) findViewById(R.id.ecp_apply_metting_step1_host_psw);
		step1JoinPwdEditText = (EditText) findViewById(R.id.ecp_apply_metting_step1_join_psw);
		step1YesRadioButton = (RadioButton) findViewById(R.id.ecp_apply_metting_step1_radio_1);
		directionImageView = (ImageView) findViewById(R.id.ecp_apply_meeting_direction_img);
		pswLL = (LinearLayout) findViewById(R.id.ecp_apply_metting_step1_psw);
	}

	/**
	 * 按钮点击事件
	 * 
	 * @param view
	 */
	public void forClick(View view) {
		switch (view.getId()) {
		case R.id.ecp_apply_meeting_rl:
			// Toggles the section and flips the arrow icon: up while the section is shown, down
			// while it is hidden.
			if(ll1.getVisibility() == View.GONE){
				directionImageView.setBackgroundResource(R.drawable.icon_meeting_up);
				ll1.setVisibility(View.VISIBLE);
			}else{
				directionImageView.setBackgroundResource(R.drawable.icon_meeting_down);
				ll1.setVisibility(View.GONE);
			}
			
			break;
		case R.id.ecp_apply_metting_step1_date_img:
		case R.id.ecp_apply_metting_step1_date_edt:
			Calendar cal = Calendar.getInstance();
			Calendar calDate = Calendar.getInstance();
			// With a stored date the dialog opens on it; the appended time lets the date-only
			// string be read with a date-and-time pattern. Without one the dialog opens on today.
			if (step1Date != null && !step1Date.equals("")) {
				Date date = TimeHelper.convertDateTime("yyyy-MM-dd HH:mm", step1Date + " 00:00:01");
				calDate.setTime(date);
				cal = calDate;
			}
			// A final copy is needed because the listener below captures it, and cal itself is
			// reassigned above so it cannot be captured.
			final Calendar calendarDate = cal;
			DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
					calendarDate.set(Calendar.YEAR, year);
					calendarDate.set(Calendar.MONTH, month);
					calendarDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					// The field and the text box are updated together so the next time the picker
					// opens it starts from this choice.
					step1Date = df.format(calendarDate.getTime());
					step1DateEditText.setText(df.format(calendarDate.getTime()));
				}
			}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			datePicker.show();
			break;
		case R.id.ecp_apply_metting_step1_time_img:
		case R.id.ecp_apply_metting_step1_time_edt:
			Calendar ca = Calendar.getInstance();
			Calendar calTime = Calendar.getInstance();
			// Today's date only serves to make the stored HH:mm parseable; just the hour and
			// minute of the result are read into the dialog.
			if (step1Time != null && !step1Time.equals("")) {
				Date date = TimeHelper.convertDateTime("yyyy-MM-dd HH:mm", TimeHelper.getCurrentDate() + " "
						+ step1Time);
				calTime.setTime(date);
				ca = calTime;
			}
			TimePickerDialog timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					String hour;
					String min;
					// Pads single digits so the text is always HH:mm, for example hour 9 and
					// minute 5 give "09:05".
					if (hourOfDay < 10)
						hour = "0" + String.valueOf(hourOfDay);
					else
						hour = String.valueOf(hourOfDay);
					if (minute < 10)
						min = "0" + String.valueOf(minute);
					else
						min = String.valueOf(minute);
					step1Time = hour + ":" + min;
					step1TimeEditText.setText(step1Time);
				}
			}, ca.get(Calendar.HOUR_OF_DAY), ca.get(Calendar.MINUTE), true);
			timePicker.show();
			break;
		// Hiding the password block does not clear its fields; submit reads both password boxes in
		// either case.
		case R.id.ecp_apply_metting_step1_radio_1:
			pswLL.setVisibility(View.VISIBLE);
			break;
		case R.id.ecp_apply_metting_step1_radio_2:
			pswLL.setVisibility(View.GONE);
			break;
		case R.id.ecp_apply_metting_step1_btn: // 到下一步
			submit();
			break;
		default:
			break;
		}
	}

	/**
	 * 申请电话会议
	 */
	private void submit() {
		curDate = TimeHelper.getCurrentDate();
		// Keeps characters 11 to 15 of the timestamp; for a value laid out as yyyy-MM-dd HH:mm:ss
		// that is the HH:mm part. A string shorter than 16 characters would throw here.
		curTime = TimeHelper.getCurrentTime().substring(11, 16);
		hostPwd = step1HostPwdEditText.getText().toString();
		joinPwd = step1JoinPwdEditText.getText().toString();
		// The checked state is sent as the text "true" or "false", not as a boolean.
		joinAllowed = step1YesRadioButton.isChecked() ? "true" : "false";
		// The request runs from the values just copied into fields, so later edits to the form do
		// not affect a request already started.
		new ApplyTask()
				.execute(new String[] {});
	}

	/**
	 * Shows a progress dialog, calls the meeting service on a background thread, then reports the
	 * outcome on the main thread; resInfo, progressDialog, intent and activity are inherited
	 * fields.
	 */
	private class ApplyTask extends AsyncTask<String, Integer, Boolean> {

		private String msg = "";

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "", "正在申请会议，请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = client.applyMeeting("", joinAllowed, hostPwd, joinPwd);
				// A success code of 0 means the meeting was created; only then is the identifier
				// read from the response.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					meetingId = resInfo.getString("ConferenceIdentifier");
					return true;
				} else {
					// Prefers the server's message; a null response falls back to a fixed failure
					// text.
					msg = resInfo != null ? resInfo.getMsg() : "电话会议申请失败，请稍后重试！";
				}
			} catch (Exception e) {
				msg =e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					// 申请会议成功，进入到下一步选择参会人员
					showToast(activity, "电话会议申请成功，请选择参会人员!", Constants.TOAST_TYPE.INFO, 0);
					// Started for a result so that step two can tell this screen to close through
					// the ifClose extra.
					intent = new Intent(activity, ECPApplyMeetingStep2Activity.class);
					intent.putExtra("meetingId", meetingId);
					startActivityForResult(intent, REQUEST_CHOOSE_PERSON);
				} else {
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "电话会议申请失败，请稍后重试！", Constants.TOAST_TYPE.ALERT, 0);
			} finally {
				// Runs on success, failure and exception alike, so the dialog never stays up after
				// the task ends.
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The checks are ordered so the extra is only read for an OK result from the step-two
		// request.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CHOOSE_PERSON && data.getBooleanExtra("ifClose", false)) {
			activity.finish();
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}
}
