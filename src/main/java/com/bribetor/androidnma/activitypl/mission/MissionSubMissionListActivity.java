/*
 * Lists the sub-missions of the parent mission named by the "id" extra and lets the user open one
 * or add a new one. onCreate copies the type, state and submit-permission extras into statics. If
 * the parent id is blank it closes at once; otherwise it calls init. init decides whether the add
 * button shows, wires up refresh and starts the first load. Each load fetches MISSION_LIST for the
 * parent, replaces mList, and installs a new adapter and item-click listener. Leaving by the back
 * button or the back key clears the statics; leaving through the add button keeps them.
 */
package com.bribetor.androidnma.activitypl.mission;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.adapter.MissionListAdapter;
import com.bribetor.androidnma.client.MissionClient;
import com.bribetor.androidnma.domain.MissionListInfo;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 说明: 子任务列表
 */
public class MissionSubMissionListActivity extends BaseActivity {
	private Button editButton;
	private ListView listView;
	private ArrayList<MissionListInfo> mList = new ArrayList<MissionListInfo>();
	private MissionListAdapter mAdapter;
	private MissionClient client = new MissionClient();
	/**
	 * This field hides any inherited msg. The task writes it on an exception, and onPostExecute
	 * shows it in place of the generic failure text.
	 */
	private String msg;
	private String mParentId;
	private String mType;
	private String mState;
	private final int CREATE_SUB_MISSION_FLAG = 0;
	/**
	 * These hold this launch's raw extras. They are copied into the statics only when non-empty,
	 * so an empty extra keeps the earlier value.
	 */
	private String typeMian = "";
	private String missionStateMaString = "";
	private String mPullOrUp = "00A";
	/**
	 * These statics outlive this instance. A later instance opened without type, state or
	 * permission extras reuses the earlier values. The top back button and the system back key
	 * clear them.
	 */
	private static String typeMainMission = "";
	private static String missionStateMain = "";
	private static boolean bCanSubmit = false;
	private static boolean canSubmit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.mission_in_evidence);
		activity = this;
		mParentId = this.getIntent().getStringExtra("id");
		typeMian = this.getIntent().getStringExtra("type");
		missionStateMaString = this.getIntent().getStringExtra("missionState");
		// Defaults to false when the extra is absent; the hasExtra check below decides whether
		// bCanSubmit takes it.
		canSubmit = this.getIntent().getBooleanExtra("bCanSubmitProgress", false);
		if (!TextUtils.isEmpty(typeMian)) {
			typeMainMission = typeMian;
		}
		if (!TextUtils.isEmpty(missionStateMaString)) {
			missionStateMain = missionStateMaString;
		}
		// A permission extra, true or false, overwrites; without one (reopened after adding a
		// sub-mission) the earlier value is kept.
		if(this.getIntent().hasExtra("bCanSubmitProgress")){
			bCanSubmit = canSubmit;
		}
		// With no parent id there is nothing to load, so init is skipped and the screen closes
		// after the toast.
		if (StringHelper.isBlank(mParentId)) {
			showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.INFO, 1);
			this.finish();
		} else {
			init();
		}
	}

	public void init() {
		initCommonTopBar("子任务列表");
		commonTopOptBtn.setBackgroundResource(R.drawable.report_add_normal);
		commonTopBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The statics are cleared only on this path and on the back key. The add button
				// below finishes without clearing them.
				typeMainMission = "";
				missionStateMain = "";
				bCanSubmit = false;
				activity.finish();
			}
		});
		// The add button shows only when the type is 00A, the state is 1 and bCanSubmit is true.
		// Type 00A with state 2 hides it, and so does either value being empty.
		if (!TextUtils.isEmpty(typeMainMission) && !TextUtils.isEmpty(missionStateMain)){
			if (typeMainMission.equals("00A")&&missionStateMain.equals("1") && bCanSubmit) {
				commonTopOptBtn.setVisibility(View.VISIBLE);
			} else {
				commonTopOptBtn.setVisibility(View.GONE);
			}
		}else{
			commonTopOptBtn.setVisibility(View.GONE);
		}
		commonTopOptBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the add screen as a new sub-mission of mParentId, with an empty id, type
				// 00A and state 1. It uses startActivity, not startActivityForResult, and then
				// finishes this list with the statics still set.
				intent = new Intent(activity, MissionAddActivity.class);
				intent.putExtra("parentId", mParentId);
				intent.putExtra("id", "");
				intent.putExtra("type", "00A");
				intent.putExtra("missionState", "1");
				intent.putExtra("BifSub", true);
				startActivity(intent);
				activity.finish();
			}
		});

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		mListViewNoDataLL = (LinearLayout) findViewById(R.id.listview_nodata);
		mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
		mPullToRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel("松手刷新...");
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull from the top resets pageNum, but the request in this class sends only
				// mParentId.
				if (mPullToRefreshListView.getCurrentMode().name().equals("PULL_FROM_START")) {
					// 当前列表模式为下拉,页码设置成初始值
					mPullOrUp = "00A";
					pageNum = "1";
				} else {
					// 上拉
					mPullOrUp = "00B";
				}
				new getSubMissionListAsync().execute();
			}
		});
		// The first load starts only after the list and its listener are wired up.
		new getSubMissionListAsync().execute("");
	}

	public class getSubMissionListAsync extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			mListViewNoDataLL.setVisibility(View.GONE);
			// The dialog shows on every load, pull refreshes included.
			progressDialog = CustomProgressDialog.show(activity, "", "正在加载数据,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// A null response or a non-zero success code returns false.
				resInfo = client.getMissionSubList(mParentId);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// msg is not reset later, so any later failure also shows this text.
				msg = "获取数据失败!";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					List<Map<String, String>> tmpList = resInfo.getList("MISSION_LIST");
					// Each load replaces the whole list.
					mList.clear();
					for (Map<String, String> resMap : tmpList) {
						String id = resMap.get("TASK_ID");
						String title = resMap.get("TASK_TITLE");
						String percent = resMap.get("PERCENTAGE");
						// A blank or missing percentage shows as 0.
						if (StringHelper.isBlank(percent)) {
							percent = "0";
						}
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
						// bIfShow is false in every row built here, so a click takes the branch
						// that opens the mission.
						mli.setbIfShow(false);
						mList.add(mli);
					}
					mAdapter = new MissionListAdapter(activity, mList);
					mPullToRefreshListView.setAdapter(mAdapter);
					// Set again on every successful load, replacing the earlier listener.
					mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							// Position 0 is the refresh header the list adds, so row n of mList is
							// at position n+1.
							MissionListInfo mli = mList.get(arg2 - 1);
							// A row in selection mode toggles its check mark instead of opening.
							if (mli.isbIfShow()) {
								mli.setbIfChecked((mli.isbIfChecked() ? false : true));
								mAdapter.notifyDataSetChanged();
							} else {
								intent = new Intent(activity, MissionViewActivity.class);
								intent.putExtra("parentId", mParentId);
								intent.putExtra("id", mli.getId());
								intent.putExtra("subFrom", true);
								String type = "";
								// The state 进行中 maps to type 00A; any other state maps to 00B. The
								// raw state is also passed along as missionState.
								if (mli.getState().equals("进行中")) {
									type = "00A";
								} else {
									type = "00B";
								}
								intent.putExtra("type", type);
								intent.putExtra("missionState", mli.getState());
								startActivity(intent);
							}
						}
					});
				} else {
					if (StringHelper.isNotBlank(msg)) {
						showToast(activity, msg, Constants.TOAST_TYPE.INFO, 1);
					} else {
						showToast(activity, "获取子任务列表失败!", Constants.TOAST_TYPE.INFO, 1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "获取子任务列表失败!", Constants.TOAST_TYPE.INFO, 1);
			} finally {
				// Runs in every case: closes the dialog, ends the pull animation and shows the
				// no-data view if mList is empty.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				mPullToRefreshListView.onRefreshComplete();
				if (mList.size() < 1) {
					mListViewNoDataLL.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Clears the shared statics before the default back handling closes the screen.
		typeMainMission = "";
		missionStateMain = "";
		bCanSubmit = false;
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with request code 0 reloads. The list is cleared and the adapter notified
		// first, so old rows disappear while the new load runs.
		if (resultCode == RESULT_OK && requestCode == 0) {
			mList.clear();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			new getSubMissionListAsync().execute("");
		}
	}
}
