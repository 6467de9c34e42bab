/*
 * Shows the read-only detail of one official document. onCreate takes the document id, kind, type
 * and header text from the launching Intent, builds the header and a toolbar that slides in and
 * out, then starts DocReadDetailTask. The task fetches the detail through the client on a
 * background thread and fills docReadDetail, fieldList and fileList. updateUI then draws these on
 * the main thread as labelled field rows and an attachment list. A content button opens
 * DocReadContentActivity, and back finishes the screen, opening MainActivity first when the screen
 * was opened from home.
 */
package com.bribetor.androidnma.activitypl.docRead;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.MainActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.DocReadCilent;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocReadViewActivity extends BaseActivity {
	private boolean bIfFromHome;
	private Button btnBack;
	private String docId, docTitle, docType, docKind, mUsername, mTime;
	/**
	 * Stays -1 unless the screen was opened from home; it is sent unchanged in the refresh
	 * broadcast after a successful load.
	 */
	private int postion = -1;
	private DocReadCilent client;
	private Map docReadDetail;
	private boolean hasContent;
	/**
	 * Set to "GONE" by initDocReadField when the ATTACHMENT field is HIDDEN, so updateUI must read
	 * it only after initDocReadField has run.
	 */
	private String fileRowViewVisible = "";
	private LinearLayout fieldsLayout, filesLayout;
	private LinearLayout mTopbarLinearLayout;

	private LinearLayout mRightLinearLayout;
	// 公文基本信息列表
	private List<Map<String,String>> fieldList = new ArrayList<Map<String,String>>();
	// 附件列表
	private List<FileInfo> fileList = new ArrayList<FileInfo>();
	/**
	 * True while the toolbar is visible; each tap on the right bar flips it and plays the matching
	 * animation.
	 */
	Boolean menushowed;
	Animation showaction;
	Animation hideaction;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_doc_hand_sign_doc_detail);
		activity = this;
		// 获取传递参数
		docId = this.getIntent().getStringExtra("docId");
		docTitle = this.getIntent().getStringExtra("docTitle");
		docType = this.getIntent().getStringExtra("docType");
		docKind = this.getIntent().getStringExtra("docKind");
		mUsername = this.getIntent().getStringExtra("username");
		mTime =  this.getIntent().getStringExtra("time");
		// The default is the field's current value, which is still false here, so a missing extra
		// means not from home.
		bIfFromHome = getIntent().getBooleanExtra("bIfFromHome", bIfFromHome);
		if (bIfFromHome) {
			postion = getIntent().getIntExtra("postion", -1);
		}
		// docId, docKind and docType must all be non-blank; otherwise the screen finishes without
		// building the layout or starting the load task.
		if (!(StringHelper.isNotBlank(docId)
				&& StringHelper.isNotBlank(docKind) & StringHelper
					.isNotBlank(docType))) {
			showToast(activity, "参数传递错误!",
					Constants.TOAST_TYPE.ALERT, 0);
			finish();
		} else {
			client = new DocReadCilent();
			initLayout();
			new DocReadDetailTask().execute();
		}
	}

	private void initLayout() {
		// 设置标题栏
		TextView tvtitlename = (TextView) this.findViewById(R.id.common_top_panel_middle_tv);
		// Any docKind other than DOC_KIND_IN gets the outgoing-document title.
		tvtitlename.setText(Constants.DOC_KIND_IN.equals(docKind)?"收文查看":"发文查看");
		TextView tvtitle = (TextView) this.findViewById(R.id.tvtitle);
		tvtitle.setText(docTitle);
		TextView tvusername = (TextView) this.findViewById(R.id.tvusername);
		tvusername.setText(mUsername);
		TextView tvtime = (TextView) this.findViewById(R.id.tvtime);
		tvtime.setText(mTime);
		btnBack = (Button) this.findViewById(R.id.ivback);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		} );
		fieldsLayout = (LinearLayout) this.findViewById(R.id.layout_doc);
		filesLayout = (LinearLayout) this.findViewById(R.id.layout_file_list);
		// 添加显示隐藏按钮界面
		mRightLinearLayout = (LinearLayout) this
				.findViewById(R.id.app_doc_right_popupwindow_ll);
		mTopbarLinearLayout = (LinearLayout) this
				.findViewById(R.id.layout_toolbar);
		// topbar显示动画效果
		showaction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1f, Animation.RELATIVE_TO_SELF, 0.0f);
		showaction.setDuration(400);
		hideaction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1f);
		hideaction.setDuration(400);
		menushowed = true;
		mRightLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (menushowed) {
					menushowed = false;
					// topbar隐藏动画效果
					mRightLinearLayout.setBackgroundResource(R.drawable.app_doc_right_bar_selected);
					mTopbarLinearLayout.startAnimation(hideaction);
					// Visibility is set right after the animation starts, so the layout collapses
					// at once while the slide still plays.
					mTopbarLinearLayout.setVisibility(View.GONE);// 设置topbar消失
				} else {
					menushowed = true;
					mTopbarLinearLayout.startAnimation(showaction);
					mRightLinearLayout.setBackgroundResource(R.drawable.app_doc_right_bar_pressed_selected);
					mTopbarLinearLayout.setVisibility(View.VISIBLE);// 设置topbar显示
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// back() posts its work to handler, so the relaunch and finish run after this callback
		// returns.
		btnBack.performClick();
	}
	/**
	 * 更新界面
	 */
	public void updateUI() {
		// docReadDetail comes from the DOC_DETAIL map of a successful response; an empty map
		// closes the screen with an alert.
		if (docReadDetail.isEmpty()) {
			showToast(activity, "获取公文内容出错！", Constants.TOAST_TYPE.ALERT, 0);
			finish();
		} else {
			initDocReadField();
			if (fileList != null && fileList.size() > 0) {
				setFileRowView(filesLayout,this, fileList,1);
				if (fileRowViewVisible.equals("GONE")) {
					filesLayout.setVisibility(View.GONE);
				} else {
					filesLayout.setVisibility(View.VISIBLE);
				}
			}
			// Only the exact value "1" enables viewContent; any other value makes the content
			// button show a no-content toast.
			hasContent = docReadDetail.get("IS_CONTENT").equals("1");
			// The shared detail layout's action buttons are all hidden here, leaving the toolbar
			// with only the content action that forClick handles.
			findViewById(R.id.btn_rollback).setVisibility(View.GONE);
			findViewById(R.id.btn_sign).setVisibility(View.GONE);
			findViewById(R.id.btn_ok).setVisibility(View.GONE);
			findViewById(R.id.btn_option).setVisibility(View.GONE);
			findViewById(R.id.btn_flows).setVisibility(View.GONE);
			findViewById(R.id.layout_toolbar).setVisibility(View.VISIBLE);
		}
	}
	// 命令栏点击事件
	public void forClick(View v) {
		// Only the content button id is handled; clicks from any other view do nothing.
		switch (v.getId()) {
		case R.id.btn_content:
			viewContent();
			break;
		}
	}

	/**
	 * 调到查看正文界面
	 */
	private void viewContent() {
		if (!hasContent) {
			showToast(activity, "暂无正文", Constants.TOAST_TYPE.ALERT, 0);
		} else {
			intent = new Intent(this, DocReadContentActivity.class);
			intent.putExtra("docId", docId);
			// The title is a plain join with no separator, e.g. docTitle "Notice" and CONTENT_TYPE
			// "pdf" give "Noticepdf".
			intent.putExtra("docTitle",
					docTitle + (String) docReadDetail.get("CONTENT_TYPE"));
			intent.putExtra("contentType", (String) docReadDetail.get("CONTENT_TYPE"));
			intent.putExtra("contentId", (String) docReadDetail.get("CONTENT_ID"));
			intent.putExtra("contentUrl", (String) docReadDetail.get("CONTENT_URL"));
			startActivity(intent);
		}
	}
	/**
	 * 加载字段信息列表
	 */
	private void initDocReadField() {
		// Separator lines fill the width, are 2 px high and have 2 px margins on each side.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 2);
		lp.setMargins(2, 2, 2, 2);
		for (int i = 0; i < fieldList.size(); i++) {
			Map<String,String> field = fieldList.get(i);
			String label = field.get("DOC_FIELD_NAME");
			// The ATTACHMENT entry is never drawn as a row; it only decides if the attachment list
			// is shown, and the last such entry in the list wins.
			if (label != null && label.equals("ATTACHMENT")) {
				String right = field.get("DOC_FIELD_RIGHT");
				if (right != null && right.equals("HIDDEN")) {
					fileRowViewVisible = "GONE";
				} else {
					fileRowViewVisible = "";
				}
			} else {
				// Rows with a blank label are skipped before the kind and right checks, so those
				// checks never see a null label.
				if (StringHelper.isBlank(label)) {
					continue;
				}
				// For the DOC_TYPE kind, the signer and document-category fields are left out of
				// the view.
				if (docKind.equals(Constants.DOC_TYPE)) {
					if (label.equals("签收人") || label.equals("公文种类")) {
						continue;
					}
				}
				if(field.get("DOC_FIELD_RIGHT")!=null){
					if (field.get("DOC_FIELD_RIGHT").toString().equals("HIDDEN")) {
							continue;
					}
				}
				String text = field.get("DOC_FIELD_VALUE");
				LinearLayout view = (LinearLayout) LayoutInflater.from(this).
						inflate(R.layout.app_doc_fields, null);
				view.setMinimumHeight((int) getResources().getDimension(
						R.dimen.edit_height));
				TextView tv_label = (TextView) view.findViewById(R.id.tv_label);
				tv_label.setText(label);
				TextView tv_text = (TextView) view.findViewById(R.id.tv_title);
				tv_text.setText(text);
				fieldsLayout.addView(view, LP_FW);
				// The test uses the index in the full fieldList, so a separator still follows a
				// shown row when every later entry is skipped.
				if (i < fieldList.size() - 1) {
					View v2 = new View(this);
					v2.setBackgroundColor(getResources().getColor(
							R.color.listviewseperate));
					v2.setLayoutParams(lp);
					fieldsLayout.addView(v2);
				}
			}
			
		}
		fieldsLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 返回并销毁页面
	 */
	private void back() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// When opened from home, MainActivity is started before finishing, so the user
				// lands there; RESULT_OK is set in both cases.
				if (bIfFromHome) {
					startActivity(new Intent(DocReadViewActivity.this, MainActivity.class));
				}
				DocReadViewActivity.this.setResult(Activity.RESULT_OK);
				DocReadViewActivity.this.finish();
			}
		});
	}
	/**
	 * 异步执行获取获取公文详细内容的任务
	 */
	private class DocReadDetailTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Holds the server's failure message, or a fixed error text, for onPostExecute to show.
		 */
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog
					.show(DocReadViewActivity.this, "", "数据加载中,请稍候...", true);

		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean success = false;
			try {
				resInfo = client.getDetail(docId,docType,docKind);
				// A success code of 0 counts as success; DOC_DETAIL, DOC_FIELD and DOC_FILE then
				// replace or extend the shared fields that updateUI reads.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					docReadDetail = resInfo.getMap("DOC_DETAIL");
					fieldList = resInfo.getList("DOC_FIELD");
					List<Map<String,String>> flist = resInfo.getList("DOC_FILE");
					if (flist != null && flist.size() > 0) {
						// Each DOC_FILE map becomes one FileInfo appended to fileList; a null or
						// empty list adds nothing and the load still succeeds.
						for (int i = 0; i < flist.size();i++){
							FileInfo fileInfo = new FileInfo();
							fileInfo.setFileId(flist.get(i).get("DOC_FILE_ID"));
							fileInfo.setFileName(flist.get(i).get("DOC_FILE_NAME"));
							fileInfo.setFileType(flist.get(i).get("DOC_FILE_TYPE"));
							fileInfo.setFileSize(flist.get(i).get("DOC_FILE_SIZE"));
							fileInfo.setaUrl(flist.get(i).get("DOC_FILE_URL"));
							fileList.add(fileInfo);
						}
					}
					success = true;
				} else {
					// A null response gets a fixed error text, because there is no server message
					// to show.
					msg = resInfo != null ? resInfo.getMsg() : "获取公文内容出错！";
				}
			} catch (Exception e) {
				e.printStackTrace();
				// An exception leaves success false, so onPostExecute also shows msg and finishes.
				showToast(activity, e.getMessage(),
						Constants.TOAST_TYPE.ALERT, 0);
			}
			return success;
			
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					// Sent only on success and before updateUI, carrying postion so the receiver
					// can tell which list entry was opened; -1 when not from home.
					Intent intent = new Intent("com.bribetor.REFRESH_OFFICE_LIST"); // 定义广播的频道名
					intent.putExtra("postion", postion);
					sendBroadcast(intent); // 发送广播通知界面刷新待办件列表
					updateUI();
				} else {
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(),
						Constants.TOAST_TYPE.INFO, 0);
			} finally {
				// The dialog is dismissed in finally, so it closes after success, after failure
				// and when updateUI throws.
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}
}
