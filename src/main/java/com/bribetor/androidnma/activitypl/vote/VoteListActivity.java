/*
 * Shows a paged list of votes in one of three categories, picked with three tab buttons that set
 * type to "1", "2" or "3". Each tab press resets the paging state and starts a VoteAsync.
 * VoteAsync calls VoteClient.getJoinVote in the background, then replaces or appends rows in the
 * shared list and lets updateUI build or refresh the adapter. Pulling from the top reloads page 1.
 * Pulling from the bottom loads the page number the last response gave as NEXT_PAGE. Tapping a row
 * opens VoteViewActivity, and a RESULT_OK result reloads the first page.
 */
package com.bribetor.androidnma.activitypl.vote;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.VoteClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 投票列表（我发起的，我参与的，我可见的）
 * 
 */
public class VoteListActivity extends BaseActivity {
	private String comeFrom="AN";
	/**
	 * One client is kept for every request the activity makes.
	 */
	private VoteClient client=new VoteClient();
	private String type="1";//1发起;2参与;3可见
	private Button anButton;
	private Button bnButton;
	private Button cnButton;
	protected String voteID;
	/**
	 * The adapter is bound to this same list object, so rows are cleared and added in place and
	 * never replaced with a new list.
	 */
	private List<Map<String, String>> list=new ArrayList<Map<String,String>>();
	private Button searchButton;
	private Button btnBack;
	private SimpleAdapter adapter;	
	private LinearLayout listFootLayout;
	/**
	 * "00A" loads page 1 and replaces the rows; "00B" loads pageUpNum and appends to them.
	 */
	private String mPullOrUp = "00A";
	// 列表要刷新的当前页
	private String pageUpNum="2";
	/**
	 * Set only by a tab press, and cleared once VoteAsync has shown the progress dialog, so pull
	 * refreshes and result reloads run without a dialog.
	 */
	private boolean isDisplayLoadding=true;
	/**
	 * Counts requests since the last tab press and is incremented even when a request fails. After
	 * a tab press it goes 0 to 1 on the first request, so updateUI builds a new adapter; a pull-up
	 * makes it 2, and the existing adapter is only notified.
	 */
	private int TOTAL_PAGE = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Window features must be requested before setContentView.
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vote_list);
		activity = this;
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		activity = this;
		// 初始化控件
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		mListViewNoDataLL = (LinearLayout) findViewById(R.id.listview_nodata);
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		//配置按钮事件
		init();
		// The first proxy holds the header labels and the second the footer labels, so each pull
		// direction gets its own text.
		ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
		ILoadingLayout endLabels = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");
		startLabels.setPullLabel("松手刷新...");
		mListViewNoDataLL = (LinearLayout) findViewById(R.id.listview_nodata);
		mPullToRefreshListView.setEmptyView(mListViewNoDataLL);

		// Set a listener to be invoked when the list should be refreshed.
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Update the LastUpdatedLabel
						String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
										DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						// The current mode tells which end was pulled: the start reloads page 1,
						// and the end fetches the next page.
						if (mPullToRefreshListView.getCurrentMode().name().equals("PULL_FROM_START")) {
							mPullOrUp = "00A";
						} else {
							mPullOrUp = "00B";
						}
						// Do work to refresh the list here.
						new VoteAsync().execute("");
					}
				});		
	}
	private void init() {
		initCommonTopBar("投票");
		mPullToRefreshListView.setOnItemClickListener(onItemClickListener);
		anButton = (Button)findViewById(R.id.btn_padding);
		bnButton = (Button)findViewById(R.id.btn_sended);		
		cnButton = (Button)findViewById(R.id.btn_end);
		anButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomBtnPressed(1);
			}
		});
		bnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomBtnPressed(2);
			}
		});
		cnButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						bottomBtnPressed(3);
					}
				});
		bottomBtnPressed(1);		
	}
	/**
	 * 按钮样式改变，并重新加载对应类型的列表
	 */
	private void bottomBtnPressed(int tag) {
		// Only tab switches show the blocking progress dialog.
		this.isDisplayLoadding=true;
		if (tag == 1) {
			anButton.setBackgroundResource(R.drawable.common_btn_left_pressed);
			bnButton.setBackgroundResource(R.drawable.common_btn_middle_normal);
			cnButton.setBackgroundResource(R.drawable.common_btn_right_normal);
			anButton.setTextColor(getResources().getColor(R.color.white));
			bnButton.setTextColor(getResources().getColor(R.color.option_text_color));
			cnButton.setTextColor(getResources().getColor(R.color.option_text_color));
			anButton.setText("我发起的");
			bnButton.setText("我参与的");
			cnButton.setText("我可见的");
			anButton.setSingleLine(true);
			bnButton.setSingleLine(true);
			cnButton.setSingleLine(true);
			initCommonTopBar(getResources().getString(R.string.top_title_mail_an_list));
			type="1";
		} else if (tag == 2) {
			anButton.setBackgroundResource(R.drawable.common_btn_left_normal);
			bnButton.setBackgroundResource(R.drawable.common_btn_middle_pressed);
			cnButton.setBackgroundResource(R.drawable.common_btn_right_normal);
			anButton.setTextColor(getResources().getColor(R.color.option_text_color));
			bnButton.setTextColor(getResources().getColor(R.color.white));
			cnButton.setTextColor(getResources().getColor(R.color.option_text_color));
			anButton.setText("我发起的");
			bnButton.setText("我参与的");
			cnButton.setText("我可见的");
			initCommonTopBar(getResources().getString(R.string.top_title_mail_bn_list));
			type="2";
		} else if (tag == 3) {
			anButton.setBackgroundResource(R.drawable.common_btn_left_normal);
			bnButton.setBackgroundResource(R.drawable.common_btn_middle_normal);
			cnButton.setBackgroundResource(R.drawable.common_btn_right_pressed);
			anButton.setTextColor(getResources().getColor(R.color.option_text_color));
			bnButton.setTextColor(getResources().getColor(R.color.option_text_color));
			cnButton.setTextColor(getResources().getColor(R.color.white));
			initCommonTopBar(getResources().getString(R.string.top_title_mail_cn_list));
			type="3";
			anButton.setText("我发起的");
			bnButton.setText("我参与的");
			cnButton.setText("我可见的");
		}
		// Rows exist only after a successful load, which also creates the adapter, so notifying it
		// here is reached with an adapter present.
		if(list.size()>0){
			list.clear();
			adapter.notifyDataSetChanged();
		}
		// Resetting the counter makes the next successful load build a fresh adapter, and "00A"
		// makes it request page 1.
		TOTAL_PAGE=0;
		mPullOrUp="00A";
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
		new VoteAsync().execute("");
	}

	private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// Item positions run one ahead of list indexes, so position 1 maps to the first row.
			if(view!=listFootLayout){
				Map<String, String> map=list.get(pos-1);
				voteID=map.get("VOTE_ID");
				intent=new Intent();
				intent.setClass(VoteListActivity.this, VoteViewActivity.class);
				intent.putExtra("voteID", voteID);
				// onActivityResult does not check this request code and reloads on any RESULT_OK.
				startActivityForResult(intent, 1);
			}
		}
	};
	public class VoteAsync extends AsyncTask<String, Integer, Boolean> {
		private String msg="";
		/** 任务开始前： 1.弹出进度框 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hidden while loading; the finally block in onPostExecute shows it again if the list
			// is still empty.
			mListViewNoDataLL.setVisibility(View.GONE);
			if(isDisplayLoadding==true){
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
				progressDialog=CustomProgressDialog.show(activity, "", "正在获取数据,请稍候...", true);
				isDisplayLoadding=false;
			}
		}
		@Override
		protected Boolean doInBackground(String... params) {
			TOTAL_PAGE++;
			try {				
				if (mPullOrUp.equals("00A")) {
					// Both branches share the same type; only the page argument differs, "1" for a
					// refresh and pageUpNum for a pull-up.
					resInfo=client.getJoinVote(type,"1");
				}else {//上拉加载
					resInfo=client.getJoinVote(type,pageUpNum);
				}				
				// A success code of 0 counts as success; any other code, or a null response,
				// leaves a message for onPostExecute to show.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}else {
					msg=resInfo!=null?resInfo.getMsg():"获取数据失败";
				}
			} catch (Exception e) {
				msg=e.getMessage();
				e.printStackTrace();
			}
			return false;
		}

		/** 任务结束后的动作：1.关闭进度框，2.更新列表数据 */
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if(result){
					// This broadcast goes out after every successful load, whether the page
					// replaced or extended the list.
					Intent intent2 = new Intent("com.bribetor.REFRESH_APP_VIEW");
					sendBroadcast(intent2);
					// A refresh replaces the rows, while a pull-up keeps them and appends the new
					// page.
					if (mPullOrUp.equals("00A") && list.size() > 0) {
						list.clear();
					}
					list.addAll(resInfo.getList("VOTE_LIST"));
					//下一页的页码
					pageNextNum=resInfo.getString("NEXT_PAGE");
					//更新上拉加载时请求的页码
					pageUpNum=pageNextNum;
					updateUI();
					
				}else{					
					showToast(VoteListActivity.this.activity, msg,Constants.TOAST_TYPE.ALERT , 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(VoteListActivity.this.activity, e.getMessage(),Constants.TOAST_TYPE.ALERT , 0);
			}finally{
				//关闭进度框
				if(progressDialog!=null){
					progressDialog.dismiss();
				}	
				//无数据则显示空视图
				if(list.size()<1){		    					
	    			mListViewNoDataLL.setVisibility(View.VISIBLE);
	    		}
				//最后做更新标识
				mPullToRefreshListView.onRefreshComplete();
				// An empty NEXT_PAGE means there are no more pages, so only pull-from-start stays
				// enabled. Otherwise both ends can be pulled again.
				if (pageNextNum.equals("")) {
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				} else {
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				}
			}
		}
	}
	private void updateUI() {		
		// 首次加载失败后适配器尚未创建，此时也需创建
		if (TOTAL_PAGE == 1 || adapter == null) {
			adapter = new SimpleAdapter(this, 
					list,
					R.layout.list_item_simple_vote, 
					new String[] {"VOTE_SUBJECT","VOTE_SEND","CREATE_TIME"},
					new int[] { R.id.tv_title, R.id.tv_content,R.id.tv_desc });
			mPullToRefreshListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This reload keeps TOTAL_PAGE and isDisplayLoadding unchanged, so no dialog appears and
		// the existing adapter is only notified.
		if(resultCode==RESULT_OK){
			mPullOrUp="00A";
			new VoteAsync().execute("");
		}
	}
}
