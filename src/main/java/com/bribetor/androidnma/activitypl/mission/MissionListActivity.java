/*
 * Shows a paged, pull-to-refresh list of missions filtered by a type code, and lets the user
 * switch filter, search, open, create and batch-delete missions. Loads start from initTop, the
 * refresh listener or the search button; each resets or keeps the paging fields and then runs
 * GainMissionAsync, whose onPostExecute clears or extends mList, advances pageNum and picks the
 * list mode from NEXT_PAGE. forClick handles the top buttons, the popup menu and the bottom delete
 * bar. Deletion collects checked ids into mIds and mPosMap, and DeleteMissionAsync sends them and
 * removes the deleted rows from the shared mList. onActivityResult restores type and state from
 * the add, update and view screens and reloads.
 */
package com.bribetor.androidnma.activitypl.mission;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.adapter.MissionListAdapter;
import com.bribetor.androidnma.client.MissionClient;
import com.bribetor.androidnma.domain.MissionListInfo;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on BaseActivity for shared fields such as activity, intent, pageNum, pageNextNum,
 * resInfo, msg and progressDialog, which the handlers and both tasks read and write.
 */
public class MissionListActivity extends BaseActivity {

	public static final int REQUEST_ADD = 876543; // 新建任务
	public static final int REQUEST_UPDATE = 765432; // 更新未开始的任务
	public static final int REQUEST_VIEW = 987654; // 查看开始了的任务

	/**
	 * 任务类型
	 * 00A：我执行的  00B：我完成的  00C：我验收的  00D：共享任务
	 * 00E：我保存的  00G：我下达的
	 */
	private String mType = "00A";
	/**
	 * Not part of the list request; it is only forwarded to the add screen and restored from
	 * returned results.
	 */
	private String mState; // 0保存，1未完成，2已完成
	// 界面组件
	private LinearLayout mTopMyLL; // 上方我执行的和我完成的
	private Button mTopFinishedBtn; // 已完成
	private Button mTopUnfinishBtn; // 未完成
	private FrameLayout mCanversLayout; //遮罩层
	private View mPopView;
	private PopupWindow mPopupWindow;
	private ImageView mDelIV; // 删除多个
	private LinearLayout mBottomDelLL; // 底部全选 反选 删除 取消
	private EditText searchText; //查询内容
	private ImageButton searchClear; //清除
	private TextView searchOk; //查询
	private String searchStr; //保存用户输入的查询条件
	// 列表
	private MissionListAdapter mAdapter;
	/**
	 * Read in GainMissionAsync.onPostExecute: "00A" clears mList before the new page is appended,
	 * "00B" appends to what is already shown.
	 */
	private String mPullOrUp = "00A"; //00A:下拉刷新  00B:上拉加载更多
	/**
	 * Comma-separated ids the server reported as deleted; null before each delete and when nothing
	 * was reported deleted.
	 */
	private String mDelSuccessIds; // 删除成功的任务ID
	/**
	 * Incremented once per fetch and reset to 0 on each refresh; nothing else here reads it.
	 */
	private int TOTAL_PAGE = 0; // 已请求的页数
	/**
	 * Checked ids joined with a trailing comma, e.g. "a,c,".
	 */
	private String mIds;

	private MissionClient mClient = new MissionClient();
	/**
	 * One-shot flag: the next GainMissionAsync shows the progress dialog and clears it, so pull
	 * gestures, which never set it, load without a dialog.
	 */
	private boolean mIsShowLoading;
	/**
	 * The same instance is handed to the adapter, so every change here followed by
	 * notifyDataSetChanged shows up in the list.
	 */
	private ArrayList<MissionListInfo> mList = new ArrayList<MissionListInfo>();

	/**
	 * Maps each checked id to its index in mList when delete was pressed; DeleteMissionAsync uses
	 * these indexes to remove rows.
	 */
	private Map<String, Integer> mPosMap; // 保存选中ID的position

