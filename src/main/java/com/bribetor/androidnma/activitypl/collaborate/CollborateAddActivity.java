/*
 * Builds and submits a form for a new workflow document of the kind named in the intent, then
 * sends the user to the sent list. On create it clears cached department selections, sign opinions
 * and the local signature folder. CollborateAddTask then fetches the template, prepends an urgency
 * select and stores the document metadata in fields, and updateUI turns each field map into
 * widgets through setDynamicWidget, collecting the inputs in mWidgetList. submit reads those
 * widgets back by tag into mDocJson, gathers signature images and opinions, and either confirms a
 * direct submit or opens a selector whose answer returns through onActivityResult. DocDealTask
 * makes the server call in mode 0 or 1 and, on success, updates unread counts, restarts the list
 * screen and deletes the signature folder.
 */
package com.bribetor.androidnma.activitypl.collaborate;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.activitypl.file.FileUploadActivity;
import com.bribetor.androidnma.client.CollborateClient;
import com.bribetor.androidnma.client.FileClient;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.androidnma.domain.User;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.timepicker.DateTimePickerDialog;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.CompleteQuit;
import com.bribetor.util.Constants;
import com.bribetor.util.DensityUtils;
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

/**
 * activity, intent, resInfo, progressDialog, LP_FW and helpers such as showToast are inherited,
 * and every task and dialog below reads and writes the same inherited instances.
 */
public class CollborateAddActivity extends BaseActivity {
	
	private String mObjectId = "";
	
	private final int REQUEST_CODE_FILE = 1005;
	
	/**
	 * The WIDGET_TYPE values are compared with each field map's TYPE entry in setDynamicWidget;
	 * the type 'file' is matched there as a literal instead.
	 */
	public final String WIDGET_TYPE_TITLE = "title";
	public final String WIDGET_TYPE_LABEL = "text";
	public final String WIDGET_TYPE_INPUT = "input";
	public final String WIDGET_TYPE_TEXTAREA = "textarea";
	public final String WIDGET_TYPE_DATE = "date";
	public final String WIDGET_TYPE_DATEH = "dateH";
	public final String WIDGET_TYPE_DATEM = "dateM";
	public final String WIDGET_TYPE_TIME = "time";//数据字典时间
	public final String WIDGET_TYPE_SELECT = "select";//下拉框
	public final String WIDGET_TYPE_CHECKBOX = "checkbox";//复选框
	
	private ImageView mFileIconImageView;
	private TextView mFileNameTv;
	private ImageView mFileDeleteBtn;
	private final int REQUEST_CODE_SIGN = 1001;
	private final int REQUEST_CODE_SEL_USER = 1002;
	private final int REQUEST_CODE_SEL_CONTACT = 1003;
	private final int REQUEST_CODE_ROLLBACK = 1004;//驳回
	
	/**
	 * Passed as the picker mode; setDynamicWidget also passes the plain numbers 2 and 3 for dateH
	 * and dateM fields.
	 */
	public final int DATE_TYPE_DATE = 0x00;//日期型
	public final int DATE_TYPE_TIME = 0x01;//时间型
	
	private CollborateClient mClient;
	private ObjectMapper op;
	
	/**
	 * Grows in onActivityResult after an upload and shrinks in removeAttach; a non-empty list
	 * makes leave ask before closing.
	 */
	private List<FileInfo> mFileList = new ArrayList<FileInfo>();//附件文件列表
	
	/**
	 * Each map carries ID, NAME, VALUE, RIGHT and TYPE keys, and the load task puts the urgency
	 * select first.
	 */
	private List<Map<String, String>> mFieldList = new ArrayList<Map<String, String>>();// 服务端返回字段列表
	private List<Map<String, String>> mSignList = new ArrayList<Map<String, String>>();// 可编辑签署意见列表
	
	/**
	 * Holds the input widgets in field order, each tagged with its field ID; submit reads them
	 * back in this order, and leave checks only the EditTexts among them.
	 */
	private List<View> mWidgetList = new ArrayList<View>();// 动态加入的组件列表
	
	private LinearLayout mFieldsLayout;// 加载字段区域
	private LinearLayout mFilesLayout;// 加载附件区域
	private EditText mCollTopTitleEt;

	/**
	 * Loaded from DOC_DETAIL, and replaced by the detail the server returns after a successful
	 * submit.
	 */
	private Map mDocDetail;//文档详细信息

	/**
	 * Maps a date field's ID to the picker's current value, seeded with the field value or the
	 * current time and updated on every pick.
	 */
	private HashMap<String,String> mDateMap = new HashMap<String,String>();
	
	private String mCollborateKind;//公文种类
	private String mCollborateTitle;//公文名称
	
	private String mDocTitle;//文档标题
	private String mDocId;//文档ID
	private String mDocumentState;
	private String mTemplateId;//模版id
	private String mWoId;
	private String mFormId;
	
	private String mWorkflowId;//工作流id
	
	private String mTaskId;//工作任务id
	private String mTaskName;//工作任务名称
	private String mStepId;//工作环节id
			
	private String mSplitType;//角色拆分方式
	/**
	 * Falls back to "0" when the server sends no RELATION_STATE, and is passed to the person
	 * selector.
	 */
	private String mRelationState = "0";
	
	/**
	 * mIsSign is true only when DOC_MODIFY has entries; mHasSign turns true after a sign result or
	 * when submit finds signature images.
	 */
	private Boolean mIsSign;//是否签署意见
	private Boolean mHasSign;//是否已签署
	private String mIsRollBack;//是否可回退
	private String mIsBeBack;//是否后退
	private String mIsSelect;//是否选人(true/false),前端判断条件
	private String mIsDoing;//是否正在被办理
	
	private String mDealMessage;
	private String mDocEditTitle;//标题编辑后值
	private String mDocJson;//表单json
	private String mDocActivity;//环节信息json
	
