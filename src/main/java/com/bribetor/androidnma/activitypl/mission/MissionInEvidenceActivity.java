/*
 * Shows the progress submissions for the id passed in the "id" extra, in a pull-to-refresh list.
 * onCreate builds the list through init and then starts a background load. A pull from the top
 * resets the page state and loads again. Each load fetches on a worker thread through
 * MissionClient, then on the UI thread rebuilds mList from the IN_EVIDENCE_LIST rows and installs
 * a new adapter. resInfo, pageNum, msg and progressDialog are not declared here, and the activity
 * and its task share them.
 */
package com.bribetor.androidnma.activitypl.mission;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.adapter.MissionInEvidenceAdapter;
import com.bribetor.androidnma.client.MissionClient;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.androidnma.domain.MissionInEvidence;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 说明:进度提交列表
 */
public class MissionInEvidenceActivity extends BaseActivity {
	/**
	 * Counts loads since the last reset. onPreExecute shows the progress dialog only while it is
	 * 0, which is the first load and any load after a pull from the top.
	 */
	private int TOTAL_PAGE = 0;
	ArrayList<MissionInEvidence> mList = new ArrayList<MissionInEvidence>();
	private MissionInEvidenceAdapter mAdapter;
	private MissionClient mClient = new MissionClient();
	private String mId;
	private String mPullOrUp = "00A";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mission_in_evidence);
		activity = this;
		// This id is read once and sent with every request.
		mId = getIntent().getStringExtra("id");
		init();
		new getTaskInEvidenceListAsync().execute("");
	}

	public void init() {
		initCommonTopBar("进度提交列表");
		commonTopBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0 is Activity.RESULT_CANCELED, so the caller gets the same result whether the
				// user leaves by this button or by the back key.
				setResult(0);
				finish();
			}
		});
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		mListViewNoDataLL = (LinearLayout) findViewById(R.id.listview_nodata);
		// Only the top pull is enabled, so the refresh listener takes its first branch.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
		mPullToRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel("松手刷新...");
		// addInterface is a field initializer, so it is already set when init runs.
		mAdapter = new MissionInEvidenceAdapter(activity, mList, addInterface);
		mPullToRefreshListView.setAdapter(mAdapter);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull from the top sets TOTAL_PAGE back to 0, so the dialog shows again, and
				// restarts at page 1.
				if (mPullToRefreshListView.getCurrentMode().name().equals("PULL_FROM_START")) {
					// 当前列表模式为下拉,页码设置成初始值
					mPullOrUp = "00A";
					TOTAL_PAGE = 0;
					pageNum = "1";
				} else {
					// 上拉
					mPullOrUp = "00B";
				}
				new getTaskInEvidenceListAsync().execute();
			}
		});
	}

	private class getTaskInEvidenceListAsync extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			// Hidden while loading; the finally block in onPostExecute shows it again if nothing
			// was loaded.
			mListViewNoDataLL.setVisibility(View.GONE);
			if (TOTAL_PAGE == 0) {
				progressDialog = CustomProgressDialog.show(activity, "", "数据获取中,请稍候...", true);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Raised on the worker thread. After the first load TOTAL_PAGE is at least 1, so later
			// loads skip the dialog until a pull from the top resets it.
			TOTAL_PAGE++;
			try {
				resInfo = mClient.getInEvidenceView(mId, pageNum);
				// A success code of 0 means the request worked. A null response or any other code
				// returns false, and onPostExecute then shows the failure toast.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "获取数据失败!";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					List<Map<String, String>> tmpList = resInfo.getList("IN_EVIDENCE_LIST");
					// Each load replaces the whole list rather than adding a page to it.
					mList.clear();
					for (int i = 0; i < tmpList.size(); i++) {
						// For PERCENTAGE "40" the label becomes 进度：40%.
						String percentage = "进度：" + String.valueOf(tmpList.get(i).get("PERCENTAGE")) + "%";
						MissionInEvidence mie = new MissionInEvidence();
						mie.setName(tmpList.get(i).get("USER_NAME"));
						mie.setTime(tmpList.get(i).get("CREATE_TIME"));
						mie.setPercent(percentage);
						String s = "";
						// A missing location, one containing "null" or the locate prompt becomes
						// empty. Only a non-blank value sets the location line, so entries without
						// one have no 位置信息 line.
						if (tmpList.get(i).get("LOCATION_NAME") == null) {
							s = "";
						} else {
							s = tmpList.get(i).get("LOCATION_NAME");
						}
						if (s.contains("null") || s.contains("请点击进行定位")) {
							s = "";
						}
						if (StringHelper.isNotBlank(s)) {
							mie.setLocate("位置信息：" + s);
						}
						mie.setDescribe(tmpList.get(i).get("DESCRIBE"));
						// The file list sits in a map typed with String values, so raw casts are
						// needed to read it as a list of maps.
						List<Map<String, String>> l = (List) ((Map) tmpList.get(i)).get("MISSION_FILE_LIST");
						mie.setList(l);
						mList.add(mie);
					}
					// Each successful load builds a new adapter around the same mList and
					// addInterface.
					mAdapter = new MissionInEvidenceAdapter(activity, mList, addInterface);
					mPullToRefreshListView.setAdapter(mAdapter);
				} else {
					showToast(activity, "获取数据失败!", Constants.TOAST_TYPE.INFO, 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "获取数据失败!", Constants.TOAST_TYPE.INFO, 1);
			} finally {
				// The finally block runs on success, failure and exception alike. It closes the
				// dialog, ends the pull animation so the list can be pulled again, and shows the
				// no-data view when mList is empty.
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

	/**
	 * Every adapter built here gets this callback. It forwards the entry's files and target layout
	 * to setFileRowView with the fixed argument 1.
	 */
	private AttachAddInterface addInterface = new AttachAddInterface() {
		@Override
		public void attachAdd(List<FileInfo> list, LinearLayout fileRowLayout) {
			setFileRowView(fileRowLayout, activity, list, 1);
		}
	};

	@Override
	public void onBackPressed() {
		// Same result code as the top back button.
		setResult(0);
		finish();
	}
}
