/*
 * Shows the comments of one notice in a paged pull-to-refresh list. Each load runs
 * getCommentAsync. The refresh listener first sets mPullOrUp and mPageNo, and these decide which
 * page is requested and whether the rows are replaced or appended. After each load, the NEXT_PAGE
 * value from the response, kept in pageNextNum, turns pull-up loading off when it is empty. The
 * activity publishes itself in the static activity2 so that the add-comment screen can finish it
 * after a post.
 */
package com.bribetor.androidnma.activitypl.notice;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.adapter.NoticeCommontAdapter;
import com.bribetor.androidnma.client.NoticeClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NoticeCommentListActivity extends BaseActivity {
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private NoticeCommontAdapter adapter;
	private String noticeId;
	private NoticeClient client = new NoticeClient();
	private String msg;
	/** 刷新还是加载更多的标识 */
	private String mPullOrUp = "00A";
	/**
	 * The starting 2 is not used on the first load, because mPullOrUp is "00A" and doInBackground
	 * forces page 1.
	 */
	private int mPageNo = 2;
	/**
	 * Static handle that the add-comment screen uses to finish this list; onDestroy clears it only
	 * while it still points to this instance.
	 */
	public static NoticeCommentListActivity activity2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notice_comment_list);
		activity2 = this;
		activity = this;
		noticeId = getIntent().getStringExtra("noticeId");
		if(StringHelper.isBlank(noticeId)){
			showToast(activity,"参数传递错误!",Constants.TOAST_TYPE.INFO,0);
			finish();
		}else{
			init();
			new getCommentAsync().execute("");
		}
	}
	
	private void init(){
		initCommonTopBar("评论列表");
		commonTopOptBtn.setBackgroundResource(R.drawable.notice_comment_add_normal);
		// The add screen opens on ACTION_DOWN, not on release; returning false leaves the event
		// unconsumed, so ACTION_UP can still arrive and restore the normal drawable.
		commonTopOptBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					commonTopOptBtn.setBackgroundResource(R.drawable.notice_comment_add_pressed);
					intent = new Intent(activity,NoticeCommentAddActivity.class);
					intent.putExtra("noticeId", noticeId);
					startActivity(intent);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					commonTopOptBtn.setBackgroundResource(R.drawable.notice_comment_add_normal);
				}
				return false;
			}
		});
		
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		mListViewNoDataLL = (LinearLayout) findViewById(R.id.listview_nodata);		
		// 设置空数据的提示页
		mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
		mListViewNoDataLL.setVisibility(View.GONE);
		// Both gestures are allowed at first; onPostExecute narrows the mode to PULL_FROM_START
		// once the server reports no next page.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		adapter = new NoticeCommontAdapter(activity, list);
		mPullToRefreshListView.setAdapter(adapter);
		ILoadingLayout startLabels = mPullToRefreshListView
				.getLoadingLayoutProxy(true, false);
		ILoadingLayout endLabels = mPullToRefreshListView
				.getLoadingLayoutProxy(false, true);
		
		endLabels.setPullLabel("上拉加载更多...");// 刚下拉时，显示的提示
		startLabels.setPullLabel("下拉刷新...");
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						// 下拉刷新 上拉加载更多...
						if (mPullToRefreshListView.getCurrentMode().name().equals(
								"PULL_FROM_START")) {
							mPullOrUp = "00A";
							mPageNo = 1;
						} else {
							mPullOrUp = "00B";
						}
						new getCommentAsync().execute();
					}
				});
	}
	
	/** 获取评论列表 */
	class getCommentAsync extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			mListViewNoDataLL.setVisibility(View.GONE);
			// A new dialog is shown only while progressDialog is null, so an existing one is
			// reused rather than stacked.
			if(progressDialog == null){
				progressDialog = CustomProgressDialog.show(activity,"","正在获取数据,请稍候...", true);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Load-more keeps the counter that the last successful load advanced; for example,
				// after page 1 loads, mPageNo is 2 and a pull-up requests page 2. A reload, or a
				// load-more with no next page, requests page 1.
				if (mPullOrUp.equals("00B")) {
					if (!pageNextNum.equals("")) {
						mPageNo = mPageNo;
					} else {
						mPageNo = 1;
					}
				} else {
					mPageNo = 1;
				}

				resInfo = client.getComment(noticeId, String.valueOf(mPageNo));
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "获取评论列表失败!";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					// Advanced after every successful load, so the next load-more asks
					// for the following number.
					mPageNo++;
					List<Map<String, String>> listResult = resInfo.getList("COMMON_LIST");
					pageNextNum = resInfo.getString("NEXT_PAGE");
					// An empty NEXT_PAGE marks the last page, so pull-up is switched off until a
					// later response reports another page.
					if (pageNextNum.equals("")) {
						mPullToRefreshListView
								.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
					}
					// Rows are taken when the result is non-empty, or when pageNum is not "1"; an
					// empty first page leaves the shown rows as they are.
					if ((listResult != null)
							&& ((listResult.size() != 0) || (!pageNum
									.equals("1")))) {
						// Only the load-more mode keeps the existing rows; a reload clears them
						// before the new page is copied in.
						if (!mPullOrUp.equals("00B")) {
							list.clear();
						}
						for (Map<String, String> map : listResult) {
							list.add(map);
						}
						adapter.notifyDataSetChanged();
					}
				} else {
					if(StringHelper.isNotBlank(msg)){
						showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
					}else{
						showToast(activity, "获取评论列表失败!", Constants.TOAST_TYPE.ALERT, 0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "获取评论列表失败!", Constants.TOAST_TYPE.ALERT, 0);
			} finally {
				if(progressDialog != null){ 
					progressDialog.dismiss();
				}
				// onPreExecute hides the empty view at the start of each load, and it comes back
				// here only when no rows remain.
				if (list.size() == 0) {// 没有数据时显示空数据提示
					mListViewNoDataLL.setVisibility(View.VISIBLE);
				}
				//listview停止刷新
				if (mPullToRefreshListView != null) {
					// Ends the pull spinner whether the load succeeded, failed or threw.
					mPullToRefreshListView.onRefreshComplete();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The identity check stops an older instance that is destroyed late from clearing the
		// reference to a newer list.
		if (activity2 == this) {
			activity2 = null;
		}
	}
}
