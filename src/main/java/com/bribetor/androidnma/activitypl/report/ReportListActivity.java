/*
 * Shows a paged, searchable list of reports, filtered by a period tab (all, day, week, month,
 * quarter, year, other) and by a category picked from two bottom pop menus. Checking a tab or
 * swiping to its page runs onCheckedChanged, which sets reportType and calls getListView; that
 * binds the pull-to-refresh list in the page's view and calls updataLayout, which resets paging
 * and starts GetReportListAsync. The task asks ReportClient for one page using listType, subType,
 * reportType, searchWord and pageNum, then fills the shared reportList and binds or refreshes a
 * ReportListAdapter. Paging state (pageNum, pageNextNum, mPullOrUp, TOTAL_PAGE) and the current
 * list widgets are shared fields that every fetch reads and rewrites. onCreate must build the
 * pages and attach listeners before it checks a tab, because checking a tab already drives a
 * fetch.
 */
package com.bribetor.androidnma.activitypl.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.mission.ImageChangeInterface;
import com.bribetor.androidnma.adapter.ReportListAdapter;
import com.bribetor.androidnma.client.ReportClient;
import com.bribetor.androidnma.domain.ReportListInfo;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.popmenu.OnPopMenuClickListener;
import com.bribetor.components.popmenu.PopMenu;
import com.bribetor.components.popmenu.PopMenuWindow;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 汇报列表
 */

@SuppressLint("NewApi")
public class ReportListActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener {

	/**
	 * "00A" means the next fetch loads page 1 and replaces the list, from a pull-down or a reset.
	 * "00B" means it loads the next page and appends it.
	 */
	private String mPullOrUp = "00A"; // 标识是上拉加载或下拉刷新

	/**
	 * Bottom-left button parts; opening the left menu switches them to their pressed look, and
	 * leftImageChangeInterface switches them back.
	 */
	private ImageView bottomLeftImageView;
	private LinearLayout bottomLeftLL;
	private TextView bottomLeftTV;

	/**
	 * Bottom-right button parts, handled the same way by the right menu and
	 * rightImageChangeInterface.
	 */
	private ImageView bottomRightImageView;
	private LinearLayout bottomRightLL;
	private TextView bottomRightTV;
	/**
	 * Tab bar; buttons 1 to 7 match pager pages 1 to 7 and reportType codes "6", "0", "1", "2",
	 * "3", "4", "5".
	 */
	private RadioGroup mRadioGroup;

	private RadioButton mRadioButton1;
	private RadioButton mRadioButton2;
	private RadioButton mRadioButton3;
	private RadioButton mRadioButton4;
	private RadioButton mRadioButton5;
	private RadioButton mRadioButton6;
	private RadioButton mRadioButton7;
	/**
	 * Indicator under the tabs, moved by a translate animation on each tab change.
	 */
	private ImageView mImageView;
	/**
	 * Nine pager pages: index 0 and 8 are blank pages that onPageSelected bounces away from, and 1
	 * to 7 hold one list layout per tab.
	 */
	private ArrayList<View> mViews;
	private ViewPager mViewPager;
	private HorizontalScrollView mHorizontalScrollView;

	/**
	 * Start point of the indicator animation; it is refreshed after every tab change so the next
	 * animation starts where the last one ended.
	 */
	private float mCurrentCheckedRadioLeft;// 当前被选中的RadioButton距离左侧的距离

	/**
	 * Adapter over reportList; it is replaced on the first fetch after a reset and on pull-downs,
	 * and only notified on pull-ups.
	 */
	private ReportListAdapter adapter;

	/**
	 * Keyword sent with every list request; empty means no title filter.
	 */
	private String searchWord = "";
	private EditText searchEdit; // 查询输入框
	private TextView searchTV; // 查询按钮
	private ImageButton searchIB; // 清除查询框内内容
	private ImageView searchClean;

	/**
	 * Error text set when the request throws; onPostExecute shows it in preference to the server's
	 * message.
	 */
	private String msg;

	/**
	 * API level, used to pick how compound drawables are set on the bottom buttons.
	 */
	int sysVersion;

	/**
	 * Number of fetches since the last reset to 0; a value of 1 marks the first fetch for the
	 * current tab and category.
	 */
	private int TOTAL_PAGE = 0;
	private ReportClient reportClient = new ReportClient();
	/**
	 * Rows shown by the adapter; every fetch clears or appends to this same list, so the adapter
	 * never needs a new reference on pull-up.
	 */
	private List<ReportListInfo> reportList = new ArrayList<ReportListInfo>();
	/**
	 * Raw rows of the latest response, keyed by field name.
	 */
	private List<Map<String, String>> tmpList;
	private ImageButton btnStartSearch;
	
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private int REPORT_VIEW=1008;
	private int REPORT_ADD=1009;
	
	/**
	 * Save result returned by the add screen: "0" sends the list to the sent category, anything
	 * else to drafts.
	 */
	private String saveState="";
	/**
	 * When true, the next fetch shows a progress dialog and then sets this back to false.
	 */
	private boolean isDisplayLoadding=true;
	
	/**
	 * "00A" for the categories in the left menu (sent, drafts) and "00B" for those in the right
	 * menu (unreviewed, reviewed, unsubmitted).
	 */
	private String listType;
	/**
	 * Period code of the current tab; see the tab-to-code mapping in onCheckedChanged.
	 */
	private String reportType;
	/**
	 * Category code: "00A" sent, "00B" drafts, "00C" unreviewed, "00D" reviewed, "00E"
	 * unsubmitted, as set by the menus and used for the title.
	 */
	private String subType;
	/**
	 * Period code the detail or add screen was opened with; onActivityResult recolors tabs only
	 * when the returned code equals it.
	 */
	private String orignalType;
	
	
	/**
	 * Set when the launching intent carries bIfFromHome; it changes the title and the default
	 * category in init.
	 */
	private boolean bIfFromHome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Order matters below: init finds the views and reads the extras, iniListener attaches the
		// tab and pager listeners, and iniVariable builds the pages. Only after all three can a
		// tab be checked, since that triggers getListView on mViews.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_list);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		this.activity=this;
		
		bIfFromHome=getIntent().getBooleanExtra("bIfFromHome", false);
		
		// Build.VERSION.SDK is a string, so it is parsed to an int for the version checks in the
		// menu handlers.
		sysVersion = Integer.parseInt(Build.VERSION.SDK);
		init();
		iniListener();
		iniVariable();

