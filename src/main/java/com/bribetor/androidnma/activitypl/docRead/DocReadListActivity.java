/*
 * Lists official documents of the pending or read kind with paging, search and pull-to-refresh,
 * and opens one for viewing. Every load goes through LoadDataTask, which asks
 * DocReadCilent.getList for the current docType, mSerachTitle and pageNum off the main thread,
 * then on the UI thread clears or appends the shared list and calls UpdateUI. UpdateUI binds or
 * refreshes the SimpleAdapter and moves pageNum to the server's NEXT_PAGE. Tab switches, search,
 * returning from the view screen and pulls from the top restart at page "1" with argument -1.
 * Pulls from the bottom append with argument 0.
 */
package com.bribetor.androidnma.activitypl.docRead;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.DocReadCilent;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * @类功能描述 公文阅读公文列表查询
 */
public class DocReadListActivity extends BaseActivity {
	//查看公文的请求码
	private static final int DOC_VIEW = 0;
	private String title;
	private TextView searchTV;
	private ImageButton searchIB;
	private EditText searchEditText;
	/**
	 * Search keyword sent with every request; empty until a search is submitted, and reset to
	 * empty by reload and the clear button.
	 */
	private String mSerachTitle = "";
	private DocReadCilent docReadClient;
	/**
	 * initLayout overwrites this with one of the two tab constants before the first load, so "00D"
	 * itself is never sent.
	 */
	private String docType = "00D";//默认公文类型
	/**
	 * Backing rows of the adapter, changed only on the UI thread: in onPostExecute and in the
	 * search click handler.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	/**
	 * 创建方法
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// :去掉标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// :防止出现oncreate()实例此activity时，输入法自动弹出问题
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.app_docread_list);
		activity = this;
		docReadClient = new DocReadCilent();
		initLayout();
		// UpdateUI creates the adapter only when pageNum is "1", so this first load needs pageNum
		// to start at "1".
		new LoadDataTask().execute(0);
	}

	/**
	 * 初始化界面布局
	 */
	private void initLayout() {
		commonTopBackBtn = (Button) this
				.findViewById(R.id.common_top_panel_left_btn); // 标题左边【返回】图标
		initSearchBar();
		//待阅已阅的切换
		if (docType.equals(Constants.DOC_TYPE_PADDING)) {
			docType = Constants.DOC_TYPE_PADDING;
			findViewById(R.id.btn_padding).setBackgroundResource(
					R.drawable.common_btn_left_pressed);
			findViewById(R.id.btn_sended).setBackgroundResource(
					R.drawable.common_btn_right_normal);
			((Button) findViewById(R.id.btn_padding))
					.setTextColor(getResources().getColor(R.color.white));
			((Button) findViewById(R.id.btn_sended))
					.setTextColor(getResources().getColor(
							R.color.app_doc_top_col));
		} else {
			docType = Constants.DOC_TYPE_SENDED;
			findViewById(R.id.btn_padding).setBackgroundResource(
					R.drawable.common_btn_left_normal);
			findViewById(R.id.btn_sended).setBackgroundResource(
					R.drawable.common_btn_right_pressed);
			((Button) findViewById(R.id.btn_padding)).setTextColor(getResources().getColor(R.color.app_doc_top_col));
			((Button) findViewById(R.id.btn_sended)).setTextColor(getResources().getColor(R.color.white));
		}
		mPullToRefreshListView = (PullToRefreshListView) this
				.findViewById(R.id.pull_to_refresh_listview);
		// BOTH enables pulls from the top and from the bottom, which onRefresh tells apart by the
		// current mode.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullToRefreshListView.setOnItemClickListener(onItemClickListener);
		// :设置下拉刷新的描述
		ILoadingLayout startLabels = mPullToRefreshListView
				.getLoadingLayoutProxy(true, false);
		ILoadingLayout endLabels = mPullToRefreshListView
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载更多...");
		startLabels.setPullLabel("下拉刷新...");
		mListViewNoDataLL = (LinearLayout) this.findViewById(R.id.listview_nodata);
		// The no-data layout shows whenever the adapter is empty, including after a search with no
		// results.
		mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// :更新上一次刷新成功的时间
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						// Pulling from the top restarts at page 1. Pulling from the bottom keeps
						// pageNum, which UpdateUI has already moved to the next page. From the top
						// the task runs with -1, so list is cleared; from the bottom it runs with 0
						// and the results are appended.
						boolean fromStart = mPullToRefreshListView.getCurrentMode().name()
								.equals("PULL_FROM_START");
						if (fromStart)
								{
							pageNum = "1";
						}
						new LoadDataTask().execute(fromStart ? -1 : 0);
					}
				});
		commonTopBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	
	/**
	 * 绘制界面内容的方法
	 */
	private void UpdateUI() {
		//第一页时重新创建适配器，否则只刷新列表
		if(pageNum.equals("1")){
			// The adapter keeps a reference to list, so later pages only need a notify after rows
			// are appended in place; the keys fill title, sender and date.
			adapter = new SimpleAdapter(this,list,
					R.layout.app_col_list_item_simple_icon,
					new String[] { "DOC_TITLE","DOC_SENDER","DOC_DATE" },
					new int[] { R.id.tv_title, R.id.tv_content,R.id.tv_desc});
			mPullToRefreshListView.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
		
		
		// For example, loading page "1" with NEXT_PAGE "2" sets pageNum to "2". A blank NEXT_PAGE
		// leaves pageNum as it was, so a later bottom pull asks for that same page again.
		if (!StringHelper.isBlank(pageNextNum)) {
			pageNum = pageNextNum;
		}
		if(list.size()==0){
		}
	}


	/*
	 * 初始化搜索栏
	 */
	private void initSearchBar(){
		searchEditText = (EditText) this.findViewById(R.id.common_search_et);
		searchEditText.addTextChangedListener(new TextWatcher() {
			// Holds the latest text from onTextChanged so afterTextChanged can test its length.
			CharSequence tmp;

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				tmp = s;
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				// Search and clear controls hide when the box empties and reappear on the first
				// character; the GONE check avoids re-showing views already visible.
				if (tmp.length() == 0) {
					searchTV.setVisibility(View.GONE);
					searchIB.setVisibility(View.GONE);
				} else if (searchTV.getVisibility() == View.GONE){
					searchTV.setVisibility(View.VISIBLE);
					searchIB.setVisibility(View.VISIBLE);
				}
			}
		});

		searchTV = (TextView) this.findViewById(R.id.common_search_tv);
		searchTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A blank or whitespace-only entry only shows a toast and sends no request.
				if (searchEditText.getText().toString().trim().equals("")) {
					showToast(activity, "请输入查询内容!", Constants.TOAST_TYPE.INFO, 0);
				} else {
					mSerachTitle = searchEditText.getText().toString().trim();
					pageNum = "1";
					// Clearing here empties the screen at once while the load runs; the -1 load
					// clears again on success.
					list.clear();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					new LoadDataTask().execute(-1);
					// :收起软键盘
					InputMethodManager im = (InputMethodManager) searchEditText
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		searchIB = (ImageButton) this.findViewById(R.id.common_search_clear_ib);
		searchIB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSerachTitle = "";
				// The text watcher then hides the search controls, but the list is not reloaded,
				// so the current results stay until the next search or reload.
				searchEditText.setText("");
			}
		});
	}
	
	

	/**
	 * Every return, whatever the request or result code, reloads from page 1 and drops any active
	 * search.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		reload();
	}
	
	/*
	 * 重新执行数据加载查询
	 */
	private void reload(){
		// Clearing the box also hides the search controls through the text watcher.
		searchEditText.setText("");
		mSerachTitle = "";
		pageNum = "1";
		new LoadDataTask().execute(-1);
	}
	/*
	 * 打开公文查看内容方法
	 */
	private void open(String docId,String docKind,String docType,String docTitle,String userName,String time){
		// Extras for DocReadViewActivity; the result comes back through onActivityResult under
		// DOC_VIEW.
		intent = new Intent();
		intent.putExtra("docId", docId);
		intent.putExtra("docKind", docKind);
		intent.putExtra("docType", docType);
		intent.putExtra("docTitle",docTitle);
		intent.putExtra("username",userName);
		intent.putExtra("time", time);
		intent.setClass(this, DocReadViewActivity.class);
		startActivityForResult(intent, DOC_VIEW);
	}
	
	/**
	 * 点击各种按钮触发事件
	 */
	public void forClick(View v) {
		// Button id btn_padding maps to state 1 and btn_sended to state 2; other ids do nothing.
		switch (v.getId()) {
		case R.id.btn_padding:
			switchList(1);
			break;
		case R.id.btn_sended:
			switchList(2);
			;
			break;
		default:
			break;
		}
	}
	
	/**
	 * 待阅已阅切换
	 * @param state 1:待阅 2:已阅
	 */
	private void switchList(int state) {
		// A state other than 1 or 2 leaves docType and the tab styles unchanged but still reloads.
		switch (state) {
		case 1:
			docType = Constants.DOC_TYPE_PADDING;
			findViewById(R.id.btn_padding).setBackgroundResource(
					R.drawable.common_btn_left_pressed);
			findViewById(R.id.btn_sended).setBackgroundResource(
					R.drawable.common_btn_right_normal);
			((Button) findViewById(R.id.btn_padding))
					.setTextColor(getResources().getColor(R.color.white));
			((Button) findViewById(R.id.btn_sended))
					.setTextColor(getResources().getColor(
							R.color.app_doc_top_col));
			break;
		case 2:
			docType = Constants.DOC_TYPE_SENDED;
			findViewById(R.id.btn_padding).setBackgroundResource(
					R.drawable.common_btn_left_normal);
			findViewById(R.id.btn_sended).setBackgroundResource(
					R.drawable.common_btn_right_pressed);
			((Button) findViewById(R.id.btn_padding)).setTextColor(getResources().getColor(R.color.app_doc_top_col));
			((Button) findViewById(R.id.btn_sended)).setTextColor(getResources().getColor(R.color.white));
			break;
		}
		this.reload();
	}
	
	
	
	/**
     * 列表项点击事件
     */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				// Position is one higher than the list index: tapping the first document gives
				// position 1 and reads list.get(0). Any exception, such as an out-of-range index,
				// is ignored and nothing opens.
				Map<String, String> m = list.get(position - 1);
				String docId = m.get("DOC_ID");
				String docKind = m.get("DOC_KIND");
				String docTitle = m.get("DOC_TITLE");
				String userName = m.get("DOC_SENDER");
				String time = m.get("DOC_DATE");
				// docType comes from the current tab, not from the row.
				open(docId, docKind, docType, docTitle, userName, time);
			} catch (Exception e) {
			}
		}
	};

	/**
	 * 滑动时出触发
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					if (!StringHelper.isBlank(pageNextNum))
					{
						new LoadDataTask().execute(0);
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	
	
	/**
	 * 异步加载数据
	 */
	private class LoadDataTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Message toasted by onPostExecute when the load fails.
		 */
		private String msg = "";
		/**
		 * Set only on success, from the execute argument: -1 clears before adding and any other
		 * value appends.
		 */
		private boolean clearFirst;
		/**
		 * Rows fetched in the background are kept here so that list is only modified later, on the
		 * UI thread.
		 */
		private List<? extends Map<String, String>> newRows;

		protected void onPreExecute() {
			super.onPreExecute();
			// The blocking dialog appears only for page-1 loads; bottom pulls rely on the
			// pull-to-refresh indicator.
			if (pageNum.equals("1")) {
				progressDialog = CustomProgressDialog.show(
						DocReadListActivity.this, "", "数据加载中,请稍候...", true);
			}
		}

		protected Boolean doInBackground(Integer... params) {
			try {
				resInfo = docReadClient.getList(docType, mSerachTitle, pageNum);
				// A getSuccess() of 0 marks success, and any other value puts the server message
				// in msg; with no response at all msg says the load failed.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					// params[0] is read only here, so every execute call must pass an argument.
					clearFirst = params[0] == -1;
					pageNextNum = resInfo.getString("NEXT_PAGE");
					newRows = resInfo.getList("DOCREAD_LIST");
					return true;
				} else {
					msg = resInfo != null ? resInfo.getMsg() : "数据加载失败！";
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}

		/** 在doInBackground 方法执行后执行 */
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result)
				{
					// Clearing happens after the response arrives, so the old rows stay visible
					// until the new ones replace them.
					if (clearFirst) {
						list.clear();
					}
					list.addAll(newRows);
					UpdateUI();
				} else
				{
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
				}
				// Stops the refresh indicator after both success and failure, but is skipped if
				// UpdateUI throws.
				mPullToRefreshListView.onRefreshComplete();
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(), Constants.TOAST_TYPE.INFO, 0);
			} finally {
				// The dialog is dismissed whether or not the update threw; it may still hold the
				// dialog from an earlier page-1 load.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}


}
