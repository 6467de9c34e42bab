/*
 * Shows one template's collaboration documents as a paged, pull-to-refresh list with pending, sent
 * and finished tabs and a keyword search. Every load goes through LoadDataTask. It calls
 * CollborateClient.getList on a background thread with the template kind, tab type, search text
 * and current page. Back on the UI thread it replaces or extends mList, and updateUI rebuilds or
 * refreshes the adapter and moves pageNum to the server's next page. Tab switches, searches and a
 * RESULT_OK from the handling screen all restart at page one. Leaving the screen can restart
 * CollborateMainActivity when a refresh was requested, through static fields this class shares
 * with other screens.
 */
package com.bribetor.androidnma.activitypl.collaborate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.adapter.ColListAdapter;
import com.bribetor.androidnma.client.CollborateClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;
import com.bribetor.util.Constants.TOAST_TYPE;
import com.bribetor.util.StringHelper;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 协同工作列表
 */
public class CollborateListActivity extends BaseActivity {
	// 搜索关键字
	private String mSerachTitle = "";
	// 列表数据
	private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
	// 列表数据适配器
	private ColListAdapter mAdapter;
	// 模板类型
	private String mDocKind;
	// 模板标题名称
	private String mTitle;
	// 单据类型
	private String mDocType;
	// 服务端通用类
	private CollborateClient mClient;
	private Button mAddButton;
	private TextView searchTV;
	private EditText searchEditText;
	private ImageButton searchIB;
	// 协同标题
	private String mCollborateTitle;
	//是否新增协同
	private String mIsAddCollborate;
	//是否刷新
	private boolean bIfFresh;
	/**
	 * Points at the live list screen from initLayout onwards; back and the top-left button reset
	 * it to null before finishing.
	 */
	public static Activity COL_LIST_ACTIVITY = null;
	
	private List tmp;
	//新增权限
	private String mDocRight;
	/** 用于在其他容器内通知该页面进行刷新 */
	public static boolean B_IF_FRESH = false;
	
