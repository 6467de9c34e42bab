/*
 * Turns a pushed message into a system notification whose tap opens the screen chosen by the
 * message's app code. notify reads ID, APP_CODE and MSG_ID from the custom JSON into instance
 * fields, then picks the target activity and its extras by app code. The intent is wrapped in an
 * activity PendingIntent only when the payload's OPEN value is "true"; otherwise the tap target is
 * an empty service intent. getByKeyValue supplies the optional payload values, falling back to an
 * empty string. The constructor creates the notification channel, so it exists before any notify
 * call.
 */
package com.bribetor.androidnma.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.calendar.CalendarViewActivity;
import com.bribetor.androidnma.activitypl.collaborate.CollborateDealActivity;
import com.bribetor.androidnma.activitypl.doc.DocDealActivity;
import com.bribetor.androidnma.activitypl.docRead.DocReadViewActivity;
import com.bribetor.androidnma.activitypl.info.DocumentManagerActivity;
import com.bribetor.androidnma.activitypl.mail.MailViewActivity;
import com.bribetor.androidnma.activitypl.meeting.MeetingViewActivity;
import com.bribetor.androidnma.activitypl.mission.MissionViewActivity;
import com.bribetor.androidnma.activitypl.notice.NoticeViewActivity;
import com.bribetor.androidnma.activitypl.report.ReportViewActivity;
import com.bribetor.androidnma.activitypl.survey.SurveyViewActivity;
import com.bribetor.androidnma.activitypl.vote.VoteViewActivity;
import com.bribetor.androidnma.activitypl.workplan.WorkplanViewActivity;
import com.bribetor.util.AndroidHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
* @className Notifier
* @description 消息类
 */
public class Notifier {
	private Context mContext;
	private NotificationManager mNotificationManager;
	/**
	 * Lazily created shared instance; it keeps the Context passed on the first getInstance call.
	 */
	private static Notifier mNotifier;	
	/**
	 * These fields are reset to "" at the start of each call. If customContent is empty or a key
	 * is missing, the field keeps that empty value.
	 */
	private String bizId;
	private String appCode;
	private String msgId;
	
