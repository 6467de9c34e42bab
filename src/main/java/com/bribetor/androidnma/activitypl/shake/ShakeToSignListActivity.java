/*
 * Shows the current user's sign-in data in two modes chosen by strGetDataType: "attendance" loads
 * one day's records with getSignList and draws them as an inflated timeline inside a ScrollView,
 * and "sign" loads one month's rows with getShakeList into the pull-to-refresh list. The two top
 * tab buttons, the search dialog with its date picker, pull-to-refresh and a list-row click all
 * set the mode and date fields and then start GetPersonSignAsync. The task fetches on a background
 * thread, and onPostExecute toggles the two views' visibility. It then refills the shared list,
 * which both the adapter and updateUI read. The loadSeq counter makes sure only the newest load
 * touches the UI.
 */
package com.bribetor.androidnma.activitypl.shake;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.adapter.AttendenceAdapter;
import com.bribetor.androidnma.client.ShakeClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShakeToSignListActivity extends BaseActivity{
	public TextView shake_day,shake_month,shake_time,shake_location,shake_desc_lin_view,app_shake_middle_line_ll;
	public LinearLayout shake_LL,shake_desc_LL;
	private LinearLayout shakeSub,shakeRefresh;
	private ScrollView scrollView;
	private TextView shake_verticalTv;
	private LinearLayout shake_sign_nodata;
	/**
	 * Rows shown in either mode; cleared before each load and refilled in onPostExecute, and the
	 * same instance is handed to AttendenceAdapter, so changes must be followed by a notify or a
	 * new adapter.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
	/**
	 * Month key used by "sign" mode; zero-padded, so string comparison orders months
	 * chronologically.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
	/**
	 * Day key used by "attendance" mode and by dayForWeek's parsing; shares the same zero-padded
	 * ordering property as sdf.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	private ShakeClient client = new ShakeClient();
	private TextView titleTextView;
	private TextView detailTimeTextView222;
	private TextView detailTypeTextView;
	private TextView detailTimeTextView;
	private TextView detailDesTextView;
	private Button topBtnOpt;
	private LayoutInflater inflater;
	private AlertDialog dialog;
	private AlertDialog.Builder builder;
	DatePickerDialog mDialog;
	/**
	 * Selects both which client call doInBackground makes and which view onPostExecute shows;
	 * "sign" means monthly list, anything else means daily timeline.
	 */
	private String strGetDataType = "attendance";
	private EditText searchDateEditText;
	private Button searchButton2;
	private ImageView mStateImageView;
	private FrameLayout mFrameLayout;
	private Button btSign,btAddtendace;
	private AttendenceAdapter attendenceAdapter;
	private String searchSignDate,searchAttendanceDate;
	/**
	 * True after a row in the monthly list opened a day; onBackPressed then returns to the monthly
	 * tab, and bottomBtnPressed(2) keeps the searched month instead of resetting it.
	 */
	private Boolean bifFormSignList = false;
	/**
	 * Last successful raw result; the finally block checks its size, so after a failed load it
	 * still holds the previous result.
	 */
	List<Map<String,String>> listResult=new ArrayList<Map<String,String>>();
	private ImageButton searchDateImageButton;
	/**
	 * True while the monthly list is showing; row clicks are ignored otherwise.
	 */
	private boolean isAddance=false;
	/**
	 * Set by a row click so bottomBtnPressed(1) keeps the clicked day instead of resetting to
	 * today; consumed once.
	 */
	private boolean isfromAddtence=false;
	/**
	 * One-shot flag: when true the next load shows a progress dialog, and onPreExecute clears it.
	 */
	private boolean isDisplayLoadding=false;
	private String msg;
	/**
	 * Incremented on the UI thread for each started load; a task compares its own seq against this
	 * to tell if a newer load superseded it.
	 */
	private int loadSeq = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must precede setContentView, since Android rejects window features requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.shake_to_sign_list_layout);
		
		// activity must be set before init(), which uses it for the inflater, dialogs and the
		// first load.
		ShakeToSignListActivity.this.activity = this;
		
		// Lets the caller decide whether the initial load shows a progress dialog.
		isDisplayLoadding =  getIntent().getBooleanExtra("isDisplayLoadding",false);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		mListViewNoDataLL = (LinearLayout) findViewById(R.id.listview_nodata);
		
		init();
		
		ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("松手刷新...");
		
		ILoadingLayout endLabels = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");
		
		// Pull-to-refresh reloads with whatever mode and dates are current; it does not reset
		// them.
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				new GetPersonSignAsync().execute("");	
			}		});
		
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position is offset by one because the pull-to-refresh list puts its header row
				// at position 0, so list index is position-1.
				if (isAddance==true) {
					// Stored SIGN_DATE is "date  weekday", so the first 10 characters recover the
					// yyyy-MM-dd day; a blank date leaves searchAttendanceDate unchanged but still
					// switches tabs.
					if (StringHelper.isNotBlank(list.get(position-1).get("SIGN_DATE").toString())) {
						searchAttendanceDate =  list.get(position-1).get("SIGN_DATE").toString().toString().substring(0, 10);
						isfromAddtence=true;
					}
					
					bifFormSignList = true;
					isAddance=false;
					bottomBtnPressed(1);
				}
			}
		});
	}
	/**
	 * 初始化方法
	 */
	private void init()
	{
		shakeSub = (LinearLayout) findViewById(R.id.shake_sub_linerLayout);
		shakeRefresh = (LinearLayout) findViewById(R.id.shake_list_middle);
		scrollView = (ScrollView) findViewById(R.id.shake_scroll);
		shake_verticalTv = (TextView) findViewById(R.id.app_shake_vertical_ll);
		shake_sign_nodata = (LinearLayout) findViewById(R.id.shake_nodata);
		mFrameLayout = (FrameLayout) findViewById(R.id.shake_fl);
		
		((Button) findViewById(
				R.id.common_top_two_panel_top_left_btn))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ShakeToSignListActivity.this.finish();
					}
				});
		calendar = Calendar.getInstance(Locale.CHINA);
		// Both search keys start at the current month and day.
		searchSignDate = sdf.format(new Date());
		searchAttendanceDate = format.format(new Date());
		inflater = LayoutInflater.from(ShakeToSignListActivity.this.activity);
		topBtnOpt = (Button) findViewById(R.id.common_top_panel_right_btn);
		topBtnOpt.setVisibility(View.VISIBLE);
		topBtnOpt.setBackgroundResource(R.drawable.common_search_icon);
		topBtnOpt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
 				// A fresh search layout and dialog are built on each tap; the field labels and
 				// prefilled value depend on the current mode.
 				View layout = inflater.inflate(R.layout.shake_to_sign_search_layout, null);
				titleTextView = (TextView) layout.findViewById(R.id.shake_to_sign_search_title);
				TextView searchTime = (TextView) layout.findViewById(R.id.shake_to_sign_search_time);
				
				titleTextView.setText("签到查询");
				searchDateEditText =(EditText)layout.findViewById(R.id.shake_to_sign_search_date);
				if (strGetDataType.equals("sign")) {
					searchTime.setText("查询月份:");
					searchDateEditText.setText(sdf.format(new Date()));
				}else{
					searchTime.setText("查询日期:");
					searchDateEditText.setText(format.format(new Date()));
				}
				searchDateEditText.setOnClickListener(clickListener);
				searchDateImageButton =(ImageButton)layout.findViewById(R.id.shake_to_sign_search_btn);
				searchDateImageButton.setOnClickListener(clickListener);
				searchButton2 = (Button) layout.findViewById(R.id.shake_to_sign_search);
				searchButton2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View paramAnonymousView) {
						if (strGetDataType.equals("sign")) {
							searchSignDate = searchDateEditText.getText().toString();
							
							// Lexical comparison of same-format zero-padded strings rejects a
							// month later than the current one; the dialog stays open on
							// rejection.
							if(searchSignDate.compareTo(sdf.format(new Date())) > 0){
								showToast(ShakeToSignListActivity.this.activity, "开始日期不能大于当前月份!", Constants.TOAST_TYPE.INFO, 0);
								return;
							}
							// On acceptance the dialog closes, the list is emptied and the next
							// load is forced to show progress.
							dialog.dismiss();
							list.clear();
							isDisplayLoadding = true;
							new GetPersonSignAsync().execute("");
							
						}else{
							// The typed day is compared the same way as the month above; only the
							// comparison decides whether the load runs.
							searchAttendanceDate = searchDateEditText.getText().toString();
							
							try {
								format.parse(searchAttendanceDate);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							if(searchAttendanceDate.compareTo(format.format(new Date())) > 0){
								showToast(ShakeToSignListActivity.this.activity, "开始日期不能大于当前日期!", Constants.TOAST_TYPE.INFO, 0);
								return;
							}
							dialog.dismiss();
							list.clear();
							isDisplayLoadding = true;
							new GetPersonSignAsync().execute("");
						}
						
					}
				});
				builder = new AlertDialog.Builder(ShakeToSignListActivity.this.activity);
				dialog = builder.create();

				dialog.setView(layout, 0, 0, 0, 0);
				dialog.show();
			}
		});
		
		// Starts the first load in "attendance" mode for today; it completes after init returns,
		// so the buttons assigned below exist by then.
		new GetPersonSignAsync().execute("");
		
		btSign = (Button) findViewById(R.id.common_top_two_panel_left_btn);
		btAddtendace = (Button) findViewById(R.id.common_top_two_panel_right_btn);
		btSign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				bottomBtnPressed(1);
			}
		});
		btAddtendace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				bottomBtnPressed(2);
			}
		});
		
		// Initial tab state matches tab 1 without triggering a second load.
		isAddance=false;
		btSign.setBackgroundResource(R.drawable.common_btn_left_pressed);
		btAddtendace.setBackgroundResource(R.drawable.common_btn_right_normal);
		btSign.setTextColor(getResources().getColor(R.color.white));
		btAddtendace.setTextColor(getResources().getColor(R.color.option_text_color));
		btSign.setText("我的签到");
		btAddtendace.setText("我的考勤");
		
	
	}
	/**
	 * Switches mode and restyles the tab pair: tag 1 shows the daily timeline, tag 2 the monthly
	 * list; any other tag only sets the progress flag.
	 */
	private void bottomBtnPressed(int tag)
	{
		isDisplayLoadding = true;
		if(tag == 1){
			isAddance=false;
			
			btSign.setBackgroundResource(R.drawable.common_btn_left_pressed);
			btAddtendace.setBackgroundResource(R.drawable.common_btn_right_normal);
			btSign.setTextColor(getResources().getColor(R.color.white));
			btAddtendace.setTextColor(getResources().getColor(R.color.option_text_color));
			btSign.setText("我的签到");
			btAddtendace.setText("我的考勤");
			
			strGetDataType = "attendance";
			list.clear();		
			// A day chosen from a list row survives; otherwise the timeline resets to today.
			if(!isfromAddtence){
				searchAttendanceDate = format.format(new Date());
			}
			isfromAddtence=false;
			// Hides the monthly list right away so it isn't visible while the daily load runs.
			mPullToRefreshListView.setVisibility(View.GONE);
			new GetPersonSignAsync().execute("");	
				
		}else if(tag == 2){
			isAddance=true;
			
			btSign.setBackgroundResource(R.drawable.common_btn_left_normal);
			btAddtendace.setBackgroundResource(R.drawable.common_btn_right_pressed);
			btSign.setTextColor(getResources().getColor(R.color.option_text_color));
			btAddtendace.setTextColor(getResources().getColor(R.color.white));
			btSign.setText("我的签到");
			btAddtendace.setText("我的考勤");
			
			strGetDataType = "sign";
			list.clear();
			// Keeps the previously searched month when returning from a clicked day; otherwise
			// shows the current month.
			if (!bifFormSignList) {
				searchSignDate = sdf.format(new Date());
			}
			
			new GetPersonSignAsync().execute("");
			// Cleared after the task is started; doInBackground reads only dates and mode, not
			// this flag.
			bifFormSignList=false;
		}
	
	}
	
	@Override
	public void onBackPressed() {
		// A day opened from the monthly list goes back to that list instead of leaving the screen.
		if(bifFormSignList){
			bottomBtnPressed(2);
		}else{
			ShakeToSignListActivity.this.activity.finish();
		}
	}
	
	/**
	 * 设定日期
	 */
	Calendar calendar ;
	/**
	 * Rebuilds the picker on each open, seeded with today rather than the date already typed in
	 * the field.
	 */
	private void setDate() 
	{	
			calendar = Calendar.getInstance(Locale.CHINA);
			mDialog = new CustomerDatePickerDialog(this,// 上下文
				dateSetListener,// 监听器
				calendar.get(Calendar.YEAR), // 传入年份
				calendar.get(Calendar.MONTH), // 传入月份
				calendar.get(Calendar.DAY_OF_MONTH)); // 传入天数
			
			mDialog.show();
				
			if (strGetDataType.equals("sign")) {
				// In monthly mode it finds the DatePicker inside the dialog, hides the third child
				// of its nested group and titles the dialog with year and month; Calendar months
				// are zero-based, hence the +1.
				DatePicker dp = findDatePicker((ViewGroup) mDialog.getWindow().getDecorView());
				if (dp != null) {
				    ((ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
				}
				mDialog.setTitle(calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH)+1) + "月");	
			}
	}
	
	/**
	 * 监听日期选择
	 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		// Writes the picked date into calendar, then updateEditText formats it for the current
		// mode.
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateEditText();
		}
	};
	
	private View.OnClickListener clickListener =  new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			setDate();
		}
	};
	
	/**
	 * 更新时间的text
	 */
	private void updateEditText() {
		// Updates both the stored search key and the visible field; the search button later
		// re-reads the field.
		if (strGetDataType.equals("sign")) {
			searchSignDate = sdf.format(calendar.getTime());
			searchDateEditText.setText(searchSignDate);
		}else{
			searchAttendanceDate = format.format(calendar.getTime());
			searchDateEditText.setText(searchAttendanceDate);
		}
	}
	
	/**
	 * Depth-first search of the view tree returning the first DatePicker found, or null if none.
	 */
	private DatePicker findDatePicker(ViewGroup group) {
	        if (group != null) {
	              for (int i = 0, j = group.getChildCount(); i < j; i++) {
	                    View child = group.getChildAt(i);
	                   if (child instanceof DatePicker) {
	                           return (DatePicker) child;
	                    } else if (child instanceof ViewGroup) {
	                           DatePicker result = findDatePicker((ViewGroup) child);
	                           if (result != null)
	                                 return result;
	                     }
	              }
	        }
	        return null;
	}
	 /**
	  * Keeps the title in "year年month月" form while the user scrolls in monthly mode, matching the
	  * title set in setDate.
	  */
	 class CustomerDatePickerDialog extends DatePickerDialog {

		public CustomerDatePickerDialog(Context context,
			OnDateSetListener callBack, int year, int monthOfYear,
			int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
		}

		@Override
		public void onDateChanged(DatePicker view, int year, int month,
			int day) {
			super.onDateChanged(view, year, month, day);

			// 按月查询时在标题中显示所选年月
			if (strGetDataType.equals("sign")) {
				mDialog.setTitle(year + "年" + (month+1) + "月");
			}
		}

	}
	/**
	 * 获取个人签到表信息
	 *
	 */
	private class GetPersonSignAsync extends AsyncTask<String, Integer, Boolean>
	{
		/**
		 * This task's number from loadSeq, taken in onPreExecute.
		 */
		private int seq;
	
		//执行之前功能
		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread, so increments of loadSeq are not interleaved.
			seq = ++loadSeq;
			mListViewNoDataLL.setVisibility(View.GONE);
			// Replaces any existing progress dialog instead of stacking a second one.
			if (isDisplayLoadding)
			{
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
				progressDialog = CustomProgressDialog.show(activity, "", "正在获取数据,请稍候...", true);
				isDisplayLoadding = false;
			}
		}
	

		//执行中功能
		@Override
		protected Boolean doInBackground(String... shakes)
		{
			try
			{
				// Mode and dates are read when the background work runs, not when the task was
				// created.
				if (strGetDataType.equals("sign")) {
					resInfo = client.getShakeList(searchSignDate);
				}else{
					resInfo = client.getSignList(searchAttendanceDate);
				}
				// A response counts as successful only when non-null with success code 0;
				// exceptions and other codes both return false.
				if (resInfo != null && resInfo.getSuccess() == 0)
				{
					return true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				msg = "获取个人签到数据失败!";
			}
			return false;
		}
		
		//执行后功能
		@Override
		protected void onPostExecute(Boolean result)
		{
			// Only the most recently started load handles the shared response.
			if (seq != loadSeq)
			{
				return;
			}
			try
			{
				// A false result only shows a toast; list contents and visibility are left as they
				// were.
				if (result)
				{
					if (strGetDataType.equals("sign")) {
						
						scrollView.setVisibility(View.GONE);
						shake_verticalTv.setVisibility(View.GONE);
						shake_sign_nodata.setVisibility(View.GONE);
						shakeRefresh.setVisibility(View.VISIBLE);
						mPullToRefreshListView.setVisibility(View.VISIBLE);
						mFrameLayout.setVisibility(View.GONE);
						
						// Monthly branch: each raw row is copied into list, with a weekday
						// appended to SIGN_DATE; a new adapter is built over list each time.
						listResult = resInfo.getList("SHAKETOSIGN_LIST");
						list.clear();
						for (Map<String, String> resMap : listResult)
						{
							Map<String, Object> map = new HashMap<String,Object>();
							new GregorianCalendar();
							// A missing SIGN_DATE becomes "", which is stored without a weekday.
							String s = resMap.get("SIGN_DATE") == null ? "" : resMap.get("SIGN_DATE").toString();
							// Example: a date whose DAY_OF_WEEK is Monday is stored as "yyyy-MM-dd
							// 星期一"; an unparseable date throws, and the catch below shows the
							// failure toast.
							map.put("SIGN_DATE", s+"  "+(s.length() == 0 ? "" : dayForWeek(s)));
							map.put("M_SIGNESC_IN", resMap.get("M_SIGNESC_IN"));
							map.put("M_SIGNESC_OUT", resMap.get("M_SIGNESC_OUT"));
							map.put("A_SIGNESC_IN", resMap.get("A_SIGNESC_IN"));
							map.put("A_SIGNESC_OUT", resMap.get("A_SIGNESC_OUT"));
							list.add(map);
							
						}
						attendenceAdapter = new AttendenceAdapter(ShakeToSignListActivity.this.activity,list);
						mPullToRefreshListView.setAdapter(attendenceAdapter);
					}else{
						
						// Daily branch: list is cleared and the old adapter notified before the
						// list view is hidden, because the adapter still holds this list.
						list.clear();
						if(attendenceAdapter != null)
						{
							attendenceAdapter.notifyDataSetChanged();
						}
						shakeRefresh.setVisibility(View.GONE);
						scrollView.setVisibility(View.VISIBLE);
						shake_verticalTv.setVisibility(View.VISIBLE);
						mPullToRefreshListView.setVisibility(View.GONE);
						mFrameLayout.setVisibility(View.VISIBLE);
						
						// Only INFO_TIME and INFO_ADDRESS are kept; updateUI then draws the
						// timeline from list.
						listResult = resInfo.getList("SHAKETOINFO_LIST");
						for (Map<String, String> resMap : listResult)
						{
							Map<String, Object> map = new HashMap<String,Object>();
							map.put("INFO_TIME", resMap.get("INFO_TIME"));
							map.put("INFO_ADDRESS", resMap.get("INFO_ADDRESS"));
							list.add(map);
							
						}
						
						updateUI();
					
					}
		
				}
				else
				{
					showToast(ShakeToSignListActivity.this.activity, "获取数据失败!", Constants.TOAST_TYPE.INFO, 0);
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				showToast(ShakeToSignListActivity.this.activity, "获取数据失败!", Constants.TOAST_TYPE.INFO, 0);
			}
			finally
			{
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
				mPullToRefreshListView.onRefreshComplete();			
				// An empty result makes the no-data layout the list's empty view.
				if (listResult.size() < 1)
				{
					mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
				}
				// pageNextNum is empty: pull only from the start; otherwise both pull directions
				// are enabled.
				if (pageNextNum.equals(""))
				{
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				} else
				{
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				}
			}
			
		}
		

		/**
		 * Rebuilds the timeline from scratch: removes old rows, then inflates list.size()+1 rows,
		 * or shows the no-data view when list is empty.
		 */
		private void updateUI() {
			shakeSub.removeAllViews();
			if (list.size()>0)
			{
				// Example: 3 records give 4 rows, a date header (i == 0) followed by one row per
				// record using list.get(i-1).
				for (int i = 0; i < list.size()+1; i++) 
				{
					View layout = inflater.inflate(R.layout.shake_sign_fllows, null);
					shake_LL = (LinearLayout) layout.findViewById(R.id.shake_ll);
					shake_month = (TextView) layout.findViewById(R.id.shake_month);
					shake_day = (TextView) layout.findViewById(R.id.shake_day);
					shake_time = (TextView) layout.findViewById(R.id.shake_time);
					shake_location = (TextView) layout.findViewById(R.id.shake_location);
					shake_desc_LL = (LinearLayout) layout.findViewById(R.id.shake_desc_ll);
					shake_desc_lin_view = (TextView) layout.findViewById(R.id.shake_desc_lin_view);
					app_shake_middle_line_ll = (TextView) layout.findViewById(R.id.app_shake_middle_line_ll);
					
					shake_sign_nodata.setVisibility(View.GONE);
					
					// The header row shows only the first record's yyyy-MM and dd (chars 0-7 and
					// 8-10) and hides the description and middle line.
					if ( i == 0)
					{
						String shake_month_only = list.get(i).get("INFO_TIME").toString() .substring(0, 7);
						String shake_day_only = list.get(i).get("INFO_TIME").toString().substring(8, 10);
						
						shake_LL.setVisibility(View.VISIBLE);
						shake_month.setText(shake_month_only);
						shake_day.setText(shake_day_only);
						shake_desc_LL.setVisibility(View.GONE);
						shake_desc_lin_view.setVisibility(View.GONE);
						app_shake_middle_line_ll.setVisibility(View.GONE);
						shakeSub.addView(layout);

					}else if ( i > 0 )
					{
						String shake_month_only = list.get(i-1).get("INFO_TIME").toString().substring(0, 7);
						String shake_day_only = list.get(i-1).get("INFO_TIME").toString().substring(8, 10);
						// Time is everything from char 10 on, so "yyyy-MM-dd HH:mm:ss" yields "
						// HH:mm:ss" with its separator; INFO_TIME shorter than 10 characters
						// throws, which onPostExecute's catch turns into the failure toast.
						String shake_time_only = list.get(i-1).get("INFO_TIME").toString().substring(10, list.get(i-1).get("INFO_TIME").toString().length());
						shake_month.setText(shake_month_only);
						shake_day.setText(shake_day_only);
						shake_time.setText(shake_time_only);
						shake_location.setText(list.get(i-1).get("INFO_ADDRESS").toString());
						shake_desc_LL.setVisibility(View.VISIBLE);
						shake_desc_lin_view.setVisibility(View.VISIBLE);
						
						shakeSub.addView(layout);
					}
				}
			}
			else
			{
				// Empty result: hides the vertical timeline line and shows the no-data layout.
				list.clear();
				shake_verticalTv.setVisibility(View.GONE);
				shake_sign_nodata.setVisibility(View.VISIBLE);
			}
		}
		/**
		 * Parses the leading yyyy-MM-dd of pTime with the shared format and returns the Chinese
		 * weekday name; parse failures propagate as exceptions.
		 */
		public String dayForWeek(String pTime) throws Exception {
			   Calendar c = Calendar.getInstance();
			   c.setTime(format.parse(pTime));
			   int dayForWeek = 0;
			   // Calendar numbers Sunday as 1 and Saturday as 7; this remaps to Monday=1 through
			   // Sunday=7, e.g. DAY_OF_WEEK 2 becomes 1 (星期一) and 1 becomes 7 (星期日).
			   if(c.get(Calendar.DAY_OF_WEEK) == 1){
			    dayForWeek = 7;
			   }else{
			    dayForWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
			   }
			   String week="";
			   switch(dayForWeek)
			   {
			  		case 1: 
			  			week="星期一";
			  			break;
			   		case 2: 
			   			week="星期二";
			   			break;
			   		case 3:
			   			week="星期三";
			   			break;
			  		case 4:
			  			week="星期四";
			  			break;
			   		case 5:
			   			week="星期五";
			   			break;
			   		case 6:
			   			week="星期六";
			   			break;
			   		case 7:
			   			week="星期日";
			   			break;
			   }
			   return week;
			 }
	}
	
}
