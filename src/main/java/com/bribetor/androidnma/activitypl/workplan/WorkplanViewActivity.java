/*
 * Shows one work plan fetched by id. onCreate reads the id, subType and related extras from the
 * launching intent, and init binds the views and starts WorkplanViewAsync; its response lands in
 * the inherited resInfo and updateViews renders it. updateViews calls topRightMenu, which uses
 * subType and CANCLE_RIGHT to give the top-right button an edit/delete popup, a
 * generate-report/cancel popup, a direct report action or a direct audit action. Each action runs
 * its own AsyncTask, and these share resInfo, msg and progressDialog. The delete, cancel and audit
 * tasks return list filters through setResult, broadcast a refresh action and finish.
 */
package com.bribetor.androidnma.activitypl.workplan;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.MainActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.WorkplanClient;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants.TOAST_TYPE;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 计划详情
 * @className WorkplanViewActivity
 */
public class WorkplanViewActivity extends BaseActivity {

	/**
	 * Bound in init(). planDetail and planTarget are reassigned for every detail row in
	 * updateViews, so afterwards they point at the last row's views.
	 */
	private TextView workplanTitle, createInfo, displayTime, pyUser, copyUser,
			deadTimeTextView, finisherTextView, unfinisherTextView, workplanViewState, planDetail,
			planTarget;

	/**
	 * workplanId and subType come from the launching intent. subType chooses the request
	 * WorkplanViewAsync sends, the layout updateViews fills and the menu topRightMenu builds. msg
	 * carries a locally produced error text from a task's doInBackground to its onPostExecute.
	 */
	private String workplanId, listType, subType, msg, planType, orignalType;

	/**
	 * Built from PLAN_FILE_LIST in updateViews and handed to setFileRowView for display.
	 */
	private List<FileInfo> fileList = new ArrayList<FileInfo>();// 附件

	/**
	 * otherLL and notWriteLL are alternative content areas; updateViews makes one of them visible
	 * depending on subType.
	 */
	private LinearLayout filesLayout, otherLL, bottomLL, layoutFile, notWriteLL, workplanDetailList;

	/**
	 * One client instance used by all five AsyncTasks in this activity.
	 */
	private WorkplanClient workplanClient = new WorkplanClient();
	
	private WebView workplanContent;

	/**
	 * Rows from PLAN_DETAIL_LIST; each map is read for the keys PLAN_DETAIL and PLAN_TARGET.
	 */
	private List<Map<String, String>> planDetailList = new ArrayList<Map<String, String>>();

	/**
	 * Request code for the edit screen (1000 + 9 = 1009); onActivityResult acts only on results
	 * carrying this code.
	 */
	private int WORKPLAN_ADD = 1000 + 9;

	private Button btnAddReport;

	/**
	 * Sent back to the caller by CancelPlanAsync, and replaced by the value the edit screen
	 * returns in onActivityResult.
	 */
	private String saveState = "00A";
	
	private LinearLayout mUnAuditedLL,mAuditedLL;
	private TextView mAuditedTV,mUnAuditedTV;
	private String mPyUserId = "";
	/**
	 * Filled from CANCLE_RIGHT for subType "00A" and "00C". For "00A", topRightMenu treats any
	 * non-null value other than "false" as the right to show the report/cancel popup.
	 */
	private String mCancelRight = "false";
	
	/** 显示弹出信息菜单的View */
	private View mPopView;
	/** 显示操作界面的信息菜单 */
	private PopupWindow mPopupWindow;
	/** 显示操作界面的信息菜单container */
	private FrameLayout mCanversLayout;
	private LayoutInflater mInflater;
	private Button btnReply, btnExamine, btnDelete, btnEdit;
	
	/**
	 * 用户类型，随详情请求一起提交
	 */
	private String inType = "00A";
	
	//当从ＨＯＭＥ页面ＩＮＴＥＮＴ进入时为TRUE
	private boolean bIfFromHome;

