/*
 * Shows a workflow's flow steps as a vertical list of inflated rows. onCreate reads the workflowId
 * and documentState extras and closes at once when workflowId is absent; otherwise it builds the
 * header and starts LoadDataTask. The task fetches the flows off the main thread into the shared
 * list field. On success, onPostExecute hands each flow map to getFlows, which fills a row, adds
 * one HTML block per handler entry and colours the row through changeColor; any failure shows a
 * toast and finishes.
 */
package com.bribetor.androidnma.activitypl.collaborate;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.CollborateClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CollborateFlowsActivity extends BaseActivity {
	private LinearLayout mDocLayout;
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private CollborateClient mClient;
	private String mDocumentState;
	private String mTitle;
	private String mWorkflowId;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_doc_flows);
		activity = this;
		mWorkflowId = getIntent().getStringExtra("workflowId");
		mDocumentState = getIntent().getStringExtra("documentState");
		// Only workflowId is checked; a missing documentState still reaches getFlowList as null.
		if (mWorkflowId == null) {
			showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.ALERT, 0);
			finish();
			return;
		}
		initLayout();
		// The execute argument is ignored by doInBackground; initLayout must run first so
		// mDocLayout exists before rows are added.
		new LoadDataTask().execute("");
	}

	private void initLayout() {
		// 头部布局初始化
		TextView tvtitle = (TextView) this.findViewById(R.id.common_top_panel_middle_tv);
		tvtitle.setText(this.getResources().getString(R.string.app_doc_right_look));
		findViewById(R.id.ivhand_sign).setVisibility(View.GONE);

		Button ivback = (Button) findViewById(R.id.common_top_panel_left_btn);
		ivback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		mDocLayout = (LinearLayout) findViewById(R.id.layout_doc);
	}

	/**
	 * Expects FLOW_VO to be a List of Maps; if it is absent, voList is null and the size call
	 * throws, which onPostExecute catches by toasting and finishing. Rows are appended to
	 * mDocLayout in list order.
	 */
	private void getFlows(Map flow) {
		RelativeLayout view = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.app_doc_flows_item, null);
		ViewHolder holder = new ViewHolder();
		// 获取并设置数据
		holder.name = (TextView) view.findViewById(R.id.tv_name);
		holder.state = (TextView) view.findViewById(R.id.tv_state);
		holder.branch = (TextView) view.findViewById(R.id.tv_branch);
		holder.dealInfo = (LinearLayout) view.findViewById(R.id.layout_doc);

		holder.name.setText((String) flow.get("FLOW_NAME"));
		holder.state.setText((String) flow.get("FLOW_STATE"));
		holder.branch.setText((String) flow.get("FLOW_SPLIT_TYPE"));
		List voList = (List) flow.get("FLOW_VO");

		Map msg;
		for (int i = 0; i < voList.size(); i++) {
			msg = (Map) voList.get(i);
			StringBuffer sb = new StringBuffer();
			// Each handler entry becomes one block between horizontal rules, holding user name,
			// deal time and deal state; a missing key is concatenated as "null".
			sb.append("<hr/>").append("&nbsp;&nbsp&nbsp;&nbsp;办理人： " + msg.get("USER_NAME") + " <br>").append("办理时间：  " + msg.get("DEAL_TIME") + " <br>").append("办理状态： " + msg.get("DEAL_STATE") + " <br>").append("<hr/>");
			TextView tv = new TextView(this);
			tv.setText(Html.fromHtml(sb.toString()));
			tv.setTextColor(getResources().getColor(R.color.black));
			holder.dealInfo.addView(tv, LP_FW);
		}
		changeColor(view, (String) flow.get("FLOW_STATE"));
		mDocLayout.addView(view, LP_FW);
	}

	/**
	 * Chooses the marker drawable from the three known state strings; any other state leaves the
	 * row as inflated, and a null state throws here.
	 */
	private void changeColor(RelativeLayout view, String dealState) {
		ImageView ivround = (ImageView) view.findViewById(R.id.ivround);
		LinearLayout layflow = (LinearLayout) view.findViewById(R.id.layflow);
		if (dealState.equals("办理完")) {
			ivround.setBackgroundResource(R.drawable.app_doc_flow_blue);
		} else if (dealState.equals("办理中")) {
			ivround.setBackgroundResource(R.drawable.app_doc_flow_green);
			layflow.setBackgroundColor(getResources().getColor(R.color.app_doc_flows_lay_bg));
			// The loop stops one short of the child count, so the last child of layflow is never
			// recoloured; each other child is taken as a LinearLayout whose first two children are
			// title and content TextViews, and one that isn't is skipped by the catch.
			for (int i = 0; i < layflow.getChildCount() - 1; i++) {
				try {
					LinearLayout ly = (LinearLayout) layflow.getChildAt(i);
					TextView v = (TextView) ly.getChildAt(0);
					TextView v1 = (TextView) ly.getChildAt(1);
					v.setTextColor(getResources().getColor(R.color.app_doc_flows_doing_edit_title));
					v1.setTextColor(getResources().getColor(R.color.app_doc_flows_doing_edit_content));
				} catch (Exception e) {

				}
			}
		} else if (dealState.equals("未办理")) {
			ivround.setBackgroundResource(R.drawable.app_doc_flow_red);
		}
	}

	/**
	 * Maps the same three state strings to green, orange and gray, and anything else to
	 * transparent.
	 */
	private int getBgColor(String dealState) {
		if (dealState.equals("办理完")) {
			return getResources().getColor(R.color.green);
		} else if (dealState.equals("办理中")) {
			return getResources().getColor(R.color.orange);
		} else if (dealState.equals("未办理")) {
			return getResources().getColor(R.color.gray);
		} else {
			return getResources().getColor(R.color.transparent);
		}
	}

	/**
	 * Holds a row's views only while getFlows fills them; it is not attached to the view.
	 */
	private class ViewHolder {
		public TextView name;// 流程名称
		public TextView state;// 办理状态
		public TextView branch;// 办理分支
		public LinearLayout dealInfo;// 办理信息
	}

	/**
	 * 异步加载方法
	 */
	private class LoadDataTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mClient = new CollborateClient();
			progressDialog = CustomProgressDialog.show(CollborateFlowsActivity.this, "", "数据加载中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = mClient.getFlowList(mWorkflowId, mDocumentState);
				// A success code of 0 means the call worked; the FLOWS list then replaces the list
				// field, which onPostExecute reads on the main thread.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					list = resInfo.getList("FLOWS");
					return true;
				} else {
					// The fixed fallback message is used only when no response came back at all.
					msg = resInfo != null ? resInfo.getMsg() : "数据加载失败,请稍后重试!";
				}

			} catch (Exception e) {
				e.printStackTrace();
				// The exception message may be null, and that null is then passed to showToast.
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					// Rows are built here, not in doInBackground, because views may only be
					// touched on the main thread.
					for (Map flow : list) {
						getFlows(flow);
					}
				} else {
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
				finish();
			} finally {
				// Runs on success, failure or a thrown exception alike, so the dialog never stays
				// open.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

	}
}
