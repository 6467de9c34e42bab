/*
 * Each start of the service runs its own RefreshTask. The task's background step loads the saved
 * login into Cache, fetches the to-do list through WidgetClient and stores it in the local widget
 * database. onPostExecute then reads that database back, whether or not the fetch worked, and
 * fills the four widget rows, the header count and the click targets. It pushes the result to
 * every widget instance, sets the launcher badge, closes the database and stops the service for
 * that start only.
 */
package com.bribetor.androidnma.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.bribetor.androidnma.activitypl.BadgeNumberManager.BadgeNumberManager;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.WidgetInterActivity;
import com.bribetor.androidnma.client.BaseClient;
import com.bribetor.androidnma.db.AppwidgetDbHelper;
import com.bribetor.http.HttpClient;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.SharedPreferenceHelper;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 桌面小部件的刷新服务: 小部件加到桌面、点刷新, 以及公告阅读、公文办理后启动。
 * 取当前用户的待办存入本地 (AppwidgetDbHelper), 在小部件上显示前四条和待办数, 点一条经 WidgetInterActivity 打开它,
 * 点标志打开主界面; 待办数同时设为桌面图标的角标;
 * 取不到时显示本地存的, 未登录时不显示。
 */
public class AppWidgetService extends Service {

	/**
	 * The four widget rows. Index i of MODEL, TITLE, USER and DATE refers to the same row, so the
	 * four arrays must keep the same length; the row loop is bounded by MODEL.length.
	 */
	private static final int[] MODEL = { R.id.widget_model_1, R.id.widget_model_2, R.id.widget_model_3, R.id.widget_model_4 };
	private static final int[] TITLE = { R.id.widget_title_1, R.id.widget_title_2, R.id.widget_title_3, R.id.widget_title_4 };
	private static final int[] USER = { R.id.widget_user_1, R.id.widget_user_2, R.id.widget_user_3, R.id.widget_user_4 };
	private static final int[] DATE = { R.id.widget_date_1, R.id.widget_date_2, R.id.widget_date_3, R.id.widget_date_4 };
	/**
	 * Maps the server's TYPE code to the label shown in a row; a TYPE missing from this map shows
	 * an empty label, because the lookup returns null.
	 */
	private static final Map<String, String> MODELS = new HashMap<String, String>();
	static {
		MODELS.put("mail", "邮件");
		MODELS.put("eBulletin", "公告");
		MODELS.put("docIn", "收文");
		MODELS.put("docOut", "发文");
		MODELS.put("meeting", "会议");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Each start gets its own task carrying its startId, so the task can stop just that start
		// when it finishes.
		new RefreshTask(startId).execute();
		return START_NOT_STICKY;
	}

	private class RefreshTask extends AsyncTask<Void, Integer, Boolean> {
		private final int startId;
		/**
		 * The task opens its own database helper and closes it at the end of onPostExecute.
		 */
		private final AppwidgetDbHelper dbHelper = new AppwidgetDbHelper(AppWidgetService.this, "appwidget.db", null);