	/**
	 * Reads the extras and validates them. If the bundle is missing, or workplanId or subType is
	 * empty, a toast is shown and finish() is called. finish() does not return from onCreate, so
	 * the top bar and init() still run afterwards.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, or Android rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.workplan_view);
		// activity and bundle are inherited fields; the tasks and listeners below use activity as
		// their Context.
		activity = this;
		bundle = getIntent().getExtras();
		if (bundle == null) {
			showToast(activity, "未获取到计划详细信息!", TOAST_TYPE.INFO, 0);
			finish();
		} else {
			workplanId = (String) bundle.get("workplanId");
			listType = (String) bundle.get("listType");
			subType = (String) bundle.get("subType");
			planType = (String) bundle.get("planType");
			orignalType = (String)bundle.get("orignalType");
			// When the extra is absent, bundle.get returns null and inType becomes null rather
			// than "00A". The catch only applies when the value cannot be cast to String.
			try{
				inType = (String) bundle.get("inType");
			}catch(Exception e){
				inType = "00A";
			}
			//当从ＨＯＭＥ页面ＩＮＴＥＮＴ进入时为TRUE
			bIfFromHome = getIntent().getBooleanExtra("bIfFromHome", false);

			// subType is later dereferenced with equals() in many places without a null check, so
			// it has to be present.
			if (workplanId == null || workplanId.equals("") || subType == null
					|| subType.equals("")) {
				showToast(activity, "未获取到计划详细信息!", TOAST_TYPE.INFO, 0);
				finish();
			}
		}
		initCommonTopBar("计划详情");

		init();
	}

	/**
	 * The views are bound before WorkplanViewAsync starts, because its onPostExecute calls
	 * updateViews, which writes into these fields.
	 */
	private void init() {
		
		workplanTitle = (TextView) findViewById(R.id.workplan_title);
		createInfo = (TextView) findViewById(R.id.create_info);
		displayTime = (TextView) findViewById(R.id.display_time);
		pyUser = (TextView) findViewById(R.id.py_user);
		copyUser = (TextView) findViewById(R.id.copy_user);
		workplanContent = (WebView)findViewById(R.id.workplan_content);
		workplanViewState = (TextView) findViewById(R.id.workplan_view_state);
		workplanDetailList = (LinearLayout) findViewById(R.id.workplan_detail_list);
		layoutFile = (LinearLayout) findViewById(R.id.layout_file);
		filesLayout = (LinearLayout) findViewById(R.id.layout_file_list);

		otherLL = (LinearLayout) findViewById(R.id.workplan_view_other_ll);
		notWriteLL = (LinearLayout) findViewById(R.id.workplan_view_not_write_ll);
		deadTimeTextView = (TextView) findViewById(R.id.workplan_view_dead_time);
		finisherTextView = (TextView) findViewById(R.id.workplan_view_finisher);
		unfinisherTextView = (TextView) findViewById(R.id.workplan_view_unfinisher);

		// Routed through back() so that entry from the home page returns to MainActivity instead
		// of just closing.
		commonTopBackBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		mAuditedTV = (TextView) findViewById(R.id.plan_view_audited);
		mUnAuditedTV = (TextView) findViewById(R.id.plan_view_unaudited);
		mAuditedLL = (LinearLayout) findViewById(R.id.plan_view_audited_ll);
		mUnAuditedLL = (LinearLayout) findViewById(R.id.plan_view_unaudited_ll);
		// 评论
		findViewById(R.id.workplan_view_comment).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The comment list receives the plan under the extra name "id", not "workplanId".
				intent = new Intent(activity, WorkplanCommentListActivity.class);
				intent.putExtra("id", workplanId);
				startActivity(intent);
			}
		});
		
		// The "" argument is ignored by doInBackground; the task reads workplanId, subType and
		// inType from the activity.
		new WorkplanViewAsync().execute("");
	}

	/**
	 * 更新布局
	 */
	private void updateViews() {
		// Runs on the UI thread from WorkplanViewAsync.onPostExecute. Any exception while reading
		// resInfo or building rows is only printed, so the screen stays filled up to the step that
		// failed.
		try {
			if (resInfo != null && !resInfo.equals("")) {
				// "00E" uses the separate notWriteLL layout, which shows only the time and the
				// FINISH/NOT_FINISH values; no menu is built in this branch.
				if (subType.equals("00E")) {
					notWriteLL.setVisibility(View.VISIBLE);
					
					deadTimeTextView.setText(resInfo.getString("SUB_TIME"));
					finisherTextView.setText(resInfo.getString("FINISH"));
					unfinisherTextView.setText(resInfo.getString("NOT_FINISH"));
				} else {
					otherLL.setVisibility(View.VISIBLE);
					
					workplanTitle.setText(resInfo.getString("PLAN_TITLE"));
					// Joins creator and time; for example, CREATER_NAME "A" and SUB_TIME "T" give
					// "A  于T提交".
					createInfo
							.setText(resInfo.getString("CREATER_NAME") + "  于"
									+ resInfo.getString("SUB_TIME") + "提交");
					displayTime.setText(resInfo.getString("DISPLAY_TIME"));
					pyUser.setText(resInfo.getString("PY_USER"));
					copyUser.setText(resInfo.getString("COPY_USER"));
					// Only "00A" shows the audited and unaudited user rows. Both "00A" and "00C"
					// read CANCLE_RIGHT.
					if(subType.equals("00A")){
						mAuditedLL.setVisibility(View.VISIBLE);
						mUnAuditedLL.setVisibility(View.VISIBLE);
						
						mAuditedTV.setText(resInfo.getString("AUDITED_USER"));
						mUnAuditedTV.setText(resInfo.getString("UNAUDITED_USER"));
						mCancelRight = resInfo.getString("CANCLE_RIGHT");
					}
					if(subType.equals("00C")){
						mCancelRight = resInfo.getString("CANCLE_RIGHT");
					}
					// Called only after mCancelRight is set, because the "00A" branch of
					// topRightMenu depends on it. As a result, the top-right button gets its
					// behaviour only once data has loaded.
					topRightMenu();
					String content = resInfo.getString("PLAN_CONTENT");
					if( StringHelper.isBlank(content)){
						workplanContent.setVisibility(View.GONE);
					}
					else{
						// Links to meeting and task pages are stripped from the HTML before
						// display. The ".*?" parts are reluctant, so each match ends at its own
						// link's "</a>".
						content = content.replaceAll("<a href='../meeting.*?'>.*?</a>", "");
						content = content.replaceAll("<a href='../task.*?'>.*?</a>", "");
						// Every "../../" becomes getOaUrl() + "/../../". In the replacement
						// string, the backslashes only escape the dots. For example,
						// src='../../img/a.png' becomes src='<oaUrl>/../../img/a.png'. This
						// rewrite is needed because loadDataWithBaseURL below gets a null base
						// URL, so relative paths would not resolve.
						content = content.replaceAll("\\.\\./\\.\\./", getOaUrl() + "/\\.\\./\\.\\./");
						// Prepended so that tables in the plan HTML get collapsed borders and 2px
						// cell borders inside the WebView.
						String contentStyle ="<style type=text/css> table{ border-collapse:collapse;}   th, td{   border: 2px solid ;} </style>";
						content = contentStyle + content;
						workplanContent.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
					}

					planDetailList = resInfo.getList("PLAN_DETAIL_LIST");
					// A null or empty list hides the detail table and shows workplanViewState
					// instead.
					if (planDetailList != null && !planDetailList.isEmpty()) {
						workplanViewState.setVisibility(View.GONE);
						workplanDetailList.setVisibility(View.VISIBLE);
						
						// 表头
						LinearLayout viewT = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.workplan_detail_list_item,
								null);
						TextView planDetailT = (TextView) viewT.findViewById(R.id.plan_detail);
						TextView planTargetT = (TextView) viewT.findViewById(R.id.plan_target);
						planDetailT.setText(Html.fromHtml("明细"));
						planTargetT.setText(Html.fromHtml("计划目标"));
						// The header row is added first, so every data row gets a separator in
						// front of it. With 3 rows, the children are header, line, row, line, row,
						// line, row: 7 in all.
						workplanDetailList.addView(viewT, LP_FW);

						for (int i = 0; i < planDetailList.size(); i++) {
							if (workplanDetailList.getChildCount() > 0) {
								View view2 = new View(this);
								view2.setBackgroundColor(getResources().getColor(R.color.listviewseperate));
								// LP_FW_1_H is a shared, inherited params object; its margins are
								// reset to zero before each use.
								LP_FW_1_H.setMargins(0, 0, 0, 0);
								workplanDetailList.addView(view2, LP_FW_1_H);
							}
							LinearLayout view = (LinearLayout) LayoutInflater
									.from(activity)
									.inflate(
											R.layout.workplan_detail_list_item,
											null);
							planDetail = (TextView) view
									.findViewById(R.id.plan_detail);
							planTarget = (TextView) view
									.findViewById(R.id.plan_target);
							String detail = ((Map<String, String>) planDetailList
									.get(i)).get("PLAN_DETAIL");
							String target = ((Map<String, String>) planDetailList
									.get(i)).get("PLAN_TARGET");
							// Details and targets can contain markup, so they go through
							// Html.fromHtml instead of being set as plain text.
							planDetail.setText(Html.fromHtml(detail));
							planTarget.setText(Html.fromHtml(target));
							workplanDetailList.addView(view, LP_FW);
						}
					} else {
						workplanViewState.setVisibility(View.VISIBLE);
						workplanDetailList.setVisibility(View.GONE);
					}
					List<Map<String, String>> ls = resInfo
							.getList("PLAN_FILE_LIST");

					// 将附件信息赋值给附件
					if (ls != null && ls.size() > 0) {
						layoutFile.setVisibility(View.VISIBLE);
						for (int i = 0; i < ls.size(); i++) {
							FileInfo fileInfo = new FileInfo();
							fileInfo.setFileId(ls.get(i).get("PLAN_FILE_ID"));
							fileInfo.setFileName(ls.get(i)
									.get("PLAN_FILE_TITLE"));
							fileInfo.setFileType(ls.get(i).get("PLAN_FILE_TYPE"));
							fileInfo.setFileSize(ls.get(i).get("PLAN_FILE_SIZE"));
							fileInfo.setaUrl(ls.get(i).get("PLAN_FILE_URL"));
							fileList.add(fileInfo);
						}
					}
					if (fileList != null && fileList.size() > 0) {
						// Renders every collected FileInfo into filesLayout through the inherited
						// setFileRowView.
						setFileRowView(filesLayout, activity, fileList, 1);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only on a RESULT_OK result for WORKPLAN_ADD. Unless the screen was entered from the
	 * home page, the updated filters are passed to this screen's caller. In both cases this screen
	 * then closes, so the caller's list is shown instead of stale details.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == WORKPLAN_ADD) {
				if(!bIfFromHome){
					// The edit screen has to return planType, subType, saveState and orignalType
					// as strings; toString() is called on each one.
					planType = data.getStringExtra("planType").toString();
					subType = data.getStringExtra("subType").toString();
					saveState = data.getStringExtra("saveState").toString();
					orignalType = data.getStringExtra("orignalType").toString();
					// The returned saveState decides the list the caller should show: "00A" maps
					// to subType "00A", and any other value maps to "00B".
					if (saveState.equals("00A")) {
						subType = "00A";
					} else {
						subType = "00B";
					}

					// Reuses the inherited intent field, which the edit click assigned before
					// startActivityForResult, as the result Intent.
					intent.putExtra("listType", "00A");
					intent.putExtra("planType", planType);
					intent.putExtra("subType", subType);
					intent.putExtra("orignalType", orignalType);
	
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		}
	}

	/***
	 * 生成右上角的弹出窗口
	 */
	@SuppressLint("InflateParams")
	public void topRightMenu() {
		// Decision by subType: "00B" gets an edit/delete popup. Any other value besides "00A" and
		// "00C" hides the button. "00A" gets a generate-report/cancel popup when mCancelRight
		// allows it, and otherwise a direct report button. "00C" gets a direct audit button.
		if (!subType.equals("00A") && !subType.equals("00C")) {
			if (subType.equals("00B")) {
				mInflater = LayoutInflater.from(activity);
				mPopView = mInflater.inflate(R.layout.workplan_view_menu, null);
				mCanversLayout = (FrameLayout) findViewById(R.id.rl_canvers);
				mPopupWindow = new PopupWindow(mPopView,
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, true);
				setBtnRight(R.drawable.skin_conversation_title_right_btn);
				// 消失事件
				mPopupWindow.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss() {
						mCanversLayout.setVisibility(View.GONE);
						setBtnRight(R.drawable.skin_conversation_title_right_btn);
					}
				});

				// 弹出框事件
				commonTopOptBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						setPopWindow(mPopupWindow, commonTopOptBtn);
						// Both branches show the overlay; below API 11 its colour is also set
						// explicitly first.
						if (Build.VERSION.SDK_INT < 11){
							mCanversLayout.setBackgroundColor(getResources().getColor(R.color.common_zhezhao_color));
							mCanversLayout.setVisibility(View.VISIBLE);
						}else{
							mCanversLayout.setVisibility(View.VISIBLE);
						}

					}
				});
				
				// 编辑
				mPopView.findViewById(R.id.notice_view_edit).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(mPopupWindow != null){
							mPopupWindow.dismiss();
						}
						// Started for a result so that onActivityResult can pass the edited state
						// back and close this screen.
						intent = new Intent(WorkplanViewActivity.this, WorkplanAddActivity.class);
						intent.putExtra("workplanId", workplanId);
						intent.putExtra("planType", planType);
						intent.putExtra("subType", subType);
						intent.putExtra("orignalType",orignalType);
						startActivityForResult(intent, WORKPLAN_ADD );
					}
				});
				//删除
				mPopView.findViewById(R.id.notice_view_del).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(mPopupWindow != null){
							mPopupWindow.dismiss();
						}
						// 删除
						final AlertDialog dialog = new AlertDialog(activity);
						dialog.setTitle("提示").setMsg("确定要删除当前的计划吗？")
								.setLeftBtnText("确定").setRightBtnText("取消")
							.setLeftBtnListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									new WorkplanDeleteAsync().execute("");
									dialog.dismiss();
								}
							}).setRightBtnListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
					}
				});
			}else{
				commonTopOptBtn.setVisibility(View.GONE);
			}
		} else if (subType.equals("00A")) {
			// The right is a string flag: null or "false" leads to the direct report button in the
			// else branch.
			if(mCancelRight != null && !mCancelRight.equals("false")){
				mInflater = LayoutInflater.from(activity);
				mPopView = mInflater.inflate(R.layout.workplan_view_menu_cancel, null);
				mCanversLayout = (FrameLayout) findViewById(R.id.rl_canvers);
				mPopupWindow = new PopupWindow(mPopView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
				setBtnRight(R.drawable.skin_conversation_title_right_btn);
				// 消失事件
				mPopupWindow.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss() {
						mCanversLayout.setVisibility(View.GONE);
						setBtnRight(R.drawable.skin_conversation_title_right_btn);
					}
				});

				// 弹出框事件
				commonTopOptBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						setPopWindow(mPopupWindow, commonTopOptBtn);
						if (Build.VERSION.SDK_INT < 11){
							mCanversLayout.setBackgroundColor(getResources().getColor(R.color.common_zhezhao_color));
							mCanversLayout.setVisibility(View.VISIBLE);
						}else{
							mCanversLayout.setVisibility(View.VISIBLE);
						}

					}
				});
				
				// 生成汇报
				mPopView.findViewById(R.id.notice_view_edit).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(mPopupWindow != null){
							mPopupWindow.dismiss();
						}
						new CreateReportAsync().execute("");
					}
				});
				//撤销
				mPopView.findViewById(R.id.notice_view_del).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(mPopupWindow != null){
							mPopupWindow.dismiss();
						}
						new CancelPlanAsync().execute("");
					}
				});
			}else{
				setBtnRight(R.drawable.report_add_normal);
				// A touch listener fires the report request on ACTION_DOWN and swaps the icon on
				// down and up. It returns false, so the event also reaches the button's normal
				// handling.
				commonTopOptBtn.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction()==MotionEvent.ACTION_DOWN){
							if(mPopupWindow != null) mPopupWindow.dismiss();
							setBtnRight(R.drawable.report_add_pressed);
							new CreateReportAsync().execute("");
						}else if(event.getAction()==MotionEvent.ACTION_UP){
							setBtnRight(R.drawable.report_add_normal);
						}
						return false;
					}
				});
			}
		}
		//审核
		 else if( subType.equals("00C")){
			//审核计划
			setBtnRight(R.drawable.audit_normal);
			// Same pattern for auditing: WorkplanExamineAsync starts on ACTION_DOWN, and the
			// pressed icon is reverted on ACTION_UP.
			commonTopOptBtn.setOnTouchListener(new OnTouchListener() {
	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						if(mPopupWindow != null) mPopupWindow.dismiss();
						setBtnRight(R.drawable.audit_pressed);
						new WorkplanExamineAsync().execute("");
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						setBtnRight(R.drawable.audit_normal);
					}
					return false;
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event (repeat count 0) is consumed and sent to back(); repeated back
		// events and all other keys go to the superclass.
		boolean result = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			back();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Queued on the inherited handler, so that MainActivity is started (for home entry) before
	 * this screen finishes.
	 */
	private void back() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (bIfFromHome) {
					startActivity(new Intent(WorkplanViewActivity.this, MainActivity.class));
				}
				finish();
			}
		});
	}

	/**
	 * 撤销计划
	 * @className CancelPlanAsync
	 */
	private class CancelPlanAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "", "正在撤销,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// resInfo and msg are cleared first so that onPostExecute reports only this request.
			// Success means getSuccess() == 0. A non-zero code leaves msg null, so the server's
			// message is shown instead.
			resInfo = null;
			msg = null;
			try {
				resInfo = workplanClient.cancelPlan(workplanId);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "撤销失败!";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Error messages are tried in order: the local msg, then resInfo.getMsg(), then a
			// fixed text. In every path the progress dialog is closed in finally.
			try{
				if (result) {
					showToast(activity, "计划撤销成功！", TOAST_TYPE.INFO, 0);
					
					// On home entry no result is set; otherwise the caller receives the current
					// list filters unchanged.
					if(!bIfFromHome){
						intent = new Intent();
						intent.putExtra("listType", listType);
						intent.putExtra("subType", subType);
						intent.putExtra("planType", planType);
						intent.putExtra("saveState", saveState);
						intent.putExtra("orignalType", orignalType);
						setResult(RESULT_OK, intent);
					}
					
					// 发出消息 提醒更新
					sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));
					finish();
				} else {
					if (StringHelper.isNotBlank(msg)) {
						showToast(activity, msg, TOAST_TYPE.INFO, 2000);
					} else {
						if (resInfo != null
								&& StringHelper.isNotBlank(resInfo.getMsg())) {
							showToast(activity, resInfo.getMsg(), TOAST_TYPE.INFO,
									0);
						} else {
							showToast(activity, "计划撤销失败!", TOAST_TYPE.INFO, 0);
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				showToast(activity, "计划撤销失败!", TOAST_TYPE.INFO, 0);
			}finally{
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
	
	/**
	 * 生成汇报
	 * @className CreateReportAsync
	 */
	private class CreateReportAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "",
					"正在生成汇报,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Same reset and success rule as CancelPlanAsync. On success this screen stays open
			// and no result is set.
			resInfo = null;
			msg = null;
			try {
				resInfo = workplanClient.createReport(workplanId);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "生成汇报失败!";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try{
				if (result) {
					showToast(activity, "汇报创建成功,请在汇报草稿箱中查看!", TOAST_TYPE.INFO, 0);
				} else {
					if (StringHelper.isNotBlank(msg)) {
						showToast(activity, msg, TOAST_TYPE.INFO, 2000);
					} else {
						if (resInfo != null
								&& StringHelper.isNotBlank(resInfo.getMsg())) {
							showToast(activity, resInfo.getMsg(), TOAST_TYPE.INFO,
									0);
						} else {
							showToast(activity, "生成汇报失败!", TOAST_TYPE.INFO, 0);
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				showToast(activity, "生成汇报失败!", TOAST_TYPE.INFO, 0);
			}finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
	/**
	 * 加载详情数据
	 * @className WorkplanViewAsync
	 */
	private class WorkplanViewAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "",
					"正在加载数据,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// msg is not cleared here, unlike in the other tasks. "00E" asks getNotWritePlanView
			// without inType; every other subType asks getPlanView with inType.
			resInfo = null;
			try {
				if (subType.equals("00E")) {
					resInfo = workplanClient.getNotWritePlanView(workplanId);
				} else {
					resInfo = workplanClient.getPlanView(workplanId,inType);
				}
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "数据加载失败!";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try{
				// Any failure, whether a false result or an exception while rendering, shows a
				// toast and closes the screen, because there is nothing to display.
				if (result) {
					updateViews();
				} else {
					if (StringHelper.isNotBlank(msg)) {
						showToast(activity, msg, TOAST_TYPE.INFO, 0);
					} else {
						if (resInfo != null
								&& StringHelper.isNotBlank(resInfo.getMsg())) {
							showToast(activity, resInfo.getMsg(), TOAST_TYPE.INFO,
									0);
						} else {
							showToast(activity, "数据加载失败!", TOAST_TYPE.INFO, 0);
						}
					}
					finish();
				}
			}catch(Exception e){
				e.printStackTrace();
				showToast(activity, "数据加载失败!", TOAST_TYPE.INFO, 0);
				finish();
			}finally{
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

	}
	/**
	 * 审核计划
	 * @className WorkplanExamineAsync
	 */
	private class WorkplanExamineAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "",
					"正在审核,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// A non-zero success code copies the server message into msg directly; an exception
			// replaces it with a fixed text.
			resInfo = null;
			try {
				resInfo = workplanClient.getExaminePlanView(workplanId);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}else{
					msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				msg = "计划审核失败";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try{
				if (result) {
					showToast(activity, "计划审核成功!", TOAST_TYPE.INFO, 0);
					
					// The result is set on every successful audit, including home entry, with the
					// fixed filters listType "00B" and subType/saveState "00C".
					intent = new Intent();
					intent.putExtra("listType" , "00B");
					intent.putExtra("subType" , "00C");
					intent.putExtra("planType", planType);
					intent.putExtra("saveState", "00C");
					intent.putExtra("orignalType", orignalType);
					setResult(RESULT_OK , intent);
					
					refreshUnread("1800", -1);
					
					// 发出消息 提醒更新
					sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));
					finish();
				}else{
					if(msg!=null && !msg.equals("")){
						showToast(activity, msg, TOAST_TYPE.INFO, 0);
					}else{
						showToast(activity, "计划审核失败!", TOAST_TYPE.INFO, 0);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

	}
	/**
	 * 删除计划
	 * @className WorkplanDeleteAsync
	 */
	private class WorkplanDeleteAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "",
					"正在删除,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			resInfo = null;
			try {
				// Same result handling as WorkplanExamineAsync: the server message on a non-zero
				// code, a fixed text on an exception.
				resInfo = workplanClient.delPlan(workplanId);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}else{
					msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				msg = "计划删除失败";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try{
				if (result) {
					
					// Outside home entry, the caller is sent listType "00A" and subType/saveState
					// "00B" together with the current planType and orignalType.
					if(!bIfFromHome){
						intent = new Intent();
						intent.putExtra("listType" , "00A");
						intent.putExtra("subType" , "00B");
						intent.putExtra("planType", planType);
						intent.putExtra("saveState", "00B");
						intent.putExtra("orignalType", orignalType);
						setResult(RESULT_OK , intent);
					}
					
					// 发出消息 提醒更新
					sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));
					finish();
				}else{
					if(msg!=null && !msg.equals("")){
						showToast(activity, msg, TOAST_TYPE.INFO, 0);
					}else{
						showToast(activity, "计划删除失败!", TOAST_TYPE.INFO, 0);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

	}
}
