/*
 * Shows lists of work plans fetched from a server, filtered by a category pair (listType and
 * subType) picked from two bottom pop-up menus and by a period tab (planType) picked from a radio
 * strip or by swiping a ViewPager. The radio group and the pager drive each other: a swipe clicks
 * the matching radio button, and a radio change moves the pager, points the shared pull-to-refresh
 * fields at that page's views and calls updataLayout. updataLayout resets paging and search, then
 * starts GetWorkplanListAsync, which asks WorkplanClient for one page and then replaces or extends
 * workplanList before binding or notifying the adapter. The paging state is shared through
 * pageNum, pageNextNum, mPullOrUp and TOTAL_PAGE. Results from the add and view screens restore
 * the filter fields and move the pager back to the matching tab.
 */
package com.bribetor.androidnma.activitypl.workplan;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.mission.ImageChangeInterface;
import com.bribetor.androidnma.adapter.WorkplanListAdapter;
import com.bribetor.androidnma.client.WorkplanClient;
import com.bribetor.androidnma.domain.WorkplanListInfo;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.popmenu.OnPopMenuClickListener;
import com.bribetor.components.popmenu.PopMenu;
import com.bribetor.components.popmenu.PopMenuWindow;
import com.bribetor.util.Constants.TOAST_TYPE;
import com.bribetor.util.StringHelper;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The activity is itself the radio group's change listener. iniListener registers it only after
 * the activity has found its views, and the first check in onCreate already reads the pager pages.
 */
