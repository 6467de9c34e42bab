/*
 * Shows notices page by page, filtered by a type chosen in a spinner, and lets the user open a
 * notice or publish one. Position 0 of types is the all-notices entry built here; the other
 * entries are refilled from TYPE_LIST whenever a response carries it. Every load goes through
 * NoticeListAsync, which is started on create, on a spinner change, on a pull, and when a child
 * screen returns OK. The inherited pageNum holds the page to fetch next and is reset to 1 for a
 * full reload. mCurrentTypePos links the spinner, the request and the publish button.
 */
package com.bribetor.androidnma.activitypl.notice;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.adapter.NoticeAdapter;
import com.bribetor.androidnma.client.NoticeClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通知公告列表: 按类型(全部公告或某一类型)分页显示公告, 下拉刷新、上拉加载更多; 点击查看公告,
 * 顶部右侧按钮发布公告 (选中某一类型时按该类型发布)
 */
public class NoticeListActivity extends BaseActivity {
	/**
	 * Request codes for publishing and for viewing a notice; either one reloads the list only when
	 * the child returns RESULT_OK.
	 */
	private static final int REQUEST_ADD = 1, REQUEST_VIEW = 2;
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	/** 类型: 0 为全部公告, 其余来自 getAllNotice 的 TYPE_LIST */
	private List<Map<String, String>> types = new ArrayList<Map<String, String>>();
	private NoticeAdapter adapter;
	private Spinner typeSpinner;
	private ArrayAdapter<String> typeAdapter;
	/**
	 * Index into types of the selected entry; 0 means all notices, and then the publish screen
	 * opens without a preset type.
	 */
	private int mCurrentTypePos = 0;
	private NoticeClient client = new NoticeClient();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notice_list);
		activity = this;
		initCommonTopBar("通知公告");
		setBtnRight(R.drawable.notice_top_add_normal);
		commonTopOptBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(activity, NoticeAddActivity.class);
				// Only a concrete type is passed on; with the all entry selected the publish
				// screen gets neither extra.
				if (mCurrentTypePos > 0) {
					intent.putExtra("NOTICETYPE", types.get(mCurrentTypePos).get("TALK_TYPE_ID"));
					intent.putExtra("TITLENAME", types.get(mCurrentTypePos).get("TALK_TYPE_NAME"));
				}
				startActivityForResult(intent, REQUEST_ADD);
			}
		});

		Map<String, String> all = new HashMap<String, String>();
		all.put("TALK_TYPE_ID", "");
		all.put("TALK_TYPE_NAME", "全部公告");
		types.add(all);
		typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner = (Spinner) findViewById(R.id.notice_list_type_spinner);
		typeSpinner.setAdapter(typeAdapter);
		showTypes();
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Skipping the current position stops the setSelection calls in showTypes and
				// onActivityResult from starting a second load, because both set mCurrentTypePos
				// first.
				if (pos != mCurrentTypePos) {
					mCurrentTypePos = pos;
					pageNum = "1";
					new NoticeListAsync().execute("");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		mListViewNoDataLL = (LinearLayout) findViewById(R.id.listview_nodata);
		mPullToRefreshListView.setEmptyView(mListViewNoDataLL);
		adapter = new NoticeAdapter(activity, list);
		mPullToRefreshListView.setAdapter(adapter);
		mPullToRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// 下拉从第一页刷新, 上拉取 pageNum 中的下一页
				if (mPullToRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					pageNum = "1";
				}
				new NoticeListAsync().execute("");
			}
		});
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// id 为公告在 list 中的下标 (列表头部的刷新提示行不计)
				Map<String, String> map = list.get((int) id);
				// If no type matches BULLETIN_TYPE the title stays empty; if several match, the
				// last one wins.
				String typeName = "";
				for (Map<String, String> t : types) {
					if (t.get("TALK_TYPE_ID").equals(map.get("BULLETIN_TYPE"))) {
						typeName = t.get("TALK_TYPE_NAME");
					}
				}
				intent = new Intent(activity, NoticeViewActivity.class);
				intent.putExtra("noticeId", map.get("BULLETIN_ID"));
				intent.putExtra("titleName", typeName);
				intent.putExtra("typeId", map.get("BULLETIN_TYPE"));
				intent.putExtra("currentPos", mCurrentTypePos);
				intent.putExtra("state", map.get("BULLETIN_STATE"));
				intent.putExtra("unReadFlag", "未读".equals(map.get("BULLETIN_STATE")));
				startActivityForResult(intent, REQUEST_VIEW);
			}
		});
		new NoticeListAsync().execute("");
	}

	/** 类型下拉框: 类型名称及未读数 */
	private void showTypes() {
		typeAdapter.clear();
		for (Map<String, String> t : types) {
			String unread = t.get("UNREAD_NUM");
			// Appends the unread count in brackets unless it is blank or 0; for example,
			// UNREAD_NUM 5 turns name into name(5).
			typeAdapter.add(t.get("TALK_TYPE_NAME")
					+ (StringHelper.isNotBlank(unread) && !unread.equals("0") ? "(" + unread + ")" : ""));
		}
		typeAdapter.notifyDataSetChanged();
		// Keeps the spinner on the current type after the labels are rebuilt; the listener sees
		// the same position and does not reload.
		typeSpinner.setSelection(mCurrentTypePos);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 发布后显示所发类型的公告; 查看公告返回后刷新第一页 (已读状态与未读数随之更新)
		if (resultCode == RESULT_OK) {
			// This runs only after publishing: the loop selects the entry whose id equals the
			// returned typeId, so the reload below shows the new notice's type. With no match the
			// selection is kept.
			for (int i = 0; requestCode == REQUEST_ADD && data != null && i < types.size(); i++) {
				if (types.get(i).get("TALK_TYPE_ID").equals(data.getStringExtra("typeId"))) {
					mCurrentTypePos = i;
					typeSpinner.setSelection(i);
				}
			}
			pageNum = "1";
			new NoticeListAsync().execute("");
		}
	}

	/** 获取公告列表: 全部公告用 getAllNotice (第一页时一并取类型与未读数), 某一类型用 getNoticeList */
	private class NoticeListAsync extends AsyncTask<String, Integer, Boolean> {
		private String mPage;

		@Override
		protected void onPreExecute() {
			// Snapshot of the page to fetch, so doInBackground and onPostExecute agree on it even
			// though onPostExecute overwrites pageNum with the next page.
			mPage = pageNum;
			mListViewNoDataLL.setVisibility(View.GONE);
			progressDialog = CustomProgressDialog.show(activity, "", "正在获取公告列表,请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				if (mCurrentTypePos == 0) {
					// For all notices the first argument is 1 only on page 1, which is the request
					// that brings back types and unread counts.
					resInfo = client.getAllNotice(mPage.equals("1") ? "1" : "0", "", "", mPage);
				} else {
					resInfo = client.getNoticeList(types.get(mCurrentTypePos).get("TALK_TYPE_ID"), "", mPage);
				}
				// Only success code 0 counts; a null response or an exception reports failure.
				return resInfo != null && resInfo.getSuccess() == 0;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					List<Map<String, String>> rows = resInfo.getList("BULLETIN_LIST");
					List<Map<String, String>> typeList = resInfo.getList("TYPE_LIST");
					if (typeList != null) {
						// Drops every type after the all entry at index 0 before adding the fresh
						// list, so the all entry survives each refresh.
						types.subList(1, types.size()).clear();
						types.addAll(typeList);
						showTypes();
					}
					// Page 1 replaces the rows; later pages append to them.
					if (mPage.equals("1")) {
						list.clear();
					}
					if (rows != null) {
						list.addAll(rows);
					}
					adapter.notifyDataSetChanged();
					// 还有下一页时可上拉加载, pageNum 记下一页
					pageNextNum = resInfo.getString("NEXT_PAGE");
					// Example: NEXT_PAGE 3 stores 3 in pageNum and enables pulling up, which then
					// appends page 3; a blank NEXT_PAGE allows pull-down only.
					if (StringHelper.isNotBlank(pageNextNum)) {
						pageNum = pageNextNum;
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
					} else {
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				} else {
					showToast(activity, resInfo != null && StringHelper.isNotBlank(resInfo.getMsg()) ? resInfo.getMsg()
							: "获取公告列表失败!", Constants.TOAST_TYPE.ALERT, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "获取公告列表失败!", Constants.TOAST_TYPE.ALERT, 0);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// The empty view, hidden in onPreExecute, is shown again only when no rows remain
				// after this load, including after a failure.
				if (list.size() == 0) {
					mListViewNoDataLL.setVisibility(View.VISIBLE);
				}
				// Ends the pull animation whether the load succeeded or not.
				mPullToRefreshListView.onRefreshComplete();
			}
		}
	}
}
