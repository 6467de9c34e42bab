/*
 * Shows the approval opinions for one document, identified by the docId and docType extras.
 * onCreate checks docId, sets up the header and the hand-written sign button, then starts
 * LoadDataTask. LoadDataTask fetches the SIGNS list from CollborateClient in the background, and
 * its onPostExecute appends one row per opinion to mDocLayout through getOption. The handWriteWeb
 * extra decides whether the sign button shows and whether the screen stays open when there are no
 * opinions. The button forwards handWriteWeb to DocIdeaDialogActivity.
 */
package com.bribetor.androidnma.activitypl.collaborate;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.doc.DocIdeaDialogActivity;
import com.bribetor.androidnma.client.CollborateClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CollborateOptionActivity extends BaseActivity {

	private CollborateClient client;
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private Button mIvhandsign;
	private String title;
	/**
	 * Read from the launching intent in onCreate; docId and docType are sent with the opinion
	 * request.
	 */
	private String mHandWriteWeb, docType, docId;
	private LinearLayout mDocLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_doc_flows);

		activity = this;
		docId = getIntent().getStringExtra("docId");
		docType = getIntent().getStringExtra("docType");
		// handWriteWeb must be supplied, because initLayout and onPostExecute call equals on it;
		// an empty string means there is no hand-written sign.
		mHandWriteWeb = getIntent().getStringExtra("handWriteWeb");
		// finish() does not return from onCreate, so return explicitly to skip initLayout and the load below.
		if (docId == null) {
			showToast(activity, "参数传递错误！", Constants.TOAST_TYPE.ALERT, 0);
			finish();
			return;
		}
		initLayout();

		// 加载数据
		new LoadDataTask().execute("");

	}

	private void initLayout() {
		TextView tvtitle = (TextView) findViewById(R.id.common_top_panel_middle_tv); // 标题
		tvtitle.setText(this.getResources().getString(R.string.app_doc_right_subjest));
		mIvhandsign = (Button) findViewById(R.id.ivhand_sign);
		mIvhandsign = (Button) findViewById(R.id.ivhand_sign);
		// Any non-empty handWriteWeb shows the sign button; the empty string hides it.
		if (!(mHandWriteWeb.equals(""))) {
			mIvhandsign.setVisibility(View.VISIBLE);
		} else {
			mIvhandsign.setVisibility(View.GONE);
		}

		mIvhandsign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				handWriteIdea();
			}
		});

		Button ivback = (Button) findViewById(R.id.common_top_panel_left_btn);// 返回
		ivback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				activity.finish();
			}
		});

		mDocLayout = (LinearLayout) findViewById(R.id.layout_doc);

	}

	private void handWriteIdea() {
		// Reuses the intent field and passes handWriteWeb unchanged to DocIdeaDialogActivity.
		intent = new Intent(this, DocIdeaDialogActivity.class);
		intent.putExtra("handWriteWeb", mHandWriteWeb);
		startActivity(intent);

	}

	private class LoadDataTask extends AsyncTask<String, Integer, Boolean> {

		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Created here on the UI thread before doInBackground runs; doInBackground is the only
			// place that uses it.
			client = new CollborateClient();
			progressDialog = CustomProgressDialog.show(
					CollborateOptionActivity.this, "", "数据加载中,请稍候...",
					true);
		}

		protected Boolean doInBackground(String... arg0) {
			try {
				// 获取意见列表
				resInfo = client.getOpinionList(docId, docType);
				if (!(resInfo == null || resInfo.getSuccess() != 0)) {
					// list is written on the background thread and read in onPostExecute, which
					// AsyncTask runs afterwards on the UI thread.
					list = (List<Map<String, String>>) resInfo
							.getList("SIGNS");
					return true;
				} else {
					// A non-zero success code uses the response's own message, and a null response
					// uses the fixed fallback text; a thrown exception supplies its message in the
					// catch below.
					msg = resInfo != null ? resInfo.getMsg() : "数据加载失败,请稍后重试!";
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				// A failed load shows its error and, as with no opinions, closes the screen unless
				// there is a handwritten sign. Otherwise decides on the list content.
				if (!result) {
					showToast(activity, msg, Constants.TOAST_TYPE.ALERT, 0);
					if (mHandWriteWeb.equals("")) {
						finish();
					}
				} else if (list != null && list.size() > 0) {

					// Opinions are appended in the order the response lists them, one row each.
					for (Map m : list) {
						getOption(m);
					}
				} else {
					// For example, an empty SIGNS list with handWriteWeb set shows the hint toast
					// and keeps the screen open for the sign button. With handWriteWeb empty, it
					// shows the no-opinion toast and closes.
					if (!mHandWriteWeb.equals("")) {
						showToast(activity, "该公文有手写签批！", Constants.TOAST_TYPE.INFO,
								0);
					} else {
						showToast(activity, "暂无意见", Constants.TOAST_TYPE.INFO, 0);
						finish();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT,
						0);
				// Any exception while building rows, such as a non-String value in an opinion map,
				// toasts its message and closes the screen.
				finish();
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

	}

	// 获取意见内容
	private void getOption(Map m) {
		// Inflated with no parent and added with LP_FW, so each opinion becomes a new row at the
		// bottom of mDocLayout.
		RelativeLayout view = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.app_doc_options_phone_item, null);
		// The holder only gathers this row's five views while they are filled; it is not stored on
		// the view.
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView) view.findViewById(R.id.tv_name);
		holder.user = (TextView) view.findViewById(R.id.tv_user);
		holder.time = (TextView) view.findViewById(R.id.tv_time);
		holder.type = (TextView) view.findViewById(R.id.tv_type);
		holder.option = (TextView) view.findViewById(R.id.tv_option);
		holder.name.setText((String) m.get("SIGN_TASK_NAME"));
		holder.user.setText((String) m.get("SIGN_USER_NAME"));
		holder.time.setText((String) m.get("SIGN_TIME"));
		holder.type.setText((String) m.get("SIGN_TYPE"));
		holder.option.setText((String) m.get("SIGN_OPIONION"));
		mDocLayout.addView(view, LP_FW);
	}

	/**
	 * Holds the five TextViews of one opinion row.
	 */
	private class ViewHolder {
		public TextView name;
		public TextView user;
		public TextView time;
		public TextView type;
		public TextView option;
	}
}
