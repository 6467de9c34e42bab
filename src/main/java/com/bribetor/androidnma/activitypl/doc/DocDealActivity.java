/*
 * Shows one document task and lets the user process it: the launching Intent supplies task,
 * document, kind and type identifiers, and DocDetailTask loads the details in the background
 * before updateUI builds the field rows, attachment rows and toolbar. Buttons route through
 * forClick to view the content, the flow, sign opinions, roll back or submit. Submitting gathers
 * opinions from the static DocSignActivity.mSignList and handwritten images, then either confirms
 * and submits directly or opens a selection screen whose result starts DocDealTask. Flags that
 * DocDetailTask sets (mIsSign, mIsSelect, mIsDoing, mWorkflowId) must be loaded before submit
 * runs.
 */
package com.bribetor.androidnma.activitypl.doc;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.MainActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.client.DocClient;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.androidnma.domain.User;
import com.bribetor.androidnma.service.AppWidgetService;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.FileHelper;
import com.bribetor.util.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 公文办理
 *
 */
public class DocDealActivity extends BaseActivity {

	private LinearLayout mFieldsLayout; // 数据layout
	private LinearLayout mFilesLayout; // 附件layout
	private ObjectMapper mOp; // json转换
	private LinearLayout mIdeaDispLayout; // 意见
	/**
	 * Raw "DOC_DETAIL" map from the server; updateUI and viewContent read keys such as IS_CONTENT,
	 * IS_ROLL_BACK and CONTENT_TYPE, and a successful submit replaces it.
	 */
	private Map mDocDetail; // 公文详细
	private List<Map<String, String>> mFieldList = new ArrayList<Map<String, String>>(); // 字段信息
	private List<Map<String, String>> mSignList = new ArrayList<Map<String, String>>(); // 签批信息
	private List<FileInfo> mFileList = new ArrayList<FileInfo>(); // 附件信息
	/**
	 * Starts false; set true when handwritten images are found in storage or the sign screen
	 * returns OK, and checked together with mIsSign before submitting.
	 */
	private Boolean mHasSign; // 签批标志
	private Button mBtnBack;
	private String mHandWriteWeb; // 手写呈批地址
	private TextView tvusername;
	private DocClient mClient; // 主客户端

	private String mTaskId; // 任务id
	private String mDocId; // 文档id
	private String mDocKind; // 文档种类
	private String mDocType; // 文档类型
	private String mWorkflowId; // 流程id
	/**
	 * JSON list string first taken from DOC_DETAIL, then replaced by the selection screen's result
	 * or rewritten by getDocActivity before submitSelect sends it.
	 */
	private String mDocActivity; // 获取环节json字符串
	private String mSplitType; // 分步类型
	/**
	 * Snapshot of mIsBeBack taken at load time, so later changes to mIsBeBack from the menu or
	 * selection screen don't reach the selection screen.
	 */
	private String mChooseState; // 选择状态(是否回退)
	private boolean mHasContent;

	private String mDealMessage; // 经办信息
	private String mSignImage; // 手写签批
	/**
	 * Holds "true" or "false" as text; when "true", the OK button opens the context menu instead
	 * of submitting, and the menu or a cancelled selection screen can overwrite it.
	 */
	private String mIsBeBack; // 是否回退
	private String mIsSelect; // 是否由用户选择
	private Boolean mIsSign;// 是否须签批
	/**
	 * Any non-blank value blocks submission and is shown as the user currently handling the
	 * document.
	 */
	private String mIsDoing;// 判断是否是其它用户正在办理
	private String mIsEmptyParti; // 是否允许空人员
	
	/**
	 * Decides whether finishing goes back to MainActivity or replaces the document list; also
	 * forced true when a "from" extra is present.
	 */
	private boolean mBIfFromHome; //是否来自首页
	private String mFrom;
	private String mDocTitle, mTime, mUsername;
	/**
	 * Request codes below are matched in onActivityResult to tell which child screen returned.
	 */
	private static final int REQUEST_CODE_SIGN = 1001;// 签署意见
	private static final int REQUEST_CODE_SEL_USER = 1002;// 选择流转人员
	private static final int REQUEST_CODE_SEL_CONTACT = 1003;// 选择下一环节办理人
	private static final int REQUEST_CODE_ROLLBACK = 1004;// 回退
	private String mFilePath;
	private boolean mBIfHandSign = false;
	/**
	 * Sign key to Base64 image text, joined into mSignImage as "(key):value" pairs separated by
	 * "#".
	 */
	private Map<String, String> mSignImageMap;
	private StringBuffer mSignImageBuffer = new StringBuffer();
	private int mButtonNum = 0;
	

