/*
 * Shows a paged, pull-to-refresh list of meetings that match a search text passed in by the
 * launching screen, and lets the user run new searches and open a meeting's details. Each load
 * runs MeetSearchDataAsy, which asks MeetingClient for the page named by the inherited pageNum.
 * Back on the UI thread it appends rows to meetData, advances pageNum and stores the next-page
 * marker that decides whether pulling up can load more. The search button, a pull from the top and
 * a result from the detail screen each clear the list and restart paging before loading again.
 */
package com.bribetor.androidnma.activitypl.meeting;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.MeetingClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.ConfigurationHelper;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会议模块：会议查询，会议查询界面；
 */
public class MeetingSearchActivity extends BaseActivity {
	
    private TextView searchOk;
	private EditText searchText;
	public int pageSize = Integer.parseInt(ConfigurationHelper.getPropertyByStr("list.pagesize"));//每页显示的记录数
	private MeetingClient client = new MeetingClient();
	private String search;// 查询条件
	/**
	 * Chooses which code goes into typeSearch; a missing "typeSearch" extra counts as true.
	 */
	private boolean type;//总办会 并 部门会
	private String typeSearch;// 查询条件
	private int CUR_PAGE = 0;// 当前页
	private int TOTAL_PAGE = 0;
	private Boolean bIfFirst = true;
	/**
	 * Backing list of the adapter, created once in initView; every reload clears and refills this
	 * same list so the adapter sees the changes.
	 */
	private List<Map<String, Object>> meetData;
	/**
	 * Raw rows of the most recently loaded page, before they are turned into display rows.
	 */
	private List<Map<String, String>> meetList ;
    private SimpleAdapter mAdapter;
    /**
     * Request code used both to start the detail screen and to recognise its result in
     * onActivityResult.
     */
    private final int REQUEST_SEARCH = 3234;
	/**
	 * isWeek, isDate and isTaday are only kept here and handed back unchanged by back(); the int
	 * ones default to -1 when absent.
	 */
	private int isWeek;
	private String isDate;
	private int isTaday;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_search);
		
		activity = this;
		search = this.getIntent().getStringExtra("SEARCH");// 查询条件 
		type = this.getIntent().getBooleanExtra("typeSearch", true);// 总办会目标部门
		isWeek = this.getIntent().getIntExtra("isWeek", -1); // 回退时查询条件带出
		isDate = this.getIntent().getStringExtra("isDate");  // 回退时查询条件带出
		isTaday = this.getIntent().getIntExtra("isTaday", -1); // 回退时查询条件带出
		// typeSearch is sent as the third argument of every getSearchList call.
		if (type) {
			typeSearch = "00B";
		} else {
			typeSearch = "00A";
		}       
	    // Without a SEARCH extra the screen ends before any view is set up or any load starts.
	    if (search == null) {
	    	showToast(activity, "参数传递错误！", Constants.TOAST_TYPE.ALERT, 1);
			finish();
		}else{
			initView();// 初始化页面
			new MeetSearchDataAsy().execute("");
		}
	}
	
	/**
	  * 初始化页面控件
	 */
	private void initView(){
		initCommonTopBar("会议管理");
		((Button)findViewById(R.id.common_top_panel_right_btn)).setVisibility(View.GONE);
		((Button)findViewById(R.id.common_top_panel_left_btn)).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				back();
			}							
		});
		searchText = (EditText) findViewById(R.id.common_search_et);
	    searchText.setText(search);
		searchOk = (TextView) findViewById(R.id.common_search_tv);
		searchOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emptiness is checked before trimming, so text made only of spaces passes and is
				// searched as an empty string.
				if (searchText.getText().toString().equals("")){
					showToast(activity, "请输入查询条件!", Constants.TOAST_TYPE.ALERT, 1);
				}
				else{
					search = searchText.getText().toString().trim();
					pageNum = "1";
					// Zero makes the next load show the progress dialog and build a fresh adapter.
					TOTAL_PAGE=0;
					pageNextNum = "";
					// Old rows are removed before the task starts so results of two searches are
					// never mixed.
					meetData.clear();
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					new MeetSearchDataAsy().execute("");
					
					InputMethodManager im = (InputMethodManager) searchText.getContext() .getSystemService(Context.INPUT_METHOD_SERVICE);
			        im.hideSoftInputFromWindow(MeetingSearchActivity.this.getCurrentFocus().getWindowToken(),
			                InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});	
		
		// Created after the search listener is registered; that listener only reads the list when
		// clicked, which is later.
		meetData = new ArrayList<Map<String,Object>>();
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// Uses position as the list index directly; it is replaced after the first successful load
		// by the listener that subtracts one.
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String meetingId = (String)meetData.get(position).get("MEETING_ID");
				intent = new Intent(activity, MeetingViewActivity.class);
				intent.putExtra("meetingId",meetingId);
				intent.putExtra("ifSearch",true);
				intent.putExtra("search",search);
				activity.startActivityForResult(intent,REQUEST_SEARCH);
			}
		});
		
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Only a pull from the top restarts at page 1; TOTAL_PAGE is kept, so the existing
				// adapter is reused and no dialog shows. A pull from the bottom fetches pageNum as
				// the previous load left it.
				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					pageNum = "1";
					pageNextNum = "";
					meetData.clear();
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
				// Do work to refresh the list here.
				new MeetSearchDataAsy().execute();
			}  
		});
		
	}
	
	/**
	  * 页面返回刷新数据：用于会议查看返回后，列表刷新
	  * @param requestCode
	  * @param resultCode
	  * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,  
	        Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		// Only RESULT_OK for REQUEST_SEARCH with data reloads; the search text returned by the
		// detail screen replaces the current one and paging restarts.
		switch (resultCode) {
		case RESULT_OK:
			if (requestCode == REQUEST_SEARCH && data != null) {
				search = data.getStringExtra("search");
				pageNum = "1";
				TOTAL_PAGE=0;
				pageNextNum = "";
				meetData.clear();
				mAdapter.notifyDataSetChanged();
				new MeetSearchDataAsy().execute("");
			}
			break;
		default:
			break;
		}
	} 
		
	//获取list数据
	private class MeetSearchDataAsy extends AsyncTask<String, Integer, Boolean>{

		/**
		 * Starts empty for each task, so a failure message is never carried over from an earlier
		 * load.
		 */
		private String msg ="";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog appears only for the first load after a reset, not for further pages or
			// pull-to-refresh.
			if (TOTAL_PAGE == 0) {
				progressDialog = CustomProgressDialog.show(activity, "",
						"正在获取会议列表中,请稍候...");
			}
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Runs off the UI thread and writes the inherited resInfo, which onPostExecute then
			// reads. Success means a non-null response with getSuccess() equal to 0; a thrown
			// exception yields false.
			Boolean result = false;
			try {
				resInfo = client.getSearchList(pageNum,search,typeSearch);// 总办会或部门会(包括会议查询、已办查询)
				if (resInfo != null && resInfo.getSuccess() == 0) {
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					// Unchecked cast of the response list to rows of string values.
					meetList = (List<Map<String, String>>) resInfo.getList("MEET_LIST");
					pageNextNum = resInfo.getString("NEXT_PAGE");//获取下页页码
					// For example "1" becomes "2", so the next load asks for the following page.
					pageNum = String.valueOf(Integer.parseInt(pageNum) + 1); 
					String Meet_id="";   	
				    int Meet_join=0;
				    String Meet_title="";     
			    	String Meet_date="";    	
			    	String Meet_room=""; 
			    	String Meet_proposer=""; 
			    	for (Map<String, String> m:meetList){
				    	Meet_id =m.get("MEETING_ID").toString();
				    	// "ok" selects the joined drawable and any other value the not-joined one;
				    	// the row stores the drawable's resource id as an Integer.
				    	Meet_join = m.get("IS_USER_SELF").toString().equals("ok")?R.drawable.meeting_list_item_join:R.drawable.meeting_list_item_no_join;
				    	Meet_title =m.get("MEET_TITLE").toString();    	
			    	    // With start 09:00 and end 10:00 this reads "时间:" + date + "   09:00 ~
			    	    // 10:00".
			    	    Meet_date ="时间:"+m.get("MEET_DATE")+"   "+ m.get("MEET_START_TIME")+" ~ "+m.get("MEET_END_TIME");    
		 	    	    Meet_room ="会议室:"+m.get("M_ROOM_NAME");
		 	    	    Meet_proposer ="申请人:"+m.get("APPLY_PERSON");
	                    Map<String, Object> items = new HashMap<String,Object>();	                      
                        items.put("MEETING_ID", Meet_id);
                        items.put("IS_USER_SELF", Meet_join);
		                items.put("MEET_TITLE", Meet_title);
                        items.put("MEET_DATE",Meet_date);
                        items.put("M_ROOM_NAME",Meet_room);
                        items.put("APPLY_PERSON",Meet_proposer);
                        meetData.add(items);
			    	    }
			    	
                    // Counts successful requests since the last reset. A value of 1 marks the
                    // first, which creates the adapter.
                    TOTAL_PAGE++;
                    // The first successful request binds a new adapter to meetData. Later pages are appended
                    // to that same list, so notifying is enough.
                    if (TOTAL_PAGE == 1) {
						//创建适配器
						mAdapter = new SimpleAdapter(activity, meetData,
								R.layout.meeting_list_item,
								new String[] { "IS_USER_SELF", "MEET_TITLE", "MEET_DATE",
										"M_ROOM_NAME","APPLY_PERSON","MEETING_ID"},
                                new int[] {     R.id.meeting_list_item_meet_join , R.id.meeting_list_item_meet_title, R.id.meeting_list_item_meet_date,
										R.id.meeting_list_item_meet_room,R.id.meeting_list_item_meet_proposer,R.id.meeting_list_item_meet_id});
						//添加并且显示
						mPullToRefreshListView.setAdapter(mAdapter);
						
						
					} else {
						//更新数据
						mAdapter.notifyDataSetChanged();
			
					}
								
					
                    // Subtracts one from the clicked position, so position 1 opens the meeting in
                    // meetData at index 0.
                    mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    					@Override
    					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    						String meetingId = (String)meetData.get(position-1).get("MEETING_ID");
    						intent = new Intent(activity, MeetingViewActivity.class);
    						intent.putExtra("meetingId",meetingId);
    						intent.putExtra("ifSearch",true);
    						intent.putExtra("search",search);
    						activity.startActivityForResult(intent,REQUEST_SEARCH);
    					}
    				});
				}
				else {
					// A non-blank message from the server takes precedence over the default text.
					if (resInfo != null && StringHelper.isNotBlank(resInfo.getMsg())) {
						msg = resInfo.getMsg();
					}
					if (StringHelper.isBlank(msg)) {
						msg = "会议查询失败!";
					}
					showToast(activity, msg, Constants.TOAST_TYPE.ALERT, 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "会议查询失败!", Constants.TOAST_TYPE.ALERT, 1);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				mPullToRefreshListView.onRefreshComplete();//停止刷新操作
				// Runs after success or failure; an empty next-page marker allows only pulling
				// from the top, otherwise both directions. On failure the previous marker is kept.
				if (pageNextNum.equals("")) {
					// 不能继续刷新
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				} else {
					// 正常刷新
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				}
			}

		}

	}

	// 返回上层活动界面
	public void back() {
		// Returns the date filters received in onCreate so the parent can restore its query.
		intent = new Intent();
		intent.putExtra("isWeek", isWeek);// 将查询天的状态等带回父页面
		intent.putExtra("isDate", isDate);
		intent.putExtra("isTaday", isTaday);
		setResult(RESULT_OK, intent);
		finish();
	}
	/**
	 * The parent's back handling is skipped so the result is always set before finishing.
	 */
	@Override
    public void onBackPressed() {
		//不执行父类点击事件
		back();
    }

	
}
