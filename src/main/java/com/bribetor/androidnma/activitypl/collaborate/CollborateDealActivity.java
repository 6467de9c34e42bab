/*
 * Shows one collaborative-document task as an editable form and sends the user's handling of it
 * back to the server. onCreate checks the intent extras and starts DocDetailTask, which fills the
 * shared fields from the server reply before updateUI builds the form with setDynamicWidget.
 * Actions then route through forClick, a context menu on the attachment area (whose contents
 * depend on mIsBackDisplay), and other screens whose results arrive in onActivityResult.
 * Submission ends in DocDealTask, which reads every collected widget's value and calls the direct
 * or select-user submit. Leaving goes through leave(), which removes attachments uploaded during
 * the visit.
 */
package com.bribetor.androidnma.activitypl.collaborate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.MainActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.collaborate.CollborateSignActivity.SignMsg;
import com.bribetor.androidnma.activitypl.file.FileUploadActivity;
import com.bribetor.androidnma.client.CollborateClient;
import com.bribetor.androidnma.client.FileClient;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.androidnma.domain.User;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.timepicker.DateTimePickerDialog;
import com.bribetor.components.timepicker.DateTimePickerDialog.OnDateTimeSetListener;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.FileHelper;
import com.bribetor.util.StringHelper;
import com.bribetor.util.TimeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;

public class CollborateDealActivity extends BaseActivity {
	private LinearLayout mFieldsLayout;

	/**
	 * Server "DOC_DETAIL" map: DocDetailTask fills it, updateUI reads it (for example
	 * IS_ROLL_BACK), and a successful DocDealTask replaces it.
	 */
	private Map mDocDetail;
	private LinearLayout mFilesLayout;

	private TextView mFileNameTv;

	private ImageView mFileIconImageView;

	private ImageView mFileDeleteBtn;

	private String mTaskId;

	private String mDocId;

	private String mDocTitleInfo;

	private String mCollborateKind;

	private String mDocType;

	/**
	 * Starts as "-1" in onCreate and takes IS_EXIST_DOC from the detail reply; updateUI closes the
	 * screen while it is still "-1".
	 */
	private String mIsExistDoc;

	private String mTemplateId;

	private String mSplitType;

	private String mStartState;

	private String mDocActivity;

	/**
	 * Entries parsed from mDocActivity after a successful submit; searched from the end for the
	 * first one that has a userList.
	 */
	private List<Map<String, String>> mSnameList;

	private CollborateClient mClient;

	private TextView mCollTopTitleView;

	private String mWoId;

	private String mIsRollBack;

	private String mIsDoing;

	private String mIsBeBack;

	private String mIsEmptyParti;

	private String mTaskName;

	private String mDealMessage;

	private String mFormId;

	private ObjectMapper op;

	/**
	 * Becomes true once a handwritten sign is present, either returned by the sign screen or found
	 * on disk in submit.
	 */
	private Boolean mHasSign;

	/**
	 * True when the DOC_MODIFY list is non-empty. When it is true and no sign exists yet, submit
	 * opens the sign screen instead of submitting.
	 */
	private Boolean mIsSign;

	/**
	 * "true" makes getSubmitType return 1, the path where the next handlers are chosen on another
	 * screen.
	 */
	private String mIsSelect;

	private String mHandWriteWeb;

	private StringBuffer mSignImageBuffer = new StringBuffer();

	/**
	 * Sign images joined as "(key):base64#(key):base64" with the last '#' dropped and newlines
	 * removed, then passed to both submit calls.
	 */
	private String mSignImage;

	private Map<String, String> mSignImageMap;

	private LinearLayout mRightLinearLayout;

	private  LinearLayout mTopbarLinearLayout;

	Animation showaction;

	Animation hideaction;

	/**
	 * Tracks whether the bottom toolbar is shown. updateUI sets it to true and the right-bar click
	 * toggles it.
	 */
	Boolean menushowed;

	private LinearLayout mIdeaDispLayout;

	private int mButtonNum = 0;

	private String mWorkflowId;

	private String mTemName;

	private String mStepId;

	private String mChooseState;

	private String mDocumentState;

	/**
	 * Object id returned by the most recent upload, sent with the submit.
	 */
	private String mObjectId = ""; 

	/**
	 * Comma-terminated ids of files uploaded during this visit, for example "a1,b2,". leave()
	 * hands it to deleteFileInfo.
	 */
	private String mTempObjectIds = ""; 

	private String mFilePath;

	private String mLevel = ""; 

	private boolean mBIfFromHome;

	/**
	 * Holds REQUEST_CODE_FILE or REQUEST_CODE_ROLLBACK, set just before performLongClick on
	 * mFilesLayout. It decides which context menu appears and how a pick is handled.
	 */
	private int mIsBackDisplay;

	private List<Map<String,String>> ls;
	
	/**
	 * Form field descriptions parsed from DOC_JSON. Each map has ID, NAME, VALUE, RIGHT and TYPE,
	 * and setDynamicWidget reads them in list order.
	 */
	private List<Map<String, String>> mFieldList = new ArrayList<Map<String,String>>();
	private List<Map<String, String>> mSignList = new ArrayList<Map<String,String>>();
	/**
	 * Attachments shown on screen: those from the server plus those uploaded here. leave() treats
	 * a non-empty list as unsaved work.
	 */
	private List<FileInfo> mFileList = new ArrayList<FileInfo>();
	/**
	 * Attachments removed in the UI. They are deleted on the server only when DocDealTask runs.
	 */
	private List<FileInfo> mDeleteFileList = new ArrayList<FileInfo>();
	
	/**
	 * Request codes matched in onActivityResult. REQUEST_CODE_FILE and REQUEST_CODE_ROLLBACK also
	 * serve as the mIsBackDisplay menu selectors.
	 */
	private final int REQUEST_CODE_SIGN = 1001;
	private final int REQUEST_CODE_SEL_USER = 1002;
	private final int REQUEST_CODE_SEL_CONTACT = 1003;
	private final int REQUEST_CODE_ROLLBACK = 1004;
	private final int REQUEST_CODE_FILE = 1005;
	
	/**
	 * TYPE values that setDynamicWidget compares against to choose a widget.
	 */
	public final String WIDGET_TYPE_TITLE = "title";
	public final String WIDGET_TYPE_LABEL = "text";
	public final String WIDGET_TYPE_INPUT = "input";
	public final String WIDGET_TYPE_TEXTAREA = "textarea";
	public final String WIDGET_TYPE_DATE = "date";
	public final String WIDGET_TYPE_DATEH = "dateH";
	public final String WIDGET_TYPE_DATEM = "dateM";
	public final String WIDGET_TYPE_TIME = "time";
	public final String WIDGET_TYPE_SELECT = "select";	
	public final String WIDGET_TYPE_CHECKBOX = "checkbox";
	public final String FILE = "file"; 
	public final int DATE_TYPE_DATE = 0;
	public final int DATE_TYPE_TIME = 1;
	