	private LinearLayout mRightLinearLayout;
	private LinearLayout mTopbarLinearLayout;
	Animation hideaction ;
	Animation showaction ;
	/**
	 * True while the toolbar is visible; flipped by each tap on the right-hand bar.
	 */
	Boolean menushowed ;
	/**
	 * Becomes "GONE" when the ATTACHMENT field is marked HIDDEN; initDocField sets it, and
	 * updateUI reads it straight after to hide the attachment list.
	 */
	private String mFileRowViewVisible = ""; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView, because window features cannot be changed once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_doc_hand_sign_doc_detail);
		activity=this;

		mTaskId = getIntent().getStringExtra("taskId");
		mDocId = getIntent().getStringExtra("docId");
		mDocTitle = getIntent().getStringExtra("docTitle");
		mDocKind = getIntent().getStringExtra("docKind");
		mDocType = getIntent().getStringExtra("docType");
		mBIfFromHome = getIntent().getBooleanExtra("bIfFromHome", false);
		
		mFrom = getIntent().getStringExtra("from");
		mUsername = getIntent().getStringExtra("username");
		mTime = getIntent().getStringExtra("time");
		
		// A "from" value skips the four-identifier check below and treats the launch as coming
		// from home; back() and DocDetailTask test it for "widget".
		if (!StringHelper.isBlank(mFrom)){
			mBIfFromHome = true;
			mOp = new ObjectMapper();
			mClient = new DocClient();
			mHasSign = false;
			activity=this;
			// Clears the static contact selections and the static sign list so a previous
			// document's choices don't leak into getDocActivity or getDealMessage.
			Cache.conUnitSel.clear();
			Cache.conPersonSel.clear();
			if(DocSignActivity.mSignList!=null) DocSignActivity.mSignList.clear();
			
			// Views are looked up before the task starts, because updateUI, which runs when the
			// task finishes, adds rows to mFieldsLayout.
			initLayout();
			initPopMenuBtn();
			new DocDetailTask().execute("");
		}else if (StringHelper.isBlank(mTaskId) || StringHelper.isBlank(mDocId) ||
				StringHelper.isBlank(mDocKind) || StringHelper.isBlank(mDocType)) {
			showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.ALERT, 0);
			this.finish();
		} else {
			mOp = new ObjectMapper();
			mClient = new DocClient();
			mHasSign = false;
			activity=this;
			Cache.conUnitSel.clear();
			Cache.conPersonSel.clear();
			if(DocSignActivity.mSignList!=null) DocSignActivity.mSignList.clear();
			
			initLayout();
			initPopMenuBtn();
			new DocDetailTask().execute("");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 初始化布局
	 */
	private void initLayout() {
		final Button ivback = (Button) this.findViewById(R.id.ivback);
		final TextView tvtitlename=(TextView) this.findViewById(R.id.common_top_panel_middle_tv);
		// Incoming kind gets the receive caption; every other kind gets the send caption.
		tvtitlename.setText(mDocKind.equals(Constants.DOC_KIND_IN)?"收文查看":"发文查看");
		final TextView tvtitle=(TextView) this.findViewById(R.id.tvtitle);
		tvtitle.setText(mDocTitle);
		tvusername=(TextView) this.findViewById(R.id.tvusername);
		tvusername.setText(mUsername);
		final TextView tvtime=(TextView) this.findViewById(R.id.tvtime);
		tvtime.setText(mTime);
		ivback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		mFieldsLayout = (LinearLayout) findViewById(R.id.layout_doc);
		mFilesLayout = (LinearLayout) findViewById(R.id.layout_file_list);

		// The files layout anchors the submit-mode menu; forClick and onActivityResult open it
		// with performLongClick when handling a rollback.
		registerForContextMenu(mFilesLayout);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids 1 and 2 set mIsBeBack to "false" or "true" in onContextItemSelected and then
		// submit; id 3 only closes the menu.
		menu.add(0, 1, 1, "按流程步骤");
		menu.add(0, 2, 2, "提交回退人");
		menu.add(0, 3, 3, "取消");
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				mIsBeBack = "false";
				submit();
				break;
			case 2:
				mIsBeBack = "true";
				submit();
				break;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * 更新界面
	 */
	private void updateUI() {
		// An empty detail map means the load gave nothing to show, so the screen closes.
		if (mDocDetail.isEmpty()) {
			showToast(activity, "获取公文内容出错！", Constants.TOAST_TYPE.ALERT, 0);
			this.finish();
		} else {
			// Must run before the attachment block, because it sets mFileRowViewVisible, which the
			// block reads.
			initDocField(); // 需要走
			if (mFileList != null && mFileList.size() > 0) {
				setFileRowView(mFilesLayout,this,mFileList,1);
				if(this.mFileRowViewVisible.equals("GONE")) {
					mFilesLayout.setVisibility(View.GONE);
				}else {
					mFilesLayout.setVisibility(View.VISIBLE);
				}
			}
			// Only the text "1" enables content viewing or the rollback button; any other value
			// disables them.
			mHasContent = mDocDetail.get("IS_CONTENT").equals("1") ? true : false;
			boolean canRollBack = mDocDetail.get("IS_ROLL_BACK").equals("1") ? true : false;
			findViewById(R.id.btn_rollback).setVisibility(canRollBack ? View.VISIBLE : View.GONE);

	        // The sign button hides when the server sent no sign rows, matching mIsSign being
	        // false.
	        if(mSignList==null || mSignList.size() == 0) {
	        	findViewById(R.id.btn_sign).setVisibility(View.GONE);
	        }
	        mRightLinearLayout=(LinearLayout)findViewById(R.id.app_doc_right_popupwindow_ll);     
	        mTopbarLinearLayout=(LinearLayout)findViewById(R.id.layout_toolbar);
	        // Slides the toolbar up from one full height below into place; hideaction below slides
	        // it down by its own height, both taking 400 ms.
	        showaction =new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,
                    Animation.RELATIVE_TO_SELF,0,
                    Animation.RELATIVE_TO_SELF,1.0f,
                    Animation.RELATIVE_TO_SELF,0); 
	        showaction.setDuration(400);
	        hideaction=new TranslateAnimation(Animation.RELATIVE_TO_SELF,0, 
                    Animation.RELATIVE_TO_SELF,0, 
                    Animation.RELATIVE_TO_SELF,0, 
                    Animation.RELATIVE_TO_SELF,1.0f); 
	        hideaction.setDuration(400);
	        menushowed=true;
	        mRightLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Each tap flips menushowed, animating the toolbar out or in and switching the
					// bar's background drawable.
					if(menushowed){	
						menushowed=false;
						mRightLinearLayout.setBackgroundResource(R.drawable.app_doc_right_bar_selected);
						mTopbarLinearLayout.startAnimation(hideaction);
						mTopbarLinearLayout.setVisibility(View.GONE);
					}else{
						menushowed=true;
						mTopbarLinearLayout.startAnimation(showaction);
						mRightLinearLayout.setBackgroundResource(R.drawable.app_doc_right_bar_pressed_selected);
						mTopbarLinearLayout.setVisibility(View.VISIBLE);
					}	
				}
			});
		}
	}

	/**
	 * 初始化公文字段
	 */
	private void initDocField() {
		// Separator lines are 1 px high with a 2 px margin on every side.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		lp.setMargins(2, 2, 2, 2);

		for (int i = 0; i < mFieldList.size(); i++) {
			Map<String, String> field = mFieldList.get(i);
			String label = field.get("DOC_FIELD_NAME");
			// The ATTACHMENT entry is never drawn as a row; only its right value is kept, and if
			// several exist the last one decides visibility.
			if(label!=null && label.equals("ATTACHMENT")) {
				String right = field.get("DOC_FIELD_RIGHT");
				if(right!=null && right.equals("HIDDEN")) {
					mFileRowViewVisible = "GONE";
				}else {
					mFileRowViewVisible = "";
				}
				continue;
			}
			// Skips blank labels, HIDDEN fields, and, for incoming documents, two specific labels.
			if (StringHelper.isBlank(label)
					|| (mDocKind.equals(Constants.DOC_KIND_IN) && 
							(label.equals("签收人") || label.equals("公文种类")))
					|| (field.get("DOC_FIELD_RIGHT")!=null && field.get("DOC_FIELD_RIGHT").toString().equals("HIDDEN"))) {
				continue;
			}
			String text = field.get("DOC_FIELD_VALUE");
			LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.app_doc_fields, null);
			view.setMinimumHeight((int)getResources().getDimension(R.dimen.edit_height));
			((TextView) view.findViewById(R.id.tv_label)).setText(label);
			((TextView) view.findViewById(R.id.tv_title)).setText(text);
			mFieldsLayout.addView(view, LP_FW);

			// Uses the list index, so skipped rows still count: with three fields where the third
			// is hidden, rows 0 and 1 each get a line after them.
			if (i < mFieldList.size() - 1) {
				View line = new View(this);
				line.setBackgroundColor(getResources().getColor(R.color.listviewseperate));
				line.setLayoutParams(lp);
				mFieldsLayout.addView(line);
			}
		}
		mFieldsLayout.setVisibility(View.VISIBLE);
	}
	

	/**
	 * 点击
	 * @param v view
	 */
	public void forClick(View v){
		switch (v.getId()) {
			case R.id.btn_content: // 正文
				viewContent();
				break;
			case R.id.btn_flows:// 流程
				viewFlows();
				break;
			case R.id.btn_sign:// 签批
				signOption();
				break;
			case R.id.btn_ok:// 办理
				// In rollback mode the long click opens the context menu, and the user's choice
				// there sets mIsBeBack and calls submit.
				if("true".equals(mIsBeBack)){// 按回退处理，弹出菜单选择提交方式
					mFilesLayout.performLongClick();
				}else{
					submit();
				}
				break;
			case R.id.btn_rollback: // 回退
				rollBack();
				break;
			default:
				break;
		}
	}
	
	/**
	 * 查看正文
	 */
	private void viewContent() {
		if (!mHasContent) {
			showToast(activity, "暂无正文", Constants.TOAST_TYPE.INFO, 0);
		} else {
			intent = new Intent(this, DocContentActivity.class);
			intent.putExtra("docId", mDocId);
			// The title passed on is the document title with the CONTENT_TYPE value appended.
			intent.putExtra("docTitle", this.mDocTitle + (String)mDocDetail.get("CONTENT_TYPE"));
			intent.putExtra("contentType", (String)mDocDetail.get("CONTENT_TYPE"));
			intent.putExtra("contentId", (String)mDocDetail.get("CONTENT_ID"));
			intent.putExtra("contentUrl", (String)mDocDetail.get("CONTENT_URL"));
			startActivity(intent);
		}
	}
	
	/**
	 * 查看手写呈批
	 */
	private void viewOptions(){
		intent = new Intent(this, DocOptionActivity.class);
		intent.putExtra("docId", mDocId);
		intent.putExtra("docKind", mDocKind);
		intent.putExtra("docType", mDocType);
		intent.putExtra("handWriteWeb", mHandWriteWeb);
		startActivity(intent);
	}
	
	/**
	 * 查看流程
	 */
	private void viewFlows() {
		intent = new Intent(this, DocFlowsActivity.class);
		intent.putExtra("docId", mDocId);
		intent.putExtra("docKind", mDocKind);
		intent.putExtra("docType", mDocType);
		startActivity(intent);
	}
	
	/**
	 * 签批意见
	 */
	private void signOption() {
		try {
			intent = new Intent(this, DocSignActivity.class);
			// The sign rows are sent to the sign screen as a Jackson JSON string; any exception is
			// swallowed and the screen is not opened.
			String json = mOp.writeValueAsString(mSignList);
			intent.putExtra("signList", json);
			intent.putExtra("docId", mDocId);
			intent.putExtra("taskId", mTaskId);
			intent.putExtra("docKind", mDocKind);
			intent.putExtra("docType", mDocType);
			startActivityForResult(intent, REQUEST_CODE_SIGN);
		} catch (Exception e) {
		}
	}
	
	/**
	 * 回退
	 */
	private void rollBack() {
		// The outcome comes back under REQUEST_CODE_ROLLBACK, where success refreshes counts and
		// closes this screen.
		intent = new Intent(this, DocRollbackActivity.class);
		intent.putExtra("docId", mDocId);
		intent.putExtra("docKind", mDocKind);
		intent.putExtra("taskId", mTaskId);
		intent.putExtra("workflowId", mWorkflowId);
		intent.putExtra("docTitle", mDocTitle);
		startActivityForResult(intent, REQUEST_CODE_ROLLBACK);
	}
	
	private void submit(){
		// A new empty map is built on every call, so the images are collected again from the
		// storage directory below.
		this.mSignImageMap = new HashMap<String, String>();
		if(this.mSignImageMap.size()!=0){
			mHasSign = true;
		}else{
			//判定是否存在手写签批
			
			try {
				// Reads <external storage>/nmafiles/sign/<taskId>/; each file name up to its first
				// dot becomes the key, for example "a.png" gives "a". Any exception, such as a
				// missing directory, stops the scan and keeps the entries gathered so far.
				String path = Environment.getExternalStorageDirectory()	+ File.separator
						+  "nmafiles" +  File.separator +  "sign" + File.separator +
						mTaskId + File.separator;
				File file = new File(path);
				File files[] = file.listFiles();
				for (File f : files) {
					String fileName = f.getName();
					String sign = fileName.substring(0,fileName.indexOf("."));
					this.mSignImageMap.put(sign, FileHelper.encodeBase64File(f));
				}
			} catch (Exception e) {
			}
			// Joins the entries as "(key):value#" and drops the final "#" and all newlines, so
			// a→"QU\nJD" and b→"RQ" give "(a):QUJD#(b):RQ", in the map's iteration order.
			if(this.mSignImageMap.size()>0){
				this.mSignImageBuffer = new StringBuffer();
				Set<Map.Entry<String, String>> set = mSignImageMap.entrySet();
				for (Map.Entry<String, String> entry : set) {
					mSignImageBuffer.append("(" + entry.getKey() + ")");
					mSignImageBuffer.append(":");
					mSignImageBuffer.append(entry.getValue());
					mSignImageBuffer.append("#");
				}
				String signStr = mSignImageBuffer.toString();
				mSignImage = signStr.substring(0, signStr.length() - 1).replaceAll("\n", "");
				mHasSign = true;
			}
		}
	
		// Checks in this order: opinion required but missing opens the sign screen; another
		// handler deletes the image folder and stops; otherwise the submit path is chosen.
		if (mIsSign && !mHasSign) {
			showToast(activity, "请您先填写签批意见!", Constants.TOAST_TYPE.INFO, 0);
			signOption();// 跳转到填写签批意见页面
		}else if (!StringHelper.isBlank(this.mIsDoing)) {
					try {
					File file = new File(mFilePath);
					FileHelper.deleteDir(file);
					} catch (Exception e) {
						// A failed delete is only logged, and the warning below is still shown.
						e.printStackTrace();
						
					}
			showToast(activity, "用户"+mIsDoing+"正在办理本公文!", Constants.TOAST_TYPE.INFO, 0);
		}else{
			// Computed before branching so both DocDealTask paths send the same opinion JSON.
			mDealMessage = getDealMessage();
			switch (getSubmitType()) {
				case 0: // 无需选择办理环节
					// Confirming starts DocDealTask with 0, which uses submitDirect.
					AlertDialog dialog = new AlertDialog(this);						
					dialog.setTitle("提示")
							.setIcon(R.drawable.common_tips)
							.setMsg("您确定要将公文提交办理到下一环节吗？")
							.setLeftBtnText("确定")
							.setRightBtnText("取消")
							.setLeftBtnListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									new DocDealTask().execute(0);
								}
							})
							.setRightBtnListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
					break;
				case 1: // 需要选择办理环节
					// That screen answers with RESULT_OK plus "docActivity", with -2 when handling
					// already finished there, or with a cancel that may carry "chooseState".
					intent = new Intent(this, DocDealSelectActivity.class);
					intent.putExtra("docId", mDocId);
					intent.putExtra("taskId", mTaskId);
					intent.putExtra("workflowId", mWorkflowId);
					intent.putExtra("isBack", mIsBeBack);
					intent.putExtra("chooseState",mChooseState);
					intent.putExtra("splitType", mSplitType);
					intent.putExtra("filePath", mFilePath);
					intent.putExtra("mDocKind", mDocKind);
					startActivityForResult(intent, REQUEST_CODE_SEL_USER);
					break;
				case 2:
					//没有流程步骤选择下一环节办理人员   可选个人 部门或单位
					intent = new Intent(this, ConDeptSelActivity.class);
					intent.putExtra("title", "选择下一环节办理人");
					startActivityForResult(intent, REQUEST_CODE_SEL_CONTACT);
					break;
			}
		}
	}

	/**
	 * 获取提交类型:
	 * 0,无选择框
	 * 1,有选择框
	 * @return 提交类型
	 */
	private int getSubmitType() {
		// Only the exact text "true" gives 1; any other value gives 0.
		int type = 0;
		if (mIsSelect.equals("true")) {
			type = 1;
		}
		return type;
	}
	
	/** 
     * 获取签批意见 
     * @return 签批意见json字符串
     */  
	private String getDealMessage() {
		// Keeps only DocSignActivity.mSignList entries with non-blank msgContent, so three entries
		// with one blank become a JSON array of two; without signing or on error the result is "".
		if (mIsSign) {
			try {
				List<DocSignActivity.SignMsg> tmp = new ArrayList<DocSignActivity.SignMsg>();
				for (DocSignActivity.SignMsg msg : DocSignActivity.mSignList) {
					if (!StringHelper.isBlank(msg.msgContent)) {
						tmp.add(msg);
					}
				}
				return mOp.writeValueAsString(tmp);
			} catch (Exception  e) {
				e.printStackTrace();
				Log.e("nma_log", "获取用户签批意见出错!");
			}
		}
		
		return "";
	}
	

	/**
	 * Parses mDocActivity, keeps only its first element, sets that element's "userList" from the
	 * cached person selections, and writes the single-element list back. On any exception
	 * mDocActivity keeps its old value, because the assignment comes last.
	 */
	private void getDocActivity() {
		try {
			List list = mOp.readValue(mDocActivity, List.class);
			Map item = (Map) list.get(0);
			List<User> userlist = new ArrayList<User>();
			// Each selected unit entry calls getUserIdAndNameByDeptId with the unit key and the
			// contact's dept code.
			if (!Cache.conUnitSel.isEmpty()) {
				for (Map.Entry<String, LinkedHashMap<String, Contact>> unitEntry :Cache.conUnitSel.entrySet()) {
					String orgId = unitEntry.getKey();//单位id
					for (Map.Entry<String, Contact> contactEntry : unitEntry.getValue().entrySet()) {
						getUserIdAndNameByDeptId(orgId,contactEntry.getValue().getDeptCode());
					}
				}
			}
			if (!Cache.conPersonSel.isEmpty()) {
				StringBuffer userId = new StringBuffer("");
				StringBuffer userName = new StringBuffer("");
				for (Map.Entry<String, LinkedHashMap<String, Contact>> personEntry : Cache.conPersonSel.entrySet()) {
					for (Map.Entry<String, Contact> contactEntry : personEntry.getValue().entrySet()) {
						// Person selections are stored as Contact objects, so the dept id and dept
						// name serve as the user's id and name.
						String id = contactEntry.getValue().getDeptId();
						String name = contactEntry.getValue().getDeptName();
						userlist.add(new User(id,name));
					}
				}
			}
			// 将集合元素重新赋值
			item.put("userList", userlist);
			// Given two activities, the rewritten list holds only the first one, now with its
			// userList.
			list.clear();
			list.add(item);
			mDocActivity = mOp.writeValueAsString(list);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("nma_log", "getDocActivity 出错："+ e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_CODE_SIGN:
			if (resultCode == RESULT_OK) {
				//手写签批
				Bundle bundle = data.getExtras();
				// "path" is the image folder that later success and conflict paths delete.
				this.mFilePath = bundle.getString("path");
				this.mSignImageMap = (Map<String, String>) bundle.getSerializable("signImageMap");
				// Rebuilds mSignImage in the same "(key):value#" format as submit, without the
				// final separator.
				if(this.mSignImageMap!=null){
					Set<Map.Entry<String, String>> set = mSignImageMap.entrySet();			
					this.mSignImageBuffer = new StringBuffer();
					for (Map.Entry<String, String> entry : set) {
						mSignImageBuffer.append("(" + entry.getKey() + ")");
						mSignImageBuffer.append(":");
						mSignImageBuffer.append(entry.getValue());
						mSignImageBuffer.append("#");
					}
					String signStr = mSignImageBuffer.toString();
					mSignImage = signStr.substring(0, signStr.length() - 1).replaceAll("\n", "");
				}
				// Set even when no image map came back, because an OK result from the sign screen
				// counts as signing.
				mHasSign = true;
					// Resumes what the OK button would have done, so the user doesn't have to
					// press it again.
					if("true".equals(mIsBeBack)){// 按回退处理，弹出菜单选择提交方式
						mFilesLayout.performLongClick();
					}else{
						submit();
					}	
			}
			break;
		case REQUEST_CODE_SEL_USER:// 选择流转人员 返回
			if (resultCode == RESULT_OK) {
				mDocActivity = data.getStringExtra("docActivity");
				new DocDealTask().execute(1);
			}else if(resultCode==-2){
				if (!mBIfFromHome){
					setResult(RESULT_OK);
				}
				sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));
				finish();
			}
			/*
			 * 按回退办理时
			 * 选择是否连续回退
			 * **/
			if(resultCode==RESULT_CANCELED && data!=null){
				mIsBeBack = data.getStringExtra("chooseState");
			}
			break;
		case REQUEST_CODE_SEL_CONTACT:
			if (resultCode == RESULT_OK) {
				// Adds the cached contacts into mDocActivity before submitSelect sends it.
				getDocActivity();
				new DocDealTask().execute(1);
			}
			break;
		case REQUEST_CODE_ROLLBACK:
			if (resultCode == RESULT_OK) {
				// The unread count is lowered by one only for the two known kinds; other kinds
				// skip this step.
				if(mDocKind.equals("00I")){
					refreshUnread("1501",-1);
				}else if(mDocKind.equals("00U")){
					refreshUnread("1502",-1);
				}
				sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));	
				if (!mBIfFromHome){
					setResult(RESULT_OK);
					// Closes the list held in the static DocListActivity.COL_LIST_ACTIVITY and
					// opens a fresh list of sent documents for the same kind.
					DocListActivity.COL_LIST_ACTIVITY.finish();
					DocListActivity.COL_LIST_ACTIVITY = null;
					Intent in=new Intent();	
					in.putExtra("DOC_TYPE", Constants.DOC_TYPE_SENDED);
					in.putExtra("DOC_KIND", mDocKind);
					in.setClass(activity,DocListActivity.class);
					activity.startActivity(in);
				}
				finish();
			}
			break;
		}
	}

	private void initPopMenuBtn(){
		// Tapping the option area opens the handwritten approval view with mHandWriteWeb.
		mIdeaDispLayout = (LinearLayout) findViewById(R.id.btn_option);
		final ImageView opt_image = (ImageView) findViewById(R.id.opt_image);
		mIdeaDispLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewOptions();
			}
		});
	}
	
	private void handWriteIdea() {
		// Opens the idea dialog with the handwriting web address.
		intent = new Intent(this, DocIdeaDialogActivity.class);
		intent.putExtra("handWriteWeb", mHandWriteWeb);
		startActivity(intent);	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled here; auto-repeat events go to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void back() {
		// Posted to the handler so the screen closes after the current key event; launches from
		// the widget reopen MainActivity first.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(StringHelper.isNotBlank(mFrom) && mFrom.equals("widget")){
					startActivity(new Intent(DocDealActivity.this,MainActivity.class));
				}
				finish();
			}
		});
	}	
	
	/**
	 * A parameter of 0 submits directly; any other value also sends mDocActivity through
	 * submitSelect.
	 */
	private class DocDealTask extends AsyncTask<Integer, Integer, Boolean> {
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.show(DocDealActivity.this, "", "公文办理中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(Integer... type) {	
			try {
				//执行公文办理操作
				if (type[0] == 0) {
					resInfo = mClient.submitDirect(mDocId, mDocKind, mWorkflowId, mTaskId, mIsBeBack, mIsEmptyParti, mDealMessage, mSignImage);
				}else{
					resInfo = mClient.submitSelect(mDocId, mDocKind, mWorkflowId, mTaskId, mIsBeBack, mIsEmptyParti, mDealMessage,mDocActivity,  mSignImage);
				}
				// A success code of 0 means processed; the returned detail replaces mDocDetail.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					// 获取公文详细
					mDocDetail = resInfo.getMap("DOC_DETAIL");
					msg = resInfo.getMsg();
					return true;
				} else {
					// With no response object the default failure text is used.
					msg = resInfo != null ? resInfo.getMsg() : "公文办理失败";
				}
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
					// On success: refresh the widget service, delete the image folder, lower
					// unread counts, notify, then leave this screen.
					startService(new Intent(getApplicationContext(), AppWidgetService.class));
					if("".equals(msg)){
						msg = "公文办理成功";
					}
					// 删除图片文件
					try {
					File file = new File(mFilePath);
					FileHelper.deleteDir(file);
					} catch (Exception e) {
						e.printStackTrace();
						
					}
					if(mDocKind.equals("00I")){
						refreshUnread("1501",-1);
					}else if(mDocKind.equals("00U")){
						refreshUnread("1502",-1);
					}
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
					sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));

					if (!mBIfFromHome){
						setResult(RESULT_OK);
						DocListActivity.COL_LIST_ACTIVITY.finish();
						DocListActivity.COL_LIST_ACTIVITY = null;
						Intent in=new Intent();	
						in.putExtra("DOC_TYPE", Constants.DOC_TYPE_SENDED);
						in.putExtra("DOC_KIND", mDocKind);
						in.setClass(activity,DocListActivity.class);	
						activity.startActivity(in);
					}
					// A home launch opens MainActivity without calling finish; other launches
					// finish here.
					if (mBIfFromHome){
						startActivity(new Intent().setClass(activity, MainActivity.class));
					}else{
						finish();
					}
				} else {
					if (msg.equals("")){
						msg = "公文办理失败";
					}
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
					// Failures leave the same way as success, but with the failure message.
					if (mBIfFromHome){
						startActivity(new Intent().setClass(activity, MainActivity.class));
					}else{
						finish();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
				if (mBIfFromHome){
					startActivity(new Intent().setClass(activity, MainActivity.class));
				}else{
					finish();
				}
			}finally{
				// Dismissed in finally so the progress dialog closes even if handling throws.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * 异步任务：获取公文详细
	 */
	private class DocDetailTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.show(DocDealActivity.this, "", "数据加载中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
					// Loads the detail on the background thread; the fields set below are read
					// only after onPostExecute calls updateUI.
					resInfo = mClient.getDetail(mTaskId, mDocId, mDocKind, mDocType);
				if (resInfo != null && 
						resInfo.getSuccess() == 0) {	
					mDocDetail = resInfo.getMap("DOC_DETAIL");// 公文详细信息
					mFieldList = resInfo.getList("DOC_FIELD");// 字段集合信息
					mSignList = resInfo.getList("DOC_MODIFY");// 签修集合信息
					List<Map<String, String>> list = resInfo.getList("DOC_FILE");// 附件集合信息
		
					// Each attachment map becomes a FileInfo added to mFileList; the list is not
					// cleared first.
					if (list != null && list.size() > 0) {
						for (int i = 0; i < list.size(); i++) {
							FileInfo fileInfo = new FileInfo();
							fileInfo.setFileId(list.get(i).get("DOC_FILE_ID"));
							fileInfo.setFileName(list.get(i).get("DOC_FILE_NAME"));
							fileInfo.setFileType(list.get(i).get("DOC_FILE_TYPE"));
							fileInfo.setFileSize(list.get(i).get("DOC_FILE_SIZE"));
							fileInfo.setaUrl(list.get(i).get("DOC_FILE_URL"));
							mFileList.add(fileInfo);
						}
					}					
					mDocActivity = (String) mDocDetail.get("DOC_ACTIVITY");// 流程信息
					// Signing is required exactly when the server sent at least one sign row.
					mIsSign = mSignList!=null && mSignList.size()>0 ? true : false;	
					mIsDoing = (String) mDocDetail.get("IS_GETING");
					mIsBeBack = (String) mDocDetail.get("IS_BEBACK");
					mIsSelect = (String) mDocDetail.get("IS_SELECT");
					mIsEmptyParti = (String) mDocDetail.get("IS_EMPTY_PARTI");
					mWorkflowId = (String) mDocDetail.get("WORKFLOW_ID");	
					mSplitType = (String) mDocDetail.get("SPLIT_TYPE");
					mHandWriteWeb = resInfo.getString("VIEW_HAND_WEB");
					mChooseState = mIsBeBack;
					return true;
					} else {
						msg = resInfo != null ? resInfo.getMsg() : "获取公文内容出错！";
					}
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
					updateUI();
				} else {
					// && binds tighter than ||, so the text is rewritten for a server error only
					// on home launches, but always for the already-handled message.
					if(mBIfFromHome  && msg.equals("服务器响应错误!") || msg.equals("此公文已办理！")){
						msg = "该公文已办理或撤销";
						setResult(RESULT_OK);
					}
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
					// Widget launches reopen MainActivity before this screen finishes.
					if(StringHelper.isNotBlank(mFrom) && mFrom.equals("widget")){
						startActivity(new Intent(DocDealActivity.this,MainActivity.class));
					}
					if (mBIfFromHome){
						startActivity(new Intent(DocDealActivity.this, MainActivity.class));
					}
					finish();
				}
			} catch (Exception e) {
				// Any error while showing the result closes the screen after an alert.
				e.printStackTrace();
				showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
				if(StringHelper.isNotBlank(mFrom) && mFrom.equals("widget")){
					startActivity(new Intent(DocDealActivity.this,MainActivity.class));
				}
				finish();
			}finally{
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

}
