/*
 * Loads, on a background task, the users to whom calendar entries can be delegated and shows them
 * in a checkable list; confirming passes the chosen ids and names to CalendarEditActivity and
 * closes this screen. The task stores its result both in this screen's list and in the static
 * CalendarHelper.agentUser. The top-right button that starts the hand-off stays hidden until a
 * non-empty list has been bound, so the adapter exists whenever that button can be pressed.
 */
package com.bribetor.androidnma.activitypl.calendar;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.adapter.CalendarAgentAdapter;
import com.bribetor.androidnma.client.CalendarClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 类名称：CalendarAgentActivity 类描述：日程委托 绝大部分继承父类属性
 */
public class CalendarAgentActivity extends BaseActivity {
	private CalendarClient mClient;
	private CalendarAgentAdapter mAdapter;
	/**
	 * Replaced wholesale by the response's AGENT_LIST once loading succeeds; the code after that
	 * allows for it being null.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private String mAgentUserIds;
	private String mAgentUserNames;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_calendar_agent);
		activity = this;
		mClient = new CalendarClient();
		initLayout();
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	public void initLayout(){
		/** 设置标题 */
		TextView tvtitlename = (TextView) findViewById(R.id.common_top_panel_middle_tv);
		tvtitlename.setText(this.getResources().getString(R.string.top_title_calendar_agent));
		
		commonTopOptBtn = (Button) findViewById(R.id.common_top_panel_right_btn);
		// Hidden until the user list arrives non-empty, which keeps edit() from running while
		// mAdapter is still unset.
		commonTopOptBtn.setVisibility(View.GONE);
		commonTopOptBtn.setBackgroundResource(R.drawable.calendar_agent_new);
		commonTopOptBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edit();
			}
		});
		commonTopBackBtn= (Button) findViewById(R.id.common_top_panel_left_btn);
		commonTopBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.calendar_list_view);
		
		new AgentUserTask().execute("");
	}


	/**
	 * 修改、跳转
	 */
	private void edit() {

		// An empty id string means nothing is checked; the names string is read alongside it and
		// sent under a separate extra.
		mAgentUserIds = mAdapter.getCheckUser();
		mAgentUserNames = mAdapter.getCheckUserName();
		if (mAgentUserIds.equals("")) {
			showToast(activity, "请选择要委托日程的用户!",
					Constants.TOAST_TYPE.INFO, 0);
		} else {

			intent = new Intent(this, CalendarEditActivity.class);
			intent.putExtra("MANDATORY_ID", mAgentUserIds);
			intent.putExtra("MANDATORY_NAME", mAgentUserNames);
			startActivity(intent);
			// Closing here means returning from the edit screen does not land back on this
			// selection list.
			finish();
		}
	}

	/**
	 * 类描述：加载可委托用户列表
	 */
	private class AgentUserTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.show(
					CalendarAgentActivity.this, "", "数据加载中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = mClient.getAgentUser();
				// A success code of 0 is the only outcome treated as loaded; otherwise msg takes
				// the server message, or a fixed fallback when there was no response at all.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				} else
					msg = resInfo != null ? resInfo.getMsg() : "数据加载失败,请稍后重试!";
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
					list = resInfo.getList("AGENT_LIST");
					// The same list instance is shared with CalendarHelper, so
					// CalendarHelper.clear() empties it as well.
					CalendarHelper.agentUser = list;
					// An empty or missing list binds no adapter and leaves the button hidden.
					if (list != null && list.size() > 0) {
						mAdapter = new CalendarAgentAdapter(CalendarAgentActivity.this, list);
						listView.setAdapter(mAdapter);
						commonTopOptBtn.setVisibility(View.VISIBLE);
					}
					
				} else
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT,
						0);
			} finally {
				// Runs on success, failure and exception alike, so the loading dialog is closed on
				// every path.
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}

	}
}
