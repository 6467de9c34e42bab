/*
 * Shows a paged, searchable list of documents in one of two categories, chosen by docType and
 * switched with two tab buttons. Each load runs a LoadDataTask, which calls DocExInCilent.getList
 * with the current docType, search title and pageNum on a background thread and collects the rows
 * in its own list. onPostExecute then merges those rows into the shared list on the UI thread and
 * calls UpdateUI, which binds or refreshes the adapter and advances pageNum to the server's
 * NEXT_PAGE. A tapped row opens DocExInViewActivity for a result, and any return from it reloads
 * page one. Pull-to-refresh from the top, search, tab switches and returns all restart at page "1"
 * with the replace mode, while a pull from the bottom appends.
 */
package com.bribetor.androidnma.activitypl.docexin;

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
import com.bribetor.androidnma.client.DocExInCilent;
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
 * 公文查阅
 */
public class DocExInListActivity extends BaseActivity {

	private EditText searchEditText;
	private ImageButton searchIB;
	private TextView searchTV;
	private String title;
	/**
	 * Sent as the title argument of every getList call; the search button sets it, and the clear
	 * button and reload reset it to "".
	 */
	private String mSerachTitle = "";
	/**
	 * initLayout compares this starting value with Constants.DOC_EX_IN_TYPE_PADDING; when they
	 * differ it is replaced by DOC_EX_IN_TYPE_SENDED, so only those two values reach getList.
	 */
	private String docType = "00B";

	/**
	 * Request code for the detail screen; onActivityResult ignores the code and reloads for any
	 * result.
	 */
	private static final int DOC_VIEW = 0;

	/**
	 * Backing data of the SimpleAdapter, one map per row with keys such as DOC_ID, DOC_TITLE,
	 * DOC_SENDER and DOC_DATE; only the UI thread changes it.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;
	private DocExInCilent docExInClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.setContentView(R.layout.app_docexin_list);
		activity = this;
		docExInClient = new DocExInCilent();
		this.initLayout();
		// The list is still empty, so the append mode (0) gives the same result as replacing.
		// pageNum must already be non-null, because onPreExecute calls equals on it.
		new LoadDataTask().execute(0);
	}

	private void initLayout() {
		commonTopBackBtn = (Button) findViewById(R.id.common_top_panel_left_btn);
		this.initSearchBar();
		// Highlights the tab that matches docType; switchList applies the same styling when the
		// user changes tabs.
		if (this.docType.equals(Constants.DOC_EX_IN_TYPE_PADDING)) {
			docType = Constants.DOC_EX_IN_TYPE_PADDING;
			findViewById(R.id.btn_ex_padding).setBackgroundResource(
					R.drawable.common_btn_left_pressed);
			findViewById(R.id.btn_ex_sended).setBackgroundResource(
					R.drawable.common_btn_right_normal);
			((Button) findViewById(R.id.btn_ex_padding)).setTextColor(
					getResources().getColor(R.color.white));
			((Button) findViewById(R.id.btn_ex_sended)).setTextColor(
					getResources().getColor(R.color.app_doc_top_col));
		} else {
			docType = Constants.DOC_EX_IN_TYPE_SENDED;
			findViewById(R.id.btn_ex_padding).setBackgroundResource(
					R.drawable.common_btn_left_normal);
			findViewById(R.id.btn_ex_sended).setBackgroundResource(
					R.drawable.common_btn_right_pressed);
			((Button) findViewById(R.id.btn_ex_padding)).setTextColor(
					getResources().getColor(R.color.app_doc_top_col));
			((Button) findViewById(R.id.btn_ex_sended)).setTextColor(
					getResources().getColor(R.color.white));
		}

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		// BOTH lets the list be pulled from the top and from the bottom; onRefresh below tells the
		// two apart by the current mode.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullToRefreshListView.setOnItemClickListener(onItemClickListener);
		// The first proxy controls only the header labels and the second only the footer labels,
		// so each end shows its own prompt.
		ILoadingLayout startLabels = mPullToRefreshListView
				.getLoadingLayoutProxy(true, false);
		ILoadingLayout endLabels = mPullToRefreshListView
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载更多...");
		startLabels.setPullLabel("下拉刷新...");
		
		mListViewNoDataLL = (LinearLayout) findViewById(R.id.listview_nodata);
		mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						// Only a pull from the top resets pageNum to "1". A pull from the bottom
						// keeps the page number UpdateUI advanced to. A pull from the top passes -1,
						// so a successful load replaces the list contents; a pull from the bottom
						// passes 0, so the fetched page is appended.
						if (mPullToRefreshListView.getCurrentMode().name()
								.equals(PullToRefreshBase.Mode.PULL_FROM_START
										.name())) {// 顶部刷新
							pageNum = "1";
							new LoadDataTask().execute(-1);
						} else {
							new LoadDataTask().execute(0);
						}
					}
				});
		commonTopBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DocExInListActivity.this.finish();
			}
		});
	}

	/**
	 * On page "1" it builds a fresh adapter that maps DOC_TITLE, DOC_SENDER and DOC_DATE to three
	 * text views; on any other page it only notifies the existing adapter, which therefore must
	 * have been built by an earlier page-one load. Example: the first load has pageNum "1" and
	 * NEXT_PAGE "2", so the adapter is created and pageNum becomes "2"; a bottom pull then fetches
	 * page 2, appends it and only notifies. A blank NEXT_PAGE leaves pageNum unchanged.
	 */
	private void UpdateUI() {
		if (pageNum.equals("1")) {
			adapter = new SimpleAdapter(this, list,
					R.layout.app_col_list_item_simple_icon, new String[] {
							"DOC_TITLE", "DOC_SENDER", "DOC_DATE" }, new int[] {
							R.id.tv_title, R.id.tv_content, R.id.tv_desc });
			mPullToRefreshListView.setAdapter(adapter);

		} else {
			adapter.notifyDataSetChanged();
		}
		if (!StringHelper.isBlank(pageNextNum)) {
			pageNum = pageNextNum;
		}
		if (list.size() == 0) {
		}
	}