@SuppressLint("NewApi")
public class WorkplanListActivity extends BaseActivity implements
		OnCheckedChangeListener
{
	/**
	 * Either "00A" (set by the left menu) or "00B" (set by the right menu), defaulting to "00A"
	 * when the intent lacks it. Every fetch passes it unchanged to getPlanList.
	 */
	private String listType;
	/**
	 * Picks the list within listType: "00A" or "00B" from the left menu, "00C", "00D" or "00E"
	 * from the right. updataLayout turns it into the title, and onPageSelected checks it before
	 * allowing the all page.
	 */
	private String subType;
	/**
	 * Period filter kept in step with the pager: "" for page 1 and "0" to "5" for pages 2 to 7.
	 * The tab handler overwrites it whenever a tab becomes checked, so the intent value only lasts
	 * until then.
	 */
	private String planType;
	/**
	 * The planType that was sent when the add or view screen opened, read back from its result.
	 * The tabs are recolored on return only when it still equals the returned planType.
	 */
	private String orignalType;
	/**
	 * Set only when the background fetch throws. On failure, onPostExecute shows it in preference
	 * to the server's own message.
	 */
	private String msg;
	/**
	 * Trimmed search text sent with every fetch. search fills it, and clearnSearch, which
	 * updataLayout calls, empties it.
	 */
	private String searchWord = "";
	/**
	 * Counts the fetches started since search or updataLayout last set it to 0, and goes up at the
	 * start of each fetch. A value of 1 therefore marks the first fetch after a reset, which
	 * always builds a new adapter.
	 */
	private int TOTAL_PAGE = 0;
	private WorkplanClient workplanClient = new WorkplanClient();
	/**
	 * The same list object the adapter shows. Item clicks index it with the list position minus
	 * one; refreshes clear it, while pull-ups append to it.
	 */
	private List<WorkplanListInfo> workplanList = new ArrayList<WorkplanListInfo>();
	private WorkplanListAdapter adapter;
	/**
	 * Request codes that tell the view result apart from the add result in onActivityResult.
	 */
	private int WORKPLAN_VIEW = 1008;
	private int WORKPLAN_ADD = 1011;
	private boolean bIfRefreshDraft = false;
	private ImageButton searchImageBtn;
	private EditText searchEdit;
	private ImageButton searchClean;
	private TextView btnStartSearch;
	private Button topBtnOpt; // topRightBtn
	private ListView listView;

	/**
	 * Save result returned by the add or view screen. After an add, "00A" puts the list on subType
	 * "00A" and any other value on "00B".
	 */
	private String saveState = "";
	/**
	 * The fetch reads this twice, once to choose which page to request and once to decide between
	 * appending and replacing. Every reset path (search, updataLayout, pull-down) sets it back to
	 * "00A".
	 */
	private String mPullOrUp = "00A"; // 00A,下拉 ,00B 上拉
	/**
	 * Starts true so the very first fetch shows the progress dialog. The fetch clears it, and only
	 * a pager page change sets it again.
	 */
	private boolean isDisplayLoadding = true;

	private ImageView bottomLeftImageView;
	private LinearLayout bottomLeftLL;
	private TextView bottomLeftTV;

	private ImageView bottomRightImageView;
	private LinearLayout bottomRightLL;
	private TextView bottomRightTV;
	private RadioGroup mRadioGroup;
	private RadioButton mRadioButton1;
	private RadioButton mRadioButton2;
	private RadioButton mRadioButton3;
	private RadioButton mRadioButton4;
	private RadioButton mRadioButton5;
	private RadioButton mRadioButton6;
	private RadioButton mRadioButton7;
	private ImageView mImageView;
	private ViewPager mViewPager;
	/**
	 * Horizontal start point for the indicator's next slide. It holds the dimension of the radio
	 * button that was checked when the value was last updated.
	 */
	private float mCurrentCheckedRadioLeft;
	/**
	 * Nine pages built once in iniVariable. Indexes 0 and 8 are blank edge pages that
	 * onPageSelected redirects away from, and indexes 1 to 7 match the seven radio buttons in
	 * order.
	 */
	private ArrayList<View> mViews;
	private HorizontalScrollView mHorizontalScrollView;
	
	/**
	 * API level, compared with 14 to choose between fixed 30 by 30 pixel drawable bounds and the
	 * drawables' intrinsic bounds.
	 */
	int sysVersion;
	
	/**
	 * Order matters here. init reads the intent and finds the views, iniListener registers the tab
	 * and page listeners, and iniVariable builds the pages, so that checking the second radio
	 * button can run onCheckedChanged. That handler selects page 2, sets planType to "0" and
	 * starts the first fetch.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or the framework throws.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.workplan_list);

		// Keeps the keyboard closed on entry even though the layout has a search field.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		activity = this;
		// Build.VERSION.SDK holds the API level as a string, for example "10". It is parsed once
		// here for the version checks in the drawable code.
		sysVersion = Integer.parseInt(Build.VERSION.SDK);
		init();

		iniListener();
		iniVariable();

		mRadioButton2.setChecked(true);
		mViewPager.setCurrentItem(2);
		// Seeds the indicator start from whichever button is checked now, so the next tab change
		// slides from the right place.
		mCurrentCheckedRadioLeft = getCurrentCheckedRadioLeft();
	}

	/**
	 * 
	 * 描述: 初始化界面控件
	 */
	private void init()
	{
		// Missing intent extras fall back to listType "00A", subType "00A" and planType "". The
		// method then finds the views, wires the add button, the search box and the two bottom
		// menus, and draws the bottom icons in their normal state.
		initCommonTopBar("已发送");

		listType = this.getIntent().getStringExtra("listType") == null ? "00A"
				: this.getIntent().getStringExtra("listType");
		subType = this.getIntent().getStringExtra("subType") == null ? "00A"
				: this.getIntent().getStringExtra("subType");
		planType = this.getIntent().getStringExtra("planType") == null ? ""
				: this.getIntent().getStringExtra("planType");
		bottomLeftImageView = (ImageView) findViewById(R.id.workplan_list_bottom_left_img);
		bottomLeftLL = (LinearLayout) findViewById(R.id.workplan_list_bottom_left_ll);
		bottomLeftTV = (TextView) findViewById(R.id.workplan_list_bottom_left_btn);
		bottomRightImageView = (ImageView) findViewById(R.id.workplan_list_bottom_right_img);
		bottomRightLL = (LinearLayout) findViewById(R.id.workplan_list_bottom_right_ll);
		bottomRightTV = (TextView) findViewById(R.id.workplan_list_bottom_right_btn);
		mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		mRadioButton1 = (RadioButton) findViewById(R.id.workplan_list_txt_all);
		mRadioButton2 = (RadioButton) findViewById(R.id.workplan_list_txt_day);
		mRadioButton3 = (RadioButton) findViewById(R.id.workplan_list_txt_week);
		mRadioButton4 = (RadioButton) findViewById(R.id.workplan_list_txt_month);
		mRadioButton5 = (RadioButton) findViewById(R.id.workplan_list_txt_ji);
		mRadioButton6 = (RadioButton) findViewById(R.id.workplan_list_txt_year);
		mRadioButton7 = (RadioButton) findViewById(R.id.workplan_list_txt_other);
		mImageView = (ImageView) findViewById(R.id.img1);
		mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.workplan_list_horizontalscrollview);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		
		// 新增计划
		commonTopOptBtn.setVisibility(View.VISIBLE);
		setBtnRight(R.drawable.report_add_normal);
		// The add screen opens on finger down rather than on a click, and the pressed icon stays
		// until finger up. Returning false lets the button's own touch handling carry on.
		commonTopOptBtn.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					setBtnRight(R.drawable.report_add_pressed);
					intent = new Intent(WorkplanListActivity.this,
							WorkplanAddActivity.class);
					// The add screen gets an empty id and an empty subType, plus the current
					// planType twice. The second copy comes back as orignalType in
					// onActivityResult.
					intent.putExtra("workplanId", "");
					intent.putExtra("planType", planType);
					intent.putExtra("subType", "");
					intent.putExtra("orignalType", planType);
					startActivityForResult(intent, WORKPLAN_ADD);
					break;
				case MotionEvent.ACTION_UP:
					setBtnRight(R.drawable.report_add_normal);
					break;
				}
				return false;
			}
		});
		searchEdit = (EditText) findViewById(R.id.common_search_et);
		searchEdit.setHint("请输入计划标题");
		searchClean = (ImageButton) findViewById(R.id.common_search_clear_ib);
		btnStartSearch = (TextView) findViewById(R.id.common_search_tv);
		searchClean.setOnClickListener(new OnClickListener()
		{

			public void onClick(View view)
			{
				clearnSearch();

			}
		});

		// 执行搜索
		btnStartSearch.setOnClickListener(new OnClickListener()
		{

			public void onClick(View view)
			{
				search();
			}

		});

		// Shows the search and clear buttons only while the field holds text, so emptying the
		// field by any route hides both.
		searchEdit.addTextChangedListener(new TextWatcher()
		{

			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{

			}

			public void afterTextChanged(Editable s)
			{
				if (s.length() == 0)
				{
					btnStartSearch.setVisibility(View.GONE);
					searchClean.setVisibility(View.GONE);
				}
				else
				{
					btnStartSearch.setVisibility(View.VISIBLE);
					searchClean.setVisibility(View.VISIBLE);
				}
			}

		});

		initLeftPopMenuBtn();
		initRightPopMenuBtn();

		// Index 0 draws both bottom buttons with their normal icons.
		updateBottomUI(0);
	}

	/**
	 * 
	 * 描述: 搜索
	 */
	private void search()
	{
		// Blank input after trimming only shows a toast. Otherwise the keyboard is hidden, the
		// rows are dropped at once so stale results vanish, and paging is reset so the fetch
		// starts at page 1.
		searchWord = searchEdit.getText().toString().trim();
		if (StringHelper.isBlank(searchWord))
		{
			showToast(activity, "请输入查询关键字!", TOAST_TYPE.INFO, 0);
		}
		else
		{
			// 隐藏软键盘
			InputMethodManager im = (InputMethodManager) searchEdit
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			workplanList.clear();
			if (null != adapter)
			{
				adapter.notifyDataSetChanged();
			}
			// Setting this to zero makes the coming fetch count 1, which forces a new adapter
			// bound to the emptied list.
			TOTAL_PAGE = 0;

			this.pageNum = "1";
			this.pageNextNum = "";
			// 搜索和切换列表从第一页取, 不沿用上次上拉
			mPullOrUp = "00A";
			// doInBackground ignores the string argument.
			new GetWorkplanListAsync().execute("");
		}
	}

	/**
	 * 
	 * 描述: 清空搜索
	 */
	public void clearnSearch()
	{
		// Setting empty text also fires the text watcher, which hides the search and clear
		// buttons.
		searchEdit.setText("");
		searchWord = "";
	}

	private void iniVariable()
	{
		// The blank layout is inflated twice as separate views, because one view cannot occupy two
		// pager slots at the same time.
		mViews = new ArrayList<View>();
		mViews.add(getLayoutInflater().inflate(R.layout.workplan_null, null));
		mViews.add(getLayoutInflater().inflate(R.layout.workplan_all, null));
		mViews.add(getLayoutInflater().inflate(R.layout.workplan_day, null));
		mViews.add(getLayoutInflater().inflate(R.layout.workplan_week, null));
		mViews.add(getLayoutInflater().inflate(R.layout.workplan_month, null));
		mViews.add(getLayoutInflater().inflate(R.layout.workplan_ji, null));
		mViews.add(getLayoutInflater().inflate(R.layout.workplan_year, null));
		mViews.add(getLayoutInflater().inflate(R.layout.workplan_other, null));
		mViews.add(getLayoutInflater().inflate(R.layout.workplan_null, null));

		// The pages have to exist before the tab handler first runs, since it looks them up by
		// index in mViews.
		mViewPager.setAdapter(new MyPagerAdapter());
	}

	/**
	 * Unchecks and greys all seven buttons, then checks and highlights the one numbered 1 to 7.
	 * Any other number leaves none checked. onActivityResult also calls it to recolor the tabs
	 * when the pager does not move.
	 */
	public void setRadioButtonTextColor(int checkedIndex)
	{
		mRadioButton1.setTextColor(Color.rgb(0x54, 0x55, 0x57));
		mRadioButton2.setTextColor(Color.rgb(0x54, 0x55, 0x57));
		mRadioButton3.setTextColor(Color.rgb(0x54, 0x55, 0x57));
		mRadioButton4.setTextColor(Color.rgb(0x54, 0x55, 0x57));
		mRadioButton5.setTextColor(Color.rgb(0x54, 0x55, 0x57));
		mRadioButton6.setTextColor(Color.rgb(0x54, 0x55, 0x57));
		mRadioButton7.setTextColor(Color.rgb(0x54, 0x55, 0x57));
		mRadioButton1.setChecked(false);
		mRadioButton2.setChecked(false);
		mRadioButton3.setChecked(false);
		mRadioButton4.setChecked(false);
		mRadioButton5.setChecked(false);
		mRadioButton6.setChecked(false);
		mRadioButton7.setChecked(false);
		switch (checkedIndex)
		{
		case 1:
			mRadioButton1.setTextColor(Color.rgb(0x02, 0x5E, 0xA5));
			mRadioButton1.setChecked(true);
			break;
		case 2:
			mRadioButton2.setTextColor(Color.rgb(0x02, 0x5E, 0xA5));
			mRadioButton2.setChecked(true);
			break;
		case 3:
			mRadioButton3.setTextColor(Color.rgb(0x02, 0x5E, 0xA5));
			mRadioButton3.setChecked(true);
			break;
		case 4:
			mRadioButton4.setTextColor(Color.rgb(0x02, 0x5E, 0xA5));
			mRadioButton4.setChecked(true);
			break;
		case 5:
			mRadioButton5.setTextColor(Color.rgb(0x02, 0x5E, 0xA5));
			mRadioButton5.setChecked(true);
			break;
		case 6:
			mRadioButton6.setTextColor(Color.rgb(0x02, 0x5E, 0xA5));
			mRadioButton6.setChecked(true);
			break;
		case 7:
			mRadioButton7.setTextColor(Color.rgb(0x02, 0x5E, 0xA5));
			mRadioButton7.setChecked(true);
			break;

		}
	}

	// 顶部radiogroup选中项改变listener
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Each branch slides the indicator from its last position to the chosen button's dimension
		// over 80 ms. It then moves the pager to the matching page, sets planType and loads that
		// page's list through getListView, which ends in a fetch.
		AnimationSet animationSet = new AnimationSet(true);
		TranslateAnimation translateAnimation;

		Log.i("zj", "checkedid=" + checkedId + "");
		if (checkedId == R.id.workplan_list_txt_all)
		{
			translateAnimation = new TranslateAnimation(
					mCurrentCheckedRadioLeft, getResources().getDimension(
							R.dimen.rdo1), 0, 0);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillBefore(false);
			// Fill-after keeps the indicator drawn at the end position once the slide finishes,
			// because the animation does not move the view itself.
			animationSet.setFillAfter(true);
			animationSet.setDuration(80);
			mImageView.startAnimation(animationSet);
			mViewPager.setCurrentItem(1);
			// The all tab sends an empty planType. The other six tabs send "0" to "5" in pager
			// order, the same mapping that onActivityResult reverses.
			planType = "";
			getListView(mViews.get(1));
			setRadioButtonTextColor(1);
		}
		else if (checkedId == R.id.workplan_list_txt_day)
		{
			translateAnimation = new TranslateAnimation(
					mCurrentCheckedRadioLeft, getResources().getDimension(
							R.dimen.rdo2), 0, 0);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillBefore(false);
			animationSet.setFillAfter(true);
			animationSet.setDuration(80);
			mImageView.startAnimation(animationSet);
			mViewPager.setCurrentItem(2);
			planType = "0";
			getListView(mViews.get(2));
			setRadioButtonTextColor(2);
		}
		else if (checkedId == R.id.workplan_list_txt_week)
		{
			translateAnimation = new TranslateAnimation(
					mCurrentCheckedRadioLeft, getResources().getDimension(
							R.dimen.rdo3), 0, 0);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillBefore(false);
			animationSet.setFillAfter(true);
			animationSet.setDuration(80);
			mImageView.startAnimation(animationSet);
			mViewPager.setCurrentItem(3);
			planType = "1";
			getListView(mViews.get(3));
			setRadioButtonTextColor(3);
		}
		else if (checkedId == R.id.workplan_list_txt_month)
		{
			translateAnimation = new TranslateAnimation(
					mCurrentCheckedRadioLeft, getResources().getDimension(
							R.dimen.rdo4), 0, 0);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillBefore(false);
			animationSet.setFillAfter(true);
			animationSet.setDuration(80);
			mImageView.startAnimation(animationSet);
			mViewPager.setCurrentItem(4);
			planType = "2";
			getListView(mViews.get(4));
			setRadioButtonTextColor(4);
		}
		else if (checkedId == R.id.workplan_list_txt_ji)
		{
			translateAnimation = new TranslateAnimation(
					mCurrentCheckedRadioLeft, getResources().getDimension(
							R.dimen.rdo5), 0, 0);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillBefore(false);
			animationSet.setFillAfter(true);
			animationSet.setDuration(80);
			mImageView.startAnimation(animationSet);
			mViewPager.setCurrentItem(5);
			planType = "3";
			getListView(mViews.get(5));
			setRadioButtonTextColor(5);
		}
		else if (checkedId == R.id.workplan_list_txt_year)
		{
			translateAnimation = new TranslateAnimation(
					mCurrentCheckedRadioLeft, getResources().getDimension(
							R.dimen.rdo6), 0, 0);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillBefore(false);
			animationSet.setFillAfter(true);
			animationSet.setDuration(80);
			mImageView.startAnimation(animationSet);
			mViewPager.setCurrentItem(6);
			planType = "4";
			getListView(mViews.get(6));
			setRadioButtonTextColor(6);
		}
		else if (checkedId == R.id.workplan_list_txt_other)
		{
			translateAnimation = new TranslateAnimation(
					mCurrentCheckedRadioLeft, getResources().getDimension(
							R.dimen.rdo7), 0, 0);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillBefore(false);
			animationSet.setFillAfter(true);
			animationSet.setDuration(80);
			mImageView.startAnimation(animationSet);
			mViewPager.setCurrentItem(7);
			planType = "5";
			getListView(mViews.get(7));
			setRadioButtonTextColor(7);
		}
		// The start point is updated only after the branch, so the slide above ran from the
		// previously checked tab.
		mCurrentCheckedRadioLeft = getCurrentCheckedRadioLeft();
		Log.i("zj", "getCurrentCheckedRadioLeft="
				+ getCurrentCheckedRadioLeft());
		Log.i("zj", "getDimension=" + getResources().getDimension(R.dimen.rdo2));
		// Scrolls the tab strip so the checked tab sits where the second tab sits when unscrolled.
		// With rdo2 at 60 and rdo5 at 240, choosing the fifth tab scrolls to 180. A tab left of
		// the second gives a negative target, which the scroll view clamps to 0.
		mHorizontalScrollView.smoothScrollTo(
				(int) mCurrentCheckedRadioLeft - (int) getResources().getDimension(R.dimen.rdo2), 0);

	}

	/**
	 * If any filter is null, nothing is reloaded. Otherwise the rows, paging and search are reset,
	 * the title is chosen from subType (empty for an unlisted value) and a fetch starts. It
	 * returns true in both cases.
	 */
	private boolean updataLayout()
	{
		if (planType == null || (listType == null) || (subType == null))
		{
			return true;
		}
		workplanList.clear();
		if (null != adapter)
		{
			adapter.notifyDataSetChanged();
		}

		TOTAL_PAGE = 0;
		this.pageNum = "1";
		mPullOrUp = "00A";

		// 数据初始化
		clearnSearch();

		// 设置导航条标题
		String title = "";
		if (subType.equals("00A"))
		{
			title = "已发送";
		}
		else if (subType.equals("00B"))
		{
			title = "草稿箱";
		}
		else if (subType.equals("00C"))
		{
			title = "未审计划";
		}
		else if (subType.equals("00D"))
		{
			title = "已审计划";
		}
		else if (subType.equals("00E"))
		{
			title = "未提交计划";
		}
		commonTopTitleTV.setText(title);

		new GetWorkplanListAsync().execute("");
		return true;
	}

	/**
	 * 
	 * 描述: ListView初始化、数据设置及本ListView相关逻辑
	 */
	private void getListView(View view)
	{
		// A null page does nothing. For each of the seven planType values the same two views are
		// looked up inside the given page, so any other value leaves mPullToRefreshListView
		// pointing at the previous page's list.
		if (view == null)
		{
			return;
		}
		if (planType != null && planType.equals(""))
		{
			mPullToRefreshListView = (PullToRefreshListView) view
					.findViewById(R.id.pull_to_refresh_listview);
			mListViewNoDataLL = (LinearLayout) view
					.findViewById(R.id.listview_nodata);
			mListViewNoDataLL.setVisibility(View.GONE);
			// The no-data layout becomes the list's empty view and starts hidden; the fetch shows
			// it when no rows remain.
			mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
		}
		else if (planType != null && planType.equals("0"))
		{
			mPullToRefreshListView = (PullToRefreshListView) view
					.findViewById(R.id.pull_to_refresh_listview);
			mListViewNoDataLL = (LinearLayout) view
					.findViewById(R.id.listview_nodata);
			mListViewNoDataLL.setVisibility(View.GONE);
			mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
		}
		else if (planType != null && planType.equals("1"))
		{
			mPullToRefreshListView = (PullToRefreshListView) view
					.findViewById(R.id.pull_to_refresh_listview);
			mListViewNoDataLL = (LinearLayout) view
					.findViewById(R.id.listview_nodata);
			mListViewNoDataLL.setVisibility(View.GONE);
			mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
		}
		else if (planType != null && planType.equals("2"))
		{
			mPullToRefreshListView = (PullToRefreshListView) view
					.findViewById(R.id.pull_to_refresh_listview);
			mListViewNoDataLL = (LinearLayout) view
					.findViewById(R.id.listview_nodata);
			mListViewNoDataLL.setVisibility(View.GONE);
			mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
		}
		else if (planType != null && planType.equals("3"))
		{
			mPullToRefreshListView = (PullToRefreshListView) view
					.findViewById(R.id.pull_to_refresh_listview);
			mListViewNoDataLL = (LinearLayout) view
					.findViewById(R.id.listview_nodata);
			mListViewNoDataLL.setVisibility(View.GONE);
			mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
		}
		else if (planType != null && planType.equals("4"))
		{
			mPullToRefreshListView = (PullToRefreshListView) view
					.findViewById(R.id.pull_to_refresh_listview);
			mListViewNoDataLL = (LinearLayout) view
					.findViewById(R.id.listview_nodata);
			mListViewNoDataLL.setVisibility(View.GONE);
			mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
		}
		else if (planType != null && planType.equals("5"))
		{
			mPullToRefreshListView = (PullToRefreshListView) view
					.findViewById(R.id.pull_to_refresh_listview);
			mListViewNoDataLL = (LinearLayout) view
					.findViewById(R.id.listview_nodata);
			mListViewNoDataLL.setVisibility(View.GONE);
			mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
		}
		// 设置上下拉
		mPullToRefreshListView.setMode(Mode.BOTH);

		// 设置上下拉label
		ILoadingLayout pullLoadingLayout = mPullToRefreshListView
				.getLoadingLayoutProxy(true, false);
		// The first proxy covers the pull-down header and the second the pull-up footer, so each
		// gets its own label.
		ILoadingLayout pList = mPullToRefreshListView
				.getLoadingLayoutProxy(false, true);
		pList.setPullLabel("上拉加载更多...");
		pullLoadingLayout.setPullLabel("下拉刷新...");

		// 下拉刷新监听
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>()
		{
			// Every pull stamps the current date and time as the last-updated label, then fetches
			// without the progress dialog unless a page change has just re-armed it.
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Pulling from the start means refresh, so paging goes back to page 1. Pulling
				// from the end asks for the next page, which the fetch appends.
				if (mPullToRefreshListView.getCurrentMode().name()
						.equals(Mode.PULL_FROM_START.name()))
				{
					mPullOrUp = "00A";
					pageNum = "1";
				}
				else
				{
					mPullOrUp = "00B";
				}
				new GetWorkplanListAsync().execute();
			}
		});
		mPullToRefreshListView
				.setOnItemClickListener(new OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View itemView,
							int position, long id)
					{
						// The clicked position counts one header row ahead of workplanList, so
						// position 1 is the first plan. Rows without an id open nothing.
						String workplanId = workplanList.get(position - 1)
								.getPlanId();
						if (workplanId != null && !workplanId.equals(""))
						{
							getWorkplanView(workplanId);
						}
					}
				});
		// Reloading here means every tab change re-fetches from page 1 and clears any search text.
		updataLayout();
	}

	/**
	 * Opens the view screen with the current filters and sends planType again as orignalType. The
	 * result comes back under WORKPLAN_VIEW.
	 */
	private void getWorkplanView(String workplanId)
	{
		if (workplanId == null || workplanId.equals(""))
		{
			return;
		}
		intent = new Intent(WorkplanListActivity.this,
				WorkplanViewActivity.class);
		bundle = new Bundle();
		bundle.putString("workplanId", workplanId);
		bundle.putString("listType", listType);
		bundle.putString("subType", subType);
		bundle.putString("planType", planType);
		bundle.putString("orignalType", planType);
		intent.putExtras(bundle);

		startActivityForResult(intent, WORKPLAN_VIEW);
	}

	/**
	 * Returns the dimension of the first checked button in order 1 to 7, or 0 if none is checked,
	 * for example just after setRadioButtonTextColor was given an out-of-range number.
	 */
	private float getCurrentCheckedRadioLeft()
	{
		float mCurrentCheckedRadioLeft = 0;
		if (this.mRadioButton1.isChecked())
		{// all
			Log.i("zj",
					"currentCheckedRadioLeft="
							+ this.getResources().getDimension(R.dimen.rdo1));
			mCurrentCheckedRadioLeft = getResources().getDimension(
					R.dimen.rdo1);
		}
		else if (this.mRadioButton2.isChecked())
		{// day
			Log.i("zj",
					"currentCheckedRadioLeft="
							+ this.getResources().getDimension(R.dimen.rdo2));
			mCurrentCheckedRadioLeft = getResources().getDimension(
					R.dimen.rdo2);
		}
		else if (this.mRadioButton3.isChecked())
		{// week
			Log.i("zj",
					"currentCheckedRadioLeft="
							+ this.getResources().getDimension(R.dimen.rdo3));
			mCurrentCheckedRadioLeft = getResources().getDimension(
					R.dimen.rdo3);
		}
		else if (this.mRadioButton4.isChecked())
		{
			Log.i("zj",
					"currentCheckedRadioLeft="
							+ this.getResources().getDimension(R.dimen.rdo4));
			mCurrentCheckedRadioLeft = getResources().getDimension(
					R.dimen.rdo4);
		}
		else if (this.mRadioButton5.isChecked())
		{
			Log.i("zj",
					"currentCheckedRadioLeft="
							+ this.getResources().getDimension(R.dimen.rdo5));
			mCurrentCheckedRadioLeft = getResources().getDimension(
					R.dimen.rdo5);
		}
		else if (this.mRadioButton6.isChecked())
		{
			Log.i("zj",
					"currentCheckedRadioLeft="
							+ this.getResources().getDimension(R.dimen.rdo6));
			mCurrentCheckedRadioLeft = getResources().getDimension(
					R.dimen.rdo6);
		}
		else if (this.mRadioButton7.isChecked())
		{
			Log.i("zj",
					"currentCheckedRadioLeft="
							+ this.getResources().getDimension(R.dimen.rdo7));
			mCurrentCheckedRadioLeft = getResources().getDimension(
					R.dimen.rdo7);
		}
		return mCurrentCheckedRadioLeft;
	}

	/**
	 * With the page listener registered, any later setCurrentItem that changes the page also
	 * clicks the matching radio button.
	 */
	private void iniListener()
	{
		mRadioGroup.setOnCheckedChangeListener(this);
		mViewPager.setOnPageChangeListener(new MyPagerOnPageChangeListener());
	}

	/**
	 * Index 0 draws both bottom buttons normal and index 1 draws the right one pressed; other
	 * values change nothing. Below API 14 the drawables get fixed 30 by 30 bounds because
	 * setCompoundDrawables needs bounds already set, while from API 14 the intrinsic-bounds call
	 * sizes them itself.
	 */
	@SuppressLint("NewApi")
	private void updateBottomUI(int pos)
	{
		switch (pos)
		{
		case 0:
			if (sysVersion < 14) {
			Drawable rightDrawable01 = getResources().getDrawable(
					R.drawable.r_p_bottom_right_normal);
			rightDrawable01.setBounds(0, 0, 30, 30);
			bottomLeftTV.setCompoundDrawables(null, rightDrawable01, null, null);
			Drawable leftDrawable01 = getResources().getDrawable(
					R.drawable.r_p_bottom_left_normal);
			leftDrawable01.setBounds(0, 0, 30, 30);
			bottomRightTV.setCompoundDrawables(null, leftDrawable01, null, null);
			} else {
				bottomLeftTV.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
						R.drawable.r_p_bottom_right_normal), null, null);
				bottomRightTV.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
						R.drawable.r_p_bottom_left_normal), null, null);
			}
			break;
		case 1:
			if (sysVersion < 14) {
			Drawable rightDrawable = getResources().getDrawable(
					R.drawable.r_p_bottom_right_normal);
			rightDrawable.setBounds(0, 0, 30, 30);
			bottomLeftTV.setCompoundDrawables(null, getResources().getDrawable(
					R.drawable.r_p_bottom_right_normal), null, null);
			Drawable leftDrawable = getResources().getDrawable(
					R.drawable.r_p_bottom_left_pressed);
			leftDrawable.setBounds(0, 0, 30, 30);
			bottomRightTV.setCompoundDrawables(null, leftDrawable, null, null);
			} else {
				bottomLeftTV.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
						R.drawable.r_p_bottom_right_normal), null, null);
				bottomRightTV.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
						R.drawable.r_p_bottom_left_pressed), null, null);
			}
			break;
		}

	}

	private void updateViews()
	{
	}

	/**
	 * Handles the left menu, whose items 1 and 2 are built in initLeftPopMenuBtn. Both items hide
	 * the all tab, since the lists they choose only use the period tabs.
	 */
	private OnPopMenuClickListener leftMenuClickListener = new OnPopMenuClickListener()
	{

		public void onClick(View anchorView, Object selectedItem)
		{
			PopMenu popMenu = (PopMenu) selectedItem;
			// listType changes before the id is checked, so an unknown item id still switches it
			// to "00A" without reloading.
			listType = "00A";
			switch (popMenu.getId())
			{

			case 1:
				subType = "00A";
				mRadioButton1.setVisibility(View.GONE);
				// If the hidden all tab was the current one, checking the day tab moves to it and
				// reloads through onCheckedChanged. Otherwise the current tab stays and is
				// reloaded directly.
				if (planType.equals(""))
				{
					planType = "0";
					mRadioButton2.setChecked(true);
				}
				else
				{
					updataLayout();
				}
				break;
			case 2:
				subType = "00B";
				mRadioButton1.setVisibility(View.GONE);
				if (planType.equals(""))
				{
					planType = "0";
					mRadioButton2.setChecked(true);
				}
				else
				{
					updataLayout();
				}
				break;
			default:

				break;

			}
		}
	};

	/**
	 * Handed to the left PopMenuWindow to put the left button's icon and background back to
	 * normal.
	 */
	private ImageChangeInterface leftImageChangeInterface = new ImageChangeInterface()
	{

		public void changeImage()
		{
			if (sysVersion < 14) {
			Drawable rightDrawable = getResources().getDrawable(
					R.drawable.r_p_bottom_right_normal);
			rightDrawable.setBounds(0, 0, 30, 30);
			bottomLeftTV.setCompoundDrawables(null, rightDrawable, null, null);
			}else{
			bottomLeftTV.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
					R.drawable.r_p_bottom_right_normal), null, null);
			}
			bottomLeftImageView
					.setBackgroundResource(R.drawable.common_r_p_normal);

		}
	};

	/**
	 * Handles the right menu with items 1 to 3. Only the "00C" and "00D" lists show the all tab,
	 * which matches the check in onPageSelected.
	 */
	private OnPopMenuClickListener rightMenuClickListener = new OnPopMenuClickListener()
	{

		public void onClick(View anchorView, Object selectedItem)
		{
			PopMenu popMenu = (PopMenu) selectedItem;
			listType = "00B";
			switch (popMenu.getId())
			{

			case 1:
				subType = "00C";
				mRadioButton1.setVisibility(View.VISIBLE);
				updataLayout();
				break;
			case 2:
				subType = "00D";
				mRadioButton1.setVisibility(View.VISIBLE);
				updataLayout();
				break;
			case 3:
				// updataLayout sets the same title again for "00E", and in the fallback case
				// onCheckedChanged reaches updataLayout as well.
				commonTopTitleTV.setText("未提交计划");
				subType = "00E";
				mRadioButton1.setVisibility(View.GONE);
				if (planType.equals(""))
				{
					planType = "0";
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
	/**
	 * Handed to the right PopMenuWindow to put the right button's icon and background back to
	 * normal.
	 */
	@SuppressLint("NewApi")
	private ImageChangeInterface rightImageChangeInterface = new ImageChangeInterface()
	{

		public void changeImage()
		{
			if (sysVersion < 14) {
			Drawable leftDrawable = getResources().getDrawable(
					R.drawable.r_p_bottom_left_normal);
			leftDrawable.setBounds(0, 0, 30, 30);
			bottomRightTV.setCompoundDrawables(null, leftDrawable, null, null);
			}  else {
				bottomRightTV.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
						R.drawable.r_p_bottom_left_normal), null, null);
			}
			bottomRightImageView
					.setBackgroundResource(R.drawable.common_r_p_normal);

		}
	};

	/**
	 * 
	 * 描述: 设置 popmenu
	 */
	private void initLeftPopMenuBtn()
	{

		// Each tap builds a fresh two-item menu whose ids 1 and 2 must match the cases in
		// leftMenuClickListener. The button shows its pressed icon while the menu is up.
		bottomLeftTV.setOnClickListener(new OnClickListener()
		{

			public void onClick(View view)
			{
				List<PopMenu> ls = new ArrayList<PopMenu>();
				ls.add(new PopMenu(1, "已　发　送", R.drawable.report_send_normal));
				ls.add(new PopMenu(2, "草　稿　箱", R.drawable.r_p_dra_normal));
				PopMenuWindow dw = new PopMenuWindow(view, ls,
						leftMenuClickListener, "topleft",
						leftImageChangeInterface);
				dw.showAtLocationOwn(view, Gravity.LEFT | Gravity.BOTTOM, 5,
						view.getHeight() + 5);
				if (sysVersion < 14) {
				Drawable rightDrawable = getResources().getDrawable(
						R.drawable.r_p_bottom_right_pressed);
				rightDrawable.setBounds(0, 0, 30, 30);
				bottomLeftTV.setCompoundDrawables(null, rightDrawable, null,
						null);
				} else {
					bottomLeftTV.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
							R.drawable.r_p_bottom_right_pressed), null, null);
				}
				bottomLeftImageView
						.setBackgroundResource(R.drawable.common_r_p_pressed);
			}
		});
		// Tapping the image beside the button acts as a tap on the button.
		bottomLeftImageView.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				bottomLeftTV.performClick();
			}
		});
	}

	/**
	 *
	 * 描述: 设置 popmenu
	 */
	private void initRightPopMenuBtn()
	{

		// Each tap builds a fresh three-item menu whose ids 1 to 3 must match the cases in
		// rightMenuClickListener. The button shows its pressed icon while the menu is up.
		bottomRightTV.setOnClickListener(new OnClickListener()
		{

			@SuppressLint("NewApi")
			public void onClick(View view)
			{
				List<PopMenu> ls = new ArrayList<PopMenu>();
				ls.add(new PopMenu(1, "未 审 计 划", R.drawable.report_unaudit_normal));
				ls.add(new PopMenu(2, "已 审 计 划", R.drawable.report_audited_norma));
				ls.add(new PopMenu(3, "未 提 交 计 划", R.drawable.report_unaudit_normal));
				PopMenuWindow dw = new PopMenuWindow(view, ls,
						rightMenuClickListener, "topleft",
						rightImageChangeInterface);
				dw.showAtLocationOwn(view, Gravity.RIGHT | Gravity.BOTTOM, 5,
						view.getHeight() + 5);
				if (sysVersion < 14) {
				Drawable leftDrawable = getResources().getDrawable(
						R.drawable.r_p_bottom_left_pressed);
				leftDrawable.setBounds(0, 0, 30, 30);
				bottomRightTV
						.setCompoundDrawables(null, leftDrawable, null, null);
				} else {
					bottomRightTV.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
							R.drawable.r_p_bottom_left_pressed), null, null);
				}
				bottomRightImageView
						.setBackgroundResource(R.drawable.common_r_p_pressed);
			}
		});
		// Tapping the image beside the button acts as a tap on the button.
		bottomRightImageView.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				bottomRightTV.performClick();

			}
		});
	}

	/**
	 * Only RESULT_OK is handled. The result intent must carry the listType, subType, planType and
	 * orignalType extras, because planType and orignalType are dereferenced without null checks.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == this.WORKPLAN_VIEW)
			{
				listType = data.getStringExtra("listType");
				subType = data.getStringExtra("subType");
				planType = data.getStringExtra("planType");
				orignalType = data.getStringExtra("orignalType");
				// A missing saveState from the view screen becomes "".
				saveState = (data.getStringExtra("saveState") == null) ? ""
						: data.getStringExtra("saveState");
				bIfRefreshDraft = true;

				// Maps planType back to its page: "" goes to page 1, and "0" to "5" go to pages 2
				// to 7. When the page changes, onPageSelected clicks that tab and reloads with the
				// returned filters. An unknown planType leaves the pager where it was.
				if (planType.equals(""))
				{
					mViewPager.setCurrentItem(1);
					if (orignalType.equals(planType))
					{
						// The tabs are recolored only when the plan kept the type it was opened
						// with; otherwise the page change does the highlighting.
						setRadioButtonTextColor(1);
					}
				}
				else if (planType.equals("0"))
				{
					mViewPager.setCurrentItem(2);
					if (orignalType.equals(planType))
					{
						setRadioButtonTextColor(2);
					}
				}
				else if (planType.equals("1"))
				{
					mViewPager.setCurrentItem(3);
					if (orignalType.equals(planType))
					{
						setRadioButtonTextColor(3);
					}
				}
				else if (planType.equals("2"))
				{
					mViewPager.setCurrentItem(4);
					if (orignalType.equals(planType))
					{
						setRadioButtonTextColor(4);
					}
				}
				else if (planType.equals("3"))
				{
					mViewPager.setCurrentItem(5);
					if (orignalType.equals(planType))
					{
						setRadioButtonTextColor(5);
					}
				}
				else if (planType.equals("4"))
				{
					mViewPager.setCurrentItem(6);
					if (orignalType.equals(planType))
					{
						setRadioButtonTextColor(6);
					}
				}
				else if (planType.equals("5"))
				{
					mViewPager.setCurrentItem(7);
					if (orignalType.equals(planType))
					{
						setRadioButtonTextColor(7);
					}
				}
			}
			else if (requestCode == this.WORKPLAN_ADD)
			{
				listType = data.getStringExtra("listType");
				subType = data.getStringExtra("subType");
				planType = data.getStringExtra("planType");
				orignalType = data.getStringExtra("orignalType");
				saveState = data.getStringExtra("saveState");

				// Unlike the view result, saveState has no default here, so the add screen must
				// always return it.
				if (saveState.equals("00A"))
				{
					subType = "00A";
				}
				else
				{
					subType = "00B";
				}

				if (planType.equals(""))
				{
					mViewPager.setCurrentItem(1);
					if (orignalType.equals(planType))
					{
						setRadioButtonTextColor(1);
					}
				}
				else if (planType.equals("0"))
				{
					mViewPager.setCurrentItem(2);
					if (orignalType.equals(planType))
					{
						setRadioButtonTextColor(2);
					}
				}
				else if (planType.equals("1"))
				{
					mViewPager.setCurrentItem(3);
					if (orignalType.equals(planType))
					{
						setRadioButtonTextColor(3);
					}
				}
				else if (planType.equals("2"))
				{
					mViewPager.setCurrentItem(4);
					if (orignalType.equals(planType))
					{
						setRadioButtonTextColor(4);
					}
				}
				else if (planType.equals("3"))
				{
					mViewPager.setCurrentItem(5);
					if (orignalType.equals(planType))
					{
						setRadioButtonTextColor(5);
					}
				}
				else if (planType.equals("4"))
				{
					mViewPager.setCurrentItem(6);
					if (orignalType.equals(planType))
					{
						setRadioButtonTextColor(6);
					}
				}
				else if (planType.equals("5"))
				{
					mViewPager.setCurrentItem(7);
					if (orignalType.equals(planType))
					{
						setRadioButtonTextColor(7);
					}
				}
			}
		}
	}

	/**
	 * 
	 * 描述: 异步获取计划列表
	 */
	private class GetWorkplanListAsync extends
			AsyncTask<String, Integer, Boolean>
	{

		/**
		 * Hides the no-data view while loading; the finally block in onPostExecute shows it again
		 * if no rows remain.
		 */
		@Override
		protected void onPreExecute()
		{
			mListViewNoDataLL.setVisibility(View.GONE);
			if (isDisplayLoadding)
			{
				if (progressDialog != null)
				{
					// Any dialog left from an earlier fetch is dismissed first, so at most one is
					// on screen.
					progressDialog.dismiss();
				}
				progressDialog = CustomProgressDialog.show(activity, "",
						"正在获取数据,请稍候...", true);
				// The flag is cleared as soon as the dialog opens, so later pull-to-refresh
				// fetches run without it.
				isDisplayLoadding = false;
			}
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			// Runs off the UI thread but reads and writes fields the UI thread also uses.
			TOTAL_PAGE++;
			boolean result = false;
			resInfo = null;

			try
			{
				if (mPullOrUp.equals("00B"))
				{
					// For a pull-up, a known next page keeps pageNum, which the last success
					// advanced. For example, after a first fetch left pageNum "2" and pageNextNum
					// "2", the pull-up requests page 2. With no next page known, it starts again
					// at "1".
					pageNum = pageNextNum.equals("") ? "1" : pageNum;
				}
				else
				{
					pageNum = "1";
				}
				// The network call happens here on the background thread, with the current
				// filters, search word and page.
				resInfo = workplanClient.getPlanList(listType, subType,
						planType, searchWord, pageNum);
				// A success code of 0 counts as success; a null response or any other code counts
				// as failure.
				if (resInfo != null && resInfo.getSuccess() == 0)
				{
					result = true;
				}
			}

			catch (Exception e)
			{
				e.printStackTrace();
				// Catching every exception turns both network and parsing failures into a false
				// result with this message.
				msg = "获取列表失败！";
			}
			return result;
		}

		protected void onPostExecute(Boolean result)
		{
			// Back on the UI thread; every path ends in the finally block, which stops the dialog
			// and the refresh spinner.
			super.onPostExecute(result);
			try
			{

				if (result)
				{
					// Every successful fetch sends this broadcast before the rows are read, even
					// when the page turns out empty.
					Intent _intent = new Intent("com.bribetor.REFRESH_APP_VIEW");
					sendBroadcast(_intent);
					List<Map<String, String>> tmpList = resInfo
							.getList("PLAN_LIST");
					// 上拉时本次取的是上次答复的下一页
					if (mPullOrUp.equals("00B"))
					{
						// For a pull-up, the page just fetched is the one the previous response
						// named as next, so pageNum takes that value before the increment below.
						pageNum = pageNextNum;
					}
					else
					{
						pageNum = "1";
					}
					pageNextNum = resInfo.getString("NEXT_PAGE");
					// An empty NEXT_PAGE turns off pull-up by allowing only pull-down. Any other
					// value allows both directions.
					if (pageNextNum.equals(""))
					{
						mPullToRefreshListView
								.setMode(Mode.PULL_FROM_START);
					}
					else
					{
						mPullToRefreshListView.setMode(Mode.BOTH);
					}
					WorkplanListInfo workplanInfo = null;
					// A missing list, or an empty first page, shows the no-data view and drops the
					// rows. An empty later page goes to the else branch instead: pageNum still
					// advances, nothing is appended, and the adapter is only notified.
					if (tmpList == null
							|| (tmpList.size() == 0 && pageNum.equals("1")))
					{
						String toast = "";
						if (StringHelper.isNotBlank(searchWord))
						{
							mListViewNoDataLL.setVisibility(View.VISIBLE);
						}
						else
						{
							mListViewNoDataLL.setVisibility(View.VISIBLE);
						}
						// The adapter is not notified here. The finally block then shows the
						// no-data view because the list is empty.
						workplanList.clear();
						if (StringHelper.isNotBlank(toast))
						{
							showToast(activity, toast, TOAST_TYPE.INFO, 0);
						}
					}
					else
					{
						// Example: after a pull-up that fetched page 2, pageNum is "2" above and
						// becomes "3" here; after a refresh it goes from "1" to "2".
						// pageNum must be numeric at this point, or NumberFormatException drops to
						// the catch below and the generic failure toast.
						pageNum = String.valueOf(Integer.parseInt(pageNum) + 1);
						// A refresh replaces the list with this response's rows; a pull-up appends them.
						if (!mPullOrUp.equals("00B"))
						{
							workplanList.clear();
						}
						Iterator<Map<String, String>> it = tmpList.iterator();
						Map<String, String> resMap;
						while (it.hasNext())
						{
							resMap = it.next();
							workplanInfo = new WorkplanListInfo();
							// Each response map becomes one row object. Missing keys leave null
							// fields, except the two counts below.
							workplanInfo.setPlanId(resMap.get("PLAN_ID"));
							workplanInfo.setPlanTitle(resMap.get("PLAN_TITLE"));
							workplanInfo.setPlanType(resMap.get("PLAN_TYPE"));
							workplanInfo.setCreaterName(resMap
									.get("CREATER_NAME"));
							workplanInfo.setDeadLine(resMap.get("DEAD_LINE"));
							workplanInfo.setNotSubCount(resMap
									.get("NOT_SUB_COUNT"));
							// String.valueOf turns a missing count into the text "null" rather
							// than a null field.
							workplanInfo.setPyCount(String.valueOf(resMap
									.get("PY_COUNT")));
							workplanInfo.setPyReadCount(String.valueOf(resMap
									.get("PY_READ_COUNT")));
							workplanInfo.setSubTime(resMap.get("SUB_TIME"));
							workplanInfo.setSubCount(resMap.get("SUB_COUNT"));
							// Each row records the subType it was fetched under, not a value from
							// the response.
							workplanInfo.setSubType(subType);
							workplanList.add(workplanInfo);
						}

						// TOTAL_PAGE is 1 only for the first fetch after search() or
						// updataLayout() reset it to 0. That fetch, and every pull-down, creates
						// the adapter and binds it to the current page's list; pull-ups only
						// notify the existing adapter.
						if (TOTAL_PAGE == 1 || adapter == null || !mPullOrUp.equals("00B"))
						{
							adapter = new WorkplanListAdapter(activity,
									workplanList);
							mPullToRefreshListView.setAdapter(adapter);

						}
						else
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				else
				{
					// The exception message wins, then the server's message, then a generic
					// failure text.
					if (msg != null && !msg.equals(""))
					{
						showToast(activity, msg, TOAST_TYPE.INFO, 0);
					}
					else if (resInfo != null
							&& StringHelper.isNotBlank(resInfo.getMsg()))
					{
						showToast(activity, resInfo.getMsg(), TOAST_TYPE.INFO,
								0);
					}
					else
					{
						showToast(activity, "获取数据失败！", TOAST_TYPE.INFO, 0);

					}
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				showToast(activity, "获取数据失败！", TOAST_TYPE.INFO, 0);
			}
			finally
			{
				// Runs after success, failure or an exception thrown above.
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}

				if (workplanList.size() == 0)
				{
					mListViewNoDataLL.setVisibility(View.VISIBLE);
				}
				if (mPullToRefreshListView != null)
				{
					// Ends the pull animation whether or not the fetch came from a pull.
					mPullToRefreshListView.onRefreshComplete();
				}
			}
		}
	}

	/**
	 * Turns swipes into tab changes. Only onPageSelected does any work.
	 */
	private class MyPagerOnPageChangeListener implements OnPageChangeListener
	{
		public void onPageScrollStateChanged(int state)
		{
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		public void onPageSelected(int position)
		{
			// Each page change sets this before its fetch starts, so that fetch shows the dialog;
			// pull-to-refresh fetches find it false and run without it.
			isDisplayLoadding = true;
			// The blank left edge page sends the pager to the first real tab page: page 2 when the
			// all tab is hidden, otherwise page 1.
			if (position == 0)
			{
				if (mRadioButton1.getVisibility() == View.GONE)
				{
					mViewPager.setCurrentItem(2);
				}
				else
				{
					mViewPager.setCurrentItem(1);
				}
			}
			else if (position == 1)
			{
				// The all page is kept only for the "00C" and "00D" lists, the ones where the
				// right menu shows the all tab. For any other list the pager moves on to page 2.
				if (subType.equals("00C") || subType.equals("00D"))
				{
					mRadioButton1.performClick();
				}
				else
				{
					mViewPager.setCurrentItem(2);
				}
			}
			else if (position == 2)
			{
				// Clicking an unchecked radio button checks it, and the group then calls
				// onCheckedChanged, which loads that page. Clicking one that is already checked
				// changes nothing.
				mRadioButton2.performClick();
			}
			else if (position == 3)
			{
				mRadioButton3.performClick();
			}
			else if (position == 4)
			{
				mRadioButton4.performClick();
			}
			else if (position == 5)
			{
				mRadioButton5.performClick();
			}
			else if (position == 6)
			{
				mRadioButton6.performClick();
			}
			else if (position == 7)
			{
				mRadioButton7.performClick();
			}
			else if (position == 8)
			{
				// The blank right edge page sends the pager back to the last real tab page.
				mViewPager.setCurrentItem(7);
			}
		}
	}

	/**
	 * Serves the nine views built in iniVariable, so pages are never inflated again, and it saves
	 * no pager state.
	 */
	private class MyPagerAdapter extends PagerAdapter
	{
		/**
		 * Destroying a page only detaches its view; mViews keeps it for later reuse.
		 */
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView(mViews.get(position));
		}

		public void finishUpdate(View container)
		{
		}

		public int getCount()
		{
			return mViews.size();
		}

		/**
		 * The view itself serves as the page key, which isViewFromObject then compares by
		 * identity.
		 */
		public Object instantiateItem(View container, int position)
		{
			((ViewPager) container).addView(mViews.get(position));
			return mViews.get(position);
		}

		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		public void restoreState(Parcelable state, ClassLoader loader)
		{
		}

		/**
		 * Returning null means the pager keeps no adapter state across recreation.
		 */
		public Parcelable saveState()
		{
			return null;
		}

		public void startUpdate(View container)
		{
		}
	}
}
