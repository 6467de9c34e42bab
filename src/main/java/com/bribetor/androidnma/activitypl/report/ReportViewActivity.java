/*
 * Shows the details of one report, fetched from the server by the reportId passed in the launching
 * intent's extras. onCreate checks the extras, init binds the views, and ReportViewAsync loads the
 * data into the shared resInfo. On success, updateViews fills the views and calls topLeftMenu,
 * which sets the top-right button or popup menu by subType. Menu actions open the comment list,
 * open the editor (answered in onActivityResult), or run the audit, reject and delete tasks. Those
 * tasks share resInfo, msg and progressDialog, hand the caller a result intent and broadcast a
 * refresh.
 */
package com.bribetor.androidnma.activitypl.report;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.MainActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.ReportClient;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 汇报详细信息 
 */
public class ReportViewActivity extends BaseActivity {

	private TextView reportTitle;  
	private TextView createInfo;   
	private TextView displayTime;
	private TextView pyUser;
	private TextView copyUser;
	
	private WebView reportContent;
	private TextView reportViewState; // 汇报内容   
	private TextView reportDetail;  
	private TextView reportTarget;
	private LinearLayout reportDetailList; //组件详细汇报内容
 
	private LinearLayout layoutFile;
	private LinearLayout filesLayout;
	
	/**
	 * Key passed to every ReportClient call and forwarded to the comment list and editor; onCreate
	 * finishes the activity when it is null or empty.
	 */
	private String reportId;
	private String listType; 
	/**
	 * Drives both the layout chosen in updateViews and the menu built in topLeftMenu; the audit
	 * tasks change it to 00D and onActivityResult rewrites it, so its value is read at click time,
	 * not fixed at creation.
	 */
	private String subType; 
	private String reportType;
	private String orignalType;
	
	/**
	 * Filled from REPORT_FILE_LIST inside updateViews and then handed to setFileRowView to draw
	 * the attachment rows.
	 */
	private List<FileInfo> fileList = new ArrayList<FileInfo>();
	private ReportClient reportClient = new ReportClient(); 
	
	/**
	 * When true, back() opens MainActivity before finishing, and the edit and delete paths skip
	 * setResult.
	 */
	private boolean bIfFromHome;  
	
	/**
	 * Rows of REPORT_DETAIL_LIST, each a map read by the keys REPORT_DETAIL and REPORT_TARGET.
	 */
	private List<Map<String, String>> reportDetailList1 = new ArrayList<Map<String, String>>();
	
	private LinearLayout otherLL;
	private LinearLayout notWriteLL;
	
	
	private TextView deadTimeTextView;
	private TextView finisherTextView;
	private TextView unfinisherTextView;
	
	private TextView mAuditedTV;
	private TextView mUnAuditedTV;
	
	
	/**
	 * Request code given to startActivityForResult for the editor and matched again in
	 * onActivityResult.
	 */
	private int  REPORT_ADD = 1010;
	
	//右侧菜单相关
	private PopupWindow mPopupWindow;//创建弹出窗口
	private LayoutInflater mInflater;
	private View mPopView;
	private FrameLayout mCanversLayout;
	
	private LinearLayout mAuditedLL;
	private LinearLayout mUnAuditedLL;
	
	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	
	/**
	 * Starts as "" so indexOf in the 00C menu works even before the report is loaded; set from
	 * PY_USER_ID in updateViews.
	 */
	private String mPyUserId = "";

