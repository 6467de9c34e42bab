/*
 * Lists every comment of one work plan. GetCommentAsync fetches all pages in the background and
 * swaps them into list on the UI thread, and it runs again when WorkplanCommentAddActivity returns
 * OK. The SimpleAdapter binds COMMON_USER, COMMON_TIME and COMMON_CONTENT of each row to the name,
 * time and content views.
 */
package com.bribetor.androidnma.activitypl.workplan;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.WorkplanClient;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 计划评论列表 (从计划详情打开, id 为计划id); 右上角添加评论, 添加成功后重新加载
 */
public class WorkplanCommentListActivity extends BaseActivity {
	private static final int COMMENT_ADD = 1;
	private String id;
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.workplan_comment_list);
		activity = this;
		id = getIntent().getStringExtra("id");
		initCommonTopBar("评论列表");
		commonTopOptBtn.setText("评论");
		commonTopOptBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(activity, WorkplanCommentAddActivity.class);
				intent.putExtra("id", id);
				startActivityForResult(intent, COMMENT_ADD);
			}
		});
		adapter = new SimpleAdapter(activity, list, R.layout.workplan_comment_list_item,
				new String[] { "COMMON_USER", "COMMON_TIME", "COMMON_CONTENT" },
				new int[] { R.id.workplan_comment_list_item_name, R.id.workplan_comment_list_item_time,
						R.id.workplan_comment_list_item_content });
		((ListView) findViewById(R.id.workplan_comment_list)).setAdapter(adapter);
		new GetCommentAsync().execute("");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as backing out of the add screen, leaves the list as it is.
		if (requestCode == COMMENT_ADD && resultCode == RESULT_OK) {
			new GetCommentAsync().execute("");
		}
	}

	/** 获取全部评论 (逐页取到最后一页) */
	private class GetCommentAsync extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Rows are collected here off the UI thread; list itself is touched only in onPostExecute.
		 */
		private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				String page = "1";
				// Follows NEXT_PAGE until it is blank. For example, page 1 returns 2 and page 2
				// returns blank, so the loop ends after two requests holding both pages' rows.
				while (StringHelper.isNotBlank(page)) {
					resInfo = new WorkplanClient().getCommentList(id, page);
					// A failed page aborts the whole load, so partial results are never shown.
					if (resInfo == null || resInfo.getSuccess() != 0) {
						return false;
					}
					rows.addAll(resInfo.getList("COMMON_LIST"));
					page = resInfo.getString("NEXT_PAGE");
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				resInfo = null;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Replacing rather than appending avoids duplicates when the task reruns after a
				// new comment.
				list.clear();
				list.addAll(rows);
				adapter.notifyDataSetChanged();
				findViewById(R.id.listview_nodata).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
			} else {
				// After a failure the previous rows stay on screen.
				showToast(activity, resInfo != null && StringHelper.isNotBlank(resInfo.getMsg()) ? resInfo.getMsg()
						: "获取评论列表失败!", Constants.TOAST_TYPE.ALERT, 0);
			}
		}
	}
}
