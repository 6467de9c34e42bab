/*
 * Shows a strip of seven day cells and a pull-to-refresh list of meetings for one day, loaded from
 * MeetingClient by the inner AsyncTask getListAsync. Tab switches, week stepping or reset, day
 * taps, pull-to-refresh, results from child screens and a deletion seen on resume all update the
 * shared fields isWeek, isDate, isTaday and type, then start a new load. A load's onPostExecute
 * fills the day cells through initWeek, highlights one through switchWeekBg and refills mAllList
 * for the day flagged as today. Only the most recently constructed task applies its result. Child
 * screens get the three week fields as extras and can hand them back through onActivityResult.
 */
package com.bribetor.androidnma.activitypl.meeting;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.adapter.MeetingListAdapter;
import com.bribetor.androidnma.client.MeetingClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants.TOAST_TYPE;
import com.bribetor.util.StringHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MeetingListActivity extends BaseActivity {

	/**
	 * Selects which of the two top buttons is pressed and, through changeTopBtn, the type code
	 * sent with each load. It is also passed to the search screen.
	 */
	private boolean mIsMyMeeting = true;
	/**
	 * One-shot flag: onPreExecute shows the progress dialog only while it is true, then clears it.
	 * The first load shows the dialog, but pull-to-refresh, resume and result-driven reloads do
	 * not, unless an earlier action left the flag set.
	 */
	private boolean mIsShowLoading = true;
	/**
	 * Week offset sent as a string with every load. The previous-week button adds one, the
	 * next-week button subtracts one and the this-week button resets it to 0.
	 */
	private int isWeek = 0;
	/**
	 * Index 0–6 of the highlighted day cell. onPostExecute sets it to the position of the entry
	 * flagged IS_TODAY, and switchWeekBg reads it.
	 */
	private int isTaday = 0;
	/**
	 * Date of the selected day sent with each load. A day tap fills it from the cell's tag, and
	 * onPostExecute empties it again.
	 */
	private String isDate = "";
	private ImageView mMondayPromptIV;
	private ImageView mTuesdayPromptIV;
	private ImageView mWednesdayPromptIV;
	private ImageView mThursdayPromptIV;
	private ImageView mFridayPromptIV;
	private ImageView mSaturdayPromptIV;
	private ImageView mSundayPromptIV;
	private RelativeLayout mMondayLL;
	private RelativeLayout mTuesdayLL;
	private RelativeLayout mWednesdayLL;
	private RelativeLayout mThursdayLL;
	private RelativeLayout mFridayLL;
	private RelativeLayout mSaturdayLL;
	private RelativeLayout mSundayLL;
	private TextView mMondayLabelTV;
	private TextView mTuesdayLabelTV;
	private TextView mWednesdayLabelTV;
	private TextView mThursdayLabelTV;
	private TextView mFridayLabelTV;
	private TextView mSaturdayLabelTV;
	private TextView mSundayLabelTV;
	private TextView mMondayTextTV;
	private TextView mTuesdayTextTV;
	private TextView mWednesdayTextTV;
	private TextView mThursdayTextTV;
	private TextView mFridayTextTV;
	private TextView mSaturdayTextTV;
	private TextView mSundayTextTV;
	private TextView mLastWeakTV;
	private TextView mNextWeakTV;
	private TextView mThisWeakTV;
	private TextView mApplyTV;
	private TextView searchOk;
	private EditText searchText;
	
	/**
	 * Backing list shared with the adapter. It is changed only from main-thread callbacks:
	 * onPostExecute clears and refills it, and onResume removes a deleted row.
	 */
	private List<Map<String, String>> mAllList = new ArrayList<Map<String, String>>();
	private MeetingListAdapter mAdapter;
	
	/**
	 * A single client instance reused by every load.
	 */
	private MeetingClient mClient = new MeetingClient();
	
	/**
	 * The most recently created load. Only this task applies its response to the screen.
	 */
	private getListAsync mCurrentTask;
	
	/**
	 * Request codes passed to startActivityForResult. onActivityResult handles all three the same
	 * way.
	 */
	private final int REQ_MEET_VIEW = 324984;
	private final int REQ_MEET_ADD = 329823;
	private final int REQ_MEET_SEARCH = 329813;
	
	/**
	 * Type code sent with every load. changeTopBtn sets it to "00B" while mIsMyMeeting is true and
	 * to "00A" otherwise.
	 */
	private String type = "00B";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_list);
		// Keeps the keyboard closed when the screen opens, even though a search field is on it.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		activity = this;
		
		// Must run before the first load, because onPreExecute and onPostExecute use the list
		// view, the empty view and the day views that init looks up.
		init();
		// An extra "type" of 2 selects the my-meeting tab. Any other value, or the default -1,
		// keeps the field default, which is already true. This local int shadows the String field
		// type and does not change the code sent; changeTopBtn sets that.
		int type = this.getIntent().getIntExtra("type", -1);
		if(type != -1) {
			if(type == 2) {
				mIsMyMeeting = true;
				changeTopBtn();
			}
		}
		// First load, with offset 0, an empty date and day index 0. mIsShowLoading is still true,
		// so the progress dialog appears.
		new getListAsync(isWeek+"", isDate, isTaday+"").execute();
		
	}
	
	/**
	 * Looks up every view, attaches listeners and creates the adapter. No data is fetched here;
	 * the listeners only change the shared fields and start loads.
	 */
	private void init(){
		Button backBtn = (Button) this.findViewById(R.id.common_top_two_panel_top_left_btn);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MeetingListActivity.this.finish();
			}
		});
		
		// Runs before any view field is assigned; it only needs the two top buttons, which it
		// finds itself, and it sets type.
		this.changeTopBtn();
		
		mMondayPromptIV = (ImageView) this.findViewById(R.id.meeting_list_monday_prompt);
		mTuesdayPromptIV = (ImageView) this.findViewById(R.id.meeting_list_tuesday_prompt);
		mWednesdayPromptIV = (ImageView) this.findViewById(R.id.meeting_list_wednesday_prompt);
		mThursdayPromptIV = (ImageView) this.findViewById(R.id.meeting_list_thursday_prompt);
		mFridayPromptIV = (ImageView) this.findViewById(R.id.meeting_list_friday_prompt);
		mSaturdayPromptIV = (ImageView) this.findViewById(R.id.meeting_list_saturday_prompt);
		mSundayPromptIV = (ImageView) this.findViewById(R.id.meeting_list_sunday_prompt);
		
		mMondayLL = (RelativeLayout) this.findViewById(R.id.meeting_list_monday_layout);
		mTuesdayLL = (RelativeLayout) this.findViewById(R.id.meeting_list_tuesday_layout);
		mWednesdayLL = (RelativeLayout) this.findViewById(R.id.meeting_list_wednesday_layout);
		mThursdayLL = (RelativeLayout) this.findViewById(R.id.meeting_list_thursday_layout);
		mFridayLL = (RelativeLayout) this.findViewById(R.id.meeting_list_friday_layout);
		mSaturdayLL = (RelativeLayout) this.findViewById(R.id.meeting_list_saturday_layout);
		mSundayLL = (RelativeLayout) this.findViewById(R.id.meeting_list_sunday_layout);
		
		// All seven cells share one listener, which reads the day map from the cell's tag set by
		// initWeek. A tap before the first successful load finds no tag, throws, and ends in that
		// listener's catch block with a toast.
		mMondayLL.setOnClickListener(weekOnClickListener);
		mTuesdayLL.setOnClickListener(weekOnClickListener);
		mWednesdayLL.setOnClickListener(weekOnClickListener);
		mThursdayLL.setOnClickListener(weekOnClickListener);
		mFridayLL.setOnClickListener(weekOnClickListener);
		mSaturdayLL.setOnClickListener(weekOnClickListener);
		mSundayLL.setOnClickListener(weekOnClickListener);
		
		mMondayLabelTV = (TextView) this.findViewById(R.id.meeting_list_monday_label);
		mTuesdayLabelTV = (TextView) this.findViewById(R.id.meeting_list_tuesday_label);
		mWednesdayLabelTV = (TextView) this.findViewById(R.id.meeting_list_wednesday_label);
		mThursdayLabelTV = (TextView) this.findViewById(R.id.meeting_list_thursday_label);
		mFridayLabelTV = (TextView) this.findViewById(R.id.meeting_list_friday_label);
		mSaturdayLabelTV = (TextView) this.findViewById(R.id.meeting_list_saturday_label);
		mSundayLabelTV = (TextView) this.findViewById(R.id.meeting_list_sunday_label);
		
		mMondayTextTV = (TextView) this.findViewById(R.id.meeting_list_monday_text);
		mTuesdayTextTV = (TextView) this.findViewById(R.id.meeting_list_tuesday_text);
		mWednesdayTextTV = (TextView) this.findViewById(R.id.meeting_list_wednesday_text);
		mThursdayTextTV = (TextView) this.findViewById(R.id.meeting_list_thursday_text);
		mFridayTextTV = (TextView) this.findViewById(R.id.meeting_list_friday_text);
		mSaturdayTextTV = (TextView) this.findViewById(R.id.meeting_list_saturday_text);
		mSundayTextTV = (TextView) this.findViewById(R.id.meeting_list_sunday_text);
		
		mPullToRefreshListView = (PullToRefreshListView) this.findViewById(R.id.pull_to_refresh_listview);
		mListViewNoDataLL = (LinearLayout) this.findViewById(R.id.listview_nodata);
		// The no-data layout is registered as the list's empty view but stays hidden until a load
		// finishes with an empty list.
		mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
		mListViewNoDataLL.setVisibility(View.GONE);
		
		// The adapter wraps mAllList itself. onPostExecute later replaces the adapter with a new
		// one over the same list.
		mAdapter = new MeetingListAdapter(activity, mAllList);
		mPullToRefreshListView.setAdapter(mAdapter);
		mPullToRefreshListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows are maps from the server's MEET_LIST. The row's MEETING_ID goes to the view
				// screen along with the current week state, so that screen can return the state on
				// RESULT_OK.
				String meetingId = ((Map<String, String>) parent.getItemAtPosition(position)).get("MEETING_ID");
				intent = new Intent(activity, MeetingViewActivity.class);
				intent.putExtra("meetingId", meetingId);
				intent.putExtra("isWeek", isWeek);
				intent.putExtra("isDate", isDate);
				intent.putExtra("isTaday", isTaday);
				startActivityForResult(intent, REQ_MEET_VIEW);
			}
		});
		
		// Pull-to-refresh stamps the current time as the last-updated label and reloads with the
		// current state. mIsShowLoading is not set here, so no progress dialog appears unless the
		// flag was already true.
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				new getListAsync(isWeek+"", isDate, isTaday+"").execute();
			}
		});
		
		mLastWeakTV = (TextView) this.findViewById(R.id.meeting_list_pre_week);
		mLastWeakTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsShowLoading = true;
				// Adding one is what the previous-week button does in this screen's numbering, for
				// example 0 becomes 1; the offset is only passed on to the client.
				isWeek += 1;
				new getListAsync(isWeek+"", isDate, isTaday+"").execute();
			}
		});
		
		mNextWeakTV = (TextView) this.findViewById(R.id.meeting_list_next_week);
		mNextWeakTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsShowLoading = true;
				// The next-week button subtracts one, for example 0 becomes -1.
				isWeek -= 1 ;
				new getListAsync(isWeek+"", isDate, isTaday+"").execute();
			}
		});
		
		mThisWeakTV = (TextView) this.findViewById(R.id.meeting_list_this_week);
		mThisWeakTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsShowLoading = true;
				// Resets the offset and the day index. isDate is left as it is; it was already
				// emptied when the last load completed.
				isWeek = 0;
				isTaday = 0;
				new getListAsync(isWeek+"", isDate, isTaday+"").execute();
			}
		});
		
		mApplyTV = (TextView) this.findViewById(R.id.meeting_list_apply);
		mApplyTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(activity, MeetingApplyActivity.class);
				intent.putExtra("isWeek", isWeek);
				intent.putExtra("isDate", isDate);
				intent.putExtra("isTaday", isTaday);
				// The apply screen receives the current week state so it can return it through
				// onActivityResult.
				startActivityForResult(intent, REQ_MEET_ADD);
			}
		});
		searchText = (EditText) this.findViewById(R.id.common_search_et);
		// Shows the search button only while the field has text. tmp holds the text from the
		// latest onTextChanged, which runs before afterTextChanged for the same edit.
		searchText.addTextChangedListener(new TextWatcher() {
			CharSequence tmp;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				tmp = s;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				if (tmp.length() == 0) {
					searchOk.setVisibility(View.GONE);
				} else if (searchOk.getVisibility() == View.GONE) {
					searchOk.setVisibility(View.VISIBLE);
				}
			}
		});
		searchOk = (TextView) this.findViewById(R.id.common_search_tv);
		searchOk.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty query only shows a toast. Otherwise the query, the tab choice and the
				// week state go to the search screen.
				if (searchText.getText().toString().equals("")) {
					showToast(activity, "请输入查询条件!", TOAST_TYPE.ALERT , Toast.LENGTH_LONG);
				} else {
					intent = new Intent(activity, MeetingSearchActivity.class);
					intent.putExtra("SEARCH", searchText.getText().toString());
					intent.putExtra("typeSearch", mIsMyMeeting);
					intent.putExtra("isWeek", isWeek);
					intent.putExtra("isDate", isDate);
					intent.putExtra("isTaday", isTaday);
					activity.startActivityForResult(intent, REQ_MEET_SEARCH);
				}
			}
		});
	}
	
	/**
	 * On RESULT_OK from any of the three child screens, restores the week state the child returns
	 * and reloads. Every result is also passed on to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
			case RESULT_OK:
				switch (requestCode) {
					case REQ_MEET_ADD:
					case REQ_MEET_SEARCH:
					case REQ_MEET_VIEW:
						// Missing extras fall back to offset 0, a null date and day index -1. A
						// successful load replaces the index if the response has an entry flagged
						// IS_TODAY.
						isWeek = data.getIntExtra("isWeek", 0);
						isDate = data.getStringExtra("isDate");
						isTaday = data.getIntExtra("isTaday",-1);
						new getListAsync(isWeek+"", isDate, isTaday+"").execute();
						super.onActivityResult(requestCode, resultCode, data);
						break;
					default:
						super.onActivityResult(requestCode, resultCode, data);
						break;
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	/**
	 * Fills the cell at position taday (0 is the first cell, 6 the last) with the day's date. It
	 * stores the day map as the cell's tag for the shared day listener and shows the cell's marker
	 * only when hasMetting is true; positions outside 0–6 are ignored.
	 */
	private void initWeek(Map week, int taday, boolean hasMetting) {
		switch (taday) {
			case 0:
				// substring(5) drops the first five characters, so a value of the form YYYY-MM-DD
				// shows as MM-DD. A shorter value throws StringIndexOutOfBoundsException, which
				// onPostExecute's catch turns into a toast.
				mMondayTextTV.setText(((String) week.get("date")).substring(5));
				mMondayLL.setTag(week);
				if(hasMetting)
					mMondayPromptIV.setVisibility(View.VISIBLE);
				else
					mMondayPromptIV.setVisibility(View.GONE);
				break;
			case 1:
				mTuesdayTextTV.setText(((String) week.get("date")).substring(5));
				mTuesdayLL.setTag(week);
				if(hasMetting)
					mTuesdayPromptIV.setVisibility(View.VISIBLE);
				else
					mTuesdayPromptIV.setVisibility(View.GONE);
				break;
			case 2:
				mWednesdayTextTV.setText(((String) week.get("date")).substring(5));
				mWednesdayLL.setTag(week);
				if(hasMetting)
					mWednesdayPromptIV.setVisibility(View.VISIBLE);
				else
					mWednesdayPromptIV.setVisibility(View.GONE);
				break;
			case 3:
				mThursdayTextTV.setText(((String) week.get("date")).substring(5));
				mThursdayLL.setTag(week);
				if(hasMetting)
					mThursdayPromptIV.setVisibility(View.VISIBLE);
				else
					mThursdayPromptIV.setVisibility(View.GONE);
				break;
			case 4:
				mFridayTextTV.setText(((String) week.get("date")).substring(5));
				mFridayLL.setTag(week);
				if(hasMetting)
					mFridayPromptIV.setVisibility(View.VISIBLE);
				else
					mFridayPromptIV.setVisibility(View.GONE);
				break;
			case 5:
				mSaturdayTextTV.setText(((String) week.get("date")).substring(5));
				mSaturdayLL.setTag(week);
				if(hasMetting)
					mSaturdayPromptIV.setVisibility(View.VISIBLE);
				else
					mSaturdayPromptIV.setVisibility(View.GONE);
				break;
			case 6:
				mSundayTextTV.setText(((String) week.get("date")).substring(5));
				mSundayLL.setTag(week);
				if(hasMetting)
					mSundayPromptIV.setVisibility(View.VISIBLE);
				else
					mSundayPromptIV.setVisibility(View.GONE);
				break;
		}
	}
	
	/**
	 * Gives the cell at index taday the selected background and white text, and resets the other
	 * six to a white background and title-colored text. An index outside 0–6, such as the -1
	 * onActivityResult can store, changes nothing.
	 */
	private void switchWeekBg(int taday) {
		switch (taday) {
			case 0:
				mMondayLL.setBackgroundColor(getResources().getColor(R.color.meeting_list_selected_bg));
				mMondayTextTV.setTextColor(mMondayTextTV.getResources().getColor(R.color.white));
				mMondayLabelTV.setTextColor(mMondayLabelTV.getResources().getColor(R.color.white));
				mTuesdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mTuesdayTextTV.setTextColor(mTuesdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mTuesdayLabelTV.setTextColor(mTuesdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mWednesdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mWednesdayTextTV.setTextColor(mWednesdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mWednesdayLabelTV.setTextColor(mWednesdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mThursdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mThursdayTextTV.setTextColor(mThursdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mThursdayLabelTV.setTextColor(mThursdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mFridayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mFridayTextTV.setTextColor(mFridayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mFridayLabelTV.setTextColor(mFridayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mSaturdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mSaturdayTextTV.setTextColor(mSaturdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mSaturdayLabelTV.setTextColor(mSaturdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mSundayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mSundayTextTV.setTextColor(mSundayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mSundayLabelTV.setTextColor(mSundayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				break;
			case 1:
				mMondayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mMondayTextTV.setTextColor(mMondayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mMondayLabelTV.setTextColor(mMondayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mTuesdayLL.setBackgroundColor(getResources().getColor(R.color.meeting_list_selected_bg));
				mTuesdayTextTV.setTextColor(mTuesdayTextTV.getResources().getColor(R.color.white));
				mTuesdayLabelTV.setTextColor(mTuesdayLabelTV.getResources().getColor(R.color.white));
				mWednesdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mWednesdayTextTV.setTextColor(mWednesdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mWednesdayLabelTV.setTextColor(mWednesdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mThursdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mThursdayTextTV.setTextColor(mThursdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mThursdayLabelTV.setTextColor(mThursdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mFridayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mFridayTextTV.setTextColor(mFridayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mFridayLabelTV.setTextColor(mFridayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mSaturdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mSaturdayTextTV.setTextColor(mSaturdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mSaturdayLabelTV.setTextColor(mSaturdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mSundayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mSundayTextTV.setTextColor(mSundayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mSundayLabelTV.setTextColor(mSundayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				break;
			case 2:
				mMondayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mMondayTextTV.setTextColor(mMondayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mMondayLabelTV.setTextColor(mMondayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mTuesdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mTuesdayTextTV.setTextColor(mTuesdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mTuesdayLabelTV.setTextColor(mTuesdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mWednesdayLL.setBackgroundColor(getResources().getColor(R.color.meeting_list_selected_bg));
				mWednesdayTextTV.setTextColor(mWednesdayTextTV.getResources().getColor(R.color.white));
				mWednesdayLabelTV.setTextColor(mWednesdayLabelTV.getResources().getColor(R.color.white));
				mThursdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mThursdayTextTV.setTextColor(mThursdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mThursdayLabelTV.setTextColor(mThursdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mFridayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mFridayTextTV.setTextColor(mFridayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mFridayLabelTV.setTextColor(mFridayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mSaturdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mSaturdayTextTV.setTextColor(mSaturdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mSaturdayLabelTV.setTextColor(mSaturdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mSundayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mSundayTextTV.setTextColor(mSundayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mSundayLabelTV.setTextColor(mSundayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				break;
			case 3:
				mMondayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mMondayTextTV.setTextColor(mMondayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mMondayLabelTV.setTextColor(mMondayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mTuesdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mTuesdayTextTV.setTextColor(mTuesdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mTuesdayLabelTV.setTextColor(mTuesdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mWednesdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mWednesdayTextTV.setTextColor(mWednesdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mWednesdayLabelTV.setTextColor(mWednesdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mThursdayLL.setBackgroundColor(getResources().getColor(R.color.meeting_list_selected_bg));
				mThursdayTextTV.setTextColor(mThursdayTextTV.getResources().getColor(R.color.white));
				mThursdayLabelTV.setTextColor(mThursdayLabelTV.getResources().getColor(R.color.white));
				mFridayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mFridayTextTV.setTextColor(mFridayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mFridayLabelTV.setTextColor(mFridayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mSaturdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mSaturdayTextTV.setTextColor(mSaturdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mSaturdayLabelTV.setTextColor(mSaturdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mSundayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mSundayTextTV.setTextColor(mSundayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mSundayLabelTV.setTextColor(mSundayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				break;
			case 4:
				mMondayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mMondayTextTV.setTextColor(mMondayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mMondayLabelTV.setTextColor(mMondayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mTuesdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mTuesdayTextTV.setTextColor(mTuesdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mTuesdayLabelTV.setTextColor(mTuesdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mWednesdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mWednesdayTextTV.setTextColor(mWednesdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mWednesdayLabelTV.setTextColor(mWednesdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mThursdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mThursdayTextTV.setTextColor(mThursdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mThursdayLabelTV.setTextColor(mThursdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mFridayLL.setBackgroundColor(getResources().getColor(R.color.meeting_list_selected_bg));
				mFridayTextTV.setTextColor(mFridayTextTV.getResources().getColor(R.color.white));
				mFridayLabelTV.setTextColor(mFridayLabelTV.getResources().getColor(R.color.white));
				mSaturdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mSaturdayTextTV.setTextColor(mSaturdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mSaturdayLabelTV.setTextColor(mSaturdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mSundayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mSundayTextTV.setTextColor(mSundayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mSundayLabelTV.setTextColor(mSundayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				break;
			case 5:
				mMondayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mMondayTextTV.setTextColor(mMondayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mMondayLabelTV.setTextColor(mMondayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mTuesdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mTuesdayTextTV.setTextColor(mTuesdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mTuesdayLabelTV.setTextColor(mTuesdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mWednesdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mWednesdayTextTV.setTextColor(mWednesdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mWednesdayLabelTV.setTextColor(mWednesdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mThursdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mThursdayTextTV.setTextColor(mThursdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mThursdayLabelTV.setTextColor(mThursdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mFridayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mFridayTextTV.setTextColor(mFridayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mFridayLabelTV.setTextColor(mFridayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mSaturdayLL.setBackgroundColor(getResources().getColor(R.color.meeting_list_selected_bg));
				mSaturdayTextTV.setTextColor(mSaturdayTextTV.getResources().getColor(R.color.white));
				mSaturdayLabelTV.setTextColor(mSaturdayLabelTV.getResources().getColor(R.color.white));
				mSundayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mSundayTextTV.setTextColor(mSundayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mSundayLabelTV.setTextColor(mSundayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				break;
			case 6:
				mMondayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mMondayTextTV.setTextColor(mMondayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mMondayLabelTV.setTextColor(mMondayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mTuesdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mTuesdayTextTV.setTextColor(mTuesdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mTuesdayLabelTV.setTextColor(mTuesdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mWednesdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mWednesdayTextTV.setTextColor(mWednesdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mWednesdayLabelTV.setTextColor(mWednesdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mThursdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mThursdayTextTV.setTextColor(mThursdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mThursdayLabelTV.setTextColor(mThursdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mFridayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mFridayTextTV.setTextColor(mFridayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mFridayLabelTV.setTextColor(mFridayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mSaturdayLL.setBackgroundColor(getResources().getColor(R.color.white));
				mSaturdayTextTV.setTextColor(mSaturdayTextTV.getResources().getColor(R.color.meeting_list_main_title));
				mSaturdayLabelTV.setTextColor(mSaturdayLabelTV.getResources().getColor(R.color.meeting_list_main_title));
				mSundayLL.setBackgroundColor(getResources().getColor(R.color.meeting_list_selected_bg));
				mSundayTextTV.setTextColor(mSundayTextTV.getResources().getColor(R.color.white));
				mSundayLabelTV.setTextColor(mSundayLabelTV.getResources().getColor(R.color.white));
				break;
			default:
				break;
		}
	}
	
	/**
	 * Mirrors mIsMyMeeting on the two top buttons (pressed background and white text on the active
	 * one) and sets the type code. It does not reload, so callers start a load afterwards when
	 * needed.
	 */
	private void changeTopBtn() {
		if (mIsMyMeeting) {
			type="00B";
			findViewById(R.id.common_top_two_panel_left_btn).setBackgroundResource(R.drawable.common_btn_left_pressed);
			findViewById(R.id.common_top_two_panel_right_btn).setBackgroundResource(R.drawable.common_btn_right_normal);
			((Button) findViewById(R.id.common_top_two_panel_left_btn)).setTextColor(getResources().getColor(R.color.white));
			((Button) findViewById(R.id.common_top_two_panel_right_btn)).setTextColor(getResources().getColor(R.color.app_doc_top_col));
		} else {
			type="00A";
			findViewById(R.id.common_top_two_panel_left_btn).setBackgroundResource(R.drawable.common_btn_left_normal);
			findViewById(R.id.common_top_two_panel_right_btn).setBackgroundResource(R.drawable.common_btn_right_pressed);
			((Button) findViewById(R.id.common_top_two_panel_left_btn)).setTextColor(getResources().getColor(R.color.app_doc_top_col));
			((Button) findViewById(R.id.common_top_two_panel_right_btn)).setTextColor(getResources().getColor(R.color.white));
		}
	}

	/**
	 * Switches the tab when the clicked view is one of the two top buttons, and reloads only when
	 * the choice actually changed.
	 */
	public void forClick(View view) {
		// Stays true for any other view id, so such a click still reloads with the current tab and
		// shows the dialog.
		boolean bIfChange = true;
		switch (view.getId()) {
			case R.id.common_top_two_panel_left_btn: {
				if (!mIsMyMeeting) {
					mIsMyMeeting = true;
				} else {
					bIfChange = false;
				}
			}
			break;
			case R.id.common_top_two_panel_right_btn: {
				if (mIsMyMeeting) {
					mIsMyMeeting = false;
				} else {
					bIfChange = false;
				}
			}
			break;
			default:
				break;
		}
		if (bIfChange) {
			mIsShowLoading = true;
			changeTopBtn();
			new getListAsync(isWeek + "", isDate, isTaday + "").execute();
		}
	}
	
	/**
	 * Reacts when MeetingViewActivity reports a deletion through its static fields: it removes the
	 * matching row at once and then reloads. Both static fields are reset afterwards, so this runs
	 * once per deletion.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (MeetingViewActivity.B_IF_DELETE) {
			// Ends as the index of the first row whose MEETING_ID equals the deleted id, or
			// mAllList.size() if none matches. For example, with three rows and no match, i is 3
			// and nothing is removed.
			int i = 0;
			for (Map<String,String> type : mAllList) {
				String id = (String) type.get("MEETING_ID");
				if (id.equals(MeetingViewActivity.S_DELETED_ID)) {
					break;
				}
				i++;
			}
			if (i < mAllList.size()) {
				mAllList.remove(i);
			}
			new getListAsync(isWeek + "", isDate, isTaday + "").execute();
			// Shows the local removal right away, before the reload started just above finishes.
			mAdapter.notifyDataSetChanged();
			MeetingViewActivity.B_IF_DELETE = false;
			MeetingViewActivity.S_DELETED_ID = "";
		}
	}
	
	/**
	 * Shared listener for the seven day cells. It takes the date from the tapped cell's tag and
	 * reloads with it.
	 */
	private android.view.View.OnClickListener weekOnClickListener = new  android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Map week = (Map) v.getTag();
				isDate = (String) week.get("date");
				// Highlights using isTaday, the index left by the last load. The reload with the
				// tapped date then sets the highlight again from its response.
				switchWeekBg(isTaday);
				mIsShowLoading = true;
				new getListAsync(isWeek + "", isDate, isTaday + "").execute();
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "获取会议列表失败!", TOAST_TYPE.ALERT,
						Toast.LENGTH_LONG);
			}
		}
	};
	
	/**
	 * Loads one week of meetings off the main thread. The constructor captures the request values
	 * and registers the task as current, and doInBackground calls the client and stores the
	 * response in resInfo. onPostExecute, on the main thread, skips superseded tasks and otherwise
	 * rebuilds the day strip and the list.
	 */
	private class getListAsync extends AsyncTask<String, Integer, Boolean> {

		private String week;
		private String date;
		private String taday;

		/**
		 * The values are copied as strings when the task is built, so later field changes do not
		 * alter this request. Only type is read from the field, inside doInBackground.
		 */
		public getListAsync(String isWeek, String date, String isTaday) {
			this.week = isWeek;
			this.date = date;
			this.taday = isTaday;
			// Registering at construction means that when loads overlap, only the one created last
			// updates the screen. An example is a tab switch made while the initial load is still
			// running.
			mCurrentTask = this;
		}

		@Override
		protected void onPreExecute() {
			mListViewNoDataLL.setVisibility(View.GONE);
			// Shows the dialog only for loads started with the flag set, and clears the flag so
			// later loads skip the dialog.
			if(mIsShowLoading) {
				progressDialog = CustomProgressDialog.show(activity, "",
						"正在获取会议列表,请稍候...");
				mIsShowLoading = false;
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Stores the response in the resInfo field for onPostExecute to read. A success
				// code of 0 returns true; any other code, a null response or an exception returns
				// false.
				resInfo = mClient.getMeetList(week, date, taday, type);
				if (resInfo != null
						&& resInfo.getSuccess() == 0) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Runs on the main thread, so its field updates cannot interleave with the click
		 * listeners.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// A load that a newer one has replaced leaves the screen to the newer load.
			if (mCurrentTask != this) {
				return;
			}
			// isDate is cleared when the latest request completes, so it becomes non-empty again
			// only after a successful response with an entry whose IS_TODAY is "true". After a
			// failed load it stays empty until the next successful one.
			isDate = "";
			try {
				if (result) {
					// Broadcasts a refresh action after every successful fetch, before the list is
					// rebuilt.
					Intent intent = new Intent("com.bribetor.REFRESH_APP_VIEW");//设置重新加载
					sendBroadcast(intent);
					// Cleared before the loop, so the list ends up holding only the meetings of
					// the entry flagged as today.
					mAllList.clear();
					String istoday;
					Map<String, Object> dataMap = resInfo.getData();
					Set<String> dataSet = dataMap.keySet();
					int i = 0;
					// Each entry of the response's data map is one day. i counts entries in
					// iteration order and becomes the cell index, so the first entry fills the
					// first cell and the seventh the last.
					for (Iterator<String> it = dataSet.iterator(); it.hasNext();) {
						Object key = it.next();
						Map value = (Map)dataMap.get(key);
						Map map = new HashMap<String, String>();
						map.put("week", value.get("WEEK_DAY"));
						map.put("date", value.get("MEET_DATE"));
						// HAS_MEET is parsed as an integer, and a value above 0 shows the cell's
						// marker. A non-numeric value throws into the catch below, and the list
						// then stays as far as it was filled.
						initWeek(map, i, Integer.parseInt(value.get("HAS_MEET").toString()) > 0);
						istoday = (String) value.get("IS_TODAY");
						if (istoday != null && istoday.equals("true")) {
							// The entry whose IS_TODAY is "true" sets the highlighted index,
							// supplies the list rows and sets isDate to its MEET_DATE. A null or
							// empty MEET_LIST is replaced by an empty list, so it adds nothing.
							isTaday = i;
							List ls = (List) value.get("MEET_LIST");
							if(ls != null && ls.size() != 0){}else{ls = new ArrayList();}
							mAllList.addAll(ls);
							isDate = (String) value.get("MEET_DATE");
						}
						i++;
					}
					// The highlight is applied once after the loop. If no entry was flagged, the
					// index from before the load is kept.
					switchWeekBg(isTaday);
					if(mAllList.size() <1){
						mListViewNoDataLL.setVisibility(View.VISIBLE);
					}
					// A fresh adapter over the same mAllList replaces the previous one on the list
					// view.
					mAdapter = new MeetingListAdapter(activity, mAllList);
					mPullToRefreshListView.setAdapter(mAdapter);
				} else {
					// Uses the server's message when it is non-blank. Otherwise it keeps an
					// earlier non-blank msg, or falls back to the default failure text.
					if (resInfo != null
							&& StringHelper.isNotBlank(resInfo.getMsg())) {
						msg = resInfo.getMsg();
					} else if (StringHelper.isBlank(msg)) {
						msg = "获取列表失败!";
					}
					showToast(activity, msg, TOAST_TYPE.ALERT,
							Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "获取会议列表失败!", TOAST_TYPE.ALERT,
						Toast.LENGTH_LONG);
			} finally {
				// Runs after success, failure and exceptions alike. It dismisses the dialog, shows
				// the empty view if the list is empty, and ends any pull-to-refresh animation.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if(mAllList.size() <1){
					mListViewNoDataLL.setVisibility(View.VISIBLE);
				}
				mPullToRefreshListView.onRefreshComplete();
			}
		}
		
		
	}
}
