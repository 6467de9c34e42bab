/*
 * Handles callbacks from the Tencent push SDK for data messages, shown notifications and
 * unregistration. A data message is parsed from its custom JSON. A clear-data message wipes the
 * stored login fields, starts NmaService with a logout request and closes the app. Any other
 * message is acknowledged to the feedback endpoint on a background thread and, unless push is
 * switched off in settings, passed to Notifier. Shown-notification callbacks send the same
 * acknowledgment, and after unregistration the device registers again for the account in
 * Cache.SID.
 */
package com.bribetor.androidnma.notification;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.bribetor.androidnma.activitypl.mail.MailViewActivity;
import com.bribetor.androidnma.service.NmaService;
import com.bribetor.http.HttpClient;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.CompleteQuit;
import com.bribetor.util.ConfigurationHelper;
import com.bribetor.util.Constants;
import com.bribetor.util.SharedPreferenceHelper;
import com.bribetor.util.XinGeHelper;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class XinGeReceiver extends XGPushBaseReceiver{

	//信鸽返回的消息参数
	private static String MSG_TITLE="MSG_TITLE";
	private static String MSG_CONTENT="MSG_CONTENT";
	private static String MSG_ID="MSG_ID";
	private static String APP_CODE="APP_CODE";
	/**
	 * Built from the messagefeedback property when the receiver is created; both acknowledgment
	 * paths post to it.
	 */
	private String REC_SUCCESS_URL=ConfigurationHelper.getPropertyByStr("messagefeedback")+"/api/callback/xingePush/feedback";
	/**
	 * Carries the last clear-data message's recordId from onTextMessage into dealMessageBomb.
	 */
	private String id;
	
	/**
	 * 
	 * @description 反注册成功回调
	 * @see com.tencent.android.tpush.XGPushBaseReceiver#onUnregisterResult(android.content.Context, int)
	 * @param context
	 * @param errorCode
	 */
	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		//反注册后用当前用户重新注册
		XinGeHelper.registerPushBindAccount(context, Cache.SID);
	}
	/**
	 * 
	 * @description PUSH注册成功回调
	 * @param context
	 * @param errorCode
	 * @param message
	 */
	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {

	}

	/**
	 * 
	 * @description PUSH消息反馈回调
	 * @param message
	 */
	@SuppressLint("SimpleDateFormat") @Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		
		try {
			String customContent = message.getCustomContent();//获取自定义Json字符串
			String messageTitle = message.getTitle();
			String messageContent=message.getContent();
			// A null or empty custom payload drops the message, with no acknowledgment and no
			// notification.
			if (customContent != null && customContent.length() != 0) {
				JSONObject obj=new JSONObject(customContent);
				String mTitle ="";
				String mContent ="";
				
				// isNull checks leave a missing title or content as "", so the equals tests below
				// never see null.
				if(!obj.isNull(MSG_TITLE)){
					mTitle = obj.getString(MSG_TITLE);
				}
				if(!obj.isNull(MSG_CONTENT)){
					mContent =obj.getString(MSG_CONTENT);
				}
				
				if(mTitle.equals("117151") || mContent.equals("nma_clear_data")){
					// getString throws when recordId is absent, which ends handling in the catch
					// without clearing anything.
					id = obj.getString("recordId");
					dealMessageBomb(context);
				}else{
					
				// A missing MSG_ID throws here, before the acknowledgment thread starts and before
				// any notification is posted.
				final String messageId = obj.getString(MSG_ID);
				
				// Keeps the network post off the callback's thread; failures are only printed.
				new Thread(new Runnable() {
					public void run() {
						SharedPreferences sp =context.getSharedPreferences("NMA_SETTING", Context.MODE_PRIVATE);
						// The user id is the login's "sid" in NMA_SETTING, "" when no one is logged in.
						String userId = sp.getString("sid", "");
						List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						
						params.add(new BasicNameValuePair("messageId", messageId));
						params.add(new BasicNameValuePair("userId", userId));
						try {
							HttpClient.postParticular(REC_SUCCESS_URL, params);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				
				Map map=SharedPreferenceHelper.getParams(context, "NMA_SETTING");
				String pushSet = (String)map.get(Constants.PUSH_SET);
				// Some setting must be stored (size > 0), and PUSH_SET must be absent or anything
				// but "0", for the notification to be posted.
				if(map.size()>0 && (pushSet==null || !(pushSet).equals("0"))){//通知
					Notifier.getInstance(context).notify(messageTitle, messageContent, obj);
				}
			  }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 
	 * @description 通知点击回调
	 * @param message
	 */
	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {

	}

	/**
	 * 
	 * @description 通知展示回调
	 * @param context
	 * @param notifiShowedRlt
	 */
	@Override
	public void onNotifactionShowedResult(final Context context, XGPushShowedResult notifiShowedRlt) {
		try {
			String content = notifiShowedRlt.getCustomContent();
			// A malformed payload throws here, and the outer catch takes it, so no acknowledgment
			// is sent.
			final JSONObject obj=new JSONObject(content);
			new Thread(new Runnable() {
				public void run() {
					try {
						SharedPreferences sp =context.getSharedPreferences("NMA_SETTING", Context.MODE_PRIVATE);
						String userId = sp.getString("sid", "");
						List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						// A missing or null messageId is posted as an empty string.
						String messageId = obj.isNull("messageId")?"":obj.getString("messageId");
						params.add(new BasicNameValuePair("messageId", messageId));
						params.add(new BasicNameValuePair("userId", userId));
						HttpClient.postParticular(REC_SUCCESS_URL, params);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
  
	}

	/**
	 * 
	 * @description Tag注册回调
	 * @param context
	 * @param errorCode
	 * @param tagName
	 */
	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {

	}

	/**
	 * 
	 * @description Tag删除回调
	 * @param context
	 * @param errorCode
	 * @param tagName
	 */
	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {

	}
	/**
	 * 
	 * @description 获取消息
	 * @param context
	 * @param obj
	 * @return
	 */
	private Intent getIntent(Context context, JSONObject obj) {
		Intent intent = null;
		try {
			// Only a "code" of "1000" yields an intent; any other or missing code returns null.
			if (!obj.isNull("code") && obj.getString("code").equals("1000")) {// 邮件
				intent = getMailIntent(context, obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return intent;
	}
	/**
	 * 
	 * @description 获取邮件查看界面的Intent
	 * @param context
	 * @param obj
	 * @return
	 */
	private Intent getMailIntent(Context context, JSONObject obj) {
		// Always targets MailViewActivity; mailId is added only when id is present and not null.
		Intent intent = new Intent();
		try {
			if (!obj.isNull("id")) {
				intent.putExtra("mailId", obj.getString("id"));
			}
			intent.setClass(context, MailViewActivity.class);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return intent;
	}
	
	private void dealMessageBomb(Context context) {
		// Overwrites the stored user id, session and login credentials with empty strings, so
		// later acknowledgments read an empty sid.
		SharedPreferences settings = context.getSharedPreferences(
				"NMA_SETTING", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		Map<String, String> params = new HashMap<String, String>();
		// 用户信息
		params.put("sid", "");
		params.put("sessionId", "");
		params.put("login_name", "");
		params.put("login_pwd", "");
		for (Map.Entry<String, String> entry : params.entrySet()) {
			editor.putString(entry.getKey().toString(), entry.getValue()
					.toString());
		}
		// commit writes synchronously, so the cleared values are stored before the service starts.
		editor.commit();

		Intent logoutIntent = new Intent(context, NmaService.class);
		// The -9 code and the record id under "nma_clear_data" go to NmaService with the start
		// request.
		logoutIntent.putExtra("code", -9);
		logoutIntent.putExtra(
				"nma_clear_data", id);
		context.startService(logoutIntent);

		// Activities are closed only when the app is running; both branches call exitAll, and SDK
		// levels of 7 or below also restart the package.
		if (AndroidHelper.isAppRunning(context)) {

			// 判断版本号,销毁所有Activity并退出
			if (Integer.parseInt(Build.VERSION.SDK) > 7) {
				CompleteQuit.getInstance().exitAll(true);
			} else {
				CompleteQuit.getInstance().exitAll(true);
				ActivityManager am = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				am.restartPackage(context.getPackageName());
			}

		}
	}
}
