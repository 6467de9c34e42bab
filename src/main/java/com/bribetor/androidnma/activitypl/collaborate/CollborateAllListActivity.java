/*
 * Shows a paged, searchable list of documents in one of three states, fetched through a
 * CollborateClient on a background task. onCreate builds the views and starts the first load.
 * Search, pull-to-refresh, the three state buttons and a returning child activity each start a
 * LoadDataTask, which fetches the page named by pageNum, merges it into mcolList and moves pageNum
 * on to the next-page marker the server returns. An execute argument of -1 makes the task replace
 * the list, and any other value makes it append. When the server returns an empty next-page
 * marker, the pull mode is narrowed to pull-from-start, so loading more stops at the last page.
 */
package com.bribetor.androidnma.activitypl.collaborate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.adapter.ColAllListAdapter;
import com.bribetor.androidnma.client.CollborateClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CollborateAllListActivity extends BaseActivity{
	
	/**
	 * Static handle to the live instance, set at the end of initLayout. onDestroy clears it only
	 * while it still points to this instance, so a newer instance's handle survives an older one
	 * being destroyed.
	 */
	public static Activity COL_ALL_LIST_ACTIVITY;
	private EditText mSearchEditText;		//查询输入框
	private ImageButton mSearchClearIB;		//查询清除按钮
	private TextView mSearchTV;		//查询按钮
	private String mSearchTitle;
	private ColAllListAdapter mAllListAdapter;
	/**
	 * The same list object is passed to every new adapter, and it is cleared and refilled in place
	 * rather than reassigned.
	 */
	private List<Map<String,String>> mcolList = new ArrayList<Map<String,String>>();
	private String mDocType;                    //状态：待办、在办、办结
	private CollborateClient mClient;	
	private String mDocKind;
	
	//图片
	private int mFirstCount = 0;
	/**
	 * The first visible position and the visible count, recorded by onScroll so the idle-scroll
	 * handler can ask the adapter to lazy-load only the rows on screen.
	 */
	private int mVisibleCount = 0;
	/**
	 * While true, the next LoadDataTask shows the blocking progress dialog and then resets this
	 * flag. As a result only the first load and the first load after a state switch show the
	 * dialog, and refreshes and searches do not.
	 */
	private boolean isDisplayLoadding = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_collaborate_all_list);
		//设置软键盘的模式：始终隐藏软键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		mClient = new CollborateClient();
		// The listeners and the task use activity as the context for toasts and intents, so it
		// must be set before initLayout wires them.
		activity = CollborateAllListActivity.this;
		initLayout();
		// The first load passes 0 (append) rather than -1, and since mcolList is still empty the
		// result is the same.
		new LoadDataTask().execute(0);	
	}
	
	private void initLayout() {
		initTitle();
		//初始化检索框
		mSearchEditText = (EditText)findViewById(R.id.common_search_et);
		
		// Shows the search and clear buttons once the box has text and hides both when it is
		// emptied. tmp holds the text last reported by onTextChanged, which runs before
		// afterTextChanged.
		mSearchEditText.addTextChangedListener(new TextWatcher() {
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
				if(tmp.length() == 0){ //Gone
					mSearchTV.setVisibility(android.view.View.GONE);
					mSearchClearIB.setVisibility(android.view.View.GONE);
				}else if(tmp.length()>0){
					if(mSearchTV.getVisibility() == android.view.View.GONE){
						mSearchTV.setVisibility(android.view.View.VISIBLE);
						mSearchClearIB.setVisibility(android.view.View.VISIBLE);
					}
				}
			}
		});
		
		//初始化检索按钮
		mSearchTV = (TextView)findViewById(R.id.common_search_tv);
		mSearchTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank or whitespace-only input only shows a hint toast, and no request is sent.
				if (mSearchEditText.getText().toString().trim().equals("")) {
					showToast(activity,"请输入查询内容!",Constants.TOAST_TYPE.INFO, 0);
				} else {
					// The old rows are dropped and the adapter is notified before the search runs,
					// so the list stays empty while the matches load.
					if(mcolList.size()>0){
						mcolList.clear();
						mAllListAdapter.notifyDataSetChanged();
					}
					mSearchTitle = mSearchEditText.getText().toString().trim();;
				
					//执行查询，并返回查询结果
					pageNum = "1";
					// Resetting pageNum to "1" and passing -1 make the task replace the list with
					// the first page of matches, and make updateUI build a fresh adapter.
					new LoadDataTask().execute(-1);	
					InputMethodManager im = (InputMethodManager) mSearchEditText.getContext().getSystemService(
	    					Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard using the window token of the focused view.
					im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
				}
			}
		});
		
		mSearchClearIB = (ImageButton)findViewById(R.id.common_search_clear_ib);
		mSearchClearIB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the box also clears the stored query, so the next refresh or page load
				// fetches unfiltered results. The text watcher then hides both search buttons.
				mSearchTitle = "";
				mSearchEditText.setText("");
			}
		});
		// The list starts in the to-do state, and switchList changes it.
		mDocType = Constants.DOC_TYPE_PADDING;
		//初始化Pull-To-Refresh
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
       
        // BOTH enables pull-down refresh and pull-up load-more. onPostExecute later narrows this
        // to PULL_FROM_START when no next page exists.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        ILoadingLayout endLabels = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载更多...");  
        startLabels.setPullLabel("下拉刷新...");   
        
        mListViewNoDataLL = (LinearLayout) findViewById(R.id.listview_nodata);
        // The no-data layout is registered as the list's empty view, then kept hidden until a load
        // finishes with no rows.
        mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
        mListViewNoDataLL.setVisibility(View.GONE);
				
		
		 // 监听刷新请求
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// 更新刷新的label
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
	                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Each pull that starts a refresh sets the last-updated label to the current date
				// and time in abbreviated form.
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		                
			    // 监听刷新是上拉还是下拉
				if (mPullToRefreshListView.getCurrentMode().name().equals("PULL_FROM_START")){
					// 下拉刷新
			        pageNum = "1";
					// Pulling from the top restarts at page "1" and replaces the list with -1.
					// Pulling from the bottom appends the page held in pageNum, which updateUI has
					// already moved to the next-page marker.
					new LoadDataTask().execute(-1);	              	                
			    }else{
			    	// 上拉加载更多
			       	new LoadDataTask().execute(0);	
				}
		    }
		});
		
		COL_ALL_LIST_ACTIVITY=this;
	}
	
	/**
	 * Wires the back button to finish this screen and the right-hand button to open
	 * CollborateMainActivity. reload calls this again, which sets fresh listeners on the same
	 * buttons.
	 */
	private void initTitle() {
		commonTopBackBtn = (Button)findViewById(R.id.common_top_panel_left_btn);
		commonTopBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();//返回上一级	
			}
		});
		commonTopOptBtn = (Button)findViewById(R.id.common_top_panel_right_btn);
		commonTopOptBtn.setBackgroundResource(R.drawable.col_kind_normal);

		// The right button shows its pressed drawable and starts CollborateMainActivity on
		// touch-down rather than on click, and any other action restores the normal drawable.
		// Returning false leaves the event unconsumed.
		commonTopOptBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			   switch (event.getAction()) {
			      case MotionEvent.ACTION_DOWN: {
			    	commonTopOptBtn.setBackgroundResource(R.drawable.col_kind_press);
				    Intent intent = new Intent();
				    intent.setClass(activity, CollborateMainActivity.class);
				    startActivity(intent);						    
			        break;
			     }
			     case MotionEvent.ACTION_UP:
			    	 commonTopOptBtn.setBackgroundResource(R.drawable.col_kind_normal);
			    	 break;
			     default:
			    	 commonTopOptBtn.setBackgroundResource(R.drawable.col_kind_normal);
			    	 break;
			     }
			   return false;
			}
		});
		
	}
	
	/**
	 * Fetches one page for the current mDocType, mSearchTitle and pageNum. The network call runs
	 * in doInBackground, while the list and views are changed only in onPreExecute and
	 * onPostExecute on the UI thread.
	 */
	private class LoadDataTask extends AsyncTask<Integer, Integer, Boolean> {
		private String msg = "";
		private boolean clearList = false;
		/**
		 * Rows of the fetched page, held until onPostExecute adds them on the UI thread.
		 */
		private List<Map<String,String>> loadedList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
			mListViewNoDataLL.setVisibility(View.GONE);
			// 首次加载
			if (isDisplayLoadding) {
				// A dialog still open from an earlier task is dismissed before a new one replaces
				// the shared progressDialog reference.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = CustomProgressDialog.show(CollborateAllListActivity.this, "", "数据加载中,请稍候...",true);
				isDisplayLoadding = false;
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {		
			try {
				// A null query is sent as an empty string, for example on the first load before
				// any search.
				if(mSearchTitle==null){
					mSearchTitle = "";
				}
				resInfo = mClient.getList("", mDocType, mSearchTitle, pageNum);
				// A success code of 0 means the page loaded, and other codes carry a server
				// message. A null result and an exception each produce their own message.
				if (resInfo != null && resInfo.getSuccess() == 0) {				
					clearList = (params[0] == -1);  //刷新时清空原有数据
					// NEXT_PAGE is the server's marker for the following page, and an empty value
					// means this is the last page.
					pageNextNum = resInfo.getString("NEXT_PAGE");
					loadedList = new ArrayList<Map<String,String>>(resInfo.getList("DOC_LIST"));	
					return true;
				} else if (resInfo != null) {				
					msg = resInfo.getMsg();
				} else {
					msg = "数据加载失败,请稍后重试!";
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
					if (clearList) {
						mcolList.clear();
					}
					mcolList.addAll(loadedList);
					// Each successful load broadcasts the REFRESH_APP_VIEW action before the list
					// is redrawn.
					Intent intent = new Intent("com.bribetor.REFRESH_APP_VIEW");
					sendBroadcast(intent);
					updateUI();
		        } else {
		        	// A message containing a colon is cut to the text after the first colon, and
		        	// the screen also closes. For example "E01:No access" shows "No access" and
		        	// then finishes. A message without a colon only shows a toast.
		        	if(msg.contains(":")){
		        		msg = msg.substring(msg.indexOf(":")+1, msg.length());
		    			showToast(activity,msg,Constants.TOAST_TYPE.INFO, 0);	
		    			finish();
		    		}else{
		    			showToast(activity,msg,Constants.TOAST_TYPE.INFO, 0);
		    		}	
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity,e.getMessage(),Constants.TOAST_TYPE.ALERT, 0);
			} finally {			
				// Runs after success, failure or an exception. It stops the pull animation,
				// dismisses the dialog, shows the no-data view if mcolList is empty, and sets the
				// pull mode from pageNextNum.
				mPullToRefreshListView.onRefreshComplete();
				// 取消进度条
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				if(mcolList.size()<1){
					mListViewNoDataLL.setVisibility(View.VISIBLE);
				}	
				//判断当前页是否是最后一页
				if(pageNextNum.equals("")){
					// With no next page, only pull-from-start refresh stays enabled.
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}else{
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				}	
			}
		}
	}
	
	/**
	 * On page "1" a new adapter is built over mcolList and set on the list, while later pages only
	 * notify the existing adapter. pageNum then moves to the next-page marker so the next pull-up
	 * loads that page. A blank marker leaves pageNum as it was.
	 */
	private void updateUI() {
		// 更新适配器
		 if (pageNum.equals("1")) {			  
			 mAllListAdapter = new ColAllListAdapter(this, mcolList,mDocKind,mDocType);
		     mPullToRefreshListView.setAdapter(mAllListAdapter);	
		 } else {
			 mAllListAdapter.notifyDataSetChanged();
		 }
		 
		 //下一页的标识（无下一页时为空）
		 if(!StringHelper.isBlank(pageNextNum)){
			 pageNum = pageNextNum;
		 }
		 
		 if(mcolList.size()==0){
		 }
	}
	
	/**
	 * 三个按钮的点击事件
	 */
	public void forClick(View v) {
	   // Maps each of the three state buttons to its switchList index, and ignores any other view
	   // id.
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
	 * Rebinds the title buttons and replaces the list, starting again from page "1".
	 */
	private void reload() {
		// Called after a state switch and when the child activity started with request code 1
		// returns RESULT_OK.
		initTitle();
		pageNum = "1";
		//重新获取数据 	
		new LoadDataTask().execute(-1);	  
	}
	
	/**
	 * 切换不同的类型列表
	 * @param type 0：待办，1：在办，2：办结
	 */
	private void switchList(int type) {
		// Sets mDocType and highlights the chosen button with its pressed drawable and white text,
		// while the other two get normal drawables and the default colour. An index other than 0
		// to 2 changes neither, but the current state is still reloaded.
		switch (type) {
			case 0:
				mDocType = Constants.DOC_TYPE_PADDING;
				findViewById(R.id.btn_padding).setBackgroundResource(R.drawable.common_btn_left_pressed);
				findViewById(R.id.btn_sended).setBackgroundResource(R.drawable.common_btn_middle_normal);
				findViewById(R.id.btn_end).setBackgroundResource(R.drawable.common_btn_right_normal);
				
				((Button)findViewById(R.id.btn_padding)).setTextColor(getResources().getColor(R.color.white));
				((Button)findViewById(R.id.btn_sended)).setTextColor(getResources().getColor(R.color.app_doc_top_col));
				((Button)findViewById(R.id.btn_end)).setTextColor(getResources().getColor(R.color.app_doc_top_col));
				break;
			case 1:
				mDocType = Constants.DOC_TYPE_SENDED;
				findViewById(R.id.btn_padding).setBackgroundResource(R.drawable.common_btn_left_normal);
				findViewById(R.id.btn_sended).setBackgroundResource(R.drawable.common_btn_middle_pressed);
				findViewById(R.id.btn_end).setBackgroundResource(R.drawable.common_btn_right_normal);
				
				((Button)findViewById(R.id.btn_padding)).setTextColor(getResources().getColor(R.color.app_doc_top_col));
				((Button)findViewById(R.id.btn_sended)).setTextColor(getResources().getColor(R.color.white));
				((Button)findViewById(R.id.btn_end)).setTextColor(getResources().getColor(R.color.app_doc_top_col));
				break;
			case 2:
				mDocType = Constants.DOC_TYPE_END;
				findViewById(R.id.btn_padding).setBackgroundResource(R.drawable.common_btn_left_normal);
				findViewById(R.id.btn_sended).setBackgroundResource(R.drawable.common_btn_middle_normal);
				findViewById(R.id.btn_end).setBackgroundResource(R.drawable.common_btn_right_pressed);

				((Button)findViewById(R.id.btn_padding)).setTextColor(getResources().getColor(R.color.app_doc_top_col));
				((Button)findViewById(R.id.btn_sended)).setTextColor(getResources().getColor(R.color.app_doc_top_col));
				((Button)findViewById(R.id.btn_end)).setTextColor(getResources().getColor(R.color.white));
				break;
		}
		
		// Turning the flag back on makes the reload show the progress dialog the same way a first
		// load does.
		isDisplayLoadding = true;
        // 清空检索框
        mSearchEditText.setText("");
        // Clearing the query makes the new state load unfiltered. setText("") above also hides the
        // search buttons through the text watcher.
        mSearchTitle = "";
        //清空原有的数据
		if(mcolList.size()>0){
			mcolList.clear();
			mAllListAdapter.notifyDataSetChanged();
		}
		pageNum = "1";
		//重新获取数据 	
		reload();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 with RESULT_OK reloads the first page of the current state, and any other
		// result leaves the list unchanged.
		if(requestCode == 1 && resultCode == Activity.RESULT_OK){
			reload();
		}
	}
	
	@Override
	protected void onDestroy() {
		if (COL_ALL_LIST_ACTIVITY == this) {
			COL_ALL_LIST_ACTIVITY = null;
		}
		super.onDestroy();
	}
	
	/**
	 * When scrolling stops, this asks the adapter to lazy-load the visible rows and marks a first
	 * load, which the next finger scroll clears. Every state change is also passed on to the
	 * adapter.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			{
				// For example, with rows 5 to 12 on screen, onScroll stored 5 and 8, so this calls
				// onLazyLoad(5, 13).
				mAllListAdapter.onLazyLoad(mFirstCount,mVisibleCount+mFirstCount);
				mAllListAdapter.setFirstLoad(true);
			}
			if(mAllListAdapter.isFirstLoad() && (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL )){
				mAllListAdapter.setFirstLoad(false);
			}
			mAllListAdapter.setScrollState(scrollState);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
			mFirstCount = firstVisibleItem;
			mVisibleCount = visibleItemCount;
		}
	};
}
