/*
 * Shows the list of sign-off opinions recorded for one document. onCreate reads the document
 * extras, then builds the header and runs LoadDataTask. That task fetches the "SIGNS" list through
 * DocClient.getOpinionList in the background. On the UI thread it then inflates one row per entry
 * into mDocLayout through getOption. When the handWriteWeb extra is non-empty, a handwriting
 * button opens DocIdeaDialogActivity with that value.
 */
package com.bribetor.androidnma.activitypl.doc;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.DocClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocOptionActivity extends BaseActivity {
   private LinearLayout mDocLayout;
	
	private DocClient mClient;
	/**
	 * Starts empty and is replaced by the response list in doInBackground; it may become null if
	 * the response has no list, which onPostExecute checks.
	 */
	private List<Map<String,String>> mList = new ArrayList<Map<String,String>>();
	private String mDocId;
	private String mDocKind;
	private String mDocType;
	/**
	 * A non-empty value shows the handwriting button and keeps the screen open when no written
	 * opinions come back.
	 */
	private String mHandWriteWeb;
	private String mTitle;
	private  Button mIvhandsign;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_doc_flows);
		activity = this;
		mDocId = getIntent().getStringExtra("docId");
		mDocKind = getIntent().getStringExtra("docKind");
		mDocType = getIntent().getStringExtra("docType");
		mHandWriteWeb=getIntent().getStringExtra("handWriteWeb");
		// Only docId is required; docKind and docType are passed to getOpinionList as received,
		// even when null.
		if (mDocId == null) {
			this.showToast(this.activity, "参数传递错误!",
					Constants.TOAST_TYPE.ALERT, Toast.LENGTH_SHORT);
			this.finish();
		} else {
			// initLayout must run before the task so mDocLayout is bound before onPostExecute adds
			// rows to it.
			initLayout();
			LoadDataTask task = new LoadDataTask();
			task.execute("");
		}
	}
	/**
	 * Reuses the inherited intent field to forward the handwriting value to the dialog activity.
	 */
	private void handWriteIdea(){
		this.intent = new Intent(this, DocIdeaDialogActivity.class);
		this.intent.putExtra("handWriteWeb", mHandWriteWeb);
		this.startActivity(this.intent);
	}

	private void initLayout() {
		
		TextView tvtitle = (TextView) findViewById(R.id.common_top_panel_middle_tv);
        tvtitle.setText(this.getResources().getString(R.string.app_doc_right_subjest));
	
	
        mIvhandsign=(Button)findViewById(R.id.ivhand_sign);
        if(!mHandWriteWeb.equals("")){
        	mIvhandsign.setVisibility(View.VISIBLE);
        }else{
        	mIvhandsign.setVisibility(View.GONE);
        }
    	mIvhandsign.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				handWriteIdea();
			}
		});
		
		Button ivback = (Button) findViewById(R.id.common_top_panel_left_btn);
		ivback.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				DocOptionActivity.this.activity.finish();
			}
		});
		
		mDocLayout = (LinearLayout) this.findViewById(R.id.layout_doc);
	}

	/**
	 * Inflates with no parent, so LP_FW supplies the row's layout params at addView; rows are
	 * appended in list order. Each key must match the response map key exactly, and a missing key
	 * gives null text.
	 */
	private void getOption(Map m) {
		RelativeLayout view = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.app_doc_options_phone_item, null);
		
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView) view.findViewById(R.id.tv_name);
		holder.user = (TextView) view.findViewById(R.id.tv_user);
		holder.time = (TextView) view.findViewById(R.id.tv_time);
		holder.type = (TextView) view.findViewById(R.id.tv_type);
		holder.option = (TextView) view.findViewById(R.id.tv_option);
		
		holder.name.setText((String)m.get("SIGN_TASK_NAME"));
		holder.user.setText((String)m.get("SIGN_USER_NAME"));
		holder.time.setText((String)m.get("SIGN_TIME"));
		holder.type.setText((String)m.get("SIGN_TYPE"));
		holder.option.setText((String)m.get("SIGN_OPIONION"));
		
		mDocLayout.addView(view, LP_FW);
	}
	
	/**
	 * Used only as a local bundle of the five row views while filling one row; it is not kept on
	 * the view.
	 */
	private class ViewHolder {
		public TextView name;
		public TextView user;
		public TextView time;
		public TextView type;
		public TextView option;
	}
	
	private class LoadDataTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The client is created on the UI thread here, before doInBackground uses it.
			mClient = new DocClient();
			progressDialog = CustomProgressDialog.show(DocOptionActivity.this, "",
					"数据加载中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = mClient.getOpinionList(mDocId, mDocKind, mDocType);
				if (resInfo != null
						&& resInfo.getSuccess() == 0) {
					mList = (List<Map<String,String>>)resInfo.getList("SIGNS");
					return true;
				} else {
					// Falls back to a fixed load-failure message when the client returned no
					// response at all.
					msg = resInfo != null ? resInfo.getMsg() : "数据加载失败！";
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The exception message can be null, and that value is what the toast later shows.
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					if (mList != null && mList.size() > 0) {
						for (Map m : mList) {
							getOption(m);
						}
					}else{
						// With no written opinions but a handwriting value, the screen stays open
						// so the handwriting button can still be used; otherwise it closes after
						// the toast.
						if(!mHandWriteWeb.equals(""))
						showToast(
								DocOptionActivity.this.activity,
								"该公文有手写签批！", 
								Constants.TOAST_TYPE.INFO,
								Toast.LENGTH_SHORT
								);
						else{
						showToast(
								DocOptionActivity.this.activity,
								"暂无意见", 
								Constants.TOAST_TYPE.INFO,
								Toast.LENGTH_SHORT
								);
						DocOptionActivity.this.finish();
					}
					}
				} else {
					showToast(
							DocOptionActivity.this.activity, 
							msg,
							Constants.TOAST_TYPE.INFO,
							Toast.LENGTH_SHORT);
					DocOptionActivity.this.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(
						DocOptionActivity.this.activity, 
						e.getMessage(),
						Constants.TOAST_TYPE.ALERT,
						Toast.LENGTH_SHORT);
				DocOptionActivity.this.finish();
			} finally {
				if (progressDialog != null) {  
					progressDialog.dismiss();
				}
			}
		}
	}
}