	/**
	 * Written in each task's doInBackground and read in its onPostExecute to pick the toast text.
	 */
	private String msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.report_view); 
		activity = this;
		
		bundle = getIntent().getExtras();
		if (bundle == null) {
			showToast(activity, "未获取到汇报信息!", Constants.TOAST_TYPE.ALERT, 0);
			finish();
			return;
		} else {
			reportId = (String) bundle.get("reportId");
			listType = (String) bundle.get("listType");
			subType = (String) bundle.get("subType");
			reportType = (String) bundle.get("reportType");
			orignalType = (String) bundle.get("orignalType");
			bIfFromHome = getIntent().getBooleanExtra("bIfFromHome", false);
			
			// Only reportId and subType are required here; listType, reportType and orignalType
			// may still be null and are passed on as they are.
			if (reportId == null || reportId.equals("") 
					|| subType == null || subType.equals("")){
				showToast(activity, "未获取到汇报详细信息!", Constants.TOAST_TYPE.ALERT, 0);
				finish();
				return;
			}
		}  
		// The early-exit paths above return after finish(), so init() and the load task run only
		// with a valid report.
		init();  
		// Starts after init() so that updateViews, which runs when the load finishes, finds every
		// view already bound.
		new ReportViewAsync().execute(new String[]{""});
	}
	
	private void init() {
		initCommonTopBar("汇报详情");
		// The on-screen back button takes the same path as the hardware key in onKeyDown.
		commonTopBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		
		reportTitle = (TextView) findViewById(R.id.report_title);
		createInfo = (TextView) findViewById(R.id.create_info);
		displayTime = (TextView) findViewById(R.id.display_time);
		pyUser = (TextView ) findViewById(R.id.py_user);
		copyUser=(TextView )findViewById(R.id.copy_user);
		
		reportContent = (WebView) findViewById(R.id.report_content);
		reportViewState = (TextView) findViewById(R.id.report_view_state);  
		reportDetailList = (LinearLayout) findViewById(R.id.report_detail_list);
		
		layoutFile = (LinearLayout)findViewById(R.id.layout_file);
		filesLayout = (LinearLayout)findViewById(R.id.layout_file_list);
		

		otherLL = (LinearLayout) findViewById(R.id.report_view_other_ll);
		notWriteLL = (LinearLayout) findViewById(R.id.report_view_not_write_ll);
		deadTimeTextView = (TextView) findViewById(R.id.report_view_dead_time);
		finisherTextView = (TextView) findViewById(R.id.report_view_finisher);
		unfinisherTextView = (TextView) findViewById(R.id.report_view_unfinisher);
		mAuditedTV = (TextView) findViewById(R.id.report_view_audited);
		mUnAuditedTV = (TextView) findViewById(R.id.report_view_unaudited);
		mAuditedLL = (LinearLayout) findViewById(R.id.report_view_audited_ll);
		mUnAuditedLL = (LinearLayout) findViewById(R.id.report_view_unaudited_ll);
	}
	
	private void updateViews(){
		try{
			if (resInfo == null || resInfo.equals("")) {
				return;
			}
			// 00E uses the separate not-written panel and fills only the deadline and finished or
			// unfinished fields; it never calls topLeftMenu, so the top-right button keeps its
			// layout default.
			if (subType.equals("00E")) {
			    notWriteLL.setVisibility(View.VISIBLE);
			    deadTimeTextView.setText(resInfo.getString("SUB_TIME"));
			    finisherTextView.setText(resInfo.getString("FINISH"));
			    unfinisherTextView.setText(resInfo.getString("NOT_FINISH"));
			} else {
				if(subType.equals("00C")){
					
				}
				// Captured before topLeftMenu runs, because the 00C menu tests whether Cache.SID
				// appears inside this string.
				mPyUserId = resInfo.getString("PY_USER_ID").toString();
				otherLL.setVisibility(View.VISIBLE);
				reportTitle.setText(resInfo.getString("REPORT_TITLE"));  
				createInfo.setText(resInfo.getString("CREATER_NAME") + "  于" + resInfo.getString("SUB_TIME") + "提交");  
				displayTime.setText(resInfo.getString("DISPLAY_TIME"));
				pyUser.setText(resInfo.getString("PY_USER"));
				copyUser.setText(resInfo.getString("COPY_USER"));
				// Only 00A shows the audited and unaudited user rows; for other subtypes they stay
				// as the layout sets them.
				if(subType.equals("00A")){
					mAuditedLL.setVisibility(View.VISIBLE);
					mUnAuditedLL.setVisibility(View.VISIBLE);
					mAuditedTV.setText(resInfo.getString("AUDITED_USER"));
					mUnAuditedTV.setText(resInfo.getString("UNAUDITED_USER"));
				}
				//去掉webView里面带的链接。然后直接在代码里面拼相对路径的公网路径。
				String content = resInfo.getString("REPORT_CONTENT");//拿到汇报内容,进行变换,去掉其中的a标签。
				// A blank body hides the WebView entirely rather than loading an empty page.
				if(StringHelper.isBlank(content)){
					reportContent.setVisibility(View.GONE);
				}else{
					// The .*? is reluctant and does not cross line breaks, so each matching
					// anchor is removed only up to its own "</a>".
					content = content.replaceAll("<a href='../meeting.*?'>.*?</a>", "");  
					content = content.replaceAll("<a href='../task.*?'>.*?</a>", "");  
					// Example: "../../img/a.png" becomes getOaUrl()+"/../../img/a.png"; the
					// backslashes in the replacement make each dot literal.
					content = content.replaceAll("\\.\\./\\.\\./", getOaUrl()+"/\\.\\./\\.\\./");//相对路径前补上OA地址
					// The style is prepended so every table in the body gets collapsed 2px cell
					// borders.
					String contentStyle = "<style type=text/css> table{ border-collapse:collapse;}   th, td{   border: 2px solid ;} </style>";  // css样式
					content = contentStyle + content;
					// The base URL is null, which is why the relative paths were made absolute on
					// the line above.
					reportContent.loadDataWithBaseURL(null , content , "text/html", "UTF-8",null);
				}
				//右侧菜单权限控制
				topLeftMenu(mPyUserId);
				 
				//汇报明细信息 
				reportDetailList1 = resInfo.getList("REPORT_DETAIL_LIST"); 
				// With no detail rows, the placeholder text is shown and the list container is
				// hidden.
				if (reportDetailList1 == null || reportDetailList1.isEmpty()) {
					reportViewState.setVisibility(View.VISIBLE);
					reportDetailList.setVisibility(View.GONE);
				} else {
					reportViewState.setVisibility(View.GONE);
					reportDetailList.setVisibility(View.VISIBLE);
					
					// Header row built from the same item layout as the data rows, with fixed
					// labels in place of data.
					LinearLayout viewT = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.report_detail_list_item, null);
					TextView reportDetailT = (TextView)viewT.findViewById(R.id.report_detail);
					TextView reportTargetT = (TextView)viewT.findViewById(R.id.report_target);
					reportDetailT.setText(Html.fromHtml("明细"));
					reportTargetT.setText(Html.fromHtml("汇报目标"));
					reportDetailList.addView(viewT,LP_FW);
					
					for(int i=0;i<reportDetailList1.size();i++){
						// The header was already added, so this is true on every pass and each row
						// gets a separator first; two rows give header, line, row, line, row, five
						// children in all.
						if (reportDetailList.getChildCount() > 0) {
							//分割线
							View view2 = new View(this);
							view2.setBackgroundColor(getResources().getColor(R.color.listviewseperate));
							// LP_FW_1_H is a shared params object, so its margins are reset to
							// zero before each use.
							LP_FW_1_H.setMargins(0, 0, 0, 0);
							reportDetailList.addView(view2, LP_FW_1_H);
						}
						LinearLayout view = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.report_detail_list_item, null);
						reportDetail = (TextView)view.findViewById(R.id.report_detail);
						reportTarget = (TextView)view.findViewById(R.id.report_target);
						String detail = reportDetailList1.get(i).get("REPORT_DETAIL");
						String target = reportDetailList1.get(i).get("REPORT_TARGET");
						reportDetail.setText(Html.fromHtml(detail));  
						reportTarget.setText(Html.fromHtml(target));
						reportDetailList.addView(view,LP_FW);
					} 
				} 
				
				//附件信息
				List<Map<String, String>> ls = resInfo.getList("REPORT_FILE_LIST");//附件列表
				// Each attachment map is copied into a FileInfo using the REPORT_FILE_* keys.
				if (ls != null && ls.size() > 0) {
					layoutFile.setVisibility(View.VISIBLE);
					for(int i=0;i<ls.size();i++){
						FileInfo fileInfo = new FileInfo();
						fileInfo.setFileId(ls.get(i).get("REPORT_FILE_ID"));
						fileInfo.setFileName(ls.get(i).get("REPORT_FILE_TITLE"));
						fileInfo.setFileType(ls.get(i).get("REPORT_FILE_TYPE"));
						fileInfo.setFileSize(ls.get(i).get("REPORT_FILE_SIZE"));
						fileInfo.setaUrl(ls.get(i).get("REPORT_FILE_URL"));
						fileList.add(fileInfo);
					}
				}
				if (fileList != null && fileList.size() > 0) {
					setFileRowView(filesLayout, activity, fileList, 1);
				}
			} 
		}catch(Exception e){
			e.printStackTrace();
			// Any failure while filling views only shows a toast; the activity stays open with
			// whatever was filled so far.
			showToast(activity, "加载汇报详细信息失败！", Constants.TOAST_TYPE.ALERT, 0);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a RESULT_OK answer from the editor, started with REPORT_ADD, is handled; any other
		// result is ignored.
		if (resultCode == RESULT_OK) { 
			if (requestCode == REPORT_ADD) {
				if(!bIfFromHome){
					
					// reportType and subType are read again from this activity's own launch
					// intent, not from the editor's reply.
					reportType = getIntent().getStringExtra("reportType").toString();
					subType = getIntent().getStringExtra("subType").toString();
					orignalType = data.getStringExtra("orignalType").toString();
					
					// A saveState of 00A maps to subType 00A; any other value maps to 00B.
					if (data.getStringExtra("saveState").toString().equals("00A")) {
						subType = "00A";
					} else {
						subType = "00B";
					}
					// Writes into the intent field, which still holds the editor intent made in
					// the edit menu handler, and returns it as this activity's result.
					intent.putExtra("listType", "00A");
					intent.putExtra("reportType", reportType);
					intent.putExtra("subType", subType);
					intent.putExtra("orignalType", orignalType);
					
					setResult(RESULT_OK, intent);
				}
				
				// Finishes after a saved edit whether or not the caller gets a result.
				finish();
			}
		}
	}
	/**
	 * 加载相应右上角的菜单
	 * 00A、00D：右上角按钮进入评论列表；
	 * 00B、00C：右上角弹出下拉菜单；
	 * 其他：隐藏右上角按钮
	 */
	public void topLeftMenu(String pyUserid) {
		if (subType.equals("00A") || subType.equals("00D")) {
			if (subType.equals("00A")) {
				setBtnRight(R.drawable.comment_list_normal);
				// Opens the comment list on ACTION_DOWN and finishes this activity; ACTION_UP only
				// restores the normal icon.
				commonTopOptBtn.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if (mPopupWindow != null) {
								mPopupWindow.dismiss();
							}
							setBtnRight(R.drawable.comment_list_pressed); 
							intent = new Intent(activity, ReportCommentListActivity.class);
							bundle = new Bundle();
							bundle.putString("reportId", reportId);
							bundle.putString("listType", listType); 
							bundle.putString("subType", subType); 
							bundle.putString("reportType", reportType); 
							bundle.putString("orignalType", reportType);
							
							intent.putExtras(bundle); 
							startActivity(intent);
							finish(); 
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							setBtnRight(R.drawable.comment_list_normal);
						}
						// Returning false leaves the event unconsumed, so the button's own click
						// handling still runs.
						return false;
					}
				});
			} else if (subType.equals("00D")) {
				// Removes any click listener left by an earlier 00B/00C setup, so that after an
				// audit switches subType to 00D the button no longer opens the popup.
				commonTopOptBtn.setOnClickListener(null);
				setBtnRight(R.drawable.comment_list_normal);
				commonTopOptBtn.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if (mPopupWindow != null) {
								mPopupWindow.dismiss();
							}
							setBtnRight(R.drawable.comment_list_pressed);
							intent = new Intent(activity, ReportCommentListActivity.class);
							bundle = new Bundle();
							bundle.putString("reportId", reportId);
							bundle.putString("listType", listType); 
							bundle.putString("subType", subType); 
							bundle.putString("reportType", reportType); 
							bundle.putString("orignalType", reportType);
							
							intent.putExtras(bundle); 
							startActivity(intent);
							finish();									
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							setBtnRight(R.drawable.comment_list_normal);
						}
						return false;
					} 
				});		
			}
		} else {
			if (subType.equals("00C") || subType.equals("00B")) {
				// Popup menu built for 00B and 00C; mCanversLayout is an overlay shown while the
				// popup is open.
				mInflater = LayoutInflater.from(activity);
				mPopView = mInflater.inflate(R.layout.report_view_menu, null);
				mCanversLayout = (FrameLayout) findViewById(R.id.rl_canvers); //铺满全屏窗口的透明层
				// The last argument makes the popup focusable, so it takes input while open.
				mPopupWindow = new PopupWindow(mPopView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
				setBtnRight(R.drawable.skin_conversation_title_right_btn);
				
				// Every dismiss path, including the item handlers below, hides the overlay and
				// resets the button icon.
				mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					public void onDismiss() {
						mCanversLayout.setVisibility(View.GONE);
						setBtnRight(R.drawable.skin_conversation_title_right_btn);
					}
				}); 
				commonTopOptBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setPopWindow(mPopupWindow, commonTopOptBtn);
						// Below API 11, the overlay's tint colour is set in code before it is
						// shown; from API 11 it is only made visible.
						if (Build.VERSION.SDK_INT < 11) {
							mCanversLayout.setBackgroundColor(getResources().getColor(R.color.common_zhezhao_color));
							mCanversLayout.setVisibility(View.VISIBLE);
						} else {
							mCanversLayout.setVisibility(View.VISIBLE);
						}
					}
				});
				
				if (subType.equals("00C")) {
					if(mPyUserId.indexOf(Cache.SID) == -1){
						//评批人中没有自己时，更换审核菜单的图标
						mPopView.findViewById(R.id.notice_view_audit_img).setBackgroundResource(R.drawable.notice_audit_menu_img);
					}
					
					// The 00C menu offers only comment and audit.
					mPopView.findViewById(R.id.notice_view_edit).setVisibility(View.GONE);
					mPopView.findViewById(R.id.notice_view_del).setVisibility(View.GONE);
					// 评论
					mPopView.findViewById(R.id.notice_view_comment).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (mPopupWindow != null) {
								mPopupWindow.dismiss();
							}
							
							intent = new Intent(activity, ReportCommentListActivity.class);
							bundle = new Bundle();
							bundle.putString("reportId", reportId);
							bundle.putString("listType", listType); 
							bundle.putString("subType", subType); 
							bundle.putString("reportType", reportType); 
							bundle.putString("orignalType", reportType);
							
							intent.putExtras(bundle); 
							startActivity(intent);
							finish();
						}
					});
					
					//审核
					mPopView.findViewById(R.id.notice_view_audit).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (mPopupWindow != null) {
								mPopupWindow.dismiss();
							}
							//评批人中没有自己时直接审阅，否则弹出审核对话框
							
							if(mPyUserId.indexOf(Cache.SID) == -1){
								// Without a dialog, this goes straight to the pass request.
								new ReportExamineAsync().execute(new String[]{""});
							}else{
								audit();
							}
						}
					});
				} else if (subType.equals("00B")) {
					// The 00B menu offers only edit and delete.
					mPopView.findViewById(R.id.notice_view_audit).setVisibility(View.GONE);
					mPopView.findViewById(R.id.notice_view_comment).setVisibility(View.GONE);
					// 编辑
					mPopView.findViewById(R.id.notice_view_edit).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (mPopupWindow != null) {
								mPopupWindow.dismiss();
							}
							
							intent = new Intent(ReportViewActivity.this, ReportAddActivity.class);
							intent.putExtra("reportId", reportId);  
							intent.putExtra("reportType", reportType); 
							intent.putExtra("subType", subType); 
							intent.putExtra("orignalType", orignalType); 
							// The editor's answer comes back through onActivityResult under
							// REPORT_ADD.
							startActivityForResult(intent, REPORT_ADD);
						}
					});
					
					//删除
					mPopView.findViewById(R.id.notice_view_del).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (mPopupWindow != null) {
								mPopupWindow.dismiss();
							}
							
							// Runs at once with no confirmation; success finishes the activity,
							// failure keeps it open.
							new ReportDeleteAsync().execute(new String[]{""});
						}
					});
				}
			} else {
				commonTopOptBtn.setVisibility(View.GONE);
			}
		}
	}
	