		// With a listType extra, the tab comes from the planType extra that init copied into
		// reportType. Without one, the day tab is used.
		if(StringHelper.isNotBlank(getIntent().getStringExtra("listType"))){
			// Code "6" is checked on its own here; the chain below then has no match for it, so
			// only the all tab is selected.
			if(reportType.equals("6")){//全部
				mRadioButton1.setChecked(true);
				mViewPager.setCurrentItem(1);
			}
			if(reportType.equals("0")){//日
				mRadioButton2.setChecked(true);
				mViewPager.setCurrentItem(2);
			}else if(reportType.equals("1")){//周
				mRadioButton3.setChecked(true);
				mViewPager.setCurrentItem(3);
			}else if(reportType.equals("2")){//月
				mRadioButton4.setChecked(true);
				mViewPager.setCurrentItem(4);
			}else if(reportType.equals("3")){//季
				mRadioButton5.setChecked(true);
				mViewPager.setCurrentItem(5);
			}else if(reportType.equals("4")){//年
				mRadioButton6.setChecked(true);
				mViewPager.setCurrentItem(6);
			}else if(reportType.equals("5")){//其他
				mRadioButton7.setChecked(true);
				mViewPager.setCurrentItem(7);
			}
			// Records the start point for the indicator's next animation from the tab just
			// checked.
			mCurrentCheckedRadioLeft = getCurrentCheckedRadioLeft();
		}else{
			// Default start: day tab on page 2, which drives the first fetch through
			// onCheckedChanged.
			mRadioButton2.setChecked(true);
			mViewPager.setCurrentItem(2);
			mCurrentCheckedRadioLeft = getCurrentCheckedRadioLeft();
		}
	}

	private void init() {
		
		// Top bar title starts as the sent category; updataLayout later rewrites it from subType.
		initCommonTopBar("已发送");
		
		commonTopOptBtn.setBackgroundResource(R.drawable.report_add_normal);
		// The add screen opens on touch-down with the current period code. Returning false leaves
		// the touch unconsumed, so the up event still arrives and restores the normal background.
		commonTopOptBtn.setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {

	            if (event.getAction() == MotionEvent.ACTION_DOWN) {
	            	commonTopOptBtn.setBackgroundResource(R.drawable.report_add_pressed);
	            	intent =new Intent(ReportListActivity.this,ReportAddActivity.class);
	            	intent.putExtra("reportId", "");
	            	intent.putExtra("reportType", reportType);
	            	intent.putExtra("subType", "");
	            	intent.putExtra("orignalType", reportType);
	            	
	            	// The result comes back through onActivityResult under REPORT_ADD.
	            	startActivityForResult(intent, REPORT_ADD); 
	            } else if (event.getAction() == MotionEvent.ACTION_UP)
	                v.setBackgroundResource(R.drawable.report_add_normal);
	            return false;
	        }
	    });
		
		// Defaults open the sent category on the day tab, unless the intent carries a listType.
		listType="00A";
		reportType="0";
		subType="00A";
		if(StringHelper.isNotBlank(getIntent().getStringExtra("listType"))){
			if (bIfFromHome)
				initCommonTopBar("草稿箱");
			listType=getIntent().getStringExtra("listType");
			subType=getIntent().getStringExtra("subType");
			reportType = getIntent().getStringExtra("planType");
			// A blank subType from the intent falls back to the sent category only when launched
			// from home; otherwise it stays blank.
			if (StringHelper.isBlank(subType) && bIfFromHome)
			{
				subType = "00A";
			}
		}
		bottomLeftImageView = (ImageView) findViewById(R.id.report_list_bottom_left_img);
		bottomLeftLL = (LinearLayout) findViewById(R.id.report_list_bottom_left_ll);
		bottomLeftTV = (TextView) findViewById(R.id.report_list_bottom_left_btn);

		bottomRightImageView = (ImageView) findViewById(R.id.report_list_bottom_right_img);
		bottomRightLL = (LinearLayout) findViewById(R.id.report_list_bottom_right_ll);
		bottomRightTV = (TextView) findViewById(R.id.report_list_bottom_right_btn);

		mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		mRadioButton1 = (RadioButton) findViewById(R.id.report_list_txt_all);
		mRadioButton2 = (RadioButton) findViewById(R.id.report_list_txt_day);
		mRadioButton3 = (RadioButton) findViewById(R.id.report_list_txt_week);
		mRadioButton4 = (RadioButton) findViewById(R.id.report_list_txt_month);
		mRadioButton5 = (RadioButton) findViewById(R.id.report_list_txt_ji);
		mRadioButton6 = (RadioButton) findViewById(R.id.report_list_txt_year);
		mRadioButton7 = (RadioButton) findViewById(R.id.report_list_txt_other);
		mImageView = (ImageView) findViewById(R.id.img1);

		mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.report_list_horizontalscrollview);
		
		mViewPager = (ViewPager) findViewById(R.id.pager);

		searchEdit = (EditText) findViewById(R.id.common_search_et);
		searchEdit.setHint("请输入汇报标题");
		// onTextChanged stores the latest text and afterTextChanged uses it to show the search and
		// clear buttons only while the box has text. searchTV and searchIB are looked up below,
		// but the watcher only fires on later edits.
		searchEdit.addTextChangedListener(new TextWatcher() {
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
					searchTV.setVisibility(View.GONE);
					searchIB.setVisibility(View.GONE);
				} else {
					// The visibility check keeps the buttons from being set again on every
					// keystroke once they are shown.
					if (searchTV.getVisibility() == View.GONE) {
						searchTV.setVisibility(View.VISIBLE);
						searchIB.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		searchTV = (TextView) findViewById(R.id.common_search_tv);
		searchTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search();
			}
		});
		searchIB = (ImageButton) findViewById(R.id.common_search_clear_ib);
		searchIB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher, which hides both buttons; it does not
				// reload the list.
				searchEdit.setText("");
			}
		});
		initLeftPopMenuBtn();
		initRightPopMenuBtn();
	}

	private void search() {
		// Leading and trailing spaces are dropped, so input of only spaces counts as blank and
		// gets a prompt instead of a request.
		searchWord = searchEdit.getText().toString().trim();
		if (StringHelper.isBlank(searchWord)) {
			showToast(activity, "请输入查询关键字!", Constants.TOAST_TYPE.INFO,0);
		} else {
			// The keyboard is hidden through the window of the view that currently has focus.
			InputMethodManager im = ((InputMethodManager) searchEdit
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE));
			// 隐藏键盘
			im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// Same reset as updataLayout but keeps the keyword: empty list, fetch counter 0, page
			// 1, no known next page, replace mode. The progress dialog appears only if
			// isDisplayLoadding is still true.
			reportList.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			TOTAL_PAGE = 0;
			pageNum = "1";
			pageNextNum = "";
			mPullOrUp = "00A";
			new GetReportListAsync().execute("");
		}
	}

	/**
	 * Drops the keyword so the next fetch for a new tab or category is unfiltered.
	 */
	public void clearnSearch() {
		searchEdit.setText("");
		searchWord = "";
	}

	/**
	 * 初始化 变量或布局完成初始化工作
	 */

	private void iniVariable() {
		// Page order must match the tab indexes used in onCheckedChanged and onPageSelected:
		// blank, all, day, week, month, quarter, year, other, blank.
		mViews = new ArrayList<View>();

		mViews.add(getLayoutInflater().inflate(
				R.layout.report_null, null));
		mViews.add(getLayoutInflater().inflate(
				R.layout.report_all, null));
		mViews.add(getLayoutInflater().inflate(
				R.layout.report_day, null));
		mViews.add(getLayoutInflater().inflate(
				R.layout.report_week, null));
		mViews.add(getLayoutInflater().inflate(
				R.layout.report_month, null));
		mViews.add(getLayoutInflater().inflate(
				R.layout.report_ji, null));
		mViews.add(getLayoutInflater().inflate(
				R.layout.report_year, null));
		mViews.add(getLayoutInflater().inflate(
				R.layout.report_other, null));
		mViews.add(getLayoutInflater().inflate(
				R.layout.report_null, null));
		// The adapter serves these same view objects, so views looked up in mViews.get(i) are the
		// ones shown on page i.
		mViewPager.setAdapter(new MyPagerAdapter());
	}

	/**
	 * Draws every tab grey and unchecked, then the tab at index 1 to 7 blue and checked. Any other
	 * index leaves all seven grey and unchecked.
	 */
	public void setRadioButtonTextColor(int index) {

		mRadioButton1.setTextColor(Color.rgb(84, 85, 87));

		mRadioButton2.setTextColor(Color.rgb(84, 85, 87));
		mRadioButton3.setTextColor(Color.rgb(84, 85, 87));
		mRadioButton4.setTextColor(Color.rgb(84, 85, 87));
		mRadioButton5.setTextColor(Color.rgb(84, 85, 87));
		mRadioButton6.setTextColor(Color.rgb(84, 85, 87));
		mRadioButton7.setTextColor(Color.rgb(84, 85, 87));

		mRadioButton1.setChecked(false);
		mRadioButton2.setChecked(false);
		mRadioButton3.setChecked(false);
		mRadioButton4.setChecked(false);
		mRadioButton5.setChecked(false);
		mRadioButton6.setChecked(false);
		mRadioButton7.setChecked(false);
		switch (index) {
		case 1:
			mRadioButton1.setTextColor(Color.rgb(2, 94, 165));
			mRadioButton1.setChecked(true);
			break;
		case 2:
			mRadioButton2.setTextColor(Color.rgb(2, 94, 165));
			mRadioButton2.setChecked(true);
			break;
		case 3:
			mRadioButton3.setTextColor(Color.rgb(2, 94, 165));
			mRadioButton3.setChecked(true);
			break;
		case 4:
			mRadioButton4.setTextColor(Color.rgb(2, 94, 165));
			mRadioButton4.setChecked(true);
			break;
		case 5:
			mRadioButton5.setTextColor(Color.rgb(2, 94, 165));
			mRadioButton5.setChecked(true);
			break;
		case 6:
			mRadioButton6.setTextColor(Color.rgb(2, 94, 165));
			mRadioButton6.setChecked(true);
			break;
		case 7:
			mRadioButton7.setTextColor(Color.rgb(2, 94, 165));
			mRadioButton7.setChecked(true);
			break;

		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each branch animates the indicator from its last left position to the new tab's
		// dimension over 80 ms, moves the pager, sets the period code, binds that page's list
		// (which starts a fetch) and recolors the tabs.
		AnimationSet animationSet = new AnimationSet(true);
		TranslateAnimation translateAnimation;
		Log.i("zj", "checkedid=" + checkedId);
		if (checkedId == R.id.report_list_txt_all) {
			translateAnimation = new TranslateAnimation(
					mCurrentCheckedRadioLeft,
					getResources().getDimension(R.dimen.rdo1), 0, 0f);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillBefore(false);
			// Fill-after keeps the indicator at the end position; without it the view would jump
			// back once the animation ends.
			animationSet.setFillAfter(true);
			animationSet.setDuration(80);
			mImageView.startAnimation(animationSet);
			mViewPager.setCurrentItem(1);
			// Tab to period code: all "6", day "0", week "1", month "2", quarter "3", year "4",
			// other "5". getListView and the request read reportType, so it must be set before
			// getListView.
			reportType = "6";
			// Binds the list of page 1 and, through updataLayout, reloads it for the new period.
			getListView(mViews.get(1));
			setRadioButtonTextColor(1);
		} else if (checkedId == R.id.report_list_txt_day) {
			translateAnimation = new TranslateAnimation(
					mCurrentCheckedRadioLeft,
					getResources().getDimension(R.dimen.rdo2), 0, 0f);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillBefore(false);
			animationSet.setFillAfter(true);
			animationSet.setDuration(80);
			mImageView.startAnimation(animationSet);
			mViewPager.setCurrentItem(2);
			reportType = "0";
			getListView(mViews.get(2));
			setRadioButtonTextColor(2);
		} else if (checkedId == R.id.report_list_txt_week) {
			translateAnimation = new TranslateAnimation(
					mCurrentCheckedRadioLeft,
					getResources().getDimension(R.dimen.rdo3), 0, 0f);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillBefore(false);
			animationSet.setFillAfter(true);
			animationSet.setDuration(80);
			mImageView.startAnimation(animationSet);
			mViewPager.setCurrentItem(3);
			reportType = "1";
			getListView(mViews.get(3));
			setRadioButtonTextColor(3);
		} else if (checkedId == R.id.report_list_txt_month) {
			translateAnimation = new TranslateAnimation(
					mCurrentCheckedRadioLeft,
					getResources().getDimension(R.dimen.rdo4), 0, 0f);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillBefore(false);
			animationSet.setFillAfter(true);
			animationSet.setDuration(80);
			mImageView.startAnimation(animationSet);
			mViewPager.setCurrentItem(4);
			reportType = "2";
			getListView(mViews.get(4));
			setRadioButtonTextColor(4);
		} else if (checkedId == R.id.report_list_txt_ji) {
			translateAnimation = new TranslateAnimation(
					mCurrentCheckedRadioLeft,
					getResources().getDimension(R.dimen.rdo5), 0, 0f);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillBefore(false);
			animationSet.setFillAfter(true);
			animationSet.setDuration(80);
			mImageView.startAnimation(animationSet);
			mViewPager.setCurrentItem(5);
			reportType = "3";
			getListView(mViews.get(5));
			setRadioButtonTextColor(5);
		} else if (checkedId == R.id.report_list_txt_year) {
			translateAnimation = new TranslateAnimation(
					mCurrentCheckedRadioLeft,
					getResources().getDimension(R.dimen.rdo6), 0, 0f);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillBefore(false);
			animationSet.setFillAfter(true);
			animationSet.setDuration(80);
			mImageView.startAnimation(animationSet);
			mViewPager.setCurrentItem(6);
			reportType = "4";
			getListView(mViews.get(6));
			setRadioButtonTextColor(6);
		} else if (checkedId == R.id.report_list_txt_other) {
			translateAnimation = new TranslateAnimation(
					mCurrentCheckedRadioLeft,
					getResources().getDimension(R.dimen.rdo7), 0, 0f);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillBefore(false);
			animationSet.setFillAfter(true);
			animationSet.setDuration(80);
			mImageView.startAnimation(animationSet);
			mViewPager.setCurrentItem(7);
			reportType = "5";
			getListView(mViews.get(7));
			setRadioButtonTextColor(7);
		}
		// Stores the new tab's left position for the next animation. The scroll below places the
		// selected tab one rdo2 width from the left edge. For example, if rdo5 were 240 px and
		// rdo2 60 px, it would scroll to x 180.
		mCurrentCheckedRadioLeft = getCurrentCheckedRadioLeft();
		Log.i("zj",
				"getCurrentCheckedRadioLeft="
						+ getCurrentCheckedRadioLeft());
		Log.i("zj",
				"getDimension=" + getResources().getDimension(R.dimen.rdo2));
		// 将选中项平滑滚动到可见位置
		mHorizontalScrollView.smoothScrollTo(
				(int) mCurrentCheckedRadioLeft
						- (int) getResources().getDimension(R.dimen.rdo2), 0);
	}

	private boolean updataLayout() {
		// Only reloads when all three codes are known; otherwise nothing changes, though true is
		// still returned.
		if (reportType != null && listType != null && subType != null) {
			reportList.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// Resetting TOTAL_PAGE to 0 makes the coming fetch count as the first one, so it binds
			// a fresh adapter to the current page's list.
			TOTAL_PAGE = 0;
			pageNum = "1";
			// a new list starts at page 1, as a pull-down does
			mPullOrUp = "00A";
			// Changing tab or category also drops any search keyword, so the reload is unfiltered.
			clearnSearch();
			// A subType outside the five known codes leaves the title empty.
			String title = "";
			if (subType.equals("00A")) {
				title = "已发送";
			} else if (subType.equals("00B")) {
				title = "草稿箱";
			} else if (subType.equals("00C")) {
				title = "未审阅汇报";
			} else if (subType.equals("00D")) {
				title = "已审阅汇报";
			} else if (subType.equals("00E")) {
				title = "未提交汇报";
			}
			commonTopTitleTV.setText(title);
			// The fetch runs in the background; the list is filled later in onPostExecute.
			new GetReportListAsync().execute("");
		}
		return true;
	}

	private void getListView(View view) {
		// Each known period code binds the list and empty-state layout inside the given page and
		// hides the empty layout until a fetch finishes. With any other code the list fields keep
		// pointing at the previous page.
		if (view != null) {

			if (reportType != null && reportType.equals("6")) {
				mPullToRefreshListView = (PullToRefreshListView) view
						.findViewById(R.id.pull_to_refresh_listview);
				mListViewNoDataLL = (LinearLayout) view
						.findViewById(R.id.listview_nodata);
				mListViewNoDataLL.setVisibility(View.GONE);
				mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
			} else if (reportType != null && reportType.equals("0")) {
				mPullToRefreshListView = (PullToRefreshListView) view
						.findViewById(R.id.pull_to_refresh_listview);
				mListViewNoDataLL = (LinearLayout) view
						.findViewById(R.id.listview_nodata);
				mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
				mListViewNoDataLL.setVisibility(View.GONE);
			} else if (reportType != null && reportType.equals("1")) {
				mPullToRefreshListView = (PullToRefreshListView) view
						.findViewById(R.id.pull_to_refresh_listview);
				mListViewNoDataLL = (LinearLayout) view
						.findViewById(R.id.listview_nodata);
				mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
				mListViewNoDataLL.setVisibility(View.GONE);
			} else if (reportType != null && reportType.equals("2")) {
				mPullToRefreshListView = (PullToRefreshListView) view
						.findViewById(R.id.pull_to_refresh_listview);
				mListViewNoDataLL = (LinearLayout) view
						.findViewById(R.id.listview_nodata);
				mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
				mListViewNoDataLL.setVisibility(View.GONE);
			} else if (reportType != null && reportType.equals("3")) {
				mPullToRefreshListView = (PullToRefreshListView) view
						.findViewById(R.id.pull_to_refresh_listview);
				mListViewNoDataLL = (LinearLayout) view
						.findViewById(R.id.listview_nodata);
				mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
				mListViewNoDataLL.setVisibility(View.GONE);
			} else if (reportType != null && reportType.equals("4")) {
				mPullToRefreshListView = (PullToRefreshListView) view
						.findViewById(R.id.pull_to_refresh_listview);
				mListViewNoDataLL = (LinearLayout) view
						.findViewById(R.id.listview_nodata);
				mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
				mListViewNoDataLL.setVisibility(View.GONE);
			} else if (reportType != null && reportType.equals("5")) {
				mPullToRefreshListView = (PullToRefreshListView) view
						.findViewById(R.id.pull_to_refresh_listview);// 绑定刷新的ListView
				mListViewNoDataLL = (LinearLayout) view
						.findViewById(R.id.listview_nodata);
				mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
				mListViewNoDataLL.setVisibility(View.GONE);
			}
			// 初始化刷新列表控件
			mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH); // 上下拉模式
			// 设置下拉显示提示
			ILoadingLayout pullLoadingLayout = mPullToRefreshListView
					.getLoadingLayoutProxy(true, false);
			// Separate proxies for the top (pull-down) and bottom (pull-up) loading layouts so
			// each gets its own label.
			ILoadingLayout loadingLayout = mPullToRefreshListView
					.getLoadingLayoutProxy(false, true);
			loadingLayout.setPullLabel("上拉加载更多...");
			pullLoadingLayout.setPullLabel("下拉刷新...");
			// 添加刷新监听器
			mPullToRefreshListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						@Override
						public void onRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// Stamps the refresh time on the loading layout as the last update
							// label.
							String label = DateUtils.formatDateTime(
									getApplicationContext(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);

							// Update the LastUpdatedLabel
							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);

							// The current mode tells which edge the user pulled: from the start
							// reloads page 1 and replaces the list; from the end appends the next
							// page.
							if (mPullToRefreshListView.getCurrentMode().name()
									.equals("PULL_FROM_START")) {
								mPullOrUp = "00A";
								pageNum = "1";
							} else {
								mPullOrUp = "00B";
							}

							// The flag is false by now, so refresh fetches rely on the list's own
							// pull indicator and show no progress dialog.
							new GetReportListAsync().execute(new String[0]);
						}
					});
			mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
					// Positions are offset by one against reportList, so position 1 opens the
					// first report. Rows without an id open nothing.
					String reportId=reportList.get(position-1).getReportId();
					if(reportId!=null&&!reportId.equals("")){
						getReportView(reportId);
					}
				}
			});
			// Binding ends by reloading, so every tab change fetches fresh data for the newly
			// bound list.
			updataLayout();
		}
	}

	private void getReportView(String reportId){
		if(reportId!=null&&!reportId.equals("")){
			// The current codes go along so the detail screen can send them back, and
			// onActivityResult uses them to return to the same tab; orignalType lets it tell
			// whether the tab changed.
			intent=new Intent(ReportListActivity.this, ReportViewActivity.class);
			
			bundle = new Bundle();
			bundle.putString("reportId", reportId);
			bundle.putString("listType", listType);
			bundle.putString("subType", subType);
			bundle.putString("reportType", reportType);
			bundle.putString("orignalType", reportType);
			
			intent.putExtras(bundle);
			startActivityForResult(intent, REPORT_VIEW); 
		}
	}

	/**
	 * 获取当前被选中的RadioButton距离左侧的距离
	 * 
	 * @return
	 */
	private float getCurrentCheckedRadioLeft() {
		// Returns the dimension of the first checked tab, in order 1 to 7, or 0 when none is
		// checked.
		float currentCheckedRadioLeft = 0;

		if (mRadioButton1.isChecked()) {
			Log.i("zj",
					"currentCheckedRadioLeft="
							+ getResources().getDimension(R.dimen.rdo1));
			currentCheckedRadioLeft = getResources().getDimension(R.dimen.rdo1);
		} else if (mRadioButton2.isChecked()) {
			Log.i("zj",
					"currentCheckedRadioLeft="
							+ getResources().getDimension(R.dimen.rdo2));
			currentCheckedRadioLeft = getResources().getDimension(R.dimen.rdo2);
		} else if (mRadioButton3.isChecked()) {
			Log.i("zj",
					"currentCheckedRadioLeft="
							+ getResources().getDimension(R.dimen.rdo3));
			currentCheckedRadioLeft = getResources().getDimension(R.dimen.rdo3);
		} else if (mRadioButton4.isChecked()) {
			Log.i("zj",
					"currentCheckedRadioLeft="
							+ getResources().getDimension(R.dimen.rdo4));
			currentCheckedRadioLeft = getResources().getDimension(R.dimen.rdo4);
		} else if (mRadioButton5.isChecked()) {
			Log.i("zj",
					"currentCheckedRadioLeft="
							+ getResources().getDimension(R.dimen.rdo5));
			currentCheckedRadioLeft = getResources().getDimension(R.dimen.rdo5);
		} else if (mRadioButton6.isChecked()) {
			Log.i("zj",
					"currentCheckedRadioLeft="
							+ getResources().getDimension(R.dimen.rdo6));
			currentCheckedRadioLeft = getResources().getDimension(R.dimen.rdo6);
		} else if (mRadioButton7.isChecked()) {
			Log.i("zj",
					"currentCheckedRadioLeft="
							+ getResources().getDimension(R.dimen.rdo7));
			currentCheckedRadioLeft = getResources().getDimension(R.dimen.rdo7);

		}
		return currentCheckedRadioLeft;
	}

	private void iniListener() {
		// The activity itself handles tab checks; page swipes go through
		// MyPagerOnPageChangeListener, which clicks the matching tab.
		mRadioGroup.setOnCheckedChangeListener(this);
		mViewPager.setOnPageChangeListener(new MyPagerOnPageChangeListener());
	}

	/**
	 * Maps swipes to tab clicks, so swiping and tapping share one path: onCheckedChanged, then
	 * getListView, then a fetch.
	 */
	private class MyPagerOnPageChangeListener implements
			ViewPager.OnPageChangeListener {

		/**
		 * state:滑动状态 state==1时表示正在滑动 state==2时表示滑动完毕了 state==0时表示什么都没做
		 * 
		 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int)
		 */
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		/**
		 * position :当前页面，及你点击滑动的页面 
		 * positionOffset:当前页面偏移的百分比 
		 * positionOffsetPixels:当前页面偏移的像素位置
		 */
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		/**
		 * 此方法是页面跳转完后得到调用
		 */
		@Override
		public void onPageSelected(int position) {
			// Each page change sets this before its fetch starts, so that fetch shows the dialog;
			// pull-to-refresh fetches find it false and run without it.
			isDisplayLoadding=true;
			// Page 0 is blank: the pager bounces to the all page when that tab is shown and to the
			// day page when it is hidden.
			if (position == 0) {
				if (mRadioButton1.getVisibility() == View.GONE) {
					mViewPager.setCurrentItem(2);
				} else {
					mViewPager.setCurrentItem(1);
				}
			} else if (position == 1) {
				// The all page is reachable only in the unreviewed and reviewed categories, the
				// two where the right menu shows the all tab. Elsewhere the pager moves on to the
				// day page.
				if (subType.equals("00C") || subType.equals("00D")) {
					mRadioButton1.performClick();
				} else {
					mViewPager.setCurrentItem(2);
				}
			} else if (position == 2) {
				// performClick checks the tab when it is not already checked, which fires
				// onCheckedChanged and the fetch.
				mRadioButton2.performClick();
			} else if (position == 3) {
				mRadioButton3.performClick();
			} else if (position == 4) {
				mRadioButton4.performClick();
			} else if (position == 5) {
				mRadioButton5.performClick();
			} else if (position == 6) {
				mRadioButton6.performClick();
			} else if (position == 7) {
				mRadioButton7.performClick();
			} else if (position == 8) {
				// Page 8 is blank and bounces back to the other page.
				mViewPager.setCurrentItem(7);
			}
		}
	}

	/**
	 * Serves the fixed pages in mViews. Each page's object is its view, so isViewFromObject
	 * compares by identity, and no state is saved or restored.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return mViews.size();
		}

		/**
		 * Adds the prebuilt view for the position instead of inflating one, so the views stay the
		 * same objects that getListView searches.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mViews.get(position));
			return mViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	
	
	/**
	 * Left menu: item 1 is sent ("00A") and item 2 is drafts ("00B"). Both hide the all tab, since
	 * the pager offers that page only for the unreviewed and reviewed categories.
	 */
	private OnPopMenuClickListener leftMenuClickListener = new OnPopMenuClickListener() {

		@Override
		public void onClick(View view, Object item) {
			PopMenu m = (PopMenu) item;
			// Both left-menu categories use list type "00A".
			listType="00A";
			switch (m.getId()) {
			case 1:
				subType = "00A";
				mRadioButton1.setVisibility(View.GONE);
				// When the all tab was current, checking the day tab both moves off the now hidden
				// page and reloads through onCheckedChanged. Otherwise the current tab reloads
				// directly with the new category.
				if (reportType.equals("6")) 
				{
					reportType = "0";
					mRadioButton2.setChecked(true); 
				}
				else
				{
					updataLayout();
				}					
				break;
			case 2:
				subType="00B";
				mRadioButton1.setVisibility(View.GONE);
				if (reportType.equals("6"))
				{
					reportType="1";
					mRadioButton2.setChecked(true);
				}
				else
				{
					updataLayout();
				}				
				break;
			}
		}
	};


	private void initLeftPopMenuBtn() { 
		bottomLeftLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Items carry the ids 1 and 2 that leftMenuClickListener switches on.
				List<PopMenu> ls = new ArrayList<PopMenu>();
				ls.add(new PopMenu(1,"已　发　送",
						R.drawable.report_send_normal));
				ls.add(new PopMenu(2,"草　稿　箱",R.drawable.r_p_dra_normal));
				// The image-change callback is handed to the window, which decides when to call
				// it; it undoes the pressed look set below.
				PopMenuWindow dw = new PopMenuWindow(v,ls,leftMenuClickListener,"topleft",leftImageChangeInterface);
				// Anchored to the tapped button, aligned left and bottom, with a 5 px x offset and
				// the button's height as y offset.
				dw.showAtLocationOwn(v, Gravity.LEFT|Gravity.BOTTOM, 5, v.getHeight());

				// Below API 14 the drawable is given fixed 30×30 bounds, because
				// setCompoundDrawables draws with the drawable's own bounds. Later versions use
				// the intrinsic size.
				if (sysVersion < 14) {
					Drawable drawable = getResources().getDrawable(
							R.drawable.r_p_bottom_right_pressed);
					drawable.setBounds(0, 0, 30, 30);
					bottomLeftTV.setCompoundDrawables(null, drawable, null,
							null);
				} else {
					bottomLeftTV
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									getResources()
											.getDrawable(
													R.drawable.r_p_bottom_right_pressed),
									null, null);
				}

				bottomLeftImageView
						.setBackgroundResource(R.drawable.common_r_p_pressed);
			}
		});

		bottomLeftImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					// Taps on the image open the same menu as the row around it.
					bottomLeftLL.performClick();
			}
		});
	}
	
	
	private ImageChangeInterface leftImageChangeInterface=new ImageChangeInterface() {
		
		// Reverts the bottom-left icon and background to their normal look, using the same
		// API-level split as the open handler.
		public void changeImage() {
			if (sysVersion < 14) {
				Drawable drawable = getResources().getDrawable(
						R.drawable.r_p_bottom_right_normal);
				drawable.setBounds(0, 0, 30, 30);
				bottomLeftTV.setCompoundDrawables(null, drawable, null, null);
			} else {
				bottomLeftTV.setCompoundDrawablesWithIntrinsicBounds(
						null, getResources()
								.getDrawable(
										R.drawable.r_p_bottom_right_normal),
						null, null);
			}
			bottomLeftImageView
					.setBackgroundResource(R.drawable.common_r_p_normal);
		}
	};
	
	/**
	 * Right menu: item 1 unreviewed ("00C"), item 2 reviewed ("00D"), item 3 unsubmitted ("00E").
	 * All use list type "00B".
	 */
	private OnPopMenuClickListener rightMenuClickListener = new OnPopMenuClickListener() {

		@Override
		public void onClick(View view, Object item) {
			PopMenu m = (PopMenu) item;
			listType="00B";
			switch (m.getId()) {
			case 1:
				subType = "00C";
				// The all tab is shown for unreviewed and reviewed, so the current tab reloads as
				// is.
				mRadioButton1.setVisibility(View.VISIBLE);
				updataLayout();
				break;
			case 2:
				subType="00D";
				mRadioButton1.setVisibility(View.VISIBLE);
				updataLayout();
				break;
			case 3:
				subType="00E";
				// Unsubmitted hides the all tab and leaves it the same way as the left menu does.
				mRadioButton1.setVisibility(View.GONE);
				if (reportType.equals("6")) 
				{
					reportType = "0";
					mRadioButton2.setChecked(true); 
				}
				else
				{
					updataLayout();
				}					
				break;
			}
		} 
	};

	private void initRightPopMenuBtn() {
		bottomRightLL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				List<PopMenu> ls = new ArrayList<PopMenu>();
				// Ids 1 to 3 match the cases in rightMenuClickListener.
				ls.add(new PopMenu(1,"未 审 阅 汇 报",R.drawable.report_unaudit_normal));
				ls.add(new PopMenu(2,"已 审 阅 汇 报",R.drawable.report_audited_norma));
				ls.add(new PopMenu(3,"未 提 交 汇 报",R.drawable.report_unaudit_normal));
				PopMenuWindow dw = new PopMenuWindow(v,ls,rightMenuClickListener,"topleft",rightImageChangeInterface);
				// Same placement as the left menu, but aligned to the right edge.
				dw.showAtLocationOwn(v, Gravity.RIGHT|Gravity.BOTTOM, 5, v.getHeight());

				if (sysVersion < 14) {
					Drawable drawable = getResources().getDrawable(
							R.drawable.r_p_bottom_left_pressed);
					drawable.setBounds(0, 0, 30, 30);
					bottomRightTV.setCompoundDrawables(null, drawable, null,
							null);
				} else {
					bottomRightTV
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									getResources()
											.getDrawable(
													R.drawable.r_p_bottom_left_pressed),
									null, null);
				}

				bottomRightImageView
						.setBackgroundResource(R.drawable.common_r_p_pressed);

			}
		}); 
	}
	
	private ImageChangeInterface rightImageChangeInterface=new ImageChangeInterface() {
		public void changeImage() {
			if (sysVersion < 14) {
				Drawable drawable = getResources().getDrawable(
						R.drawable.r_p_bottom_left_normal);
				drawable.setBounds(0, 0, 30, 30);
				bottomRightTV.setCompoundDrawables(null, drawable, null, null);
			} else {
				bottomRightTV
						.setCompoundDrawablesWithIntrinsicBounds(
								null,
								getResources().getDrawable(
										R.drawable.r_p_bottom_left_normal),
								null, null);
			}

			// Reverts the bottom-right background to normal once the window calls back.
			bottomRightImageView
					.setBackgroundResource(R.drawable.common_r_p_normal);
		}
	}; 

	/**
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return changes anything; on any other result the list stays as it was.
		if(resultCode==RESULT_OK){
			if(requestCode==REPORT_VIEW){
				// The detail screen returns the codes it was opened with, possibly changed. They
				// replace the current ones before the pager moves.
				listType=data.getStringExtra("listType");
				reportType=data.getStringExtra("reportType");
				subType=data.getStringExtra("subType");
				orignalType=data.getStringExtra("orignalType");
				
				// Moving the pager to a different page goes through onPageSelected, which clicks
				// that tab and reloads. Tabs are recolored here only when the period code is
				// unchanged.
				if(reportType.equals("6")){//全部
					mViewPager.setCurrentItem(1);
					if(orignalType.equals(reportType))
						setRadioButtonTextColor(1);
				}
				if(reportType.equals("0")){//日
					mViewPager.setCurrentItem(2);
					if(orignalType.equals(reportType))
						setRadioButtonTextColor(2);
				}else if(reportType.equals("1")){//周
					mViewPager.setCurrentItem(3);
					if(orignalType.equals(reportType))
						setRadioButtonTextColor(3);
				}else if(reportType.equals("2")){//月
					mViewPager.setCurrentItem(4);
					if(orignalType.equals(reportType))
						setRadioButtonTextColor(4);
				}else if(reportType.equals("3")){//季
					mViewPager.setCurrentItem(5);
					if(orignalType.equals(reportType))
						setRadioButtonTextColor(5);
				}else if(reportType.equals("4")){//年
					mViewPager.setCurrentItem(6);
					if(orignalType.equals(reportType))
						setRadioButtonTextColor(6);
				}else if(reportType.equals("5")){//其他
					mViewPager.setCurrentItem(7);
					if(orignalType.equals(reportType))
						setRadioButtonTextColor(7);
				}
			}else if(requestCode==REPORT_ADD){
				// The add screen returns the same codes plus a save state, which decides the
				// category to show.
				listType=data.getStringExtra("listType");
				reportType=data.getStringExtra("reportType");
				subType=data.getStringExtra("subType");
				saveState =data.getStringExtra("saveState");
				orignalType=data.getStringExtra("orignalType");
				
				// State "0" shows the sent category; any other value shows drafts.
				if (saveState.equals("0")) 
				{
					subType = "00A";
				}
				else
				{
					subType = "00B";
				}
				
				// Same page choice and recoloring as the detail branch above.
				if(reportType.equals("6")){//全部
					mViewPager.setCurrentItem(1);
					if(orignalType.equals(reportType))
						setRadioButtonTextColor(1);
				}
				if(reportType.equals("0")){//日
					mViewPager.setCurrentItem(2);
					if(orignalType.equals(reportType))
						setRadioButtonTextColor(2);
				}else if(reportType.equals("1")){//周
					mViewPager.setCurrentItem(3);
					if(orignalType.equals(reportType))
						setRadioButtonTextColor(3);
				}else if(reportType.equals("2")){//月
					mViewPager.setCurrentItem(4);
					if(orignalType.equals(reportType))
						setRadioButtonTextColor(4);
				}else if(reportType.equals("3")){//季
					mViewPager.setCurrentItem(5);
					if(orignalType.equals(reportType))
						setRadioButtonTextColor(5);
				}else if(reportType.equals("4")){//年
					mViewPager.setCurrentItem(6);
					if(orignalType.equals(reportType))
						setRadioButtonTextColor(6);
				}else if(reportType.equals("5")){//其他
					mViewPager.setCurrentItem(7);
					if(orignalType.equals(reportType))
						setRadioButtonTextColor(7);
				}
			}
		}
	}

	/**
	 * One list request: the dialog shows on the UI thread, the network call runs in the
	 * background, and the shared list and adapter update back on the UI thread.
	 */
	private class GetReportListAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			// Hides the empty-state layout while loading; the finally block shows it again if the
			// list is still empty.
			mListViewNoDataLL.setVisibility(View.GONE);
			// Any older dialog is dismissed before a new one is shown, so only one is ever on
			// screen.
			if(isDisplayLoadding){
				if (progressDialog != null)
					progressDialog.dismiss();
				progressDialog = CustomProgressDialog.show(activity, "",
						"正在获取数据,请稍候...", true);
				isDisplayLoadding=false;
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean b = false;
			// Counted here, so the first fetch after a reset sees 1 in onPostExecute.
			TOTAL_PAGE += 1;
			resInfo = null;
			try {
				if (mPullOrUp.equals("00B")) { // 判断是上拉刷新 执行
					// A pull-up requests the page stored after the last fetch, or page 1 when no
					// next page is known yet.
					pageNum = pageNextNum.equals("") ? "1" : pageNum;
				} else { // 下拉刷新 执行
					pageNum = "1";
				}
				
				resInfo=reportClient.getReportList(listType, subType, reportType, searchWord, pageNum);
				if (resInfo != null) {
					// Success means a response with success code 0; a null response, another code
					// or an exception all return false.
					if (resInfo.getSuccess() == 0) {
						b = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Sets the message shown by the failure branch of onPostExecute.
				msg = "获取列表失败！";
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					Intent intent = new Intent("com.bribetor.REFRESH_APP_VIEW");
	            	sendBroadcast(intent);
	            	
					// Paging trace: the first load requests page 1, gets NEXT_PAGE "2", and
					// pageNum ends as "2". A pull-up requests "2"; here pageNum takes the previous
					// NEXT_PAGE "2", pageNextNum becomes the new value, for example "3", and the
					// increment below leaves pageNum at "3" for the following pull-up.
					if (mPullOrUp.equals("00B")) { // 判断是上拉刷新 执行
						pageNum = pageNextNum;
					} else {
						pageNum = "1";
					}
					tmpList = resInfo.getList("REPORT_LIST");
					pageNextNum = resInfo.getString("NEXT_PAGE");
					// An empty NEXT_PAGE marks the last page, so only pull-down stays enabled;
					// otherwise both pulls are allowed.
					if (pageNextNum.equals("")) { // 无下一页了
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START); // 上下拉模式
					} else {
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH); // 上下拉模式
					}
					// TOTAL_PAGE counts fetches since the last reset to 0 in search or
					// updataLayout. The first fetch after a reset, and every pull-down, creates a
					// new adapter and binds it to the current page's list. Pull-ups only notify.
					if (TOTAL_PAGE == 1) {
						// Falls back to a list found in the activity layout when no page list is
						// bound yet.
						if (mPullToRefreshListView == null) {
							mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
						}
					}
					// Empty means no rows at all, or zero rows for page 1; the list is cleared and
					// the empty layout shown. Zero rows on a later page take the else branch and
					// add nothing.
					if (tmpList == null
							|| (tmpList.size() == 0 && pageNum.equals("1"))) {// 无数据：清空列表并显示空布局
						String toast = "";
						if (StringHelper.isNotBlank(searchWord)) {
							mListViewNoDataLL.setVisibility(View.VISIBLE);
						} else {
							mListViewNoDataLL.setVisibility(View.VISIBLE);
						}
						reportList.clear();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						if (StringHelper.isNotBlank(toast))
							showToast(activity, toast, Constants.TOAST_TYPE.INFO,0);
					} else {
						// Pull-downs and resets replace the list; pull-ups append to it.
						if (!mPullOrUp.equals("00B"))
							reportList.clear();
						
						// Advances to the number of the page the next pull-up will request.
						pageNum = String.valueOf(Integer.parseInt(pageNum) + 1);
						for (Map<String, String> resMap : tmpList) {
							ReportListInfo reportInfo = new ReportListInfo();
							reportInfo.setReportId(resMap.get("REPORT_ID"));
							reportInfo.setReportTitle(resMap.get("REPORT_TITLE"));
							reportInfo.setReportType(resMap.get("REPORT_TYPE"));
							reportInfo.setCreaterName(resMap.get("CREATER_NAME"));
							reportInfo.setDeadLine(resMap.get("DEAD_LINE"));
							reportInfo.setNotSubCount(resMap.get("NOT_SUB_COUNT"));
							// String.valueOf turns a missing count into the text "null" rather
							// than a null value.
							reportInfo.setPyCount(String.valueOf(resMap.get("PY_COUNT")));
							reportInfo.setPyReadCount(String.valueOf(resMap.get("PY_READ_COUNT")));
							reportInfo.setSubTime(resMap.get("SUB_TIME"));
							reportInfo.setSubCount(resMap.get("SUB_COUNT"));
							
							// Each row records the category it was loaded under.
							reportInfo.setSubType(subType);
							reportList.add(reportInfo);
						}
						// A new adapter is bound on the first fetch, when none exists yet, or on a
						// replace; appends only notify the existing one.
						if (TOTAL_PAGE == 1 || adapter == null || !mPullOrUp.equals("00B")) {
							adapter = new ReportListAdapter(
									activity, reportList);
							mPullToRefreshListView.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
					}
				} else {// 请求数据出错时更新UI
					// Message priority: the exception text from doInBackground, then the server's
					// message, then a generic failure text.
					if (msg != null && !msg.equals("")) {
						showToast(activity, msg, Constants.TOAST_TYPE.ALERT,0);
					} else {
						if (resInfo != null && StringHelper.isNotBlank(resInfo.getMsg())) {
							showToast(activity, resInfo.getMsg(), Constants.TOAST_TYPE.ALERT,0);
						} else {
							showToast(activity, "获取数据失败！", Constants.TOAST_TYPE.ALERT,0);
						}
					}
				}
			} catch (Exception e) {
				// Any error while applying the response ends in a generic failure toast, and the
				// finally block still runs.
				e.printStackTrace();
				showToast(activity, "获取数据失败！", Constants.TOAST_TYPE.ALERT,0);
			} finally {
				// Runs on every outcome so the dialog always closes and the pull indicator stops.
				if (progressDialog != null)
					progressDialog.dismiss();
				// An empty list always shows the empty-state layout, whether the cause was no
				// data, an error or an exception.
				if (reportList.size() == 0) {
					mListViewNoDataLL.setVisibility(View.VISIBLE);
				}
				// Ends the pull animation so the list accepts the next pull.
				if (mPullToRefreshListView != null)
					mPullToRefreshListView.onRefreshComplete();
			}
		}
	}
}