	/**
	 * Reads the template kind, tab type, display name and refresh flag from the starting intent,
	 * builds the views and starts the first load with 0, which appends to the still-empty list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be dropped before setContentView, since window features cannot
		// be requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//禁止软键盘
		setContentView(R.layout.app_collaborate_list);
		mDocKind = this.getIntent().getStringExtra("DOCUMENT_TEM_TYPE");
		// A blank or missing DOC_TYPE extra opens the pending tab.
		mDocType = StringHelper.isBlank(this.getIntent().getStringExtra("DOC_TYPE"))?Constants.DOC_TYPE_PADDING:this.getIntent().getStringExtra("DOC_TYPE");
		mCollborateTitle = this.getIntent().getStringExtra("TEM_TYPE_NAME");
		bIfFresh=this.getIntent().getBooleanExtra("bIfFresh", false);
		// A blank DOCUMENT_TEM_TYPE is treated as a bad start: the user gets an alert and the
		// activity is asked to finish.
		if(StringHelper.isBlank(mDocKind)){
			showToast(activity, "参数传递错误!", TOAST_TYPE.ALERT, 0);
			this.finish();
		}
		mClient = new CollborateClient();
		// Stored for the toasts and intents built later by the listeners and the load task.
		activity = this;
		initLayout();
		new LoadDataTask().execute(0);
		

	}

	private void initLayout() {
		initTitle();
		initSearchBar();
		// Only the pending type keeps its value. Any other incoming type, finished included, is
		// switched to sent, so the segment buttons start in one of two states.
		if(Constants.DOC_TYPE_PADDING.equals(mDocType)){
			mDocType = Constants.DOC_TYPE_PADDING;
			this.findViewById(R.id.btn_padding).setBackgroundResource(R.drawable.common_btn_left_pressed);
			this.findViewById(R.id.btn_sended).setBackgroundResource(R.drawable.common_btn_middle_normal);
			this.findViewById(R.id.btn_end).setBackgroundResource(R.drawable.common_btn_right_normal);
			((Button)this.findViewById(R.id.btn_padding)).setTextColor(getResources().getColor(R.color.white));
			((Button)this.findViewById(R.id.btn_sended)).setTextColor(getResources().getColor(R.color.app_doc_top_col));
			((Button)this.findViewById(R.id.btn_end)).setTextColor(getResources().getColor(R.color.app_doc_top_col));
		}else{
			mDocType = Constants.DOC_TYPE_SENDED;
			this.findViewById(R.id.btn_padding).setBackgroundResource(R.drawable.common_btn_left_normal);
			this.findViewById(R.id.btn_sended).setBackgroundResource(R.drawable.common_btn_middle_pressed);
			this.findViewById(R.id.btn_end).setBackgroundResource(R.drawable.common_btn_right_normal);
			((Button)this.findViewById(R.id.btn_padding)).setTextColor(getResources().getColor(R.color.app_doc_top_col));
			((Button)this.findViewById(R.id.btn_sended)).setTextColor(getResources().getColor(R.color.white));
			((Button)this.findViewById(R.id.btn_end)).setTextColor(getResources().getColor(R.color.app_doc_top_col));
		}

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		
		// BOTH enables pull-down refresh and pull-up paging; onPostExecute narrows this to
		// PULL_FROM_START once no next page is reported.
		mPullToRefreshListView.setMode(Mode.BOTH);
		
		// The (true, false) proxy styles only the top header and the (false, true) proxy only the
		// bottom footer, so each gets its own label.
		final ILoadingLayout pullLoadingLayout = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
		
		final ILoadingLayout pullUpLoadingLayout = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
		
		pullUpLoadingLayout.setPullLabel("上拉加载更多...");
		
		pullLoadingLayout.setPullLabel("下拉刷新...");
		
		mListViewNoDataLL = (LinearLayout) findViewById(R.id.listview_nodata);
		
		// The no-data layout is attached as the empty view but hidden here. onPreExecute hides it
		// before each load, and onPostExecute shows it when mList is still empty.
		mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
		
		mListViewNoDataLL.setVisibility(View.GONE);
		
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // Stamps the pull header with the current date and time in abbreviated form before
                // starting the load.
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // 判断刷新类型
                if (mPullToRefreshListView.getCurrentMode().name().equals("PULL_FROM_START"))
                {
                	// Pulling from the top restarts at page one and passes -1, so the fetched page
                	// replaces the list. Pulling from the bottom passes 0 with pageNum already
                	// advanced by updateUI, so the next page is appended.
                	pageNum="1";
                    // 加载最新数据
                    new LoadDataTask().execute(-1);
                }
                else
                {
                    // 加载更多数据
                    new LoadDataTask().execute(0);
                }
            }
        });
	 	COL_LIST_ACTIVITY=CollborateListActivity.this;
	}

	/**
	 * 重写返回方法，需要刷新时重新打开协同主页面
	 */
	@Override
	public void onBackPressed() {
		// Clears the shared reference first. When this screen or another one set a refresh flag
		// and the main collaboration screen is still alive, that instance is finished and a new
		// one started, so going back lands on a new main screen rather than the old one.
		COL_LIST_ACTIVITY = null;
		if (CollborateListActivity.B_IF_FRESH
				|| this.bIfFresh) {
			if (null != CollborateMainActivity.MAIN_ACTIVITY) {
				CollborateMainActivity.MAIN_ACTIVITY.finish();
				CollborateMainActivity.MAIN_ACTIVITY = null;
				intent = new Intent(activity,CollborateMainActivity.class);
				startActivity(intent);
			}
		}
		finish();
	}

	
	/**
	 * Binds the top bar. The left button repeats the onBackPressed logic and the right one goes
	 * through add(). reload() calls this again, which just replaces both listeners.
	 */
	private void initTitle() {
		commonTopBackBtn = (Button) findViewById(R.id.common_top_panel_left_btn);
		commonTopBackBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				COL_LIST_ACTIVITY = null;
				if (CollborateListActivity.B_IF_FRESH
						|| CollborateListActivity.this.bIfFresh) {
					if (null != CollborateMainActivity.MAIN_ACTIVITY) {

						CollborateMainActivity.MAIN_ACTIVITY.finish();
						CollborateMainActivity.MAIN_ACTIVITY = null;
						intent = new Intent(CollborateListActivity.this.activity,
								CollborateMainActivity.class);
						CollborateListActivity.this.startActivity(intent);
					}
				}
				CollborateListActivity.this.finish();
			}
		});
		
		
		
		commonTopOptBtn = (Button) findViewById(R.id.common_top_panel_right_btn);
		commonTopOptBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				add();
			}
		});
	}

	// 初始化搜索栏
	private void initSearchBar() {
		searchEditText = (EditText)findViewById(R.id.common_search_et);
		// Keeps the latest text and, after each edit, hides the search and clear buttons when the
		// box is empty and shows them again once it has text.
		searchEditText.addTextChangedListener(new TextWatcher() {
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
					if (searchTV.getVisibility() == View.GONE) {
						searchTV.setVisibility(View.VISIBLE);
						searchIB.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		searchTV = (TextView)findViewById(R.id.common_search_tv);
		searchTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty or all-space query only shows a hint; the list and paging are left
				// untouched.
				if (searchEditText.getText().toString().trim().equals("")) {
					showToast(activity,"请输入查询内容!", TOAST_TYPE.INFO,0);
				} else {
					mSerachTitle = searchEditText.getText().toString().trim();
					pageNum = "1";
					// Clearing and notifying before the request empties the visible list at once,
					// so rows from the previous query are not shown while the search runs. The
					// task gets -1, so the result replaces the list in any case.
					mList.clear();
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					new LoadDataTask().execute(-1);
					//关闭软键盘
					InputMethodManager im = (InputMethodManager)searchEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(CollborateListActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		searchIB = (ImageButton)findViewById(R.id.common_search_clear_ib);
		searchIB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Emptying the box runs the watcher, which hides both buttons. The shown results
				// and mSerachTitle stay as they are until the next search or reload.
				searchEditText.setText("");
			}
		});
		
	}

	/**
	 * Called after each successful load, once mList already holds the new rows. Page one gets a
	 * new adapter bound to the current kind, type and title; later pages only notify the existing
	 * adapter. pageNum then moves to the server's NEXT_PAGE. For example, with pageNum "1" and
	 * NEXT_PAGE "2", the next pull-up asks for page 2. A blank NEXT_PAGE leaves pageNum as it was.
	 */
	private void updateUI() {
		// A NEW_RIGHT of "no" hides the add button, and nothing in this class makes it visible
		// again.
		if(!TextUtils.isEmpty(mDocRight)&&mDocRight.equals("no")){
			((Button)this.findViewById(R.id.common_top_panel_right_btn)).setVisibility(View.GONE);
		}
		if (pageNum.equals("1")) {
			mAdapter = new ColListAdapter(this, mList, mDocKind, mDocType,
					mCollborateTitle);
			mPullToRefreshListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
		
		if (!StringHelper.isBlank(pageNextNum)) {
			pageNum = pageNextNum;
		}
		if (mList.size() == 0) {
		}
	}

	/**
	 * Resets the search text, the filter and the paging, then loads page one with -1 so the result
	 * replaces the list. Emptying the box also runs the watcher, which hides the search buttons.
	 */
	private void reload() {
		searchEditText.setText("");
		mSerachTitle = "";
		pageNum = "1";
		initTitle();
		new LoadDataTask().execute(-1);
	}

	/**
	 * 新增协同
	 */
	private void add() {
		// mIsAddCollborate comes from DOC_TYPE in the last server response. Until a response has
		// arrived it is null, and adding is refused with an alert.
		if("frm".equals(mIsAddCollborate)){
			intent = new Intent();
			intent.putExtra("DOCUMENT_TEM_TYPE", mDocKind);
			intent.putExtra("TEM_TYPE_NAME", this.getIntent().getStringExtra("TEM_TYPE_NAME"));
			intent.setClass(this, CollborateAddActivity.class);
			startActivity(intent);
		}else{
			showToast(activity, "该审批不是表单格式,请从PC端新增", TOAST_TYPE.ALERT, 0);
		}
		
	}
	
	/**
	 * 打开
	 */
	private void open(String docId,String taskId,String docTitle) {
		// Pending items open the handling screen with request code 1, so a RESULT_OK there reloads
		// the list in onActivityResult. Sent and finished items open the view screen without
		// waiting for a result.
		intent = new Intent();
		intent.putExtra("taskId", taskId);
		intent.putExtra("docId", docId);
		intent.putExtra("docKind",mDocKind);
		intent.putExtra("docType",mDocType);
		intent.putExtra("docTitle",docTitle);
		intent.putExtra("TEM_TYPE_NAME", this.getIntent().getStringExtra("TEM_TYPE_NAME"));
		if(mDocType.equals(Constants.DOC_TYPE_PADDING)){
			intent.setClass(this, CollborateDealActivity.class);
			startActivityForResult(intent,1);
		}else{
			intent.setClass(this, CollborateViewActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * 点击列表
	 */
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String docId;
			String taskId;
			String docTitle;
			Map<String, String> m;
			try {
				m = mList.get(position);
				if("frm".equals(m.get("DOC_EXT"))){
					docId = m.get("DOC_ID");
					taskId = m.get("TASK_ID");
					docTitle = m.get("DOC_TITLE");
					open(docId,taskId,docTitle);
				}else{
					//非表单格式的审批只提示到PC端处理
					if(mDocType.equals(Constants.DOC_TYPE_PADDING)){
						showToast(activity, "该审批不是表单格式,请从PC端办理", TOAST_TYPE.ALERT, 0);
					}else{
						showToast(activity, "该审批不是表单格式,请从PC端查看", TOAST_TYPE.ALERT, 0);
					}
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * 滚动到底部时加载更多
	 */
	private OnScrollListener onScrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				// 最后一个可视的位置下标 view.getLastVisiblePosition()
				// 可视总数 view.getCount()-1
				if (view.getLastVisiblePosition() == view.getCount() - 1
						&& !StringHelper.isBlank(pageNextNum)) {
					new LoadDataTask().execute(0);
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * 点击按钮
	 * 
	 * @param v
	 */
	public void forClick(View v) {
		// Maps the three segment buttons to tab indexes 0, 1 and 2 by view id; any other id does
		// nothing.
		switch (v.getId()) {
		case R.id.btn_padding:
			switchList(0);
			break;
		case R.id.btn_sended:
			switchList(1);
			break;
		case R.id.btn_end:
			switchList(2);
			break;
		}
	}
	
	/**
	 * 切换列表
	 * 
	 * @param type
	 *            类型（0：待办、1：在办、2：已办）
	 */
	private void switchList(int type) {
		// Sets the document type and the pressed style of the chosen button, then reloads from
		// page one with the search cleared. An index outside 0 to 2 keeps the current type but
		// still reloads.
		switch (type) {
		// 待办
		case 0:
			mDocType = Constants.DOC_TYPE_PADDING;
			this.findViewById(R.id.btn_padding).setBackgroundResource(R.drawable.common_btn_left_pressed);
			this.findViewById(R.id.btn_sended).setBackgroundResource(R.drawable.common_btn_middle_normal);
			this.findViewById(R.id.btn_end).setBackgroundResource(R.drawable.common_btn_right_normal);
			((Button)this.findViewById(R.id.btn_padding)).setTextColor(getResources().getColor(R.color.white));
			((Button)this.findViewById(R.id.btn_sended)).setTextColor(getResources().getColor(R.color.app_doc_top_col));
			((Button)this.findViewById(R.id.btn_end)).setTextColor(getResources().getColor(R.color.app_doc_top_col));
			break;
		case 1:
			mDocType = Constants.DOC_TYPE_SENDED;
			this.findViewById(R.id.btn_padding).setBackgroundResource(R.drawable.common_btn_left_normal);
			this.findViewById(R.id.btn_sended).setBackgroundResource(R.drawable.common_btn_middle_pressed);
			this.findViewById(R.id.btn_end).setBackgroundResource(R.drawable.common_btn_right_normal);
			((Button)this.findViewById(R.id.btn_padding)).setTextColor(getResources().getColor(R.color.app_doc_top_col));
			((Button)this.findViewById(R.id.btn_sended)).setTextColor(getResources().getColor(R.color.white));
			((Button)this.findViewById(R.id.btn_end)).setTextColor(getResources().getColor(R.color.app_doc_top_col));
			break;
		// 已办
		case 2:
			mDocType = Constants.DOC_TYPE_END;
			this.findViewById(R.id.btn_padding).setBackgroundResource(R.drawable.common_btn_left_normal);
			this.findViewById(R.id.btn_sended).setBackgroundResource(R.drawable.common_btn_middle_normal);
			this.findViewById(R.id.btn_end).setBackgroundResource(R.drawable.common_btn_right_pressed);
			((Button)this.findViewById(R.id.btn_padding)).setTextColor(getResources().getColor(R.color.app_doc_top_col));
			((Button)this.findViewById(R.id.btn_sended)).setTextColor(getResources().getColor(R.color.app_doc_top_col));
			((Button)this.findViewById(R.id.btn_end)).setTextColor(getResources().getColor(R.color.white));
			break;
		}
		reload();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK for request code 1, the handling screen opened by open(), triggers a
		// reload.
		if (requestCode == 1 && resultCode==RESULT_OK) {
			reload();
		}
	}

	/**
	 * 加载数据
	 */
	private class LoadDataTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Text for the UI thread to show on failure. It is null when the caught exception had no
		 * message, and then nothing is shown.
		 */
		private String msg = "";
		/**
		 * Set in doInBackground and read in onPostExecute, so mList itself is only changed on the
		 * UI thread.
		 */
		private boolean replace;
		private List fetched;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mListViewNoDataLL.setVisibility(View.GONE);
			// The blocking progress dialog appears only for page-one loads; later pages rely on
			// the pull footer.
			if (pageNum.equals("1")) {
				progressDialog = CustomProgressDialog.show(
						CollborateListActivity.this, "", "数据加载中,请稍候...", true);
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				// Runs off the UI thread and reads mDocKind, mDocType, mSerachTitle and pageNum as
				// they are when this call is made.
				resInfo = mClient.getList(mDocKind, mDocType, mSerachTitle,
						pageNum);
				// Read before the success check, so the add permission follows any non-null
				// response, including an unsuccessful one.
				mIsAddCollborate = resInfo != null ? resInfo.getString("DOC_TYPE") : null;
				// A getSuccess() of 0 marks success. Any other code goes to the error path with
				// the server message, and a null response uses the fixed fallback text.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					// -1 replaces the list with the fetched page and 0 appends it. Pull-down,
					// search and reload pass -1; the first load, pull-up and scroll-to-end pass 0.
					// The list is cleared on the UI thread after the request returns, so the old
					// rows stay visible while loading.
					replace = params[0] == -1;
					pageNextNum = resInfo.getString("NEXT_PAGE");
					fetched = resInfo.getList("DOC_LIST");
					mDocRight=resInfo.getString("NEW_RIGHT");
					return true;
				} else {
					msg = resInfo != null ? resInfo.getMsg() : "数据加载失败,请稍后重试!";
				}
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
					//发送广播，通知相关页面刷新
		    		Intent intent = new Intent("com.bribetor.REFRESH_APP_VIEW");
		    		sendBroadcast(intent);
					if (replace) {
						mList.clear();
					}
					mList.addAll(fetched);
					updateUI();
				} else {
					// A message containing a colon shows only the text after the first colon and
					// then closes the screen. For example, "E:no data" shows "no data". A message
					// without a colon is only shown.
					if (msg != null && msg.contains(":")) {
						msg = msg.substring(msg.indexOf(":") + 1, msg.length());
						showToast(activity, msg, TOAST_TYPE.INFO, 0);
						CollborateListActivity.this.finish();
					} else if (msg != null) {
						showToast(activity, msg, TOAST_TYPE.INFO, 0);
					}
				}
				// Ends the pull animation after success and failure alike; without it the header
				// or footer keeps spinning.
				mPullToRefreshListView.onRefreshComplete();
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(), TOAST_TYPE.ALERT, 0);
			} finally {
				// Runs even after an exception, so the dialog is dismissed on every path.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// An empty list after any load shows the no-data view.
				if (mList.size() < 1) {
					mListViewNoDataLL.setVisibility(View.VISIBLE);
				}
				
				// An empty NEXT_PAGE means the server has no further page, so pull-up is turned
				// off and only pull-down refresh remains. Otherwise both directions stay enabled.
				if(pageNextNum.equals(""))
				{
				    mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
				}
				else
				{
				    mPullToRefreshListView.setMode(Mode.BOTH);
				}
			}
		}
	}
}