	private String mFilePath;	//签名图片本地地址
	private Map<String,String> mSignImageMap;//图片编码map();
	/**
	 * Signature images are joined as '(name):base64' pairs separated by '#'; for files s1.png and
	 * s2.png the result is '(s1):A#(s2):B', where A and B are their Base64 text, in HashMap order.
	 */
	private StringBuffer mSignImageBuffer=new StringBuffer();
	private String mSignImage;//图片编码
	private String mIsEmptyParti;//是否允许空Task
	
	private List<Map<String,String>> snameList;
	/**
	 * Stays empty until submit reads a Spinner whose selected item is one of the three level
	 * names.
	 */
	private String mLevel = "";//紧急程度 1:普通,2:紧急,3:特急
	private String mFileRowViewVisible = "";//标识文件区域是否可见

	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 添加Activity到堆栈
		CompleteQuit.getInstance().pushActivity(this);
		setContentView(R.layout.app_collborate_add);
		activity = this;

		mCollborateKind = getIntent().getStringExtra("DOCUMENT_TEM_TYPE");
		mCollborateTitle = getIntent().getStringExtra("TEM_TYPE_NAME");
		if(StringHelper.isBlank(mCollborateKind)){
			showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.ALERT, 0);
			finish();
		}
		//清空接收联系人信息
		Cache.conUnitSel.clear();
		if(CollborateSignActivity.mSignList!=null){
			CollborateSignActivity.mSignList.clear();
		}
		
		initCommonTopBar(mCollborateTitle);
		activity = this;
		
		op = new ObjectMapper();
		mClient = new CollborateClient();
		// Starting false means a form with signable entries forces the sign screen on its first
		// submit.
		mHasSign = false;
		//清除手写签名图片缓存
		try {
			File signDirDelete = new File(FileHelper.SIGN_PATH); //在手机sdcard内创建的签名图片路径
			if (signDirDelete.exists()) {
				FileHelper.deleteDir(signDirDelete);
			}
		} catch (Exception e) {
			e.printStackTrace();			
			Log.d("com.bribetor.androidnma.activitypl","审批手写签批文件夹删除失败！");
		}
		initLayout();
		
		// The load runs off the UI thread; widgets are built only after it succeeds, in its
		// onPostExecute.
		new CollborateAddTask().execute("");
	}
	 
	protected void initCommonTopBar(String title){
		commonTopTitleTV = (TextView) findViewById(R.id.common_top_panel_middle_tv);
		if (commonTopTitleTV != null) {
			commonTopTitleTV.setText(title);
		}
		commonTopBackBtn = (Button) findViewById(R.id.common_top_panel_left_btn); 
		// The top back button and the hardware back key both go through leave, so both apply the
		// same confirmation rules.
		commonTopBackBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				leave();
			}
		});
	}
	
	 private void initLayout(){
		 mFieldsLayout = (LinearLayout) findViewById(R.id.layout_doc);
		 mFilesLayout = (LinearLayout) findViewById(R.id.layout_file_list);
		 mCollTopTitleEt = (EditText)findViewById(R.id.coll_toptitle);
		 // This registration is what lets btn_attach open the upload choices by calling
		 // performLongClick on this layout.
		 registerForContextMenu(mFilesLayout);
	 }
	 
	 public void onBackPressed() {
		 leave();
	}
	 
	/**
	 * Only EditText content and attachments count as edits, so a changed spinner, checkbox or date
	 * alone does not prompt. One typed character or one uploaded file shows the confirm dialog;
	 * with neither, a handwritten signature raises a second prompt that deletes the signature
	 * folder before finishing.
	 */
	private void leave(){
		boolean canLeave = true;
		String value = "";
		Map<String,String> map;
		for(View w:mWidgetList){
			map = new HashMap<String,String>();
			if(w instanceof EditText){
				value = value + ((EditText)w).getText().toString();
			}
		}
		if("".equals(value) && mFileList.size()<=0){
			canLeave = true;
		}else{
			canLeave = false;
		}
		if(!canLeave){
			final AlertDialog dialog = new AlertDialog(this);
			dialog.setTitle("提示")
			.setIcon(R.drawable.common_tips)
			.setMsg("您确定要离开编辑页面吗?")
			.setLeftBtnText("确定")
			.setRightBtnText("取消")
			.setLeftBtnListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();	
					finish();
				}
			})
			.setRightBtnListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();	
				}
			});
		}else {
			if(!TextUtils.isEmpty(mSignImage)){
				final AlertDialog dialog = new AlertDialog(this);
				dialog.setTitle("提示")
				.setIcon(R.drawable.common_tips)
				.setMsg("您确定要删除手写签批吗?")
				.setLeftBtnText("确定")
				.setRightBtnText("取消")
				.setLeftBtnListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							File signDirDelete = new File(FileHelper.SIGN_PATH); //在手机sdcard内创建的签名图片路径
							if (signDirDelete.exists()) {
								FileHelper.deleteDir(signDirDelete);
							}
						} catch (Exception e) {
							e.printStackTrace();			
							Log.d("com.bribetor.androidnma.activitypl","审批手写签批文件夹删除失败！");
						}
						dialog.dismiss();	
						finish();
					}
				})
				.setRightBtnListener(new OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();	
					}
				});
			}else{
				finish();
			}
		}
	}
	
	/**
	 * Loads the blank template for mCollborateKind; doInBackground returns true only when resInfo
	 * reports success code 0, and otherwise leaves an error text in msg.
	 */
	private class CollborateAddTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";

		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.show(activity, "","数据加载中,请稍候...", true);
		}

		protected Boolean doInBackground(String... params) {
			try {
				
				resInfo = mClient.newAdd(mCollborateKind);

				if (resInfo != null && resInfo.getSuccess() == 0) {

					mDocDetail = resInfo.getMap("DOC_DETAIL");
					mRelationState = mDocDetail.get("RELATION_STATE")==null?"0":mDocDetail.get("RELATION_STATE").toString();
					mDocJson = resInfo.getString("DOC_JSON");
					// DOC_JSON is a JSON array of field maps, which Jackson reads into a raw List
					// whose elements are Maps.
					List ls = op.readValue(mDocJson, List.class);
					List<Map<String,String>> lists = new ArrayList<Map<String,String>>();
					// A synthetic urgency select is prepended so it is always the first widget;
					// its comma list becomes three spinner items, and submit maps the chosen item
					// to mLevel.
					Map<String,String> map1 = new HashMap<String,String>();
					map1.put("RIGHT","MODIFY");
					map1.put("NAME","紧急程度");
					map1.put("DESC","0");
					map1.put("VALUE","普通,紧急,特急");
					map1.put("ID","紧急程度");
					map1.put("TYPE","select");
					lists.add(map1);
					for (int i = 0; i < ls.size(); i++) {
						Map<String, String> map2 = (Map<String, String>) ls.get(i);
						lists.add(map2);
					}
					mFieldList = lists;
					
					//可编辑签署意见列表
					mSignList = resInfo.getList("DOC_MODIFY");
					
					mDocActivity = (String) mDocDetail.get("DOC_ACTIVITY");
					
					mIsSign = (mSignList != null && mSignList.size() > 0)?true:false;
					mIsDoing = (String) mDocDetail.get("IS_GETING");
					mDocId = (String) mDocDetail.get("DOC_ID");
					mWorkflowId = (String) mDocDetail.get("WORKFLOW_ID");
					mTaskId = (String) mDocDetail.get("TASK_ID");
					mStepId = (String) mDocDetail.get("STEP_ID");
					mTaskName = (String) mDocDetail.get("TASK_NAME");
					mTemplateId = (String) mDocDetail.get("TEMPLATE_ID");
					mWoId = (String) mDocDetail.get("WO_ID");
					mFormId = (String) mDocDetail.get("FORM_ID");
					mDocTitle = (String) mDocDetail.get("DOC_TITLE");
					mIsRollBack = (String) mDocDetail.get("IS_ROLL_BACK");
					mIsBeBack = (String) mDocDetail.get("IS_BEBACK");
					mIsSelect = (String) mDocDetail.get("IS_SELECT");
					mIsEmptyParti = (String) mDocDetail.get("IS_EMPTY_PARTI");
					mSplitType = (String) mDocDetail.get("SPLIT_TYPE");
					// The kind is replaced by the server's TEM_TYPE, and this value is what
					// submit, COL_MAP and the relaunched list use afterwards.
					mCollborateKind = (String) mDocDetail.get("TEM_TYPE");
					mDocumentState = ((String) resInfo.getString("DOCUMENT_STATE"));
					
					return true;
				}else {
					// A null response and a failure code both end here, the first with a fixed
					// message and the second with the server's message.
					msg = resInfo != null ? resInfo.getMsg() : "数据加载失败,请稍后重试!";
				}

			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();		
			}
			return false;
		}

		/**
		 * Any failure, including an exception thrown by updateUI, shows a message and closes the
		 * screen; the finally block dismisses the progress dialog in every case.
		 */
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try{
				if (result) {
					
					updateUI();
				}else {
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
					finish();
				}
			}catch (Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
				finish();
			}finally{
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
	
	/**
	 * Animations and state for the slide-out toolbar toggled by the right bar in updateUI.
	 */
	Animation showaction, hideaction;
	Boolean menushowed;
	private LinearLayout mRightLinearLayout, mTopbarLinearLayout;
	/**
	 * 更新UI
	 */
	private void updateUI() {
		// An empty detail map means nothing usable came back, so the screen closes before any
		// widget is built.
		if(mDocDetail.isEmpty()){
			showToast(activity, "获取内容出错！", Constants.TOAST_TYPE.ALERT, 0);
			finish();
		}else{
			initDocField();
			mCollTopTitleEt.setText(mDocTitle);
			mCollTopTitleEt.setFocusable(true);
			mCollTopTitleEt.addTextChangedListener(new CheckEditText(20, mCollTopTitleEt, activity));
			
			if(mFileList!=null && mFileList.size()>0){
				setFileRowView(mFilesLayout, CollborateAddActivity.this, mFileList, 1);
				mFilesLayout.setVisibility(View.VISIBLE);
			}
			// Without signable entries the sign button is removed, matching mIsSign being false.
			if(mSignList == null || mSignList.size()==0){
				findViewById(R.id.btn_sign).setVisibility(View.GONE);
			}
			mRightLinearLayout = (LinearLayout) findViewById(R.id.app_doc_right_popupwindow_ll);
			mTopbarLinearLayout = (LinearLayout) findViewById(R.id.layout_toolbar);
			// The show animation slides the toolbar up from one of its own heights below into
			// place, and the hide animation slides it down by its own height, each over 400 ms.
			showaction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF,1.0f,Animation.RELATIVE_TO_SELF, 0.0f);
			showaction.setDuration(400);
			hideaction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF, 1.0f);
			hideaction.setDuration(400);
			
			// The toolbar starts visible; each tap on the right bar flips menushowed, swaps the
			// bar's background and animates the toolbar in or out.
			menushowed = true;
			mRightLinearLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(menushowed==true){
						menushowed =false;
						mRightLinearLayout.setBackgroundResource(R.drawable.app_doc_right_bar_selected);
						mTopbarLinearLayout.startAnimation(hideaction);
						mTopbarLinearLayout.setVisibility(View.GONE);
					}else{
						menushowed =true;
						mTopbarLinearLayout.startAnimation(showaction);
						mRightLinearLayout.setBackgroundResource(R.drawable.app_doc_right_bar_pressed_selected);
						mTopbarLinearLayout.setVisibility(View.VISIBLE);
					}
				}
			});
		}		
	}
				
	private void initDocField(){		
		// LP_FW is one shared layout params object, so the 10 px margins set here apply to every
		// view later added with it, attachment rows included. An exception from any field stops
		// the loop and leaves the remaining fields unbuilt, with only a stack trace logged.
		mFieldsLayout = (LinearLayout) findViewById(R.id.layout_doc);
		try {
			//设置TopMargin
			LP_FW.topMargin = 10;
			LP_FW.bottomMargin = 10;
			for(Map<String, String> m:mFieldList){
				setDynamicWidget(m, activity, mFieldsLayout);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
	}	
	// 按钮事件
	public void forClick(View v) {

		switch (v.getId()) {

		case R.id.btn_attach://附件
			
			// performLongClick on the registered file area opens the menu built in
			// onCreateContextMenu.
			mFilesLayout.performLongClick();
			break;
		case R.id.btn_flows://办理流程
			
			viewFlows();			
			break;
		
		case R.id.btn_sign://签批意见
			// Opened with isSubmit false, so the sign screen's result does not trigger a submit;
			// submit itself passes true.
			signOption(false);
			break;
		case R.id.btn_ok:
			
			submit();
			break;
		}

	}
	
	//查看办理流程
	private void viewFlows(){ 
		intent = new Intent(this,CollborateFlowsActivity.class);
		intent.putExtra("workflowId", mWorkflowId);
		intent.putExtra("documentState", mDocumentState);
		startActivity(intent);
	}

	//点击签批意见
	private void signOption(boolean isSubmit) {		 
		// Passes the signable entries as JSON; onActivityResult calls submit again only when this
		// request returns result code 1. A serialization error is swallowed and no screen opens.
		try {
			intent = new Intent(this,CollborateSignActivity.class);
			String json = op.writeValueAsString(mSignList);
			intent.putExtra("signList", json);
			intent.putExtra("isSubmit", isSubmit);
			startActivityForResult(intent,REQUEST_CODE_SIGN);
		} catch (Exception e) {
		}
	}
	
	/**
	 * 获取提交类型:
	 * 0:直接提交,1:选人,2:选单位
	 * @return type
	 */
	private int getSubmitType(){
		//默认直接提交
		int type = 0;
		
		// Returns 1 when IS_SELECT is the string 'true', which opens the person selector, and 0
		// otherwise, which submits directly.
		if(mIsSelect.equals("true")){//选人
			type = 1;
		}else{
			type=0;
		}
		
		return type;
	}
	
	/**
	 * 获取所有输入的字段值
	 */
	private void submit(){

		//text/textarea/select等类型字段格式为:{'ID':'xx','VALUE':'xx'}
		List<Map<String,String>> lists = new ArrayList<Map<String,String>>();
		Map<String,String> map;
		// Each widget's tag holds its field ID, giving one {ID, VALUE} map per widget. The
		// instanceof checks run in order and later ones overwrite: EditText and Button are
		// TextViews and CheckBox is a Button, so a checkbox's label text is replaced by '1' when
		// checked or '' when not.
		for(View w:mWidgetList){
			map = new HashMap<String,String>();
			String id = w.getTag().toString();
			String value = "";
			if(w instanceof TextView){
				value = ((TextView)w).getText().toString();
			}
			if(w instanceof EditText){
				value = ((EditText)w).getText().toString();
			}
			if(w instanceof Button){
				value = ((Button)w).getText().toString();
			}
			// The prepended urgency select offers exactly the three level names, so its choice
			// sets mLevel, for example '普通' gives '1'; a later spinner holding one of these names
			// would overwrite it.
			if(w instanceof Spinner){
				value = (String)((Spinner)w).getSelectedItem().toString();
				if(!TextUtils.isEmpty(value) && value.equals("普通")){
					mLevel = "1";
				}else if(value.equals("紧急")){
					mLevel = "2";
				}else if(value.equals("特急")){
					mLevel = "3";
				}
			}	
			if(w instanceof CheckBox){
				if(((CheckBox)w).isChecked()){
					value = "1";
				}else{
					value = "";
				}
			}
			map.put("ID", id);
			// Angle brackets are stripped before sending, so 'a<b>c' is sent as 'abc'.
			if(value.indexOf("<")!=-1||value.indexOf(">")!=-1){
				value = value.replace("<", "");
				value = value.replace(">", "");
			}
			map.put("VALUE", value);
			lists.add(map);
		}
		//将所有输入的字段值封装成json
		try {
			// If serialization fails, mDocJson keeps its previous value, the template JSON from
			// the load.
			mDocJson = op.writeValueAsString(lists);
		} catch (Exception e) {
			e.printStackTrace();
		}
		//获取签批图片
		mSignImageMap = new HashMap<String,String>();
		// The map is created empty just above, so the else branch always runs and images come from
		// the nmafiles/sign/<mTaskId> folder on external storage.
		if(mSignImageMap.size()!=0){
			mHasSign =true;
		}else{
			//直接在本地签名文件夹读取签名图片
			try{
				File signDir=new File(Environment.getExternalStorageDirectory()+
					File.separator+"nmafiles"+File.separator+"sign"+File.separator+mTaskId+File.separator);
				// A missing folder makes listFiles return null, and a file name without a dot
				// makes substring throw; both land in the empty catch, keeping the images read so
				// far. The key is the name before the first dot, so 'opinion.png' becomes
				// 'opinion'.
				File[] files=signDir.listFiles();
				for(File signFile:files){
					mSignImageMap.put(signFile.getName().substring(0,signFile.getName().indexOf(".")),
							FileHelper.encodeBase64File(signFile));
				}
			}catch(Exception e){}
			//判断是否已有签名.将签名图片存入mSignImageMap中
			if(mSignImageMap.size()>0){
				mSignImageBuffer = new StringBuffer();
				Set<Entry<String, String>> set = mSignImageMap.entrySet();
				for(Entry<String, String> entry:set){
					mSignImageBuffer.append("("+entry.getKey()+")");
					mSignImageBuffer.append(":");
					mSignImageBuffer.append(entry.getValue());
					mSignImageBuffer.append("#");
				}
				String s = mSignImageBuffer.toString();
				// Drops the final character, the trailing '#', and removes the line breaks inside
				// the Base64 text.
				mSignImage = s.substring(0,s.length()-1).replaceAll("\n", "");
				mHasSign =true;
			}
		}
		// Submission is blocked in two cases: signable entries exist but no signature was
		// recorded, which reopens the sign screen in submit mode, or IS_GETING names someone
		// currently handling the record.
		if(mIsSign && !mHasSign){
			showToast(activity, "请您先填写签批意见!", Constants.TOAST_TYPE.INFO, 0);
			signOption(true);
		}else if(!StringHelper.isBlank(mIsDoing)){
			showToast(activity, "用户"+mIsDoing+"正在办理此记录!", Constants.TOAST_TYPE.INFO, 0);
		}else{
			// Computed before the branch, so the direct path and the selector paths send the same
			// opinions.
			mDealMessage = getDealMessage();
			switch (getSubmitType()) {
				case 0://直接提交				
					// Confirming starts DocDealTask in mode 0, which sends no step JSON.
					final AlertDialog dialog = new AlertDialog(this);
					dialog.setTitle("提示")
					.setIcon(R.drawable.common_tips)
					.setMsg("您确定要将审批提交办理到下一环节吗？")
					.setLeftBtnText("确定")
					.setRightBtnText("取消")
					.setLeftBtnListener(new OnClickListener() {
						public void onClick(View v) {
							new DocDealTask().execute(0);
						}
					})
					.setRightBtnListener(new OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();	
						}
					});
					break;
				case 1://选人
					// The selector receives document, task, workflow, split type and relation
					// state, and its chosen step JSON comes back as docActivity in
					// onActivityResult.
					intent = new Intent(this,CollborateDealSelectActivity.class);
					intent.putExtra("docId", mDocId);
					intent.putExtra("taskId", mTaskId);
					intent.putExtra("workflowId", mWorkflowId);
					intent.putExtra("isBack", false);
					intent.putExtra("splitType", mSplitType);
					intent.putExtra("relationState", mRelationState);
					startActivityForResult(intent,REQUEST_CODE_SEL_USER);
					break;
				case 2://选部门
					intent = new Intent(this,ConDeptSelActivity.class);
					intent.putExtra("title","选择下一环节办理人");
					startActivityForResult(intent,REQUEST_CODE_SEL_CONTACT);
					break;
			}
		}
	}		
	
	private String getDealMessage(){


		// Serializes the sign screen's static opinion list with blank-content entries removed, so
		// three opinions with one blank give a two-element JSON array. When signing is not
		// required, or when the list is null or serialization fails and the catch runs, the result
		// is ''.
		if(mIsSign){//需要签署意见
			try {
				//过滤空意见
				List<CollborateSignActivity.SignMsg> tmp = new ArrayList<CollborateSignActivity.SignMsg>();
				for(CollborateSignActivity.SignMsg msg:CollborateSignActivity.mSignList){
					if(!StringHelper.isBlank(msg.msgContent)){
						tmp.add(msg);
					}
				}
				
				return op.writeValueAsString(tmp);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("nma_log","获取用户签批意见出错!");
			}
		}
		
		return "";
	}		
	@Override  
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
	    super.onCreateContextMenu(menu, v, menuInfo);
	    // Item IDs 1 to 3 are passed as operType to the upload screen; item 4 falls to the default
	    // case and only closes the menu.
	    menu.add(0,1,1,"手机拍照");  
	    menu.add(0,2,1,"本机相册");
	    menu.add(0,3,2,"选择本地文件");  
	    menu.add(0,4,3,"取消");  
	}  
	  
	@Override  
	public boolean onContextItemSelected(MenuItem item) {  
		switch (item.getItemId()) {  
			case 1:
			case 2:
			case 3:	
				// The upload is attached to mDocId under app code '1600', the same code later
				// passed to refreshUnread after submit.
				intent = new Intent(activity,FileUploadActivity.class);
				intent.putExtra("operType", item.getItemId());
				intent.putExtra("objectId", mDocId);
				intent.putExtra("uploadType", 1);
				intent.putExtra("appCode", "1600");
				startActivityForResult(intent,REQUEST_CODE_FILE);
				break;
	
			default:  
				break;  
		}  
		
		return super.onContextItemSelected(item);  
	} 
	
	private void loadAttach(FileInfo file) {
		// Builds one row per attachment; the mFile* fields are overwritten for each row and refer
		// only to the latest one.
		LinearLayout view = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.app_list_item_file_edit, null);
		mFileIconImageView = (ImageView) view.findViewById(R.id.iv_icon);
		mFileIconImageView.setBackgroundResource(AndroidHelper.getTypePic(file
				.getFileType()));
		mFileNameTv = (TextView) view.findViewById(R.id.tv_title);
		mFileDeleteBtn = (ImageView) view.findViewById(R.id.iv_delete);
		// The name and size go through Html.fromHtml, so markup in a file name is rendered rather
		// than shown literally.
		String displayName = file.getFileName() + "(" + file.getFileSize() + ")";
		mFileNameTv.setText(Html.fromHtml(displayName));
		
		// The FileInfo rides on the delete icon's tag, which is how confirmDelete finds the file
		// to delete.
		mFileDeleteBtn.setTag(file);
		mFileDeleteBtn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				confirmDelete(v);
			}
		});
		mFilesLayout.addView(view,LP_FW);
		//更新处理
		mFilesLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 删除附件
	 */
	private void confirmDelete(final View v){
		// The tag must be the FileInfo set by loadAttach.
		final FileInfo file = (FileInfo) v.getTag();
		
		final AlertDialog dialog = new AlertDialog(this);
		dialog.setTitle("提示")
		.setIcon(R.drawable.common_tips)
		.setMsg("您确定要删除该文件("+file.getFileName().toString()+")吗？")
		.setLeftBtnText("确定")
		.setRightBtnText("取消")
		.setLeftBtnListener(new OnClickListener() {
			public void onClick(View arg0) {
				// The background step returns any exception instead of throwing it, and
				// onPostExecute rethrows it on the UI thread, so one catch reports both network
				// errors and failed results.
				new AsyncTask<String, Integer, Exception>() {
					@Override
					protected Exception doInBackground(String... params) {
						try {
							resInfo = new FileClient().deleteFile(file.getFileId(),"1");
						} catch (Exception e) {
							return e;
						}
						return null;
					}

					@Override
					protected void onPostExecute(Exception error) {
						try {
							if (error != null) {
								throw error;
							}
							// Only success code 0 removes the row and its list entry; otherwise
							// the server message is shown and the row stays.
							if(resInfo!=null && resInfo.getSuccess()==0){
								removeAttach(file,v);
								showToast(activity, "附件删除成功", Constants.TOAST_TYPE.INFO, 0);
							}else{
								showToast(activity, resInfo.getMsg(), Constants.TOAST_TYPE.INFO, 0);
							}
						} catch (Exception e) {
							e.printStackTrace();
							showToast(activity, "附件删除失败"+e.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
						}
					}
				}.execute("");
				dialog.dismiss();
			}
		})
		.setRightBtnListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();	
			}
		});

	}
	
	/**
	 * Removes the file through List.remove, which relies on FileInfo's equals, and removes the
	 * delete icon's parent from the file area, which must be the row added in loadAttach. Failures
	 * are only logged.
	 */
	private void removeAttach(FileInfo file, View view){
		try {
			if(mFileList!=null && mFileList.size()>0){
				mFileList.remove(file);
			}
			if(mFileList!=null && mFileList.size()==0){
			}
			mFilesLayout.removeView((View) view.getParent());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 动态生成表单字段
	 * @param m 字段对象
	 * @param formLayout 表单
	 */
	void setDynamicWidget(Map<String,String> m, final Context context, LinearLayout formLayout) {
		String id = m.get("ID");
		final String name = m.get("NAME");
		final String value = m.get("VALUE");
		String right = m.get("RIGHT");
		String type = m.get("TYPE");
		// RIGHT 'READONLY' disables the widget; RIGHT 'HIDDEN' sets the visible flag, which hides
		// label and widget with GONE while the widget still joins mWidgetList, so such fields are
		// still submitted.
		final boolean readonly = right.equals("READONLY") ? true : false;		
		final boolean visible =  right.equals("HIDDEN") ? true: false;
		//增加名称控件
		if(!type.equals(WIDGET_TYPE_CHECKBOX)){
			TextView nameTv = new TextView(context);			
			nameTv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			nameTv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			nameTv.setTextColor(context.getResources().getColor(R.color.app_doc_title_col));
			nameTv.setText(name);
			if(visible){
				nameTv.setVisibility(View.GONE);
			}			
			// A title field adds only its label. It adds no widget to mWidgetList, so it is
			// never submitted.
			if(type.equals(WIDGET_TYPE_TITLE)){//标题
				nameTv.setTextAppearance(this, R.style.common_edit_title);
				formLayout.addView(nameTv,LP_FW);
				return;
			}
			
			formLayout.addView(nameTv,LP_FW);
		}
			
		// Input and textarea share one EditText path: a textarea gets at least five lines with top
		// gravity, and an input gets a fixed 43 dp height.
		if(type.equals(WIDGET_TYPE_INPUT) || type.equals(WIDGET_TYPE_TEXTAREA)){
			EditText inputET = new EditText(context);
			inputET.setTag(id);
			inputET.setGravity(Gravity.CENTER_VERTICAL);
			if(!TextUtils.isEmpty(value)){
				inputET.setText(value);
			}
			if(type.equals(WIDGET_TYPE_TEXTAREA)){
				inputET.setMinLines(5);
				inputET.setGravity(Gravity.TOP);
			}		
			if(visible){
				inputET.setVisibility(View.GONE);
			}			
			inputET.setTextColor(context.getResources().getColor(R.color.app_doc_info_col));
			inputET.setBackgroundResource(R.drawable.common_edittext_change);
			if(type.equals(WIDGET_TYPE_INPUT)){
				int height = DensityUtils.dip2px(activity, 43);
				inputET.setHeight(height);
			}			
			
			// A read-only EditText is disabled but still collected, so its loaded value is sent
			// back unchanged.
			if(readonly){
				inputET.setEnabled(false);				
			}
		
			formLayout.addView(inputET,LP_FW);
			mWidgetList.add(inputET);
			
		}else if(type.equals(WIDGET_TYPE_SELECT)){//下拉框
			
			final Spinner sel = new Spinner(context); 
			sel.setTag(id);
			
			// VALUE is split on commas into the spinner items, so '普通,紧急,特急' gives three items
			// with the first selected by default; an empty VALUE gives a single empty item.
			ArrayAdapter adapter = new ArrayAdapter(CollborateAddActivity.this, R.layout.simple_spinner_new_item_sn,value.split(",")) {};
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sel.setAdapter(adapter);
			sel.setBackgroundResource(R.drawable.common_edittext_change);
			// Restyles the shown item each time a choice is made, so it uses 18 sp and the form's
			// text color.
			sel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			    	TextView tv = (TextView) view;
			    	tv.setTextSize(18);
			    	tv.setTextColor(context.getResources().getColor(R.color.app_doc_info_col));
			    }
			    @Override
			    public void onNothingSelected(AdapterView<?> parent) {
			    }
			});	
						
			if(visible){
				sel.setVisibility(View.GONE);
			}
			
			if(readonly){
				sel.setBackgroundColor(getResources().getColor(R.color.halftransparent));
				sel.setEnabled(false);				
			}
			
			formLayout.addView(sel,LP_FW);
			mWidgetList.add(sel);
		}else if(type.equals(WIDGET_TYPE_CHECKBOX)){//复选框			
			CheckBox cb = new CheckBox(this);
			cb.setTag(id);
			cb.setText(name);
			cb.setEnabled(!readonly);
			cb.setGravity(Gravity.CENTER_VERTICAL);
			cb.setButtonDrawable(R.drawable.common_checkbox_selector);
			cb.setTextColor(getResources().getColor(R.color.black));
			// Only a VALUE of exactly '1' starts the box checked, matching the '1' or '' that
			// submit sends back.
			if(!TextUtils.isEmpty(value)){
				if(value.equals("1")){
					cb.setChecked(true);
				}				
			}  
			
			formLayout.addView(cb,LP_FW);
			mWidgetList.add(cb);			
			if(visible){
				cb.setVisibility(View.GONE);
			}	
		
		}else if(type.equals(WIDGET_TYPE_DATE) || type.equals(WIDGET_TYPE_DATEH) || type.equals(WIDGET_TYPE_DATEM)|| type.equals(WIDGET_TYPE_TIME)){//数据字典时间
			Button btn = new Button(context);
			btn.setTag(id);
			btn.setCompoundDrawables(null, null, getDateIcon(), null);
			btn.setBackgroundResource(R.drawable.common_edittext_change);
			btn.setMaxHeight((int)getResources().getDimension(R.dimen.edit_height));
			// The picker default comes from mDateMap; the button text, which is what submit sends,
			// stays empty until the field has a value or a date is picked.
			if(!TextUtils.isEmpty(value)){
				btn.setText(value);
				mDateMap.put(id, value);
			}else{
				mDateMap.put(id, TimeHelper.getCurrentTime());
			}	
				// Picker modes: 'time' gives DATE_TYPE_TIME (1), 'dateH' gives 2, 'dateM' gives 3,
				// and 'date' reaches the final branch, which is also DATE_TYPE_TIME.
				int dateType =  type.equals(WIDGET_TYPE_TIME) ? DATE_TYPE_TIME:
                    type.equals(WIDGET_TYPE_DATEH) ? 2:
                    	type.equals(WIDGET_TYPE_DATEM)  ? 3 : DATE_TYPE_TIME;
	        
			btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Calendar c1 = Calendar.getInstance();
					Calendar c2 = Calendar.getInstance();
					// Each pick updates the map, so reopening starts from the last choice, and
					// also the button text that submit sends.
					DateTimePickerDialog picker = new DateTimePickerDialog(context, dateType, new DateTimePickerDialog.OnDateTimeSetListener() {						
						public void onDateSet(String dateStr,int year, int month, int day, int hour, int minute) {
							mDateMap.put(id, dateStr);
							btn.setText(dateStr);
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
			formLayout.addView(btn,LP_FW);
			mWidgetList.add(btn);
			
		}else if(type.equals("file")){
			
			// A 'file' entry adds no input widget; its VALUE shows the attach button only when it
			// is 'MODIFY' and hides it otherwise, after the label added above.
			if(value.equals("MODIFY")){
				
				findViewById(R.id.btn_attach).setVisibility(View.VISIBLE);
				
			}else if(value.equals("READONLY")){
				
				findViewById(R.id.btn_attach).setVisibility(View.GONE);
				
			}else{
				
				findViewById(R.id.btn_attach).setVisibility(View.GONE);
			}
		}
		
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
			case REQUEST_CODE_SIGN://签名
				// Results 1 and -1 both store the returned signature path and images, and only 1
				// goes on to submit again; data is read without a null check, so both results must
				// carry extras.
				switch (resultCode) {
				case 1://调用子组件提交动作
				case -1:
					Bundle bundle = data.getExtras();
					mFilePath = bundle.getString("path");//本地路径
					mSignImageMap = (Map<String, String>) bundle.getSerializable("signImageMap");
		
					// Same '(key):value#' joining as in submit, with the trailing '#' and the line
					// breaks removed.
					if(mSignImageMap!=null){
						Set<Entry<String, String>> set = mSignImageMap.entrySet();
						mSignImageBuffer = new StringBuffer();
						for(Entry<String, String> entry:set){
							mSignImageBuffer.append("("+entry.getKey()+")");
							mSignImageBuffer.append(":");
							mSignImageBuffer.append(entry.getValue());
							mSignImageBuffer.append("#");
						}
						String s = mSignImageBuffer.toString();
						//拼接签名图片串
						mSignImage = s.substring(0,s.length()-1).replaceAll("\n", "");
					}
				
					// mHasSign turns true even when no image map came back, which lets the next
					// submit pass the signature check.
					mHasSign = true;//标识已签名
					if(resultCode == 1){
						submit();
					}
					break;
				}
				break;
				
			case REQUEST_CODE_SEL_USER://选人提交
				switch (resultCode) {
				// Result -1 brings the selected step JSON, submitted in mode 1; result -2 passes
				// -1 back to this screen's caller and closes it.
				case -1: //下一环节选人页面提交动作
					mDocActivity = data.getStringExtra("docActivity");
					new DocDealTask().execute(1);
					break;
				case -2: //点击快捷处理转到详细处理		
					setResult(-1);
					finish();
					break;
				}
				break;
				
			case REQUEST_CODE_SEL_CONTACT://选单位提交
				// After a department selection the step JSON is rebuilt from the cached selections
				// before the mode 1 submit.
				if(resultCode == -1){
					getDocActivity();
					new DocDealTask().execute(1);
				}
				break;
			case REQUEST_CODE_ROLLBACK://回退提交
				if(resultCode == -1){
					setResult(-1);
					finish();
				}				
			break;
			
			case REQUEST_CODE_FILE:
				// A new upload is kept in mFileList and drawn as a row; other result codes leave
				// the list unchanged.
				if(resultCode == -1){
							mObjectId = data.getStringExtra("objectId");
								FileInfo file = (FileInfo)data.getSerializableExtra("fileInfo");
								mFileList.add(file);
								loadAttach(file);
						break;
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	/**
	 * 将选中的单位和人员写入环节信息json,便于提交
	 */
	private void getDocActivity(){
		try {
			// Takes only the first step map, writes the collected users under 'userList' and
			// reserializes a one-element list, so any further steps are dropped. On any exception
			// the old mDocActivity stays and the error is only logged.
			List ls = op.readValue(mDocActivity, List.class);
			Map activity = (Map<String, String>) ls.get(0);
			List<User> userlist = new ArrayList<User>();

			if(!Cache.conUnitSel.isEmpty()){
				//获取发送单位
				for( Entry<String, LinkedHashMap<String, Contact>> entry : Cache.conUnitSel.entrySet()){
				        String SnameKey=entry.getKey();
				        LinkedHashMap<String, Contact> deptUsers = entry.getValue();
				        for ( Entry<String, Contact> user : deptUsers.entrySet()){				        	
				        	String DeptCode  = user.getValue().getDeptCode();
				        	// For each department entry, the outer key and the contact's dept code
				        	// are passed to getUserIdAndNameByDeptId.
				        	getUserIdAndNameByDeptId(SnameKey,DeptCode);
				        }
				}
			}
			
			if(!Cache.conPersonSel.isEmpty()){
				//获取发送个人
				StringBuffer userId = new StringBuffer("");
				StringBuffer userName = new StringBuffer("");
				
				for( Entry<String, LinkedHashMap<String, Contact>> entry : Cache.conPersonSel.entrySet()){
				        LinkedHashMap<String, Contact> deptUsers = entry.getValue();
				        for ( Entry<String, Contact> user : deptUsers.entrySet()){				        	
				            // Person selections store each Contact's dept ID and dept name as the
				            // user's ID and name.
				            String id  =  user.getValue().getDeptId();
				            String name = user.getValue().getDeptName();
				            userlist.add(new User(id,name));
				        }
				}
			}
			
			activity.put("userList",userlist);
			
			ls.clear();
			ls.add(activity);
			mDocActivity = op.writeValueAsString(ls);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("nma_log","getDocActivity 出错："+e.getMessage());
		}
	}

	/**
	 * Mode 0 calls submitDirect and any other mode calls submitSelect, which also sends
	 * mDocActivity; both send the form JSON, opinions, title, signature images, urgency and step
	 * ID gathered earlier. Success code 0 replaces mDocDetail and keeps the server message for the
	 * toast.
	 */
	private class DocDealTask extends AsyncTask<Integer, Integer, Boolean> {
		private String msg = "";
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.show(activity, "","办理中,请稍候...", true);
		}
		protected Boolean doInBackground(Integer... type) {
			try {
				// The title is read when the task runs, so edits made before opening a selector
				// are included.
				mDocEditTitle = mCollTopTitleEt.getText().toString();
				if(type[0] ==0){
					resInfo = mClient.submitDirect(mDocId, mWorkflowId, mTaskId, mIsBeBack,mIsEmptyParti, mDealMessage, 
							mDocJson, mTemplateId, mWoId, mCollborateKind, mFormId,mDocEditTitle,"",mSignImage,mLevel,mStepId);
				}else{
					resInfo = mClient.submitSelect(mDocId, mWorkflowId, mTaskId, mIsBeBack,mIsEmptyParti, mDealMessage, 
					        mDocActivity,mDocJson, mTemplateId, mWoId, mCollborateKind, mFormId,mDocEditTitle,"",mSignImage,mLevel,mStepId);
				}
					
				if (resInfo != null && resInfo.getSuccess() == 0) {
					mDocDetail = resInfo.getMap("DOC_DETAIL");
					msg = resInfo.getMsg();
					return true;	
				}else{
					msg = resInfo != null ? resInfo.getMsg() : "提交失败";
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

				if (result) {
			        //解析环节信息
			        snameList = jsonToList(mDocActivity);
			        //获取下一环节接收人
			        String res = "";
			        // Scans the steps from last to first and uses the first step found with a
			        // userList; if its text contains Cache.SID, count becomes 1, otherwise it
			        // stays 0.
			        for(int i = snameList.size()-1;i>-1;i--){
			        	if(((Map) snameList.get(i)).get("userList")!=null){
			        		res = String.valueOf(((Map) snameList.get(i)).get("userList"));
			        		break;
			        	}
			        }
					int count=0;
					if(res.contains(Cache.SID)){
					
						count++;
					}
					refreshUnread("1600", count);
			        // COL_MAP holds a count per kind: an existing value is increased by count and
			        // floored at 0, so 4 becomes 5, while a missing kind is added as 1 only when
			        // count is 1.
			        if(Cache.COL_MAP.containsKey(mCollborateKind)){
			        	int n =
			        		Integer.parseInt(Cache.COL_MAP.get(mCollborateKind).toString())+count;
			        	Cache.COL_MAP.put(mCollborateKind, n<0?0:n);
			        }else{
			        
			        	if(count>0) Cache.COL_MAP.put(mCollborateKind, 1);
			        }
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
					// The open list screen is closed through its static reference, and a new one
					// opens on the sent type with a refresh flag.
					CollborateListActivity.COL_LIST_ACTIVITY.finish();
					CollborateListActivity.COL_LIST_ACTIVITY=null;
					Intent in = new Intent();
					in.putExtra("DOCUMENT_TEM_TYPE", mCollborateKind);
					in.putExtra("TEM_TYPE_NAME", mCollborateTitle);
					in.putExtra("DOC_TYPE",Constants.DOC_TYPE_SENDED);
					in.putExtra("bIfFresh", true);
					in.setClass(activity, CollborateListActivity.class);
					startActivity(in);
					//更新相应的列表
					sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));
					finish();
					//清除手写签名图片缓存
					try {
						// Local signature images are removed only after a successful submit; a
						// failure here is only logged.
						File signDirDelete = new File(FileHelper.SIGN_PATH); //在手机sdcard内创建的签名图片路径
						if (signDirDelete.exists()) {
							FileHelper.deleteDir(signDirDelete);
						}
					} catch (Exception e) {
						Log.i("com.bribetor.androidnma.activitypl","审批手写签批文件夹删除失败");
					}
				}else{	
					// A failed submit also closes the screen after showing the message.
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
				finish();
			}finally{
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
	
	/**图标*/
	private Drawable dateIcon;
	/**
	 * Loads the icon once and reuses it; setCompoundDrawables draws with the drawable's own
	 * bounds, so they are set to its minimum size here or the icon would not appear.
	 */
	private Drawable getDateIcon(){
		if(dateIcon==null){
			dateIcon = getResources().getDrawable(R.drawable.meeting_apply_date);
			dateIcon.setBounds(0, 0, dateIcon.getMinimumWidth(), dateIcon.getMinimumHeight());
		}
		return dateIcon;		
	}

}
