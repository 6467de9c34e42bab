/*
 * Shows a paged list of comments for one report, with pull-down to reload and pull-up to load the
 * next page. onCreate reads reportId and subType from the extras, and init sets up the
 * pull-to-refresh list, its adapter over the shared list and the top bar buttons. Every load runs
 * getCmtListAsync, whose behaviour depends on mPullOrUp and pageNum as set by the refresh listener
 * or onActivityResult: 00B advances the page before the request and appends the results, while 00A
 * replaces the list. The add button opens ReportCommentAddActivity for a result, and a successful
 * add resets paging and reloads from page one.
 */
package com.bribetor.androidnma.activitypl.report;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.adapter.ReportCommentListAdapter;
import com.bribetor.androidnma.client.ReportClient;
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
 * 评论列表
 */
public class ReportCommentListActivity extends BaseActivity {
	/**
	 * Request code for ReportCommentAddActivity; onActivityResult reloads only when this code
	 * comes back with RESULT_OK.
	 */
	public static final int REPORT_COMMENT_LIST = 1;	//添加评论请求码
	private ReportCommentListAdapter adapter;		//评论列表适配器
	
	private String id;								//编号
	private ReportClient client;					//服务器接口
	private Button topBtnBack,topBtnOpt;			//标题返回按钮，添加评论按钮
	private int TOTAL_PAGE;							//总页数
	/**
	 * This list backs the adapter directly, so it is changed in place and followed by
	 * notifyDataSetChanged rather than replaced.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String,String>>();	//评论列表数据
	private String msg;								//提示信息
	private String reportType = "";					//汇报类型
	private String mPullOrUp = "00A";				//00A：下拉刷新，00B：上拉加载
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏键盘
		this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.report_comment_list);
        
        activity = this;
        TOTAL_PAGE=0;
        client = new ReportClient();
        bundle = getIntent().getExtras();
        
        // The extras are kept in bundle and forwarded whole when the top back button reopens
        // ReportViewActivity.
        id = (String)bundle.get("reportId");
        reportType = (String)bundle.get("subType");
        
        if(StringHelper.isBlank(id)){
			showToast(activity, "参数传递错误!",Constants.TOAST_TYPE.ALERT, 0);
			finish();
		}else{
			init();
			//执行后台线程
			new getCmtListAsync().execute("");
		}
	}
	public void init() {
        //初始化标题
        initCommonTopBar("评论列表");
        
        // When the subtype is 00A, the add-comment button is hidden, so no comment can be added
        // from this screen.
        if(reportType.equals("00A")){
        	commonTopOptBtn.setVisibility(View.GONE);
        }
        //上下拉刷新列表
    	mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
    	//缺省页面初始化
        mListViewNoDataLL = (LinearLayout)findViewById(R.id.listview_nodata);
        // The no-data view starts hidden; the load task shows it again only when the list ends up
        // empty.
        mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
        mListViewNoDataLL.setVisibility(View.GONE);
    	//设置支持刷新
    	mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        
        adapter = new ReportCommentListAdapter(activity , list);
        
        mPullToRefreshListView.setAdapter(adapter);
        
        ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示  
        ILoadingLayout endLabels = mPullToRefreshListView.getLoadingLayoutProxy(false, true);  
        endLabels.setPullLabel("上拉加载更多...");// 刚上拉时，显示的提示
        //上下拉监听
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);

	            // Update the LastUpdatedLabel
	            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	            
	            // Pulling from the top restarts at page 1. Pulling from the bottom leaves pageNum
	            // as it is, and doInBackground adds one before requesting.
	            if (mPullToRefreshListView.getCurrentMode().name()
                        .equals("PULL_FROM_START")) {// 下拉刷新
	            	//点击下来将页面初始的页面改为第一页
		            	mPullOrUp = "00A";
		                //加载第一页数据
		                pageNum = "1";
	            } else {// 上拉加载
	            	mPullOrUp = "00B";
                }
                //执行刷新时获取服务端资料
                new getCmtListAsync().execute();
			}
		});
        
        commonTopBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The top back button reopens the report view with the same extras before
				// finishing, while the system back key only finishes.
				intent = new Intent(activity,ReportViewActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				
				setResult(RESULT_CANCELED);
				finish();
			}
		});
        
        commonTopOptBtn.setBackgroundResource(R.drawable.notice_comment_add_normal);
        commonTopOptBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The add screen opens on touch-down rather than on click, and returning false
				// leaves the touch event unconsumed.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					commonTopOptBtn.setBackgroundResource(R.drawable.notice_comment_add_pressed);
					
					intent = new Intent(activity,ReportCommentAddActivity.class);
					intent.putExtra("id", id);
					startActivityForResult(intent, REPORT_COMMENT_LIST);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					commonTopOptBtn.setBackgroundResource(R.drawable.notice_comment_add_normal);
				}
				return false;
			}
		});
    }
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a comment is added, the paging state and the list are reset, so the reload starts
		// clean at page 1 and replaces all shown items.
		if(resultCode==RESULT_OK && requestCode == REPORT_COMMENT_LIST){
			TOTAL_PAGE=0;
            mPullOrUp = "00A";
            pageNextNum = "";
            pageNum = "1";
            list.clear();
            if(adapter!=null){
            	adapter.notifyDataSetChanged();
            }
            new getCmtListAsync().execute("");
		}
    }
	
	/**
	 * 获取评论列表信息
	 *
	 */
	public class getCmtListAsync extends AsyncTask<String,Integer,Boolean> {
		@Override
		protected void onPreExecute() {
        	mListViewNoDataLL.setVisibility(View.GONE);//缺省页面隐藏
        	
            // A dialog is created only if none is open; onPostExecute sets the field back to null
            // so the next load gets a fresh one.
            if(progressDialog==null){
                progressDialog = CustomProgressDialog.show(activity, "", "正在加载数据，请稍候...",true);
            }
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				//增加页码
				if(mPullOrUp.equals("00B")){
					// For example, pageNum "2" becomes "3"; a non-numeric pageNum throws here and
					// is reported through msg as a load failure.
					pageNum = String.valueOf(Integer.parseInt(pageNum)+1);
				}
				//调用资料接口
				resInfo = client.getCommentList(id, pageNum);
				if(resInfo!=null&&resInfo.getSuccess()==0){
		                return true;
		            }
			} catch (Exception e) {
				e.printStackTrace();
				msg = "数据加载失败!";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try{
				if(result){
					 List<Map<String, String>> tmpList = resInfo.getList("COMMON_LIST");
			         //这段代码为下一页准备的
			         pageNextNum = resInfo.getString("NEXT_PAGE");
			         // An empty NEXT_PAGE means there are no more pages, so pull-up is switched
			         // off until a later response names a next page.
			         if(pageNextNum.equals("")){
			         	mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			         }else{
			        	mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			         }
			         // Only an empty first page counts as no data; an empty later page falls
			         // through to the append loop and adds nothing.
			         if(tmpList == null || (tmpList.size() == 0 && (pageNum.equals("1")))){
			        	 showToast(activity, "评论暂无数据!",Constants.TOAST_TYPE.ALERT, 0);
			         }else{
			        	//刷新page页面，当前页面设定为最后一页数据
			         	if(!mPullOrUp.equals("00B")){
			         		pageNum = "1";
			         	}
			         	
			        	 // On pull-down the adapter's list is cleared; this response's items are then added.
			        	 if(mPullOrUp.equals("00A")){
			        		 list.clear();
			        	 }
				         for (Map<String, String> map2 : tmpList) {
				        	 list.add(map2);
						 }
				         adapter.notifyDataSetChanged();
			         }
				}else if(StringHelper.isNotBlank(msg)){
					showToast(activity, msg ,Constants.TOAST_TYPE.ALERT, 0);
				}else{
					showToast(activity, "获取评论列表失败!",Constants.TOAST_TYPE.ALERT, 0);
				}
			}catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "获取评论列表失败!",Constants.TOAST_TYPE.ALERT, 0);
			}finally{
				//关闭进度条
				if(progressDialog!=null){
	                progressDialog.dismiss();
	                progressDialog = null;
				}
				// This runs on every outcome, so a failed first load also shows the no-data view,
				// and onRefreshComplete ends the pull indicator.
				if(list.size()==0){
					mListViewNoDataLL.setVisibility(View.VISIBLE);//缺省页面显示
				}
                mPullToRefreshListView.onRefreshComplete();
			}
		}
	}
}