	/**
	 * Creating a channel whose id already exists does not add a second one, so building another
	 * instance does not duplicate it.
	 */
	public Notifier(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8.0 起通知须属于一个渠道
		mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息推送",
				NotificationManager.IMPORTANCE_DEFAULT));
	}
	
	/**
	 * Not synchronized; later callers' contexts are ignored once the instance exists.
	 */
	public static Notifier getInstance(Context context) {
		if (mNotifier == null) {
			mNotifier = new Notifier(context);
		}
		return mNotifier;
	}
	/**
	 * 
	 * @description 消息推送提醒
	 * @param messageTitle
	 * @param messageContent
	 * @param customContent
	 */
	@SuppressWarnings("deprecation")
	public void notify(String messageTitle, String messageContent,
			JSONObject customContent) {

		// 消息体设置
		Notification notification = new Notification.Builder(mContext, CHANNEL_ID)
				.setContentTitle(messageTitle).setContentText(messageContent).build();
		// The builder sets only title and text; icon, defaults, flags and time are set on the
		// built object's public fields, which is why deprecation warnings are suppressed.
		notification.icon = R.drawable.message;
		notification.defaults = Notification.DEFAULT_LIGHTS;// 闪烁灯
		notification.defaults |= Notification.DEFAULT_SOUND;// 声音
		notification.defaults |= Notification.DEFAULT_VIBRATE; // 震动
		notification.flags |= Notification.FLAG_AUTO_CANCEL; // 点去消息清除
		notification.when = System.currentTimeMillis();

		Intent intent = null;
		// Reset before parsing so ids from the previous push cannot carry over into this
		// notification.
		bizId = "";
		appCode = "";
		msgId = "";
		if (customContent != null && customContent.length() != 0) {
			// The three reads share one try, so a missing ID also leaves appCode and msgId empty,
			// and a missing APP_CODE leaves msgId empty; with an empty appCode no branch below
			// matches.
			try {
				bizId=customContent.getString("ID");
				appCode=customContent.getString(APP_CODE);
				msgId=customContent.getString(MSG_ID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// 按应用编码打开对应界面
		if (appCode.equals("1000")) {
			intent = new Intent(mContext, MailViewActivity.class);
			intent.putExtra("mailId", bizId);
			intent.putExtra("mailbox", "AN");
		} else if (appCode.equals("1100")) {
			intent = new Intent(mContext, NoticeViewActivity.class);
			intent.putExtra("noticeId", bizId);
			intent.putExtra("titleName", getByKeyValue(customContent, "INFO_TYPE_NAME"));
		} else if (appCode.equals("1900")) {
			intent = new Intent(mContext, ReportViewActivity.class);
			Bundle b=new Bundle();
			b.putString("reportId", bizId);
			b.putString("subType", getByKeyValue(customContent, "REPORT_SUB_TYPE"));
			b.putString("reportType", getByKeyValue(customContent, "REPORT_TYPE"));
			intent.putExtras(b);
		}else if (appCode.equals("1800")) {
			intent = new Intent(mContext, WorkplanViewActivity.class);
			Bundle b=new Bundle();
			b.putString("workplanId", bizId);
			b.putString("subType", getByKeyValue(customContent, "PLAN_SUB_TYPE"));
			b.putString("planType", getByKeyValue(customContent, "PLAN_TYPE"));
			b.putString("inType", "00B");		
			intent.putExtras(b);
		} else if (appCode.equals("1700")) {
			intent = new Intent(mContext, MissionViewActivity.class);
			intent.putExtra("id", bizId);
			intent.putExtra("parentId", getByKeyValue(customContent, "PARENT_ID"));
			intent.putExtra("missionState", "1");
			intent.putExtra("type", "00A");			
		} else if (appCode.equals("1500")) {
			intent = new Intent(mContext, DocDealActivity.class);
			intent.putExtra("docId", bizId);
			intent.putExtra("taskId", getByKeyValue(customContent, "TASK_ID"));
			intent.putExtra("docKind", getByKeyValue(customContent, "DOC_KIND"));
			intent.putExtra("time", getByKeyValue(customContent, "ASSIGN_TIME"));
			intent.putExtra("username", getByKeyValue(customContent, "EDIT_NAME"));
			intent.putExtra("docType", "00D");
			intent.putExtra("docTitle", getByKeyValue(customContent, "DOC_TITLE"));
		}  else if (appCode.equals("1503")) {
			intent = new Intent(mContext, DocReadViewActivity.class);
			intent.putExtra("docId", bizId);
			intent.putExtra("docKind", getByKeyValue(customContent, "DOC_KIND"));
			intent.putExtra("docType", "00D");
		}else if(appCode.equals("2400")){
			intent=new Intent(mContext, SurveyViewActivity.class);
			intent.putExtra("surveyId", bizId);
			intent.putExtra("surveyType", "2");	// 推送的是待参与的问卷，同首页待办
		}else if(appCode.equals("2300")){
			intent=new Intent(mContext, VoteViewActivity.class);
			intent.putExtra("voteID", bizId);
		}else if(appCode.equals("1300")){
			intent=new Intent(mContext, MeetingViewActivity.class);
			intent.putExtra("meetingId", bizId);
		}else if(appCode.equals("1600")){
			intent=new Intent(mContext, CollborateDealActivity.class);
			intent.putExtra("docId", bizId);
			intent.putExtra("taskId", getByKeyValue(customContent, "TASK_ID"));
			intent.putExtra("docKind", getByKeyValue(customContent, "DOC_KIND"));
			intent.putExtra("TEM_TYPE_NAME", getByKeyValue(customContent, "DOC_TYPE_NAME"));
			intent.putExtra("docType", "00D");
			intent.putExtra("docTitle", getByKeyValue(customContent, "DOC_TITLE"));
		}else if(appCode.equals("2700")){
			intent=new Intent(mContext, CalendarViewActivity.class);
			intent.putExtra("calendarId", bizId);
		}else if(appCode.equals("1200")){
			intent=new Intent(mContext, DocumentManagerActivity.class);
			intent.putExtra("mailId", bizId);
		}
		// An intent with no component is kept so the shared extras and flags can still be applied.
		if (intent == null) {
			intent = new Intent();
		}
		intent.putExtra("bIfFromHome", true);
		// Records whether the app was running when the notification was posted, not when it is
		// tapped.
		intent.putExtra("isRunning", AndroidHelper.isAppRunning(mContext));
		notification.tickerText=messageContent;				
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		PendingIntent pi=null;
		// getByKeyValue never returns null, so equals works even when OPEN is missing or
		// customContent is null; both cases take the else branch.
		if(getByKeyValue(customContent, "OPEN").equals("true")){
		  // The current time cast to int is the request code, so each notification gets its own
		  // PendingIntent; FLAG_CANCEL_CURRENT replaces any match and FLAG_IMMUTABLE keeps the
		  // extras fixed.
		  pi = PendingIntent.getActivity(
					mContext,
					(int) System.currentTimeMillis(),
					intent,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}else{
		  pi = PendingIntent.getService(
					mContext,
					(int) System.currentTimeMillis(),
					new Intent(),
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
	 
		
		// 发送消息
		notification.contentIntent = pi;
		// A time-based id is used again, so each push adds a new entry instead of replacing the
		// previous one.
		mNotificationManager.notify((int) System.currentTimeMillis(),
				notification);
	}
	
	/**
	 * Returns "" rather than null when customContent is null or the key is missing; a non-string
	 * value comes back in its string form from getString.
	 */
	public String getByKeyValue(JSONObject customContent,String key){			
		String value="";
		try {
			if (customContent != null) {
				value = customContent.getString(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	} 

	private static String MSG_TITLE="MSG_TITLE";
	private static String MSG_CONTENT="MSG_CONTENT";
	private static String MSG_ID="MSG_ID";
	private static String APP_CODE="APP_CODE";
	/**
	 * Shared by the channel created in the constructor and every notification built in notify.
	 */
	private static final String CHANNEL_ID = "nma_push";
}
