/*
 * Shows a month calendar with the schedules of one chosen day listed below it, and lets the user
 * change months, jump to a date, open or add a schedule, and sync with the server. onCreate first
 * restores Cache.calendarList from the saved cache params if memory holds none. It starts
 * SyncRemoteTask when the "BifFresh" extra is true, then calls initLayout, which wires the views,
 * writes the list back to the cache and fills the list for today. Day taps, month switches, the
 * date picker, the today button and a finished sync all end in reloadList, which rebuilds the
 * adapter for the field date. When a child screen returns with CalendarHelper.DATA_CHANGED set,
 * the in-memory list is cleared and a new sync runs.
 */
package com.bribetor.androidnma.activitypl.calendar;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.CalendarClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.calendar.CalendarCell;
import com.bribetor.components.calendar.CalendarLayout;
import com.bribetor.components.calendar.CalendarView;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.TimeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registered as the month-change listener of the inner CalendarView and as the day-click listener
 * of the CalendarLayout in initLayout.
 */
public class CalendarActivity extends BaseActivity implements CalendarView.OnMonthChangeListener, CalendarLayout.OnDayClickListener {
	/**
	 * mYear, mMonth and mDay are filled only by pickData to seed the date picker; mMonth holds
	 * mView's 1-based month.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Day whose schedules are listed, as yyyy-MM-dd; add passes it to the edit screen so a new
	 * schedule starts on that day.
	 */
	private String date;
	private int index;
	private int id;
	private String calendarId;
	private SimpleAdapter mAdapter;
	/**
	 * Rows of the schedule list; the adapter reads the keys ICON and CONTENT, and the item click
	 * reads CALENDAR_ID. reloadList replaces the object, so it must always be the one the current
	 * adapter was built on.
	 */
	private List<Map> list=new ArrayList<Map>();
	private LayoutInflater mInflater;  
    private View mPopView; 
    private PopupWindow mPopupWindow;  
    /**
     * Overlay shown behind the popup while it is open and hidden again when the popup is
     * dismissed.
     */
    private FrameLayout mCanversLayout; 
	private CalendarLayout mCalendarLayout;
	private CalendarView mView;
	private LinearLayout mChooseLayout;  
	private TextView mDisplayYearText,mDisplayMonthText;
	// 客户端连接对象
	private CalendarClient client;
	/**
	 * Taken from the "BifFresh" intent extra and defaults to false, so without it the screen opens
	 * on cached data only.
	 */
	private boolean BifFresh=false;
	private View mSeperatorLine;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_calendar_main);
		
		activity=this;
		client=new CalendarClient();
        
		BifFresh=getIntent().getBooleanExtra("BifFresh", false);
		
		// With no calendar list in memory, the cached one is read back before the sync starts, so a
		// successful sync replaces it rather than being replaced by it.
		if (Cache.calendarList.size() == 0){
			Map<String, String> mapCal = getCacheParams();
			if (mapCal.get(Constants.CALENDAR_LIST) != null){
				Cache.calendarList = this.jsonToListMap(mapCal.get(Constants.CALENDAR_LIST).toString());
			}
		}

		// The task's onPostExecute uses mCalendarLayout, which initLayout sets just below. It is
		// safe because AsyncTask delivers onPostExecute on the main thread, after onCreate has
		// returned.
		if(BifFresh){
			// 加载数据
	        new SyncRemoteTask().execute("");
		}
        initLayout();
	}
	@Override
	protected void onDestroy() {
		if(progressDialog!=null) {
			progressDialog.dismiss();
		}
		CalendarHelper.schedules.clear();
		super.onDestroy();
	}
	@Override
	public void onMonthChanged() {
		mDisplayYearText.setText(String.valueOf(mView.getYear()));
		mDisplayMonthText.setText(String.valueOf(mView.getMonth()));
	}
	@Override
	public void onDayClick(boolean jump) {
		// With jump true, the touched day opens the day list screen; otherwise the day's schedules
		// are listed here. Nothing happens when no cell is touched, and any exception is only
		// printed.
		try{
			CalendarCell cell = mView.getmTouchedCell();
			if(cell!=null){
				if(jump) {
					Intent intent = new Intent(this, CalendarListActivity.class);
					// Month and day are zero-padded so the extra is always yyyy-MM-dd, e.g. month
					// 3 and day 7 give "03" and "07".
					String month = cell.getMonth()<10?"0"+cell.getMonth():String.valueOf(cell.getMonth());
					String day = cell.getDayOfMonth()<10?"0"+cell.getDayOfMonth():String.valueOf(cell.getDayOfMonth());
					intent.putExtra("date", cell.getYear() + "-" + month + "-" + day);
					startActivityForResult(intent, 1);
				} else {
					// TimeHelper.parseDate takes a 1-based month, so the cell month is passed
					// unchanged; the picker below adds 1 to its own 0-based month.
					Long time = TimeHelper.parseDate(cell.getYear(), cell.getMonth(), cell.getDayOfMonth()).getTime();
					this.date = TimeHelper.getDateFormatForString(time, "yyyy-MM-dd");
					reloadList(date);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void pickData(){
		mYear = mView.getYear();
		mMonth = mView.getMonth();
		mDay = mView.getDay();
		// DatePickerDialog uses 0-based months, so the picker is seeded with mMonth-1, and
		// onDateSet hands its 0-based month straight to toSameDay.
		new DatePickerDialog(CalendarActivity.this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// Years outside 2000 to 2035 only raise an alert, and neither the calendar nor the
				// list changes.
				if(year>=2000&&year<=2035){
					mCalendarLayout.toSameDay(year, month, day);
					Long time = TimeHelper.parseDate(year, month + 1, day).getTime();
					date = TimeHelper.getDateFormatForString(time, "yyyy-MM-dd");
					reloadList(date);
				} else {
					new AlertDialog.Builder(CalendarActivity.this).setTitle("错误日期")
					.setMessage("跳转日期范围(2000/1/1-2035/12/31)")
					.setPositiveButton("确认", null).show();
				}
			}
		}, mYear, mMonth-1, mDay).show();	
	}
	
	public void initLayout() {
		initCommonTopBar(getResources().getString(R.string.top_title_calendar));
		
		findViewById(R.id.btn_today).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCalendarLayout.toToday();
				reloadList(TimeHelper.getCurrentDate());				
			}
		});
		
		// Without the agent feature the right button shows the add icon and adds directly; with
		// it, the button opens the bottom popup.
		if(!CalendarHelper.CAN_AGENT) {
			setBtnRight(R.drawable.calendar_add);
		} else {
			setBtnRight(R.drawable.skin_conversation_title_right_btn);
		}
		
		mInflater=LayoutInflater.from(this);
		mPopView=mInflater.inflate(R.layout.app_calendar_view_bottom, null);
		// INVISIBLE rather than GONE keeps the agent button's space in the popup layout.
		mPopView.findViewById(R.id.btn_agent).setVisibility(CalendarHelper.CAN_AGENT?View.VISIBLE:View.INVISIBLE);
		
		mCanversLayout = (FrameLayout) findViewById(R.id.rl_canvers);				
		// The popup is created focusable, so a touch outside dismisses it and runs the dismiss
		// listener below.
		mPopupWindow = new PopupWindow(mPopView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,true);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mCanversLayout.setVisibility(View.GONE);
				setBtnRight(R.drawable.skin_conversation_title_right_btn);
			}
		});

		commonTopOptBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(CalendarHelper.CAN_AGENT){
					setPopWindow(mPopupWindow, commonTopOptBtn);
					// Below API 11 the overlay is given an explicit dim colour before it is shown;
					// on newer versions it is shown as the layout defines it.
					if(Build.VERSION.SDK_INT < 11){
						mCanversLayout.setBackgroundColor(getResources().getColor(R.color.common_zhezhao_color));
						mCanversLayout.setVisibility(View.VISIBLE);
					} else {
						mCanversLayout.setVisibility(View.VISIBLE);
					}		
				} else {
					add();
				}
			}
		});
		
		commonTopBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		
		mCalendarLayout = (CalendarLayout) findViewById(R.id.calendar_view);
		mView = mCalendarLayout.getMainView();
		
		mView.setMonthChangeListener(this);		
		mCalendarLayout.setDayClickListener(this);		
		
		mDisplayYearText = (TextView) findViewById(R.id.tv_year);
		mDisplayMonthText = (TextView) findViewById(R.id.tv_month);
		mDisplayYearText.setText(String.valueOf(mView.getYear()));
		mDisplayMonthText.setText(String.valueOf(mView.getMonth()));	
		
		mChooseLayout = (LinearLayout) findViewById(R.id.app_calendar_choose_date);
		mChooseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pickData();
			}
		});
		
		//缓存日历数据
		Map<String, String> map = getCacheParams();
		// The in-memory calendar list (read back from the cache in onCreate when memory held none)
		// is stored under CALENDAR_LIST.
		map.put(Constants.CALENDAR_LIST, this.listToJsonMap(Cache.calendarList));
		savaCacheParams(map);
		
		date = TimeHelper.getCurrentDate();
		// The first list is computed from the cached calendar list with calcScheduleByDate, while
		// later reloads query through queryByDayList.
		list = CalendarClient.calcScheduleByDate(date, Cache.calendarList);
		
		mSeperatorLine=findViewById(R.id.list_speperator_view);
		
		listView = (ListView) findViewById(R.id.calendar_list_view);
		// The separator line is shown only when the day has at least one schedule; reloadList
		// repeats the same rule.
		if(list.size()>0){
			mSeperatorLine.setVisibility(View.VISIBLE);
		} else {
			mSeperatorLine.setVisibility(View.GONE);
		}
		mAdapter = new SimpleAdapter(this, (List) list, R.layout.app_calendar_list_item, new String[] { "ICON", "CONTENT" }, new int[] { R.id.iv_icon,R.id.tv_title });
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(onItemClickListener);
	}
	
	/**
	 * Dispatches by view id. After any branch the popup is dismissed, and with the agent feature
	 * on the overlay is hidden and the right button icon is reset.
	 */
	public void forClick(View v) {
		if(v.getId() == R.id.btn_sync){
			new SyncRemoteTask().execute("");			
		} else if(v.getId() == R.id.btn_agent){
			intent = new Intent(CalendarActivity.this, CalendarAgentActivity.class);
			startActivityForResult(intent, 1);
		} else if(v.getId() == R.id.btn_today){
			mCalendarLayout.toToday();
			reloadList(TimeHelper.getCurrentDate());
		} else if(v.getId() == R.id.btn_add){
			add();
        } else if(v.getId() == R.id.iv_pre_month) {
        	switchMonth(-1,v);
        } else if(v.getId() == R.id.iv_next_month) {
        	switchMonth(1,v);
        }
		
		if(mPopupWindow!=null) mPopupWindow.dismiss();
		if(CalendarHelper.CAN_AGENT){
			mCanversLayout.setVisibility(View.GONE);
			setBtnRight(R.drawable.skin_conversation_title_right_btn);
		}
    }
	/**
	 * code -1 moves back one month and any other value moves forward. Both arrows stay disabled
	 * for 700 ms so they cannot be tapped again until the delayed runnable re-enables them.
	 */
	private void switchMonth(int code,View v) {				
		if(code==-1){
			findViewById(R.id.iv_pre_month).setEnabled(false);
			findViewById(R.id.iv_next_month).setEnabled(false);
			mCalendarLayout.toPreMonth();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!CalendarHelper.CAN_AGENT)
						setBtnRight(R.drawable.calendar_add);
					else
						setBtnRight(R.drawable.skin_conversation_title_right_btn);
					findViewById(R.id.iv_pre_month).setEnabled(true);
					findViewById(R.id.iv_next_month).setEnabled(true);
					
					// The date is read from mView only after the delay, so the list follows the
					// day the calendar shows once the switch is done.
					Long time = TimeHelper.parseDate(mView.getYear(),mView.getMonth(),mView.getDay()).getTime();
					date = TimeHelper.getDateFormatForString(time, "yyyy-MM-dd");
					reloadList(date);
				}
			}, 700);
		} else {
			findViewById(R.id.iv_pre_month).setEnabled(false);
			findViewById(R.id.iv_next_month).setEnabled(false);
			mCalendarLayout.toNextMonth();					
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!CalendarHelper.CAN_AGENT)
						setBtnRight(R.drawable.calendar_add);
					else
						setBtnRight(R.drawable.skin_conversation_title_right_btn);
					findViewById(R.id.iv_pre_month).setEnabled(true);
					findViewById(R.id.iv_next_month).setEnabled(true);
					
					Long time = TimeHelper.parseDate(mView.getYear(),mView.getMonth(),mView.getDay()).getTime();
					date = TimeHelper.getDateFormatForString(time, "yyyy-MM-dd");								
					reloadList(date);
				}
			}, 700);
		}
	}
	
	private void reloadList(String date){
		// The current list is cleared first. If the query throws, list keeps that emptied object,
		// so the separator is hidden and an empty adapter is shown along with the toast.
		list.clear();
		try{
			list = CalendarClient.queryByDayList(date);
		}catch(Exception e){
			e.printStackTrace();
			showToast(activity, "查询指定日期日程出错!", Constants.TOAST_TYPE.ALERT, 0);
		}
		try{
			if(list.size()>0){
				mSeperatorLine.setVisibility(View.VISIBLE);
			} else {
				mSeperatorLine.setVisibility(View.GONE);
			}
			// A new adapter is built on every reload because queryByDayList returns a new list
			// object that the old adapter does not reference.
			mAdapter = new SimpleAdapter(this, (List) list, R.layout.app_calendar_list_item, new String[] { "ICON", "CONTENT" },new int[] { R.id.iv_icon,R.id.tv_title });
			listView.setAdapter(mAdapter);
			listView.setOnItemClickListener(onItemClickListener);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void reloadView(){
		CalendarHelper.schedules.clear();
		mCalendarLayout.toSameDay(mView.getYear(), mView.getMonth()-1, mView.getDay());
		reloadList(date);
	}
	
	private void add(){
		this.intent=new Intent(this, CalendarEditActivity.class);
		this.intent.putExtra("date", this.date);
		startActivityForResult(this.intent, 1);
	}
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The request and result codes are ignored; only the shared DATA_CHANGED flag decides. The
    	// cached list is cleared before syncing, and the flag is reset right after the task is
    	// started.
    	if(CalendarHelper.DATA_CHANGED) {
    		Cache.calendarList.clear();
    		new SyncRemoteTask().execute("");
    		CalendarHelper.DATA_CHANGED = false;
    	}
    }
    
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parentview, View view,int position, long id) {
			// The row's CALENDAR_ID is looked up at the clicked position, which relies on list
			// being the data behind the current adapter.
			if(!list.isEmpty()){							
				Map m=list.get(position);
				view((String)m.get("CALENDAR_ID"));
			}
		}
	};
	private AdapterView.OnItemLongClickListener onItemLongClickListerer=new AdapterView.OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			if(!list.isEmpty()){
				index=position;
				Map m=list.get(index);
				id=(Integer)m.get("ID");
				calendarId=(String)m.get("CALENDAR_ID");
				
				new AlertDialog.Builder(CalendarActivity.this).setTitle("删除确认")
				.setMessage("您确认要删除该日程吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new DeleteRemoteTask().execute(new String[]{""});
					 }
				}).setNegativeButton("取消", null).show();
			}
			return false;
		}
	};

	/**
	 * 功能：浏览日程
	 * @param id 显示id
	 */
	private void view(final String id){
		// Started for a result, so returning from the view screen passes through onActivityResult
		// and its DATA_CHANGED check.
		this.intent=new Intent(this, CalendarViewActivity.class);
		this.intent.putExtra("calendarId", id);
		this.intent.putExtra("pos", 1);
		startActivityForResult(this.intent, 1);
	}
	/**
	 * 功能：删除日历历史记录日程
	 */
	private class DeleteRemoteTask extends AsyncTask<String, Integer, Boolean>{
		private String msg="";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog=CustomProgressDialog.show(CalendarActivity.this, "", "数据删除中,请稍候...", true);
		}
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			try{
				resInfo=client.delete(calendarId);
				if(resInfo!=null&&resInfo.getSuccess()==0){
					return true;
				}else{
					msg=resInfo!=null?resInfo.getMsg():"删除日程出错!";
				}
			}catch(Exception e) {
				e.printStackTrace();
				msg=e.getMessage();
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);		
			try{
				if(result){ 
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
				}else{
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
				}
			}catch(Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
			}finally{
				if(progressDialog!=null) progressDialog.dismiss();
			}
		}
	}

	/**
	 * 功能：同步远程日程到本地
	 */
	private class SyncRemoteTask extends AsyncTask<String, Integer, Boolean>{
		private String msg="";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog=CustomProgressDialog.show(CalendarActivity.this, "", "数据同步中,请稍候...", true);
		}
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			try{
				resInfo=client.syncCalendar(CalendarActivity.this);
				// getSuccess() equal to 0 is the only success case. Otherwise msg takes the server
				// message, the fixed error text when there is no response, or the exception
				// message.
				if(resInfo!=null&&resInfo.getSuccess()==0){
					return true;
				}else{
					msg=resInfo!=null?resInfo.getMsg():"同步日程出错!";
				}
			}catch(Exception e) {
				e.printStackTrace();
				msg=e.getMessage();
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);		
			try{
				// On success the shared schedules are cleared and the calendar and list jump to
				// today. On failure only msg is shown, and the dialog is dismissed in the finally
				// block either way.
				if(result){ 
					CalendarHelper.schedules.clear();
					mCalendarLayout.toToday();
					reloadList(TimeHelper.getCurrentDate());					
				}else{
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
				}
			}catch(Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
			}finally{
				if(progressDialog!=null) progressDialog.dismiss();
			}
		}
	}
}