		RefreshTask(int startId) {
			this.startId = startId;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// 应用未运行时也会启动: 登录用户取自登录保存的设置
			Map<String, String> set = SharedPreferenceHelper.getParams(AppWidgetService.this, "NMA_SETTING");
			// Cache is filled from the saved settings before any request, so a refresh also works
			// when only the widget started the app.
			Cache.SID = set.get("sid");
			Cache.SESSION_ID = set.get("sessionId");
			Cache.ORG_ID = set.get(Constants.ORG_ID);
			try {
				// With no saved sid the stored list is replaced by an empty one, so the widget
				// shows "待办 (0)" and blank rows.
				if (StringHelper.isBlank(Cache.SID)) {
					dbHelper.save(new ArrayList<Map<String, Object>>());
				} else {
					ResponseObject res = new WidgetClient().getWidgetList();
					// Only a success code of 0 replaces the stored list. Any other code, or an
					// exception, keeps the previous rows and returns false.
					if (res.getSuccess() == 0) {
						dbHelper.save(res.getList3("LIST"));
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The rows are read from the database rather than from the response, so the same
			// drawing code serves success, failure and logout.
			List<Map<String, String>> items = dbHelper.list();
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.app_widget_shortcut);
			// The header shows the number of stored items, for example "待办 (7)" when seven are
			// stored, even though only four rows fit.
			views.setTextViewText(R.id.widget_top, "待办 (" + items.size() + ")");
			// The refresh button starts this same service again, which runs another RefreshTask.
			views.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getService(AppWidgetService.this, 0,
					new Intent(AppWidgetService.this, AppWidgetService.class), PendingIntent.FLAG_IMMUTABLE));
			// The logo uses request code 0 and an empty map, so open() puts type "2" into the
			// intent.
			views.setOnClickPendingIntent(R.id.widget_logo, open(0, new HashMap<String, String>()));
			for (int i = 0; i < MODEL.length; i++) {
				// Rows past the end of the list get an empty map, so their texts are set to null
				// and appear blank. With two items, rows three and four are cleared.
				Map<String, String> item = i < items.size() ? items.get(i) : new HashMap<String, String>();
				views.setTextViewText(MODEL[i], StringHelper.isBlank(item.get("TYPE")) ? "" : MODELS.get(item.get("TYPE")));
				views.setTextViewText(TITLE[i], item.get("TITLE"));
				views.setTextViewText(USER[i], item.get("USER"));
				views.setTextViewText(DATE[i], item.get("TIME"));
				if (i < items.size()) {
					// Rows use request codes 1 to 4, apart from the logo's 0. Because
					// FLAG_UPDATE_CURRENT rewrites the extras of any pending intent with the same
					// code, sharing a code would make two rows open the same item.
					views.setOnClickPendingIntent(TITLE[i], open(i + 1, item));
				}
			}
			AppWidgetManager manager = AppWidgetManager.getInstance(AppWidgetService.this);
			// Every placed instance of WidgetShortcutProvider gets the same views.
			manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(AppWidgetService.this, WidgetShortcutProvider.class)), views);
			// The launcher badge uses the full stored count, not just the four rows shown.
			BadgeNumberManager.setBadgeNumber(AppWidgetService.this, items.size());
			dbHelper.close();
			// stopSelf(startId) stops the service only if no later start has arrived, so an
			// overlapping refresh keeps it running.
			stopSelf(startId);
		}
	}

	/**
	 * 经 WidgetInterActivity 打开一条待办; 没有待办类型 (点标志) 时为 "2", 打开主界面
	 */
	private PendingIntent open(int requestCode, Map<String, String> item) {
		Intent intent = new Intent(this, WidgetInterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("from", "widget");
		intent.putExtra("type", StringHelper.isBlank(item.get("TYPE")) ? "2" : item.get("TYPE"));
		intent.putExtra("Id", item.get("ID"));
		intent.putExtra("extfield", item.get("EXTFIELD"));
		intent.putExtra("user", item.get("USER"));
		intent.putExtra("time", item.get("TIME"));
		// FLAG_UPDATE_CURRENT makes a reused request code carry the newest item's extras instead
		// of stale ones.
		return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * 小部件的待办: LIST (TYPE, ID, TITLE, USER, TIME, EXTFIELD)
	 */
	private static class WidgetClient extends BaseClient {
		/**
		 * Posts the common request parameters from createReqParam to the widget list endpoint and
		 * parses the reply into a ResponseObject; errors propagate to doInBackground.
		 */
		ResponseObject getWidgetList() throws Exception {
			List<BasicNameValuePair> pairs = createReqParam();
			resultJSON = HttpClient.post("/resources/widget/list", pairs);
			return getResult(resultJSON);
		}
	}
}