	private void initSearchBar() {
		searchEditText = (EditText) findViewById(R.id.common_search_et);
		searchEditText.addTextChangedListener(new TextWatcher() {
			// Holds the latest text from onTextChanged, which TextWatcher calls before
			// afterTextChanged, so the visibility check sees the current content.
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
				// The search and clear controls are shown only while the box holds text, and
				// hidden again once it is emptied.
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

		searchTV = (TextView) findViewById(R.id.common_search_tv);
		searchTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchEditText.getText().toString().trim().equals("")) {
					showToast(activity, "请输入查询内容!", Constants.TOAST_TYPE.INFO, 0);
				} else {
					// The trimmed text becomes the filter. The list is cleared and the adapter
					// notified so old rows vanish at once, then the load replaces the list
					// starting from page "1".
					mSerachTitle = searchEditText.getText().toString().trim();
					pageNum = "1";
					list.clear();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					new LoadDataTask().execute(-1);
					// 隐藏键盘
					InputMethodManager im = (InputMethodManager) searchEditText
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					// The focused view supplies the window token needed to close the keyboard.
					im.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}

			}
		});

		searchIB = (ImageButton) findViewById(R.id.common_search_clear_ib);
		searchIB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing resets the filter but does not reload. The empty setText fires the
				// watcher, which sees length 0 and hides both search controls.
				mSerachTitle = "";
				searchEditText.setText("");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from the detail screen refreshes the list, whatever the result code.
		reload();
	}

	/**
	 * Resets the search box, filter and page, then loads with -1 so the new results replace the
	 * current rows.
	 */
	private void reload() {
		this.searchEditText.setText("");
		this.mSerachTitle = "";
		this.pageNum = "1";
		new LoadDataTask().execute(-1);
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				// The position is shifted by one to skip the list's header row, so position 1
				// reads list index 0.
				Map m = list.get(position - 1);
				String docId = (String) m.get("DOC_ID");
				String docKind = (String) m.get("DOC_KIND");
				String docTitle = (String) m.get("DOC_TITLE");
				String userName = (String) m.get("DOC_SENDER");
				String time = (String) m.get("DOC_DATE");
				String sendId = (String) m.get("SEND_ID");
				String singState = (String) m.get("STATE"); //签收状态
				open(docId, docKind, docType, docTitle, userName, time,
						sendId, singState);
			} catch (Exception e) {
			}
		}
	};

	/**
	 * docType is the currently selected category, not a value read from the row.
	 */
	private void open(String docId, String docKind, String docType,
			String docTitle, String userName, String time, String sendId, String singState) {
		intent = new Intent();
		intent.putExtra("docId", docId);
		intent.putExtra("sendId", sendId);
		intent.putExtra("docKind", docKind);
		intent.putExtra("docType", docType);
		intent.putExtra("docTitle", docTitle);
		intent.putExtra("username", userName);
		intent.putExtra("time", time);
		intent.putExtra("singState", singState);
		intent.setClass(DocExInListActivity.this, DocExInViewActivity.class);
		startActivityForResult(intent, DOC_VIEW);
	}

	/**
	 * The Integer argument chooses the mode: -1 replaces the list and 0 appends to it.
	 */
	private class LoadDataTask extends AsyncTask<Integer, Integer, Boolean> {
		private String msg = "";
		private boolean clearList = false;
		/**
		 * Rows are gathered here on the background thread so that the shared list is changed only
		 * in onPostExecute.
		 */
		private List<Map<String, String>> fetched = new ArrayList<Map<String, String>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The blocking dialog appears only for page "1"; later pages rely on the pull
			// indicator alone.
			if (pageNum.equals("1")) {
				progressDialog = CustomProgressDialog.show(
						DocExInListActivity.this, "", "数据加载中,请稍候...", true);
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				// resInfo and pageNextNum are fields shared with the UI thread and are written
				// here in the background.
				resInfo = docExInClient.getList(docType, mSerachTitle, pageNum);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					// The task argument selects the mode: -1 clears list before adding the
					// results, any other value appends. The list is only touched when getSuccess()
					// returns 0, and then on the UI thread in onPostExecute.
					if (params[0] == -1) {
						clearList = true;
					}
					pageNextNum = resInfo.getString("NEXT_PAGE");
					fetched.addAll(resInfo.getList("DOCEXIN_LIST"));

				} else {
					// A null response gets a fixed message; a non-null one with a nonzero success
					// code uses the server's message.
					msg = resInfo != null ? resInfo.getMsg() : "数据加载失败！";
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The toast shows the exception message, which may be null.
				msg = e.getMessage();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					if (clearList) {
						list.clear();
					}
					list.addAll(fetched);
					// A refresh broadcast goes out after each successful load, before the list
					// view is updated.
					Intent intent = new Intent(
							"com.bribetor.REFRESH_APP_VIEW");
					sendBroadcast(intent);
					UpdateUI();
				} else {
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
				}
				// Stops the pull indicator after both success and failure, so the list can be
				// pulled again.
				mPullToRefreshListView.onRefreshComplete();
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(), Constants.TOAST_TYPE.INFO, 0);
			} finally {
				// progressDialog is dismissed whenever it is non-null, even on loads that did not
				// open it.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

	}

	/**
	 * Appends the next page when scrolling stops on the last row and NEXT_PAGE was non-blank.
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
				if (!StringHelper.isBlank(pageNextNum)) {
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
	 * Maps the two tab button IDs to states 1 and 2; other IDs do nothing.
	 */
	public void forClick(View v){
		switch(v.getId()){
		case R.id.btn_ex_padding:
			switchList(1);
			break;
		case R.id.btn_ex_sended:
			switchList(2);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sets docType and the tab styling, then reload clears the search and starts again from page
	 * "1" in the new category.
	 */
	private void switchList(int state){
		switch (state) {
		case 1:
			docType = Constants.DOC_EX_IN_TYPE_PADDING;
			findViewById(R.id.btn_ex_padding).setBackgroundResource(
					R.drawable.common_btn_left_pressed);
			findViewById(R.id.btn_ex_sended).setBackgroundResource(
					R.drawable.common_btn_right_normal);
			((Button) findViewById(R.id.btn_ex_padding)).setTextColor(
					getResources().getColor(R.color.white));
			((Button) findViewById(R.id.btn_ex_sended)).setTextColor(
					getResources().getColor(R.color.app_doc_top_col));
			break;
		case 2:
			docType = Constants.DOC_EX_IN_TYPE_SENDED;
			findViewById(R.id.btn_ex_padding).setBackgroundResource(
					R.drawable.common_btn_left_normal);
			findViewById(R.id.btn_ex_sended).setBackgroundResource(
					R.drawable.common_btn_right_pressed);
			((Button) findViewById(R.id.btn_ex_padding)).setTextColor(
					getResources().getColor(R.color.app_doc_top_col));
			((Button) findViewById(R.id.btn_ex_sended)).setTextColor(
					getResources().getColor(R.color.white));
			break;
		default:
			break;
		}
		reload();
	}

}