	/**
	 * Copied into each newly loaded row's bIfShow, so rows fetched while selecting also show a
	 * checkbox.
	 */
	private boolean mIsShow = false; // 要删除任务 -->是否显示CheckBox

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mission_list);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  //自动弹出的软件盘隐藏。
		// init must run before initTop, because initTop uses mDelIV, mBottomDelLL and the list
		// views that init looks up.
		activity = this;
		init();
		initTop();
	}

	private void init() {
		initCommonTopBar("");

		// Without a "type" extra the screen opens on "00A"; without "missionState" the state is
		// "1".
		mType = getIntent().getStringExtra("type") == null ? "00A" : getIntent()
				.getStringExtra("type");

		mState = getIntent().getStringExtra("missionState") == null ? "1" : 
			getIntent().getStringExtra("missionState");

		mTopMyLL = (LinearLayout) findViewById(R.id.mission_list_top_my_ll);

		mTopFinishedBtn = (Button) findViewById(R.id.mission_list_top_finished_btn);

		mTopUnfinishBtn = (Button) findViewById(R.id.mission_list_top_unfinished_btn);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		mListViewNoDataLL = (LinearLayout) findViewById(R.id.listview_nodata);
		
		/**如果模式设为Mode.BOTH，表示同时支持上拉下拉 */
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// GainMissionAsync hides this view before each fetch and shows it again when mList ends up
		// empty.
		mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
		// 设置PullRefreshListView下拉加载时的加载提示
		ILoadingLayout startLabels = mPullToRefreshListView
				.getLoadingLayoutProxy(true, false);
		ILoadingLayout endLabels = mPullToRefreshListView
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");
		startLabels.setPullLabel("松手刷新...");
		/* 为ListView设置Adapter */
		mAdapter = new MissionListAdapter(activity, mList);
		mPullToRefreshListView.setAdapter(mAdapter);

		/* 设置刷新监听器 */
		mPullToRefreshListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// 更新下拉刷新时显示的更新时间
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						// PULL_FROM_START means a pull-down: paging restarts at page 1 and the
						// list will be cleared; any other mode continues from the pageNum left by
						// the last successful load.
						if (mPullToRefreshListView.getCurrentMode().name()
								.equals("PULL_FROM_START")) {
							mPullOrUp = "00A"; // 下拉刷新
							TOTAL_PAGE = 0;
							pageNum = "1"; 
							pageNextNum = ""; //页码标识
						} else
							mPullOrUp = "00B"; // 00B：上拉加载更多

						new GainMissionAsync().execute();
					}
				});

		/* 设置Item监听器 */
		mPullToRefreshListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						try {
							// With one header row, tapping the first mission gives position 1,
							// which maps to index 0.
							MissionListInfo mli = mList.get(position - 1); // 减去列表头
							// 如果要删除任务事件
							if (mli.isbIfShow()) {
								mli.setbIfChecked(mli.isbIfChecked() ? false : true);
								mAdapter.notifyDataSetChanged();
							} else {
								// Missions in state "未开始" open in the editing screen with
								// REQUEST_UPDATE; every other state opens the view screen with
								// REQUEST_VIEW.
								if (mli.getState().equals("未开始"))
									intent = new Intent(activity,
											MissionAddActivity.class);
								else
									intent = new Intent(activity,
											MissionViewActivity.class);
								intent.putExtra("id", mli.getId());
								intent.putExtra("type", mType);
								intent.putExtra("missionState", mli.getState());
								intent.putExtra("mainMission",
										true);
								
								if (mli.getState().equals("未开始"))
									startActivityForResult(intent,
											MissionListActivity.REQUEST_UPDATE);
								else
									startActivityForResult(intent,
											MissionListActivity.REQUEST_VIEW);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		// Mask shown while the popup menu is open and hidden again by the dismiss listener below.
		mCanversLayout = (FrameLayout) findViewById(R.id.mission_list_canvers);
		mPopView = View.inflate(activity, R.layout.mission_list_pop, null);
		
		mPopupWindow = new PopupWindow(mPopView,
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);

		setBtnRight(R.drawable.skin_conversation_title_right_btn);
		// Each dismissal restores the title button image and hides the mask.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				setBtnRight(R.drawable.skin_conversation_title_right_btn);
				mCanversLayout.setVisibility(View.GONE);
			}
		});
		mDelIV = (ImageView) mPopView.findViewById(R.id.mission_list_pop_del_iv);

		commonTopOptBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Below API 11 the mask gets its background colour set explicitly before it is
				// shown; on newer versions it is only made visible.
				setPopWindow(mPopupWindow, commonTopOptBtn);
				if (Build.VERSION.SDK_INT < 11) {
					mCanversLayout.setBackgroundColor(getResources().getColor(
							R.color.common_zhezhao_color));
					mCanversLayout.setVisibility(View.VISIBLE);
				} else {
					mCanversLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		// 底部按钮
		mBottomDelLL = (LinearLayout) findViewById(R.id.common_bottom_del_ll);
		searchText=(EditText)findViewById(R.id.common_search_et);
		// Keeps the search button visible only while the field has text; tmp holds the text from
		// onTextChanged, which runs before afterTextChanged.
		searchText.addTextChangedListener(new TextWatcher(){
			CharSequence tmp;
			public void onTextChanged(CharSequence s, int start, int before,
					int count) 
			{
				tmp=s;
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) 
			{
				
			}
			
			public void afterTextChanged(Editable s) 
			{
				// searchOk is assigned further down in init, before the user can type, so it is
				// set whenever this runs.
				if(tmp.length()==0){
					searchOk.setVisibility(View.GONE);
				}else if(searchOk.getVisibility()==View.GONE){
					searchOk.setVisibility(View.VISIBLE);
				}				
			}
			
		});
		searchOk = (TextView) findViewById(R.id.common_search_tv);
		searchOk.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Blank input after trimming only shows a toast and sends no request.
				searchStr=searchText.getText().toString().trim();
				if(searchStr.equals("")){
					showToast(activity, "请输入查询条件!", Constants.TOAST_TYPE.ALERT, 1);
				}else{					
					InputMethodManager im = (InputMethodManager) searchText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
					// Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
					im.hideSoftInputFromWindow(MissionListActivity.this.getCurrentFocus().getWindowToken(), 2); //强制隐藏键盘				
					
					// Starts a fresh first-page load with a dialog; GainMissionAsync passes
					// searchStr, so the results are filtered by it.
					TOTAL_PAGE = 0;
					pageNum = "1"; 
					pageNextNum = ""; //页码标识
					mIsShowLoading = true;
					mPullOrUp = "00A";
					new GainMissionAsync().execute("");
				}
			}
		});
		
		searchClear = (ImageButton) findViewById(R.id.common_search_clear_ib);
		searchClear.setOnClickListener(new OnClickListener() {
			public void onClick(View v) 
			{
				// Clearing does not reload; the current rows stay until the next load, which will
				// then go out without a filter.
				searchStr="";
				searchText.setText("");
			}
		});
	}

	/**
	 * Click handler for the top buttons, popup items and bottom bar: the first switch maps the
	 * view id to a new filter or an action code, the second performs it. Ids not listed keep
	 * operType 0 and therefore reload; filters 00C, 00D and 00G keep the previous mState.
	 */
	public void forClick(View view) {
		int operType = 0; // 0：加载数据，1：新建，2：删除处理，3：底部按钮

		switch (view.getId()) {
		case R.id.mission_list_top_unfinished_btn: // 进行中
		case R.id.mission_list_pop_my_ll: // 我执行的
			mType = "00A";
			mState = "1";
			break;
		case R.id.mission_list_top_finished_btn: // 已完成
			mType = "00B";
			mState = "2";
			break;
		case R.id.mission_list_pop_check_ll: // 我验收的
			mType = "00C";
			break;
		case R.id.mission_list_pop_share_ll: // 共享任务
			mType = "00D";
			break;
		case R.id.mission_list_pop_save_ll: // 我保存的
			mType = "00E";
			mState = "0";
			break;
		case R.id.mission_list_pop_new_ll:
			operType = 1;
			break;
		case R.id.mission_list_pop_assign_ll: // 我下达的
			mType = "00G";
			break;
		case R.id.mission_list_pop_del_ll: // 要删除任务
			operType = 2;
			break;
		case R.id.common_bottom_del_all:
		case R.id.common_bottom_del_reverse:
		case R.id.common_bottom_del_del:
		case R.id.common_bottom_del_cancel:
			operType = 3;
			break;
		}

		switch (operType) {
		case 0: // 加载数据
			// Switching filter drops any search text so the new list is unfiltered.
			searchStr=""; //载入列表始,清空查询条件
			searchText.setText("");
			// Only "00E" keeps the delete icon; every other type also leaves selection mode and
			// hides the bottom bar.
			if(mType.equals("00E")){
				mDelIV.setVisibility(View.VISIBLE);
			}else{
				mIsShow = false;
				mDelIV.setVisibility(View.INVISIBLE);
				mBottomDelLL.setVisibility(View.GONE);
			}
			mPopupWindow.dismiss();
			initTop();
			break;
		case 1: // 新建任务
			mPopupWindow.dismiss();

			intent = new Intent(activity, MissionAddActivity.class);
			intent.putExtra("type", mType);
			intent.putExtra("missionState", mState);
			intent.putExtra("bIfShowTop", true);
			startActivityForResult(intent, MissionListActivity.REQUEST_ADD);

			break;
		case 2: // 要删除任务
			mPopupWindow.dismiss();
			// initTop makes mDelIV visible only for "00E", so selection mode can only be toggled
			// for saved missions.
			if (mDelIV.getVisibility() != View.INVISIBLE) { // 为暂存任务，才有此功能
				// Turning selection off here hides the checkboxes but keeps the checked flags;
				// turning it on only happens when the list has rows.
				if (mBottomDelLL.getVisibility() == View.VISIBLE) {
					mBottomDelLL.setVisibility(View.GONE);
					if (mList.size() > 0) {
						for (MissionListInfo mli : mList) {
							mli.setbIfShow(false);
						}
						mIsShow = false;
					}
				} else {
					if (mList.size() > 0) {
						for (MissionListInfo mli : mList) {
							mli.setbIfShow(true);
						}
						mBottomDelLL.setVisibility(View.VISIBLE);
						mIsShow = true;
					}
				}
				mAdapter.notifyDataSetChanged();
			}
			break;
		case 3: // 底部按钮
			switch (view.getId()) {
			case R.id.common_bottom_del_all: // 全选
				if (mList.size() > 0) {
					mAdapter.checkAll();
				}
				break;
			case R.id.common_bottom_del_reverse: // 反选
				if (mList.size() > 0) {
					mAdapter.reverse();
				}
				break;
			case R.id.common_bottom_del_del: // 删除
				// Example: rows 0 and 2 checked with ids "a" and "c" give mIds "a,c," and mPosMap
				// {a=0, c=2}, in ascending index order.
				mIds = "";
				mPosMap = new HashMap<String, Integer>();
				int size = mList.size();
				for (int i = 0; i < size; i++) {
					if (mList.get(i).isbIfChecked()) { // 要删除的ID
						mPosMap.put(mList.get(i).getId(), i);
						mIds += mList.get(i).getId() + ",";
					}
				}

				// The delete request only starts after the left button of the confirmation dialog
				// is pressed.
				if (mPosMap.size() > 0) { // 要删除的记录数大于0才有意义
					final AlertDialog dialog = new AlertDialog(
							activity);
					dialog.setTitle("任务删除确认")
							.setIcon(R.drawable.common_tips)
							.setMsg("你确认要删除吗?").setLeftBtnText("确定")
							.setRightBtnText("取消")
							.setLeftBtnListener(new OnClickListener() {
								public void onClick(View v) {
									new DeleteMissionAsync().execute("");
									dialog.dismiss();
								}
							})
							.setRightBtnListener(new OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
				} else {
					showToast(activity, "请选择要删除的任务!",
							Constants.TOAST_TYPE.INFO, 1);
				}
				break;
			case R.id.common_bottom_del_cancel: // 取消
				try {
					// Cancel clears both the checkbox visibility and the checked flag on every
					// row, unlike toggling via the popup.
					for (MissionListInfo mli : mList) {
						mli.setbIfShow(false);
						mli.setbIfChecked(false);
					}
					mAdapter.notifyDataSetChanged();
					mIsShow = false;
					mBottomDelLL.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
					mIsShow = false;
					mBottomDelLL.setVisibility(View.GONE);
				}
				break;
			}
			break;

		}

	}

	private void initTop() {

		mDelIV.setVisibility(View.INVISIBLE);

		if (mType.equals("00A")) {
			mTopMyLL.setVisibility(View.VISIBLE);
			commonTopTitleTV.setVisibility(View.GONE);

			mTopUnfinishBtn
					.setBackgroundResource(R.drawable.common_btn_left_pressed);
			mTopUnfinishBtn.setTextColor(getResources().getColor(R.color.white));

			mTopFinishedBtn
					.setBackgroundResource(R.drawable.common_btn_right_normal);
			mTopFinishedBtn
					.setTextColor(getResources().getColor(R.color.option_text_color));

			mBottomDelLL.setVisibility(View.GONE);

		} else if (mType.equals("00B")) {
			mTopMyLL.setVisibility(View.VISIBLE);
			commonTopTitleTV.setVisibility(View.GONE);

			mTopUnfinishBtn
					.setBackgroundResource(R.drawable.common_btn_left_normal);
			mTopUnfinishBtn
					.setTextColor(getResources().getColor(R.color.option_text_color));

			mTopFinishedBtn
					.setBackgroundResource(R.drawable.common_btn_right_pressed);
			mTopFinishedBtn.setTextColor(getResources().getColor(R.color.white));

			mBottomDelLL.setVisibility(View.GONE);
		} else {
			mTopMyLL.setVisibility(View.GONE);
			commonTopTitleTV.setVisibility(View.VISIBLE);

			if (mType.equals("00C")) {
				commonTopTitleTV.setText("我验收的");
				mBottomDelLL.setVisibility(View.GONE);

			} else if (mType.equals("00D")) {
				commonTopTitleTV.setText("共享任务");
				mBottomDelLL.setVisibility(View.GONE);

			} else if (mType.equals("00E")) { // 如果是暂存任务，可以直接删除，多条删除
				mDelIV.setVisibility(View.VISIBLE);
				commonTopTitleTV.setText("暂存任务");
			} else if (mType.equals("00G")) {
				commonTopTitleTV.setText("我分配的");
				mBottomDelLL.setVisibility(View.GONE);
			}
		}
		mIsShowLoading = true;
		mPullOrUp = "00A";
		TOTAL_PAGE = 0;
		pageNum = "1"; 
		pageNextNum = ""; //页码标识
		new GainMissionAsync().execute("");
	}

	/** 删除任务 start :************************************************************************** */
	private class DeleteMissionAsync extends AsyncTask<String, Integer, Boolean> {

		protected void onPreExecute() 
		{
			progressDialog = CustomProgressDialog.show(activity, "", "正在提交数据,请稍候...", true);
		}

		protected Boolean doInBackground(String... params) {
			boolean result = false;
			// Shared fields are reset first so a message or id list from an earlier request cannot
			// leak into this result.
			resInfo = null;
			msg = "";
			mDelSuccessIds = null;
			try {
				resInfo = mClient.delMission(mIds);
				// Success code 0 means every selected id was deleted, so the full mIds becomes the
				// deleted list.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					mDelSuccessIds = mIds;
					result = true;
				} else {
					if (resInfo != null)
						msg = resInfo.getMsg();
					// With no server message the delete counts as a plain failure and
					// mDelSuccessIds stays null; with a message, TASK_DELETED_IDS is read as the
					// partial list.
					if(msg.equals(""))
						msg = "任务删除失败!";
					else
						mDelSuccessIds = resInfo.getString("TASK_DELETED_IDS");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "删除失败!";
			}
			return result;
		}

		protected void onPostExecute(Boolean result) {
			String[] arrId = null;
			try {
				if (result) {
					// String.split drops trailing empty strings, so "a,c," gives ["a", "c"].
					arrId = mDelSuccessIds.split(",");
					int i = 0;
					for (String id : arrId) {
						// Ids arrive in ascending index order and each removal shifts later rows
						// up by one, so i removals are subtracted: indexes 0 and 2 remove 0, then
						// 2 - 1 = 1.
						int pos = mPosMap.get(id);
						mList.remove(pos - i);

						i++;
					}
					mAdapter.notifyDataSetChanged();
					showToast(activity, "删除任务成功!",
							Constants.TOAST_TYPE.INFO, 1);
				} else {
					// Without a response or a partial id list only the message is shown and mList
					// is left as it was.
					if (resInfo == null || mDelSuccessIds == null)
						showToast(activity, msg, Constants.TOAST_TYPE.INFO, 1);
					else {
						arrId = mDelSuccessIds.split(",");
						for (String id : arrId) {
							mList.remove(mPosMap.get(id));
						}
						mAdapter.notifyDataSetChanged();

						// Reports how many were selected (mPosMap size) against how many the
						// server deleted.
						msg = "总共删除任务 " + mPosMap.size() + " 条，成功删除任务 " + arrId.length + " 条";
						showToast(activity, msg, Constants.TOAST_TYPE.INFO, 1);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "删除任务失败!", Constants.TOAST_TYPE.INFO, 1);
			} finally {
				// Runs on every outcome, so the "submitting" dialog never stays open.
				if (progressDialog != null)
					progressDialog.dismiss();

				if (arrId != null && arrId.length > 0) {
					View v = View.inflate(activity, R.layout.mission_list_pop,
							null);
					v.findViewById(R.id.mission_list_pop_save_ll)
							.performClick();
				}
			}
		}
	}
	/** end============================================================================ */

	/** 上拉加载更多， start:********************************************************************** */
	private class GainMissionAsync extends
			AsyncTask<String, Integer, Boolean> {

		/**
		 * The dialog only appears when mIsShowLoading was set, i.e. for loads from initTop and the
		 * search button.
		 */
		protected void onPreExecute() {
			mListViewNoDataLL.setVisibility(View.GONE);
			if (mIsShowLoading) {
				progressDialog = CustomProgressDialog.show(
						activity, "", "正在加载数据,请稍候...",
						true);
				mIsShowLoading = false;
			}
		}

		protected Boolean doInBackground(String... params) {
			boolean result = false;
			TOTAL_PAGE++;
			try {
				// Requests page pageNum of mType filtered by searchStr; on the first load from
				// onCreate searchStr has not been assigned yet and is still null.
				resInfo = mClient.getMissionList(mType, searchStr, pageNum);
				if (resInfo != null && resInfo.getSuccess() == 0)
					result = true;
			} catch (Exception e) {
				e.printStackTrace();
				msg = "数据加载失败!";
			}
			return result;
		}

		protected void onPostExecute(Boolean result) {

			try {
				if (result) {
					List<Map<String, String>> tmpList = resInfo
							.getList("MISSION_LIST");

					// An empty NEXT_PAGE marks the last page; the finally block uses it to choose
					// the list mode.
					pageNextNum = resInfo.getString("NEXT_PAGE"); // 获取页码标识：是否还有下一页
					// pageNum moves only after a successful load, e.g. "1" becomes "2", so the
					// next pull-up asks for page 2.
					pageNum = String.valueOf(Integer.parseInt(pageNum) + 1);
					if (mPullOrUp.equals("00A")) // 下拉刷新
						mList.clear();

					for (Map<String, String> resMap : tmpList) {
						String id = resMap.get("TASK_ID");
						String title = resMap.get("TASK_TITLE");
						String percent = resMap.get("PERCENTAGE");
						// A blank percentage is shown as "0".
						percent = (StringHelper.isBlank(percent) ? "0"
								: percent);
						String priority = resMap.get("PRIORITY");
						String state = resMap.get("MISSION_STATE");
						String startTime = resMap.get("START_TIME");
						String endTime = resMap.get("END_TIME");

						MissionListInfo mli = new MissionListInfo();
						mli.setId(id);
						mli.setTitle(title);
						mli.setProcess(percent);
						mli.setPriority(priority);
						mli.setState(state);
						mli.setStartTime(startTime);
						mli.setEndTime(endTime);
						mli.setbIfShow(mIsShow); // 为true说明正在选择 是否要删除任务事件

						mList.add(mli);
					}
					// The adapter shows the same mList instance that forClick and the
					// delete task read.
					mAdapter.notifyDataSetChanged();
				} else {
					// Message order: the server's message, then the exception message set in
					// doInBackground, then a generic text.
					if (resInfo != null
							&& StringHelper.isNotBlank(resInfo.getMsg())) {
						msg = resInfo.getMsg();
					} else if (StringHelper.isBlank(msg))
						msg = "获取列表失败!";

					showToast(activity, msg, Constants.TOAST_TYPE.ALERT, 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "获取列表失败!",
						Constants.TOAST_TYPE.ALERT, 1);
			} finally {
				if (progressDialog != null)
					progressDialog.dismiss();

				// Ends the pull animation whether the load succeeded or not.
				mPullToRefreshListView.onRefreshComplete();

				// After a failed first-page load pageNextNum is still the "" set by the reset, so
				// only pull-down stays enabled; otherwise pull-up is allowed while another page
				// exists.
				if (pageNextNum.equals(""))
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START); // 下拉刷新
				else
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH); // 上下都可刷新

				// The empty view hidden in onPreExecute comes back only when no rows remain.
				if (mList.size() < 1) {
					mListViewNoDataLL.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/** end:======================================================================= */

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK from any of the three screens reads type and state from the returned data and
		// reloads from page 1 via initTop.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_ADD: // 跳转自新建任务时，用户增加新任务
			case REQUEST_UPDATE: // 更新任务时
			case REQUEST_VIEW: // 查看任务时
				mType = data.getStringExtra("type");
				mState = data.getStringExtra("missionState");
				initTop();
				break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			// A cancelled view screen reloads only when it returned data carrying type and state;
			// other cancellations leave the list as is.
			switch (requestCode) {
			case REQUEST_VIEW:
				if (data != null) {
					mType = data.getStringExtra("type");
					mState = data.getStringExtra("missionState");
					initTop();
				}
				break;
			}
		}
	}
}
