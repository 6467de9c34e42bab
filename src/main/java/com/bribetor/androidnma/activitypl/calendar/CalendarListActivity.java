/*
 * Lists calendar entries for one day, or for a keyword search, computed from the in-memory
 * Cache.calendarList; the mode follows the intent extras, and displayText is set only in day mode,
 * which is how later rebuilds tell the two apart. Tapping a row opens CalendarViewActivity with
 * its position; when that screen returns RESULT_OK with CalendarHelper.DATA_CHANGED set, only that
 * row is dropped instead of rebuilding. Deleting first calls the server through a background task
 * and, on success, removes the entry from the local database and the list. Syncing fetches remote
 * data and then reloads through switchDay(0).
 */
package com.bribetor.androidnma.activitypl.calendar;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.CalendarClient;
import com.bribetor.androidnma.db.CalendarDBHelper;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.bribetor.util.TimeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 类名称：CalendarListActivity 类描述： 绝大部分继承父类属性
 */
public class CalendarListActivity extends BaseActivity {

	private CalendarClient client;
	private CalendarDBHelper dbHelper;

	private SimpleAdapter adapter;
	
	private TextView displayText;

	/**
	 * Backing list of the SimpleAdapter; after the adapter is built it is only changed in place,
	 * so notifyDataSetChanged sees the new rows.
	 */
	private List<Map> list = new ArrayList<Map>();
	// 当前操作的项
	private int pos = -1;

	private String date;
	private String searchKey;

	private String getAll = "0";
	
	/**
	 * Remote key of the long-pressed entry, sent to the server delete.
	 */
	private String calendarId;
	