/*
 * 审核。
 */
    public void audit(){
    	
    	mInflater = LayoutInflater.from(activity);
    	// Reuses a signature-edit dialog layout, hiding its text field and icon and relabelling
    	// the buttons as pass, fail and cancel.
    	View view = mInflater.inflate(R.layout.mine_person_infor_modify_sign, null); 
    	((TextView) view.findViewById(R.id.alert_dialog_title_tv)).setText("审核");
    	final EditText mUserSignET = (EditText) view.findViewById(R.id.mine_person_infor_modify_sign_et);
    	mUserSignET.setVisibility(View.GONE);
    	Button signSubmit = ((Button) view.findViewById(R.id.mine_person_infor_modify_submit));
    	signSubmit.setText("通过");
    	Button signCancel =((Button) view.findViewById(R.id.mine_person_infor_modify_cancel));
    	signCancel.setText("取消");
    	
    	final Button middleButton = ((Button) view.findViewById(R.id.mine_person_infor_modify_middle));
    	middleButton.setVisibility(View.VISIBLE);
    	middleButton.setText("不通过");

    	view.findViewById(R.id.alert_dialog_icon_iv).setVisibility(View.GONE);
    	// Pass runs ReportExamineAsync; the fail button below runs ReportNotExamineAsync. Both
    	// close the dialog at once and do not wait for the request.
    	signSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mUserSignET.getText().toString();
				
				new ReportExamineAsync().execute(new String[] { "" });
				dialog.dismiss();
			}
		});
    	
    	middleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mUserSignET.getText().toString();
				
				new ReportNotExamineAsync().execute(new String[] { "" });
				dialog.dismiss();
			}
			
		});
    	signCancel.setOnClickListener(new View.OnClickListener() {
   		 	public void onClick(View v) {
   		 		dialog.dismiss();
   		 	}
    	 });
    	
    	 // The dialog field is assigned only after the listeners are set; this works because they
    	 // read it only when clicked, after show().
    	 builder = new AlertDialog.Builder(activity);
    	 dialog = builder.create();
    	 // Zero padding lets the custom layout fill the dialog.
    	 dialog.setView(view, 0, 0, 0, 0);
    	 dialog.show();
    	
    }

	//拦截back键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down is handled; repeats from a held key fall through to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	private void back(){
		// Posted to the handler, so the MainActivity launch and the finish run after the current
		// event is done.
		handler.post(new Runnable() {
			public void run() {
				if (bIfFromHome) {
					startActivity(new Intent(ReportViewActivity.this,MainActivity.class));
				} 
				finish(); 
			}
		});
	}
	
	/**
	 * 处理汇报详情
	 *
	 */
	private class ReportViewAsync extends AsyncTask<String, Integer, Boolean> { 
		@Override
		protected void onPreExecute() { 
			// Dismissed in onPostExecute's finally block whether the load succeeds or fails.
			progressDialog = CustomProgressDialog.show(activity, "", "正在加载数据,请稍候...", true); 
		}  

		@Override
		protected Boolean doInBackground(String... params) {
			// Cleared first so that a failed call leaves no data from an earlier request in
			// resInfo.
			resInfo = null;
			try {  
				// 00E (未提交汇报) is a rule of the user's: its deadline and who has reported for it.
				resInfo = subType.equals("00E") ? reportClient.getNotWriteReportView(reportId) : reportClient.getReportView(reportId);
				// A getSuccess() of 0 is the only result treated as success.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				} else {
					msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "汇报详细信息获取失败!";
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// On success the views are filled; on any failure a toast is shown and the
				// activity finishes, since it has nothing to display.
				if (result) {
					updateViews();
				} else {
					// The toast text is picked in order: msg, then resInfo's message, then a fixed
					// text.
					if (StringHelper.isNotBlank(msg)) {
						showToast(activity, msg,  Constants.TOAST_TYPE.ALERT, 0);
					} else {
						if (resInfo != null && StringHelper.isNotBlank(resInfo.getMsg())) { 
							showToast(activity, resInfo.getMsg(), Constants.TOAST_TYPE.ALERT, 2000);
						} else {
							showToast(activity, "获取汇报详细信息失败!", Constants.TOAST_TYPE.ALERT, 0);
						}
					}
					
					finish();
				}  
			} catch(Exception e) {
				e.printStackTrace();
				showToast(activity, "获取汇报详细信息失败!", Constants.TOAST_TYPE.ALERT, 0);
				finish();
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		} 
	}
	
	/**
	 * 查看未阅人列表，自动查阅
	 *
	 */
	private class ReportExamineAsync extends AsyncTask<String, Integer, Boolean> { 
		@Override
		protected void onPreExecute() { 
			progressDialog = CustomProgressDialog.show(activity, "", "正在审阅,请稍候...", true);
		}  

		@Override
		protected Boolean doInBackground(String... params) {
			resInfo = null;
			try {  
				// The pass request; ReportNotExamineAsync runs the reject request, and both treat
				// their result the same way.
				resInfo = reportClient.getNotExamineList(reportId);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				} else {
					msg = resInfo.getMsg();
				} 
				
			} catch (Exception e) {
				e.printStackTrace();
				msg = "汇报审阅失败";
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					showToast(activity,"汇报审阅成功!", Constants.TOAST_TYPE.ALERT, 0);				
					intent = new Intent();  
					intent.putExtra("listType", "00B");
					intent.putExtra("subType", "00C");
					intent.putExtra("reportType", reportType);
					intent.putExtra("orignalType", orignalType);
					// The caller gets listType 00B and subType 00C; the reject task sends the same
					// result, so the caller cannot tell pass from reject.
					setResult(RESULT_OK, intent);
					refreshUnread("1900", -1);
					sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));
					// Switching to 00D and rebuilding the menu turns the top button into a
					// comment-list link, so the audit cannot be offered again on this screen.
					subType = "00D";
					topLeftMenu("");
					
				} else { 
					showToast(activity, msg != null && !msg.equals("") ? msg :"汇报审阅失败!", Constants.TOAST_TYPE.ALERT, 0);
				}  
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		} 
	}
	
	/**
	 * 审核不通过
	 *
	 */
	private class ReportNotExamineAsync extends AsyncTask<String, Integer, Boolean> { 
		@Override
		protected void onPreExecute() { 
			progressDialog = CustomProgressDialog.show(activity, "", "正在审阅,请稍候...", true);
		}  

		@Override
		protected Boolean doInBackground(String... params) {
			resInfo = null;
			try {  
				resInfo = reportClient.notPass(reportId);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				} else {
					msg = resInfo.getMsg();
				} 
				
			} catch (Exception e) {
				e.printStackTrace();
				msg = "汇报审阅失败";
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					showToast(activity,"汇报审阅成功!", Constants.TOAST_TYPE.ALERT, 0);
					
					intent = new Intent();  
					intent.putExtra("listType", "00B");
					intent.putExtra("subType", "00C");
					intent.putExtra("reportType", reportType);
					intent.putExtra("orignalType", orignalType);
					setResult(RESULT_OK, intent);
					refreshUnread("1900", -1);
					sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));
					// Same state change as after a pass: the screen stays open and only the
					// top-right button is rebuilt.
					subType = "00D";
					topLeftMenu("");
				} else {  
					showToast(activity, msg != null && !msg.equals("") ? msg :"汇报审阅失败!", Constants.TOAST_TYPE.ALERT, 0);
				}  
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		} 
	}
	
	/**
	 * 删除汇报
	 *
	 */
	private class ReportDeleteAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() { 
			progressDialog = CustomProgressDialog.show(activity, "", "正在删除,请稍候...", true);
		}  

		@Override
		protected Boolean doInBackground(String... params) {
			resInfo = null;
			try {  
				// Success here is also getSuccess() == 0; msg carries the server's reason on
				// failure.
				resInfo = reportClient.delReport(reportId);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				} else {
					msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "汇报删除失败";
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					showToast(activity,"汇报删除成功!", Constants.TOAST_TYPE.INFO, 0);
					
					// When not opened from home, the caller gets listType 00A with the current
					// subType and types; in every case the refresh broadcast follows and the
					// activity finishes.
					if(!bIfFromHome){
						intent = new Intent();  
						intent.putExtra("listType", "00A");
						intent.putExtra("subType", subType);
						intent.putExtra("reportType", reportType);
						intent.putExtra("orignalType", orignalType);
						setResult(RESULT_OK, intent);
					} 
					
					sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));
					finish();
				} else {
					showToast(activity, msg != null && !msg.equals("") ? msg : "汇报删除失败!", Constants.TOAST_TYPE.ALERT, 0);
				}  
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		} 
	}
}
