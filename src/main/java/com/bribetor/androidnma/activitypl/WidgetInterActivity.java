/*
 * Routes a tap on a desktop widget to the screen for the item it shows. onCreate reads the saved
 * login settings from the "NMA_SETTING" preferences. If they are empty, or the app is running with
 * a blank password, it sends the user to login. Otherwise it fills the login fields and calls
 * widget(). widget() reads the launch intent's extras, starts a background login check and opens
 * the activity that matches the "type" extra, passing the item Id along.
 */
package com.bribetor.androidnma.activitypl;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;

import com.bribetor.androidnma.activitypl.doc.DocDealActivity;
import com.bribetor.androidnma.activitypl.mail.MailViewActivity;
import com.bribetor.androidnma.activitypl.meeting.MeetingViewActivity;
import com.bribetor.androidnma.activitypl.notice.NoticeViewActivity;
import com.bribetor.androidnma.client.SysClient;
import com.bribetor.androidnma.db.AppwidgetDbHelper;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.StringHelper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 *  桌面小部件跳转入口
 * 
 */
public class WidgetInterActivity extends BaseActivity {
	private Button btnBack;
	private AppwidgetDbHelper dbHelper;
	private String pw = "";
	private SysClient sysClient;
	private String sessionId = "";
	private String fromWidget = "";
	private String org_id = "";
	private String sid = "";
	private String login_name = "";
	private Map<String, String> loginSet;
	private ObjectMapper mapper = new ObjectMapper();
	private Map<String, String> map = new HashMap<String, String>();

	/**
	 * 初始化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);// 去标题
		try {
			// If getMenu throws, map keeps its empty initial HashMap, so the size check below
			// still sends the user to login.
			map = getMenu("NMA_SETTING");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (map == null || map.size() == 0) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		} else {
			// Takes the session id, password, org id, sid and login name from the saved map by
			// their exact keys.
			loginSet = getMenu("NMA_SETTING");
			sessionId = loginSet.get("sessionId");
			pw = loginSet.get("login_pwd");
			org_id = loginSet.get("ORG_ID");
			sid = loginSet.get("sid");
			login_name = loginSet.get("login_name");
			// Login is forced only when both parts hold. With the app not running and a blank
			// password, routing goes on, and widget() then opens MainActivity.
			if (AndroidHelper.isAppRunning(this)
					&& StringHelper.isBlank(pw)) {
				startActivity(new Intent(this, LoginActivity.class));
				finish();
			} else {
				assignCacheData();
				widget();
			}
		}
		}
	@Override
	protected void onStart() {
		super.onStart();
		// A new helper on the "appwidget.db" file is built on every start.
		dbHelper = new AppwidgetDbHelper(this, "appwidget.db", null);
		// Routing runs again on each start, from the same launch intent.
		widget();
	}
	/**
	 * Returns every entry of the named preferences file, opened in private mode (0). The cast
	 * assumes all stored values are strings.
	 */
	private HashMap<String, String> getMenu(String filename) {
		SharedPreferences settings = getSharedPreferences(filename, 0);
		@SuppressWarnings("unchecked")
		HashMap<String, String> settingMap = (HashMap<String, String>) settings.getAll();
		return settingMap;
	}

	public void widget() {
		// This local shadows the field of the same name.
		String fromWidget = getIntent().getStringExtra("from");
		String type = getIntent().getStringExtra("type");
		String Id = getIntent().getStringExtra("Id");
		String extfield = getIntent().getStringExtra("extfield");
		String user = getIntent().getStringExtra("user");
		String time = getIntent().getStringExtra("time");
		Log.e("widget", type);
		Intent intent = new Intent();
		// Only intents whose "from" extra is exactly "widget" are routed. Any other launch leaves
		// the activity open and does nothing.
		if (StringHelper.isNotBlank(fromWidget) && fromWidget.equals("widget")) {
			Cache.SID = sid;
			// The login check runs in the background and is not awaited, so routing below goes
			// ahead at once.
			new UserAuthTask().execute("");
			if (!StringHelper.isNotBlank(pw)) {
				startActivity(new Intent(this, MainActivity.class));
				finish();
			} else {
				if (type.equals("mail")) {
					intent.setClass(this, MailViewActivity.class);
					// The action embeds the Id, so a mail with Id 42 gets the action "mail42".
					intent.setAction("mail"+Id);
					intent.putExtra("mailId", Id);
					intent.putExtra("from","widget");
					startActivity(intent);
					finish();
				}
				 else if (type.equals("eBulletin")) {
					intent.setClass(this, NoticeViewActivity.class);
					intent.setAction("eBulletin"+Id);
					intent.putExtra("noticeId", Id);
					intent.putExtra("from","widget");
					startActivity(intent);
					finish();
				 }else if (type.equals("docIn")) {
					// docIn and docOut differ only in their action prefix and their docKind code.
					// Both pass the task id from the extfield extra.
					intent.setAction("doctIn"+Id);
					intent.setClass(this, DocDealActivity.class);
					intent.putExtra("docId", Id);
					intent.putExtra("taskId", extfield);
					intent.putExtra("from","widget");
					intent.putExtra("time",time);
					intent.putExtra("username", user);
					intent.putExtra("docType", "00D");
					intent.putExtra("docKind", "00I");
					startActivity(intent);
					finish();
				 }else if (type.equals("docOut")) {
					intent.setClass(this, DocDealActivity.class);
					intent.setAction("docOut"+Id);
					intent.putExtra("docId", Id);
					intent.putExtra("docKind", "00U");
					intent.putExtra("docType", "00D");
					intent.putExtra("time",time);
					intent.putExtra("username", user);
					intent.putExtra("from","widget");
					intent.putExtra("taskId", extfield);
					startActivity(intent);
					finish();
				 }else if (type.equals("meeting")) {
					intent.setClass(this, MeetingViewActivity.class);
					intent.setAction("meeting"+Id);
					intent.putExtra("meetingId", Id);
					intent.putExtra("from","widget");
					startActivity(intent);
					finish();
				 } else if (type.equals("2")) {
					intent.setClass(this, MainActivity.class);
					intent.putExtra("from","widget");
					startActivity(intent);
					finish();
				 }
				}
		}
	}
	/**
	 * Calls SysClient.userAuth with the saved login name and password. It returns true only when a
	 * response comes back and its success code is 0.
	 */
	private class UserAuthTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			try {
				sysClient = new SysClient();
				resInfo = sysClient.userAuth(login_name, pw);
				if (resInfo == null || resInfo.getSuccess() != 0) {
					// A null response leaves the message empty. A failed one keeps the server's
					// message.
					msg = resInfo == null ? "" : resInfo.getMsg();
				} else {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled here. Held-key repeats go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void back() {
		// finish is posted, so it runs after this key event has returned.
		handler.post(new Runnable() {
			public void run() {
				finish();
			}
		});
	}
}