	/**
	 * Value-bearing widgets in form order, each tagged with its field ID. DocDealTask turns them
	 * into ID/VALUE pairs, and leave() reads the EditText ones.
	 */
	private List<View> mWidgetList = new ArrayList<View>();
	private Drawable dateIcon;
	/**
	 * Field ID to the date string currently chosen. Each picker opens at this value and writes its
	 * result back here.
	 */
	private HashMap<String, String> mDateMap = new HashMap<String, String>();

	/**
	 * Defaults to "0" when the detail reply has no RELATION_STATE. It is passed to the select-user
	 * screen.
	 */
	private String mRelationState = "0"; 

	/**
	 * Set to "GONE" by a file field whose VALUE is neither MODIFY nor READONLY. updateUI then
	 * hides the attachment rows.
	 */
	private String mFileRowViewVisible = "";

	/**
	 * Reads the task identifiers from the intent, then loads details asynchronously. The back
	 * button listener is set up in both branches.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.app_collborate_deal);
		activity = this;
		mTaskId = getIntent().getStringExtra("taskId");
		mDocId = getIntent().getStringExtra("docId");
		mDocTitleInfo = getIntent().getStringExtra("docTitle");
		mCollborateKind = getIntent().getStringExtra("docKind");
		mDocType = getIntent().getStringExtra("docType");
		mTemName = getIntent().getStringExtra("TEM_TYPE_NAME");
		mBIfFromHome = getIntent().getBooleanExtra("bIfFromHome",false); 
		// Marks the record as unknown until DocDetailTask sets it from the server.
		mIsExistDoc = "-1";
		// taskId, docId and docKind are all required. Without them the screen closes right away
		// with an alert.
		if (StringHelper.isBlank(mTaskId) || StringHelper.isBlank(mDocId) || StringHelper.isBlank(mCollborateKind)) {
			showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.ALERT, 0);
			finish();
		} else {
			op = new ObjectMapper();
			mClient = new CollborateClient();
			mHasSign = false;
			activity = this;
			// Clears the shared unit selection and sign list so that selections made for an
			// earlier document do not carry into this one.
			Cache.conUnitSel.clear();
			if (CollborateSignActivity.mSignList != null) {
				CollborateSignActivity.mSignList.clear();
			}
			initLayout();
			initPopMenuBtn();
			// updateUI runs from DocDetailTask.onPostExecute, so the form is built only after the
			// reply has arrived.
			new DocDetailTask().execute(new String[]{""});
		}
    	Button ivback = (Button)findViewById(R.id.ivback);
    	ivback.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// leave() removes on the server the attachments uploaded during this visit, as
				// listed in mTempObjectIds, once leaving goes ahead.
				leave();				
			}
    	});        
	}

	/**
	 * Routes the system back key through the same confirmation as the top back button.
	 */
	public void onBackPressed(){
    		leave();
	}
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
    /**
     * Decides whether to confirm before closing. Any typed EditText text, or any entry in
     * mFileList, asks first. Otherwise a pending handwritten sign asks before its folder is
     * deleted. With neither, the screen closes at once. Every path that closes also removes this
     * visit's uploads.
     */
    private void leave(){
		boolean canLeave = true; 		
		String value = "";
		for (View mi : mWidgetList) {
			Map<String, String> map = new HashMap<String, String>();				
			if (mi instanceof EditText) {
				value = value + ((EditText) mi).getText().toString();				
			}
		}
		// Server-loaded attachments also count here, so a document that already has files always
		// asks for confirmation.
		if(!"".equals(value)||mFileList.size()>0){
			canLeave = false;
		}
		if(!canLeave){
			final AlertDialog dialog = new AlertDialog(this);
			dialog.setTitle("提示").setIcon(R.drawable.common_tips).setMsg(
					"您确定要离开编辑页面吗?").setLeftBtnText("确定")
					.setRightBtnText("取消").setLeftBtnListener(
							new OnClickListener() {
								public void onClick(View arg0) {
									deleteFileInfo(mTempObjectIds);
									dialog.dismiss();
									CollborateDealActivity.this.finish();
								}
							}).setRightBtnListener(new OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
		}else if (!TextUtils.isEmpty(mSignImage)) {
			final AlertDialog dialog = new AlertDialog(this);
			dialog.setTitle("提示").setIcon(R.drawable.common_tips).setMsg(
					"您确定要删除手写签批吗?").setLeftBtnText("确定")
					.setRightBtnText("取消").setLeftBtnListener(
							new OnClickListener() {
								public void onClick(View arg0) {
									File signDirDelete;
									try {
										signDirDelete = new File(
												FileHelper.SIGN_PATH);
										// The handwriting folder is deleted only when the user
										// confirms. A failure is logged and closing continues.
										if (signDirDelete.exists()) {
											FileHelper.deleteDir(signDirDelete);
										}
									} catch (Exception e) {
										e.printStackTrace();
										Log.d(
														"com.bribetor.androidnma.activitypl",
														"审批手写签批文件夹删除失败！");
									}

									deleteFileInfo(mTempObjectIds);
									dialog.dismiss();
									CollborateDealActivity.this.finish();
								}
							}).setRightBtnListener(new OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
		}else{
			deleteFileInfo(mTempObjectIds);
			finish();
		}
    }	
	/**
	 * 删除附件信息
	 * 
	 * @param fileIds
	 */
	private void deleteFileInfo(final String fileIds) {
		// Deletes each id from a comma list in the background. split drops the trailing empty
		// element, so "a1,b2," gives a1 and b2. An exception stops the remaining deletions.
		new AsyncTask<String, Integer, Void>() {
			@Override
			protected Void doInBackground(String... params) {
				try {
					if (fileIds.length() > 0 && !"".equals(fileIds)) {
						String[] fileId = fileIds.split(",");
						for (int i = 0; i < fileId.length; i++) {
							FileClient fileClient = new FileClient();
							fileClient.deleteFile(fileId[i], "1");

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute("");
	}
	/**
	 * 初始化页面
	 */
	private void initLayout(){
        //标题显示
        TextView tvtitlename = (TextView) findViewById(R.id.common_top_panel_middle_tv);
        // The header shows the template name (TEM_TYPE_NAME from the intent), not the document
        // title.
        tvtitlename.setText(mTemName);
		mFilesLayout = (LinearLayout) findViewById(R.id.layout_file_list);
		mCollTopTitleView = (TextView) findViewById(R.id.tvtitle);
		// Registering mFilesLayout is what lets performLongClick on it open the attachment and
		// rollback menus built in onCreateContextMenu.
		registerForContextMenu(mFilesLayout);
	}

	/**
	 * 页面赋值
	 */
	private void updateUI() {
		// Runs on the UI thread after a successful detail load and builds the screen from the
		// fields DocDetailTask set.
		if (mDocDetail.isEmpty()) {
			showToast(activity, "获取内容出错！", Constants.TOAST_TYPE.ALERT, 0);
			finish();
		} else {
			if("-1".equals(mIsExistDoc)){
				showToast(activity, "记录不存在！", Constants.TOAST_TYPE.ALERT, 0);
				finish();
			}else{
				// Fields are added first, so the title and attachments fill their own layouts
				// afterwards.
				initDocField();
				mCollTopTitleView.setText(mDocTitleInfo);
				if(mFileList!=null&&mFileList.size()>0){
					// When mStartState is "true" each file gets an editable row with a delete
					// button. Otherwise the inherited setFileRowView draws the rows, and a file
					// field can hide them.
					if("true".equals(mStartState)){
						for(FileInfo file :mFileList){
							// The type is the extension including the dot, so "plan.doc" gives
							// ".doc". A name without a dot gets an empty type.
							int dot = file.getFileName().lastIndexOf(".");
							file.setFileType(dot < 0 ? "" : file.getFileName().substring(dot, file.getFileName().length()));
							loadAttach(file);
						}
					}else{
					setFileRowView(mFilesLayout, this, mFileList, 1);
					if(mFileRowViewVisible.equals("GONE")){
						mFilesLayout.setVisibility(View.GONE);
					}else{
						mFilesLayout.setVisibility(View.VISIBLE);
					}
					}
				}
				// The rollback button is shown only when IS_ROLL_BACK is exactly "1".
				boolean canRollBack = (mDocDetail.get("IS_ROLL_BACK").equals("1"));
				findViewById(R.id.btn_rollback).setVisibility((canRollBack)?(View.VISIBLE):(View.GONE));//回退按钮
				// Without sign entries there is nothing to sign, so the sign button is removed.
				if(mSignList==null||mSignList.size()==0){
					findViewById(R.id.btn_sign).setVisibility(View.GONE);
				}
			    mRightLinearLayout = (LinearLayout) findViewById(R.id.app_doc_right_popupwindow_ll);
			    mTopbarLinearLayout = (LinearLayout) findViewById(R.id.layout_toolbar);
			    // Slides the toolbar up from one full height below its place to its place, over
			    // 400 ms.
			    showaction = new TranslateAnimation(
			            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			    showaction.setDuration(400);
			    // The reverse: slides from its place down by its own height.
			    hideaction = new TranslateAnimation(
			            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
			    hideaction.setDuration(400);
			    // The toolbar starts visible, so the first click on the right bar hides it.
			    menushowed = true;
			    // Each click flips menushowed, runs the matching animation and swaps the right-bar
			    // background.
			    mRightLinearLayout.setOnClickListener(new OnClickListener() {

			        @Override
			        public void onClick(View v) {
			            if (menushowed) {
			                menushowed = false;
			                mRightLinearLayout.setBackgroundResource(R.drawable.app_doc_right_bar_selected);
			                mTopbarLinearLayout.startAnimation(hideaction);
			                mTopbarLinearLayout.setVisibility(View.GONE);
			            } else {
			                menushowed = true;
			                mTopbarLinearLayout.startAnimation(showaction);
			                mRightLinearLayout.setBackgroundResource(R.drawable.app_doc_right_bar_pressed_selected);
			                mTopbarLinearLayout.setVisibility(View.VISIBLE);
			            }
			        }
			    });
			}
		}
	}

	/**
	 * 动态填充数据
	 */
	private void initDocField() {
		// LP_FW is a shared layout-params object. Its 10-pixel margins are set before any widget
		// is added, and later attachment rows reuse it.
		mFieldsLayout = (LinearLayout) findViewById(R.id.layout_doc);
		try {
			LP_FW.topMargin = 10;
			LP_FW.bottomMargin = 10;

			// An exception stops the loop, so fields after a failing one are not added.
			for (Map<String, String> m : mFieldList) {
				setDynamicWidget(m, this, mFieldsLayout);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Click handler named in the layout for the toolbar buttons.
	 */
	public void forClick(View v) {
		switch (v.getId()) {
		case R.id.btn_flows:
			viewFlows();
			break;
		case R.id.btn_option:
			viewOptions();
			break;
		case R.id.btn_attach:	
			// Chooses the attachment menu, and the long click then opens it.
			mIsBackDisplay=REQUEST_CODE_FILE;	
			mFilesLayout.performLongClick();
			break;
		case R.id.btn_rollback:
			rollBack();
			break;
		case R.id.btn_sign:
			signOption(false);
			break;
		case R.id.btn_ok:
			// When IS_BEBACK is "true", the user first chooses in the context menu whether to send
			// back by workflow step or to the person who sent it back. The choice then calls
			// submit.
			if ("true".equals(mIsBeBack)) {				
				mIsBackDisplay=REQUEST_CODE_ROLLBACK;
				mFilesLayout.performLongClick();
			}
			else{
			submit();
			}
			break;
		}
	}

	private void viewOptions() {
		intent = new Intent(this, CollborateOptionActivity.class);
		intent.putExtra("docId", mDocId);
		intent.putExtra("docType", mDocType);
		intent.putExtra("handWriteWeb", mHandWriteWeb);
		startActivity(intent);
	}

	private void viewFlows() {
		intent = new Intent(this, CollborateFlowsActivity.class);
		intent.putExtra("workflowId", mWorkflowId);
		intent.putExtra("documentState", mDocumentState);
		startActivity(intent);
	}

	private void signOption(boolean isSubmit) {
		try {
			intent = new Intent(this, CollborateSignActivity.class);
			// The sign screen receives the sign list as JSON. Its result comes back under
			// REQUEST_CODE_SIGN and continues the submit.
			String json = op.writeValueAsString(mSignList);
			intent.putExtra("signList", json);
			intent.putExtra("bundle", bundle);
			intent.putExtra("docId", mDocId);
			intent.putExtra("taskId", mTaskId);
			startActivityForResult(intent, REQUEST_CODE_SIGN);// 调用签批界面
		} catch (Exception e) {
		}
	}

	/**
	 * 回退界面
	 */
	private void rollBack() {
		// A successful rollback comes back under REQUEST_CODE_ROLLBACK, which updates the counts
		// and closes this screen.
		intent = new Intent(this, CollborateRollbackActivity.class);
		intent.putExtra("docId", mDocId);
		intent.putExtra("taskId", mTaskId);
		intent.putExtra("workflowId", mWorkflowId);	
		intent.putExtra("docTitle", mDocTitleInfo);		
		intent.putExtra("temName", mTemName);
		intent.putExtra("collborateKind", mCollborateKind);
		startActivityForResult(intent, REQUEST_CODE_ROLLBACK);//调用回退界面  
	}

	/**
	 * 提交
	 */
	private void submit() {
		// Gathers sign images from the per-task folder on external storage. Each file's name up to
		// its first dot becomes a key and its Base64 content the value. A missing folder ends in
		// the caught exception and leaves the map empty.
		mSignImageMap = new HashMap<String, String>();
		//处理签批列表
		if(mSignImageMap.size()!=0){
			mHasSign = true;
		}else{
			try {
				File fil=new File(Environment.getExternalStorageDirectory()+File.separator+"nmafiles"+File.separator+"sign"+File.separator+mTaskId+File.separator);
				for(File f :fil.listFiles()){		
					mSignImageMap .put(f.getName().substring(0,f.getName().indexOf(".")), FileHelper.encodeBase64File(f));	
				}
			} catch (Exception e1) {
			}
			// Same format as in onActivityResult: files a.png and b.png give "(a):…#(b):…".
			// HashMap iteration sets the order of the entries.
			if (mSignImageMap.size() > 0) {
				mSignImageBuffer = new StringBuffer();
				Set<Entry<String, String>> set = mSignImageMap.entrySet();
				for (Entry<String, String> en : set) {
					mSignImageBuffer.append("(" + en.getKey() + ")");
					mSignImageBuffer.append(":");
					mSignImageBuffer.append(en.getValue());
					mSignImageBuffer.append("#");
				}
				String s = mSignImageBuffer.toString();
				mSignImage = s.substring(0, s.length() - 1).replaceAll("\n",
				"");
				mHasSign = true;
			}
		}

		// Checks run in this order: a required sign comes first, then a record held by another
		// user (IS_GETING not blank) blocks the submit, and only then is the submit type used.
		if (mIsSign && !mHasSign) {
			showToast(activity, "请您先填写签批意见!", Constants.TOAST_TYPE.INFO, 0);
			signOption(true);
		} else if (!StringHelper.isBlank(mIsDoing)) {
			showToast(activity, "用户" + mIsDoing + "正在办理该记录!",
					Constants.TOAST_TYPE.INFO, 0);
			return;
		}else {
			// The opinion JSON is built here, before either path, so both submit calls carry the
			// same mDealMessage.
			mDealMessage = getDealMessage();
			switch (getSubmitType()) {
				case 0: { // 直接提交
					// Direct submit is confirmed with a dialog. Confirming starts DocDealTask with
					// type 0.
					final AlertDialog dialog = new AlertDialog(this);
					dialog.setTitle("提示").setIcon(R.drawable.common_tips)
							.setMsg("您确定要提交办理到下一环节吗？").setLeftBtnText("确定").setRightBtnText(
							"取消").setLeftBtnListener(new OnClickListener() {
						public void onClick(View arg0) {
							new DocDealTask().execute(Integer.valueOf(0));
						}
					}).setRightBtnListener(new OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}					
					});
					break;
				}
				case 1: { // 选人后提交
					// The select screen returns the chosen next step as docActivity.
					// onActivityResult then starts DocDealTask with type 1.
					intent = new Intent(this, CollborateDealSelectActivity.class);
					intent.putExtra("docId", mDocId);
					intent.putExtra("taskId", mTaskId);
					intent.putExtra("workflowId", mWorkflowId);
					intent.putExtra("isBack", mIsBeBack);
					intent.putExtra("splitType", mSplitType);
					intent.putExtra("chooseState", mChooseState);
					intent.putExtra("relationState", mRelationState);
					startActivityForResult(intent, REQUEST_CODE_SEL_USER);
					break;
				}
				case 2: { // 选通讯录人员或单位
					intent = new Intent(this, CollborateDealSelectActivity.class);
					intent.putExtra("title", "选择下一环节办理人");
					startActivityForResult(intent, REQUEST_CODE_SEL_CONTACT);
					break;
				}
			}
		}
	}
	/**
	 * 获取提交类型
	 * 
	 * @return
	 */
	private int getSubmitType() {
		// Maps IS_SELECT to the submit path: "true" gives 1 (choose handlers), anything else gives
		// 0 (direct).
		int type;
		if (mIsSelect.equals("true")) {
				type = 1;
		} else{
			type = 0;
		}
		return type;
	}
	
	/**
	 * 获取意见
	 * 
	 * @return
	 */
	private String getDealMessage() {
		// When signing applies, serializes as a JSON array only those
		// CollborateSignActivity.mSignList entries whose msgContent is not blank. Otherwise, or on
		// an error, it returns "".
		if (mIsSign)
			try {
				List<SignMsg> tmp = new ArrayList<SignMsg>();
				for (SignMsg msg : CollborateSignActivity.mSignList) {
					if (!StringHelper.isBlank(msg.msgContent))
						tmp.add(msg);
				}
				return op.writeValueAsString(tmp);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("nma_log", "获取用户签批意见出错!");
			}
		return "";
	}


	
	/**
	 * 将选中的人员写入办理环节信息
	 */
	private void getDocActivity() {
		// Rewrites mDocActivity from the shared contact caches. It parses the JSON list, keeps
		// only its first element, sets that element's userList, and serializes the result back. An
		// empty or invalid list throws, is logged, and leaves mDocActivity unchanged.
		try {
			List ls = op.readValue(mDocActivity, List.class);
			Map activity = (Map) ls.get(0);
			List<User> userlist = new ArrayList<User>();
			
			if (!Cache.conUnitSel.isEmpty()) {
				// Unit selections are resolved through the inherited getUserIdAndNameByDeptId,
				// once per selected contact's dept code.
				for (Entry<String, LinkedHashMap<String, Contact>> c : Cache.conUnitSel
						.entrySet()) {
					String orgId = c.getKey();
					for (Entry<String, Contact> cc : c.getValue().entrySet()) {
						getUserIdAndNameByDeptId(orgId, cc.getValue().getDeptCode());
					}
				}
			}// 获取单位选人的数据End
			
			if (!Cache.conPersonSel.isEmpty()) {
				// 获取人员选人
				StringBuffer user = new StringBuffer("");
				StringBuffer username = new StringBuffer("");
				for (Entry<String, LinkedHashMap<String, Contact>> c : Cache.conPersonSel
						.entrySet()) {
					for (Entry<String, Contact> cc : c.getValue().entrySet()) {
						
						// A person selection stores the user's id and name in the contact's dept
						// id and dept name fields, and these become the User entries.
						String id = cc.getValue().getDeptId();
						String name = cc.getValue().getDeptName();
						userlist.add(new User(id, name));
					}
				}
			}// 获取人员选人数据End
			activity.put("userList", userlist);
			ls.clear();
			ls.add(activity);
			mDocActivity = op.writeValueAsString(ls);
		} catch (Exception e) {
			e.printStackTrace();

			Log.e("nma_log", "getDocActivity 出错：" + e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_SIGN://签批提交返回  			
			// Builds mSignImage from the returned map in the same "(key):value#" form, then either
			// opens the rollback-route menu or goes on with submit, as the OK button does.
			if (resultCode == Activity.RESULT_OK) {	
				Bundle bundle = data.getExtras();
				mFilePath = bundle.getString("path");
				mSignImageMap = (Map<String, String>) bundle
						.getSerializable("signImageMap");
				if (mSignImageMap != null) {
					Set<Entry<String, String>> set = mSignImageMap.entrySet();
					mSignImageBuffer = new StringBuffer();
					for (Entry<String, String> en : set) {
						mSignImageBuffer.append("(" + en.getKey() + ")");
						mSignImageBuffer.append(":");
						mSignImageBuffer.append(en.getValue());
						mSignImageBuffer.append("#");
					}
					String s = mSignImageBuffer.toString();
					mSignImage = s.substring(0, s.length() - 1).replaceAll(
							"\n", "");
				}
				mHasSign = true;
				if ("true".equals(mIsBeBack)) {
					mIsBackDisplay=REQUEST_CODE_ROLLBACK;	
					mFilesLayout.performLongClick();					
				} else {
					submit();
				}
			}
			break;
		case REQUEST_CODE_SEL_USER://办理人员选择返回
			if (resultCode == Activity.RESULT_OK) {
				// The next-step JSON comes from the select screen. It is submitted with type 1,
				// the select path.
				mDocActivity = data.getStringExtra("docActivity");
				new DocDealTask().execute(Integer.valueOf(1));
			}else if(resultCode == -2){
				if(!mBIfFromHome){
					setResult(Activity.RESULT_OK);
				}
				finish();				
			}
			// A cancel that carries data still updates the back-route flag from the select
			// screen's chooseState.
			if(resultCode == Activity.RESULT_CANCELED && data != null){
	    		mIsBeBack = data.getStringExtra("chooseState");
			}
			break;
		case REQUEST_CODE_SEL_CONTACT://下一环节人员选择返回
			if (resultCode == Activity.RESULT_OK) {
				getDocActivity();
				new DocDealTask().execute(Integer.valueOf(1));
			}
			break;
		case REQUEST_CODE_ROLLBACK://回退返回
			
			// After a rollback the unread count drops by one, and the local per-kind count does
			// too, never below zero: 1 becomes 0 and 0 stays 0.
			if (resultCode == Activity.RESULT_OK) {			
				// 回退成功，未读数减1
				refreshUnread("1600",-1);
				// 本地计数减1
				if (Cache.COL_MAP.containsKey(mCollborateKind)) {
					int n = Integer.parseInt(Cache.COL_MAP.get(mCollborateKind)
							.toString())
							- 1;
					Cache.COL_MAP.put(mCollborateKind, n < 0 ? 0 : n);
				}
				sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));	
				// When not opened from home, any open list screen is closed and a fresh one is
				// started on the sent tab.
				if (!mBIfFromHome) {
					setResult(Activity.RESULT_OK);
					if (CollborateListActivity.COL_LIST_ACTIVITY != null) {
						CollborateListActivity.COL_LIST_ACTIVITY.finish();
					}
					CollborateListActivity.COL_LIST_ACTIVITY = null;
					CollborateListActivity.B_IF_FRESH = true;
					Intent in = new Intent();
					in.putExtra("DOCUMENT_TEM_TYPE", mCollborateKind);
					in.putExtra("TEM_TYPE_NAME", mTemName);
					in.putExtra("DOC_TYPE", Constants.DOC_TYPE_SENDED);
					in.setClass(activity, CollborateListActivity.class);
					activity.startActivity(in);
				}

				finish();
			}
			break;
		case REQUEST_CODE_FILE://文件返回
			if (resultCode == Activity.RESULT_OK) {
				// A new upload is added to the list, drawn as a row, and its id recorded so that
				// leaving without submitting removes it from the server.
				mObjectId = data.getStringExtra("objectId");
				FileInfo file = (FileInfo) data.getSerializableExtra("fileInfo");
				mFileList.add(file);
				loadAttach(file);				
				mTempObjectIds = mTempObjectIds + file.getFileId()+",";
			}			
			break;
		default:
			break;
				
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/*******************************************************************************************
	 * 下面是表单字段的处理*****************************************************************************
	 ********************************************************************************************/
	/**
	 * 动态创建布局
	 * 
	 * @param m
	 * @param context
	 * @param formLayout
	 */
	void setDynamicWidget(Map<String, String> m, final Context context,
			LinearLayout formLayout) {
		// Builds the widgets for one field. A field marked HIDDEN (the visible flag) still gets
		// its widgets, set to GONE, so its value is sent. READONLY disables editing.
		String id = m.get("ID");
		final String name = m.get("NAME");
		String value = m.get("VALUE");
		final String right = m.get("RIGHT");
		String type = m.get("TYPE");
		boolean readonly = right.equals("READONLY");//只读
		boolean visible = right.equals("HIDDEN");	//不可视
		// A checkbox shows its NAME as its own text, so it gets no separate label.
		if(!type.equals(WIDGET_TYPE_CHECKBOX)){
			TextView nameTv = new TextView(context);
			nameTv.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			nameTv.setTextAppearance(context,
					android.R.style.TextAppearance_Medium);
			nameTv
					.setTextColor(context.getResources().getColor(
							R.color.app_doc_title_col));			
			nameTv.setText(name);
			if(visible){
				nameTv.setVisibility(View.GONE);
			}
			// Title fields end here: only the title is added to the layout and no value is
			// collected for them.
			if (type.equals(WIDGET_TYPE_TITLE)) {
				nameTv.setTextAppearance(this, R.style.common_edit_title);
				formLayout.addView(nameTv, LP_FW);
				return;
			} else {
				formLayout.addView(nameTv, LP_FW);
			}	
		}
		// Input and textarea become EditTexts. A textarea has at least five lines and top gravity,
		// and an input has a fixed height of 65.
		if (type.equals(WIDGET_TYPE_INPUT) || type.equals(WIDGET_TYPE_TEXTAREA)) { 
			final EditText inputET = new EditText(context);
			inputET.setTag(id);
			inputET.setGravity(Gravity.CENTER_VERTICAL);
			if (!TextUtils.isEmpty(value)) {
				inputET.setText(value);
			} 
			if(type.equals(WIDGET_TYPE_TEXTAREA)){
				inputET.setMinLines(5);
				inputET.setGravity(Gravity.TOP); 
			}
			if(visible){
				inputET.setVisibility(View.GONE);
			}
			inputET
			.setTextColor(context.getResources().getColor(
					R.color.app_doc_info_col));
			inputET.setBackgroundResource(R.drawable.common_edittext_change);
			if(type.equals(WIDGET_TYPE_INPUT)){
				inputET.setHeight(65); 
			} 			
			if(readonly){
				inputET.setEnabled(false);
			}
			formLayout.addView(inputET, LP_FW);
			mWidgetList.add(inputET);
		} else if (type.equals(WIDGET_TYPE_SELECT)) {
			final Spinner sel = new Spinner(context);
			sel.setTag(id);		
			// VALUE holds the options as a comma list: "A,B,C" gives three entries.
			final String[] arr = value.split(",");
			ArrayAdapter adapter = new ArrayAdapter(this, R.layout.simple_spinner_new_item_sn,
					arr) {
			};
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sel.setAdapter(adapter);
			sel.setBackgroundResource(R.drawable.common_edittext_change);
			sel.setOnItemSelectedListener(new OnItemSelectedListener() {
				// Restyles the selected item's view each time the selection changes.
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					TextView v1 = (TextView) arg1;
					v1.setTextSize(18);
					v1.setTextColor(context.getResources().getColor(R.color.app_doc_info_col));
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			if(visible){
				sel.setVisibility(View.GONE);
			}
			if(readonly){
				sel.setBackgroundColor(getResources().getColor(R.color.halftransparent));
				sel.setEnabled(false);
			}
			formLayout.addView(sel, LP_FW);
			mWidgetList.add(sel);	
		}else if (type.equals(WIDGET_TYPE_CHECKBOX)) {
			final CheckBox cb = new CheckBox(this);
			cb.setTag(id);
			cb.setText(name);			
			cb.setEnabled(!readonly);
			cb.setGravity(Gravity.CENTER_VERTICAL);
			cb.setButtonDrawable(R.drawable.common_checkbox_selector);
			cb.setTextColor(getResources().getColor(R.color.black));
			// The box is checked only when VALUE is "1". DocDealTask sends it back as "1" or "".
			if(!TextUtils.isEmpty(value)){
				if(value.equals("1"))
					cb.setChecked(true);
			}		
			formLayout.addView(cb,LP_FW);
			mWidgetList.add(cb);	
			if(visible){
				cb.setVisibility(View.GONE);
			}
		} else if (type.equals(WIDGET_TYPE_DATE)||type.equals(WIDGET_TYPE_DATEH)||type.equals(WIDGET_TYPE_DATEM)||type.equals(WIDGET_TYPE_TIME)) {
			final Button btn = new Button(context);
			btn.setTag(id);
			btn.setCompoundDrawables(null, null, getDateIcon(), null);
			btn.setBackgroundResource(R.drawable.common_edittext_change);
			btn.setMaxHeight((int) getResources().getDimension(
					R.dimen.edit_height));
			// The picker default is seeded with the field value, or with the current time when
			// empty. The button text stays empty until a date is chosen.
			if (!TextUtils.isEmpty(value)) {
				btn.setText(value);
				mDateMap.put(id, value);
			} else {
				mDateMap.put(id, TimeHelper.getCurrentTime());
			}
			// Picker mode: "date" and "time" both use 1, "dateH" uses 2 and "dateM" uses 3.
			int dateMode = 1;
			if (type.equals(WIDGET_TYPE_TIME)) {
				dateMode = 1;
			} else if (type.equals(WIDGET_TYPE_DATEH)) {
				dateMode = 2;
			}else if (type.equals(WIDGET_TYPE_DATEM)){
				dateMode = 3;
			}
			final int dateTimeMode = dateMode;
			btn.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					Calendar today = Calendar.getInstance();
					Calendar now = Calendar.getInstance();
					DateTimePickerDialog picker = new DateTimePickerDialog(
							context, dateTimeMode,
							new OnDateTimeSetListener() {
								public void onDateSet(String datetime, int year,
										int month, int day, int hour, int minute) {
									mDateMap.put(id, datetime);
									btn.setText(datetime);								
								}
							});
					picker.setDefaultValue(mDateMap.get(id));
					picker.show();
				}
			});
			if(visible){
				btn.setVisibility(View.GONE);
			}
			if(readonly){
				btn.setBackgroundColor(getResources().getColor(R.color.halftransparent));
				btn.setEnabled(false);
			}
			formLayout.addView(btn, LP_FW);
			mWidgetList.add(btn);
		}else if (type.equals(FILE)) {
			// A file field adds no widget. It only controls the attach button and whether the
			// attachment rows are hidden.
			if(value.equals("MODIFY")){
				findViewById(R.id.btn_attach).setVisibility(View.VISIBLE);
			}else if(value.equals("READONLY")){
				findViewById(R.id.btn_attach).setVisibility(View.GONE);
			}else{
				mFileRowViewVisible = "GONE";
				findViewById(R.id.btn_attach).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Loads the calendar icon once and reuses it. Bounds are set because setCompoundDrawables
	 * draws only drawables that have bounds.
	 */
	private Drawable getDateIcon() {
		if (dateIcon == null) {
			dateIcon =  getResources().getDrawable(R.drawable.meeting_apply_date);
			dateIcon.setBounds(0, 0, dateIcon.getMinimumWidth(), dateIcon.getMinimumHeight());
		}
		return dateIcon;
	}
	
	/**
	 * Makes the option layout open the opinions screen.
	 */
	private void initPopMenuBtn(){
		mIdeaDispLayout = (LinearLayout)findViewById(R.id.btn_option);
		ImageView view = (ImageView)findViewById(R.id.opt_image);
			mIdeaDispLayout.setOnClickListener(new OnClickListener() {
		        public void onClick(View v) {
		        	viewOptions();
		        }
	        });
	}
	
	private void handWriteIdea(){
		intent = new Intent(CollborateDealActivity.this, ColIdeaDialogActivity.class);
		intent.putExtra("handWriteWeb", mHandWriteWeb);
		startActivity(intent);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Builds the menu chosen by mIsBackDisplay. Attachment ids: 1 camera, 2 album, 3 local
		// file, 4 cancel. Rollback ids: 1 by workflow step, 2 to the person who sent it back, 3
		// cancel.
		switch (mIsBackDisplay) {
		case REQUEST_CODE_FILE:
			menu.add(0, 1, 1, "手机拍照");
			menu.add(0, 2, 1, "本机相册");	
			menu.add(0, 3, 2, "选择本地文件");
			menu.add(0, 4, 3, "取消");		
			break;
		case REQUEST_CODE_ROLLBACK:			
			menu.add(0, 1, 1, "按流程步骤");
			menu.add(0, 2, 2, "提交回退人");
			menu.add(0, 3, 3, "取消");
		default:
			break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Rollback picks set mIsBeBack before submit, which sends it to the server. Cancel does
		// nothing.
		switch (mIsBackDisplay) {
		case REQUEST_CODE_ROLLBACK:
			switch (item.getItemId()) {
				case 1://按流程步骤回退  			
						mIsBeBack = "false";
						submit();					
					break;
				case 2://提交回退人 
						mIsBeBack = "true";
						submit();					
					break;			
			}
			break;
		case REQUEST_CODE_FILE://上传附件	
			switch (item.getItemId()) {
				case 1:		
				case 2:		
				case 3:
					// Ids 1 to 3 go on as operType, so the upload screen knows the source. The
					// result returns under REQUEST_CODE_FILE.
					intent = new Intent(activity, FileUploadActivity.class);
					intent.putExtra("operType", item.getItemId());				
					intent.putExtra("objectId", mDocId);						
					intent.putExtra("uploadType", 1);
					startActivityForResult(intent, REQUEST_CODE_FILE);
					break;
				default:
					break;
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * <p>加载显示附件</p>
	 * @param file
	 */
	private void loadAttach(FileInfo file) {
		// Inflates one attachment row. The icon comes from the file type and the text reads
		// "name(size)" through Html.fromHtml. The delete icon carries the FileInfo as its tag.
		LinearLayout view = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.app_list_item_file_edit, null);
		// These view fields are overwritten for every row, so afterwards they point at the last
		// row added.
		mFileIconImageView = (ImageView)view.findViewById(R.id.iv_icon);
		mFileIconImageView.setBackgroundResource(AndroidHelper.getTypePic(file.getFileType()));
		mFileNameTv = (TextView)view.findViewById(R.id.tv_title);
		mFileDeleteBtn = (ImageView)view.findViewById(R.id.iv_delete);
	
		String displayName = file.getFileName()+"("+file.getFileSize()+")";
		
		mFileNameTv.setText(Html.fromHtml(displayName));
	
		mFileDeleteBtn.setTag(file);
		mFileDeleteBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				confirmDelete(v);
			}
		});
		mFilesLayout.addView(view,LP_FW);	
		mFilesLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * <p>删除文件弹出框</p>
	 * @param v
	 */
	private void confirmDelete(final View v){
		// Reads the FileInfo from the delete icon's tag set in loadAttach.
		final FileInfo file = (FileInfo)v.getTag();
		final AlertDialog dialog = new AlertDialog(this);
		dialog.setTitle("提示").setIcon(R.drawable.common_tips)
		.setMsg("您确定要删除该文件("+file.getFileName().toString()+")吗？")
		.setLeftBtnText("确定").setRightBtnText("取消")
		.setLeftBtnListener(new OnClickListener(){
			public void onClick(View arg0){
				try {
					// The row disappears at once, while the server deletion waits in
					// mDeleteFileList for DocDealTask.
					removeAttach(file,v);
					mDeleteFileList.add(file);//删除队列
					showToast(activity,"附件删除成功",
							Constants.TOAST_TYPE.INFO, 0);
				} catch (Exception e) {
					e.printStackTrace();
					showToast(activity,"附件删除失败"+e.getMessage(),
							Constants.TOAST_TYPE.ALERT, 0);
				}finally{
					dialog.dismiss();
				}
			}
		})
		.setRightBtnListener(new OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
			}
		});
		
	}
	
	/**
	 * <p>从附件数据中删除该文件</p>
	 * @param file
	 * @param v
	 */
	private void removeAttach(FileInfo file,View v){
		try{
			if(mFileList!=null && mFileList.size()>0){
				// List.remove matches with equals, so it removes the same FileInfo instance that
				// was tagged on the row.
				mFileList.remove(file);
			}

			if(mFileList!=null && mFileList.size()==0){

			}
			// Removes the delete icon's parent, the inflated row that loadAttach added to
			// mFilesLayout.
			mFilesLayout.removeView((View)v.getParent());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	  /**
	   * Sends the form in the background. Parameter 0 calls submitDirect and 1 calls submitSelect,
	   * and the reply sets whether the screen refreshes lists or reports failure.
	   */
	  private class DocDealTask extends AsyncTask<Integer, Integer, Boolean> {
		  private String msg = "";
		  @Override
		  protected void onPreExecute() {
		   super.onPreExecute();
		   progressDialog = CustomProgressDialog.show(CollborateDealActivity.this, "",
		     "办理中,请稍候...", true);
		  }
		  @Override
		  protected Boolean doInBackground(Integer... type) {
		   try {
			   	List<Map<String, String>> lists =   new ArrayList<Map<String, String>>();		
				for (View mi : mWidgetList) {
					try {
						Map<String, String> map = new HashMap<String, String>();				
						String id = mi.getTag().toString();	
						String value="";
						// EditText, Button and CheckBox are TextView subclasses, so a later
						// matching check overrides the earlier value, and a CheckBox ends as "1"
						// or "". A Spinner gives its selected item's string.
						if(mi instanceof TextView){
							value = ((TextView) mi).getText().toString();	
						}
						if(mi instanceof EditText){
							value = ((EditText) mi).getText().toString();	
						}
						if(mi instanceof Button){
							value = ((Button) mi).getText().toString();
						}
						if(mi instanceof Spinner){
							value = ((Spinner) mi).getSelectedItem().toString();
						}
						if(mi instanceof CheckBox){
							if(((CheckBox) mi).isChecked()){
								value = "1";
							}else{
								value = "";
							}
							
						}
						map.put("ID", id);
						// Angle brackets are stripped, so "a<b>c" is sent as "abc".
						if(value.indexOf("<")!=-1||value.indexOf(">")!=-1){
							value=value.replace("<", "");
							value=value.replace(">", "");
						}
						map.put("VALUE", value);
						lists.add(map);
					} catch (Exception e) {
					}
				}
				// Queued attachment deletions run before the submit, whatever the submit's
				// outcome.
				FileClient fileClient = new FileClient();
				for (FileInfo file : mDeleteFileList) {
					fileClient.deleteFile(file.getFileId(),"1");
				}
				// The form goes out as a JSON array of {ID, VALUE} objects, in widget order.
				String json = op.writeValueAsString(lists);
			if (type[0] == 0) {
		    // 直接提交
				resInfo = mClient.submitDirect(mDocId, mWorkflowId,
						mTaskId, mIsBeBack, mIsEmptyParti, mDealMessage,
						json, mTemplateId, mWoId, mCollborateKind,
						mFormId, mDocTitleInfo, mObjectId, mSignImage, mLevel, mStepId);

			} else {
		    // 选人后提交
		    resInfo = mClient.submitSelect(mDocId, mWorkflowId, mTaskId, mIsBeBack,
		      mIsEmptyParti, mDealMessage, mDocActivity, json,
		      mTemplateId, mWoId, mCollborateKind, mFormId, mDocTitleInfo, mObjectId, mSignImage, mLevel, mStepId);
		   }
		   // Success means getSuccess() == 0. A null resInfo leaves msg empty, which shows as
		   // 审批失败.
		   if (resInfo!=null&&resInfo.getSuccess() == 0) {
		    mDocDetail = resInfo.getMap("DOC_DETAIL");
		    msg = resInfo.getMsg();
		    return true;
		   } else if (resInfo != null) {
		    msg = resInfo.getMsg();
		   }
		  } catch (Exception e) {
		   e.printStackTrace();
		   msg = e.getMessage();
		  }
		  return false;
		 }
		  @Override
		  protected void onPostExecute(Boolean result){
		   super.onPostExecute(result);
		   try {
		    if (result) {
		     if(mBIfFromHome){
		         	startActivity(new Intent(CollborateDealActivity.this, MainActivity.class));
    		   }
		     // Takes the userList of the last next-step entry that has one. When it contains
		     // Cache.SID the count change is 0, because the task stays with this user. Otherwise
		     // it is -1.
		     mSnameList = jsonToList(mDocActivity);			 
		     String res = "";
		     for (int i = mSnameList.size() -1; i > -1; i--) {
		    	if(mSnameList.get(i).get("userList")!=null){
		    		res = String.valueOf(mSnameList.get(i).get("userList"));
		    		break;
		    	}
		     }
		     int count = res.contains(Cache.SID) ? 0 : -1;//显示环节如果是本人，提交后则待办不减1
		     refreshUnread("1600",count);
		     // 本地计数同步
		     if (Cache.COL_MAP.containsKey(mCollborateKind)) {
			    // Local count sync: 3 becomes 2 when count is -1, and a result below zero is
			    // stored as 0.
			    int n = Integer.parseInt(Cache.COL_MAP
					    .get(mCollborateKind).toString()) + count;
			    Cache.COL_MAP.put(mCollborateKind, n < 0 ? 0 : n);
		     }
		     
			showToast(activity,msg,Constants.TOAST_TYPE.INFO, 0);
		     // The list screen that is open (the collaborate list first, else the all-list) is
		     // closed and restarted on the sent tab with a refresh flag.
		     if (!mBIfFromHome){	 
		    	 setResult(RESULT_OK);
		    	 if(CollborateListActivity.COL_LIST_ACTIVITY != null){
			    	 CollborateListActivity.COL_LIST_ACTIVITY.finish();
			    	 CollborateListActivity.COL_LIST_ACTIVITY = null;
			    	 CollborateListActivity.B_IF_FRESH = true;
			    	 Intent in = new Intent();
			    	 in.putExtra("DOCUMENT_TEM_TYPE", mCollborateKind);
			    	 in.putExtra("TEM_TYPE_NAME",mTemName);
						in.putExtra("DOC_TYPE", Constants.DOC_TYPE_SENDED);
						in.putExtra("bIfFresh", true);
			    	 in.setClass(activity, CollborateListActivity.class);
			    	 activity.startActivity(in);
		    	 }else if(CollborateAllListActivity.COL_ALL_LIST_ACTIVITY != null){
		    		CollborateAllListActivity.COL_ALL_LIST_ACTIVITY.finish();
		    		CollborateAllListActivity.COL_ALL_LIST_ACTIVITY = null;
					Intent in = new Intent();
				    in.putExtra("DOCUMENT_TEM_TYPE", mCollborateKind);
				    in.putExtra("TEM_TYPE_NAME",mTemName);
					in.putExtra("DOC_TYPE", Constants.DOC_TYPE_SENDED);
					in.putExtra("bIfFresh", true);
					in.setClass(activity, CollborateAllListActivity.class);
					activity.startActivity(in);
		    	 }
		     }
			sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));
     	     // Finishes first, then removes the handwriting folder. A failure there is only
     	     // logged.
     	     finish();     	     
     	    try {     	    	
   	    	File signDirDelete = new File(FileHelper.SIGN_PATH);
   	    	if(signDirDelete.exists()){
   	    		FileHelper.deleteDir(signDirDelete);
   	    	}   	    	   	  	 
   	    	} catch (Exception e) {
   	    				Log.i("com.bribetor.androidnma.activitypl","审批手写签批文件夹删除失败");
   	    	}
	    } else {
      		// Both success and failure close the screen. On failure the server message is shown,
      		// or a default when it is empty.
      		if(msg.equals("")){
      			msg = "审批失败";
      		 }
			showToast(activity,msg,Constants.TOAST_TYPE.INFO, 0);

     		finish();     		
    	   }
    } catch (Exception e) {
      e.printStackTrace();
		showToast(activity,e.getMessage(),Constants.TOAST_TYPE.ALERT, 0);

	finish();
    } finally {
    	// The progress dialog is dismissed on every outcome, including exceptions.
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    	}
   	}
  }
 }
	
	 /**
	  * Loads the task detail in the background. It fills the form, attachment and workflow fields
	  * that updateUI and later actions read.
	  */
	 private class DocDetailTask extends AsyncTask<String, Integer, Boolean> {
		  private String msg = "";
		  @Override
		  protected void onPreExecute() {
		   super.onPreExecute();
		   progressDialog = CustomProgressDialog.show(CollborateDealActivity.this, "",
		     "数据加载中,请稍候...", true);
		  }
		  @SuppressWarnings("unchecked")
		  @Override
		  protected Boolean doInBackground(String... arg0) {
			  try {
				  resInfo = mClient.getDetail(mTaskId,mDocId,mDocType);
				   if ( resInfo!=null && resInfo.getSuccess() == 0) {
					   mDocDetail = resInfo.getMap("DOC_DETAIL");
					   // A missing RELATION_STATE falls back to "0".
					   mRelationState = mDocDetail.get("RELATION_STATE") == null?"0":mDocDetail.get("RELATION_STATE").toString();
					   String docJson = resInfo.getString("DOC_JSON");
					   // DOC_JSON arrives as a JSON string and is parsed into the field maps used
					   // by initDocField.
					   List ls = op.readValue(docJson, List.class);
					   mFieldList = ls;
					   mSignList = resInfo.getList("DOC_MODIFY");
					   List<Map<String,String>> flist =  resInfo.getList("DOC_FILE");
					   if(flist!=null&&flist.size()>0){
						   // Each DOC_FILE map becomes a FileInfo appended to mFileList, in the
						   // order the server sent them.
						   for(int i=0;i<flist.size();i++){
							   FileInfo fileInfo = new FileInfo(); 
							   fileInfo.setFileId(flist.get(i).get("DOC_FILE_ID"));
							   fileInfo.setFileName(flist.get(i).get("DOC_FILE_NAME"));
							   fileInfo.setFileType(flist.get(i).get("DOC_FILE_TYPE"));
							   fileInfo.setFileSize(flist.get(i).get("DOC_FILE_SIZE"));
							   fileInfo.setaUrl(flist.get(i).get("DOC_FILE_URL"));
							   mFileList.add(fileInfo);
						   }
					   }
					   mDocActivity = (String) mDocDetail.get("DOC_ACTIVITY");
					   // Signing is required exactly when the sign list is non-empty.
					   mIsSign = mSignList!=null&&mSignList.size()>0;
					   mIsDoing = (String)mDocDetail.get("IS_GETING");
					   mIsBeBack = (String)mDocDetail.get("IS_BEBACK");
					   mIsSelect = (String)mDocDetail.get("IS_SELECT");
					   mIsEmptyParti = (String)mDocDetail.get("IS_EMPTY_PARTI");
					   mWorkflowId = (String)mDocDetail.get("WORKFLOW_ID");
					   mSplitType = (String)mDocDetail.get("SPLIT_TYPE");
					   mIsRollBack = (String)mDocDetail.get("IS_ROLL_BACK");
					   // The task and document ids are replaced by the server's values, so later
					   // calls use those and not the intent extras.
					   mTaskId = (String)mDocDetail.get("TASK_ID");
					   mStepId = (String)mDocDetail.get("STEP_ID");
					   mTaskName = (String)mDocDetail.get("TASK_NAME");
					   mDocId = (String)mDocDetail.get("DOC_ID");
					   mIsExistDoc = (String)mDocDetail.get("IS_EXIST_DOC");
					   mFormId = (String)mDocDetail.get("FORM_ID");
					   mDocumentState = resInfo.getString("DOCUMENT_STATE");
					   // chooseState starts as the server's IS_BEBACK and is passed to the select
					   // screen.
					   mChooseState = mIsBeBack;
					   mHandWriteWeb = resInfo.getString("VIEW_HAND_WEB");
					   mLevel = resInfo.getString("COLLABORATE_LEVEL");
					   return true;
				   } else {
						// A null reply shows a fixed error text, and an error reply shows its own
						// message.
						msg = resInfo != null ? resInfo.getMsg() : "获取内容出错！";
				   }
  		  } catch (Exception e) {
			   e.printStackTrace();
			   msg = e.getMessage();
		  } 
		  return false;
		 }

		  @Override
		  protected void onPostExecute(Boolean result){
		   super.onPostExecute(result);
		   try {
		    if (result) {
			     updateUI();
		    } else {
		    	   showToast(activity,msg,Constants.TOAST_TYPE.INFO, 0);
		    	   // When opened from home, a failed load returns to the main screen before
		    	   // closing.
		    	   if(mBIfFromHome){
		           	   startActivity(new Intent(CollborateDealActivity.this, MainActivity.class));
		    	   }
		     finish();
		    }
	    } catch (Exception e) {
	      e.printStackTrace();
			showToast(activity,e.getMessage(),Constants.TOAST_TYPE.ALERT, 0);
	    finish();
	    } finally {
	    if (progressDialog != null)
	      progressDialog.dismiss();
	    }
	  }
	 }
}