	/**
	 * Position and local database id of the long-pressed entry; deleteLocal removes that position
	 * and that id after the server delete succeeds.
	 */
	private int index;
	private int id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_calendar_list);
		activity = this;
		date = getIntent().getStringExtra("date");
		searchKey = getIntent().getStringExtra("search");
		// One of the two extras is required; with neither, an alert is shown and the screen
		// finishes.
		if (StringHelper.isBlank(date) && StringHelper.isBlank(searchKey)) {
			showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.ALERT, 0);
			finish();
		}
		client = new CalendarClient();
		dbHelper = new CalendarDBHelper(this);
		initLayout();
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	public void initLayout(){
		/** 设置标题 */
		TextView tvtitlename = (TextView) findViewById(R.id.common_top_panel_middle_tv);
		tvtitlename.setText(this.getResources().getString(R.string.top_title_calendar));
	
		
		// The today button is shown only in day mode; delegation appears only when
		// CalendarHelper.CAN_AGENT is set.
		findViewById(R.id.btn_today).setVisibility((StringHelper.isBlank(date))?View.GONE:View.VISIBLE);
		findViewById(R.id.btn_agent).setVisibility(CalendarHelper.CAN_AGENT?View.VISIBLE:View.GONE);
		
		// When both extras are present, the date wins and the keyword is ignored.
		if (!StringHelper.isBlank(date)) {
			list = CalendarClient.calcScheduleByDate(date, Cache.calendarList);
			displayText = (TextView) findViewById(R.id.tv_month);
			displayText.setText(TimeHelper.formatDate(date, "yyyy年MM月dd日"));
			findViewById(R.id.layout_display).setVisibility(View.VISIBLE);
		} else {
			list = CalendarClient.searchByKeyWord(searchKey, Cache.calendarList);
		}
		listView = (ListView) findViewById(R.id.calendar_list_view);
		// CONTENT feeds both the title and the content views.
		adapter = new SimpleAdapter(this, (List) list, R.layout.app_calendar_list_item,
				new String[] { "ICON", "CONTENT", "CONTENT", "STARTTIME" }, new int[] {
						R.id.iv_icon, R.id.tv_title, R.id.tv_content, R.id.tv_time });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);
		
		if (list.isEmpty()) {
			showToast(activity,"无查询结果", Constants.TOAST_TYPE.INFO, 0);
		}
	}
	
	/**
	 * 回调方法
	 * 
	 * @param v
	 */
	public void forClick(View v) {
		if (v.getId() == R.id.btn_sync) {
			new SyncRemoteTask().execute("");
		}else if (v.getId() == R.id.btn_agent) {
			intent = new Intent(this,CalendarAgentActivity.class);
			startActivity(intent);
		}else if (v.getId() == R.id.btn_today) {
			today();
		} else if (v.getId() == R.id.btn_add) {
			add();
		} else if (v.getId() == R.id.iv_pre_month) {
			switchDay(-1);
		} else if (v.getId() == R.id.iv_next_month) {
			switchDay(1);
		}
	}
	private void switchDay(int step){
		// Moves the date by step days and rebuilds from the cache; a step of 0 reloads the same
		// day, or the keyword results in search mode. A step of 0 with a pending change drops
		// only the row at pos, the last one opened.
		if(step!=0||!CalendarHelper.DATA_CHANGED){
			List<Map>tmp;
			if(displayText==null){
				tmp = CalendarClient.searchByKeyWord(searchKey, Cache.calendarList);
			}else{
				// Moves by step days, e.g. -1 from the previous arrow gives the day before, then
				// reformats the header.
				date = TimeHelper.addDay(date, step);
				displayText.setText(TimeHelper.formatDate(date, "yyyy年MM月dd日"));
				tmp = CalendarClient.calcScheduleByDate(date, Cache.calendarList);
			}
			list.clear();
			adapter.notifyDataSetChanged();
			// A null or empty result leaves the list cleared, which the first notify has already
			// shown.
			if(tmp!=null&&tmp.size()>0){
				list.addAll(tmp);
				adapter.notifyDataSetChanged();
			}
		}else{
			if(pos>-1){
				list.remove(pos);
				pos = -1;
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	private void add() {
		intent = new Intent(this, CalendarEditActivity.class);
		// In search mode there is no date, so a new entry defaults to today, and date keeps that
		// value afterwards.
		if(StringHelper.isBlank(date)){
			date =TimeHelper.getCurrentDate();
		}
		intent.putExtra("date", TimeHelper.formatDate(date, "yyyy-MM-dd"));
		// Shares request code 1 with view(); onActivityResult does not check the code, so both
		// returns are handled the same way.
		startActivityForResult(intent, 1);
	}
	
	private void view(String id) {
		intent = new Intent(this, CalendarViewActivity.class);
		intent.putExtra("calendarId", id);
		intent.putExtra("pos", pos);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if(CalendarHelper.DATA_CHANGED){
				// The viewer hands back the row position it was given; e.g. row 2 opened and
				// changed returns 2 and switchDay(0) removes row 2, while a missing extra gives -1
				// and removes nothing.
				pos = data.getIntExtra("pos", -1);
				switchDay(0);
			}
		}
	}
	
	/**
	 * 返回本日
	 */
	private void today() {
		date = TimeHelper.getCurrentDate();
		// displayText is set only in day mode, the only mode in which the today button is visible.
		displayText.setText(TimeHelper.formatDate(date, "yyyy年MM月dd日"));
		List<Map>tmp = CalendarClient.calcScheduleByDate(date, Cache.calendarList);
		list.clear();
		if(tmp!=null&&tmp.size()>0){
			list.addAll(tmp);
		}
		adapter.notifyDataSetChanged();
	}
	
	private void deleteLocal(int id) {
		try {
			// Set before the database call, so the pending-change flag stays set even if the
			// delete throws.
			CalendarHelper.DATA_CHANGED = true;
			dbHelper.delete(id);
			// Removes the row recorded by the long press, not one looked up by id.
			list.remove(index);
			adapter.notifyDataSetChanged();
			showToast(activity,"删除日程成功！",Constants.TOAST_TYPE.INFO, 0);
			refreshUnread("2700", -1);
		} catch (Exception e) {
			e.printStackTrace();
			showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
		}

	}

	/**
	 * 列表点击事件处理
	 */
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parentview, View view, int position,
				long id) {
			// Ignores taps while the list is empty; pos records the row so view() can pass it on
			// and a later change can drop it.
			if (!list.isEmpty()) {
				Map m = list.get(position);
				pos = position;
				view((String) m.get("CALENDAR_ID"));
			}
		}
	};
	
	/**
    * 列表长按事件处理
    */
   private OnItemLongClickListener onItemLongClickListerer = new OnItemLongClickListener() {

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long rowId) {
		// Records the row's position, local numeric ID and remote CALENDAR_ID for the delete task,
		// then builds a confirmation whose confirm button starts the remote delete.
		if (!list.isEmpty()) {
					index = position;
					Map m= list.get(position);
					id=(Integer) m.get("ID");
					calendarId=(String) m.get("CALENDAR_ID");
					
					final AlertDialog dialog = new AlertDialog(CalendarListActivity.this);
					dialog.setTitle("删除确认").setIcon(
							R.drawable.common_tips).setMsg(
							"您确认要删除该日程吗？").setLeftBtnText(
							"确定").setRightBtnText("取消").setLeftBtnListener(
							new OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
									new deleteRemoteTask().execute("");
								}
							}).setRightBtnListener(
							new OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
				}
				// Returns false, reporting the long press as not consumed.
				return false;
	        }
	    };
	
	
	/**
	 * 类描述：远程删除日程
	 */
	private class deleteRemoteTask extends
			AsyncTask<String, Integer, Boolean> {
		private String msg = "";


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.show(
					CalendarListActivity.this, "", "正在删除数据,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				// A null response leaves msg empty, so the failure toast then has no text.
				resInfo = client.delete(calendarId);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}else if (resInfo != null)
					msg=resInfo.getMsg();
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					CalendarHelper.DATA_CHANGED = true;
					// The server delete succeeded, so the local row and the list entry are removed
					// next, in deleteLocal.
					deleteLocal(id);
				}else
					showToast(activity, msg,Constants.TOAST_TYPE.INFO, 0);
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
			} finally {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}

	}
	
	/**
	 * 类描述：同步远程日程数据
	 */
	private class SyncRemoteTask extends
			AsyncTask<String, Integer, Boolean> {
		private String msg = "";


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.show(
					CalendarListActivity.this, "", "正在同步日程数据,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				resInfo = client.syncCalendar(CalendarListActivity.this);
				// A success code of 0 is success; otherwise msg holds the server message or a
				// fixed fallback.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}else
					msg=resInfo!=null?resInfo.getMsg():"同步日程出错!";
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					showToast(activity,"同步日程数据成功!", Constants.TOAST_TYPE.INFO, 0);
					// Rebuilds the view from the cache after the sync, subject to the DATA_CHANGED
					// rule in switchDay.
					switchDay(0);
				}else
					showToast(activity, msg,Constants.TOAST_TYPE.INFO, 0);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}

	}
}
