/*
 * Lets the user create a work plan, or load an existing one for editing, and submit it through
 * WorkplanClient either as sent or as a stored draft. onCreate reads the plan id and type from the
 * intent and init wires the form: a blank id fetches the plans the user has been asked to write
 * (getNotWritePlan), and a non-blank id loads that plan with WorkplanEditAsync. The plan type
 * decides how the time is chosen: setTypeStringByplanType fills dataList and the display spinner
 * for week, month, quarter and year, sets up a date picker for day, and shows two date fields for
 * other plans. Reviewers, copy recipients, sub plans and attachments are picked in other
 * activities and come back through onActivityResult, which updates the shared fields
 * subWorkplanList, fileList, objectId, checkerIds and sharerIds. saveWorkplan validates the form
 * and copies it into fields that WorkplanSaveAsync then sends, so it must run before that task
 * starts.
 */
package com.bribetor.androidnma.activitypl.workplan;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.activitypl.file.FileUploadActivity;
import com.bribetor.androidnma.client.FileClient;
import com.bribetor.androidnma.client.WorkplanClient;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.androidnma.domain.SubWorkplan;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.crouton.Style;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.bribetor.util.TimeHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 新建工作计划或编辑工作计划
 * 
 */
public class WorkplanAddActivity extends BaseActivity 
{
	private EditText workplanType;
	private ImageButton typeImageButton;
	private TextView workplanDisplay;
	private ImageButton displaytimeImageButton;
	private EditText workplanTitle;
	private EditText pyUser;
	private ImageButton checkerImageButton;
	private EditText pyCopyUser;
	private ImageButton copyerImageButton;
	private EditText workplanContent;
	private Spinner workplanTypeSpinner;
	private Spinner workplanDisplaySpinner;
	private LinearLayout workplanAddSub;
	private ImageView workplanAddSubAdd;
	private LinearLayout workplanDisplayInfo;
	
	private ScrollView scrollView;
	private LinearLayout workplanSatrtTimeInfo;
	private EditText workplanStartTime;
	private ImageButton starttimeImageButton;
	private LinearLayout workplanEndTimeInfo;
	private EditText workplanEndTime;
	private ImageButton endtimeImageButton;
	private LinearLayout filesLayout;
	private TextView WorkplanAddAttach;
	
	private Button workplanAddSave;
	private Button workplanAddDrafts;
	private String msg;
	private TextView notWriteTextView;
	private CheckBox messageCheckBox;
	private CheckBox smsCheckBox;
	
	private LayoutInflater inflater;//视图容器  
	
	/**
	 * Index n of this array is the type spinner position for planType n, so
	 * setTypeStringByplanType can select an entry with setSelection(n) for the codes "1" to "5".
	 */
	private String [] workplanTypeArr={"日计划","周计划","月计划","季计划","年计划","其他计划"};
	private int[] location;
	/**
	 * Display time loaded from the server. setTypeStringByplanType uses it once, when the display
	 * view is empty at that moment, and then sets it to an empty string.
	 */
	private String workplanDisplay_val;
	/**
	 * Plan type code "0" to "5". The type spinner listener and setTypeStringByplanType map each
	 * code to one entry of workplanTypeArr, and the save request sends the code.
	 */
	private String planType;
	private String planTypeDef;
	/**
	 * Display time read from the form by saveWorkplan and cancleWorkplan. For other plans
	 * saveWorkplan replaces it with the start and end dates joined by 至.
	 */
	private String timeValue;
	private String timeKey;
	/**
	 * Default display time, set by setTypeStringByplanType for day plans and by
	 * setSpinnerClickListenter for the other types. cancleWorkplan treats a display time equal to
	 * it as unchanged.
	 */
	private String timeValueDef;
	private String pyUserVal;
	private String checkerNames;
	private Map<String,Contact> checkerSel=new LinkedHashMap<String,Contact>();
	/**
	 * Reviewer selections from the contact picker. InitSelPerson compares each key with
	 * Cache.ORG_ID and uses it as the organization id when it builds the names.
	 */
	private Map<String, LinkedHashMap<String, Contact>> checkerUnitSel=new HashMap<String, LinkedHashMap<String,Contact>>();  
	private Map<String, LinkedHashMap<String, Contact>> checkerPerSel=new HashMap<String, LinkedHashMap<String,Contact>>(); 
	/**
	 * Comma-separated reviewer ids, built by InitSelPerson or loaded from the server. The
	 * duplicate check, the save request and the unread refresh all read this value.
	 */
	private String checkerIds="";
	
	private String pyCopyUserVal;
	private Map<String,Contact> pyCopySel=new LinkedHashMap<String,Contact>();
	private Map<String, LinkedHashMap<String, Contact>> copyUnitSel=new HashMap<String, LinkedHashMap<String,Contact>>();  
	private Map<String, LinkedHashMap<String, Contact>> copyPerSel=new HashMap<String, LinkedHashMap<String,Contact>>(); 
	private String sharerNames;
	/**
	 * Comma-separated copy recipient ids. When the value is blank, saveWorkplan skips the
	 * duplicate check against the reviewers.
	 */
	private String sharerIds="";
	
	private String workplanTitleVal;
	private String workplanContentVal;
	
	private String startTime;
	private String endTime;
	private String details;
	private String targets;
	
	// 子计划相关
	private int subWorkplanId = 0;
	/**
	 * Sub plans in the order they are sent. saveWorkplan builds the details and targets arrays
	 * from this list, not from the rows on screen.
	 */
	private List<SubWorkplan> subWorkplanList = new ArrayList<SubWorkplan>();
	/**
	 * Request codes. onActivityResult routes each result by these values.
	 */
	private final int REQUEST_SUB_PLAN_EDIT = 2546341;
	private final int REQUEST_CHECKER = 2929329;
	private final int REQUEST_SUB_PLAN_ADD = 2465431;
	private final int REQUEST_PYCOPY = 2465423;
	private WorkplanClient workplanClient = new WorkplanClient();
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	private String objectId = "";
	private ImageView fileIconImageView;
	private TextView fileNameTv;
	private ImageView fileDeleteBtn;
	/**
	 * Request code for the upload screen. onActivityResult matches it with the literal 11111.
	 */
	private final int REQUEST_CODE_FILE = 11111;
	/**
	 * Next tag value for the rows and spacers that loadAttach adds to filesLayout. removeAttach
	 * decrements it.
	 */
	private int pos = 0;
	private List<FileInfo> fileList = new ArrayList<FileInfo>();
	private String workplanId = "";
	private String subType;
	private String orignalType;
	/***  计划周月年季下拉框时间选择器变量  start  ***/
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Save mode sent with the request. The save button sets "00A" and the draft button sets "00B".
	 * WorkplanSaveAsync shows the send-success toast only for "00A".
	 */
	private String saveState = "00A";
	/***  计划周月年季下拉框时间选择器变量  end  ***/
	private String pageNo = "1";
	private String nextPageNo = "";
	private List<Map<String, String>> list = new ArrayList<Map<String,String>>();
	private final int REQUEST_NOT_WRITE = 328473;
	/*** 点击编辑草稿相关参数 start***/
	private boolean bIfNotWrite = false;
	/**
	 * While false, the type spinner listener does not call setTypeStringByplanType.
	 * WorkplanEditAsync clears it while it applies a loaded plan.
	 */
	private boolean bIfSwitch = true;
	/*** 点击编辑草稿相关参数 end***/
	private String isMessageSend="1";// 普通消息发送情况
	/**
	 * smsSend and isMessageSend hold "1" or "0" in step with their check boxes, and both are sent
	 * with the save request.
	 */
	private String smsSend="1"; //短信发送情况
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.workplan_add);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		activity = this;		
		workplanId = getIntent().getStringExtra("workplanId");
		// A missing extra and a blank one both fall back to "0", the day plan.
		planType=getIntent().getStringExtra("planType")==null?"0":getIntent().getStringExtra("planType");
		subType=getIntent().getStringExtra("subType");
		orignalType=getIntent().getStringExtra("orignalType");
		if(StringHelper.isBlank(planType)){
			planType="0";
		}
		// A blank or missing plan id means a new plan, and only the top bar title depends on it
		// here.
		if(workplanId==null||workplanId.equals("")){
			initCommonTopBar("新建计划");
		}else{
			initCommonTopBar("编辑计划");
		}	
		// init reads workplanId and planType, so both have to be read from the intent first.
		init();
	}
	
	/**
	 * 初始化
	 */
	private void init(){
		/*** 查找控件  start ***/
		inflater = LayoutInflater.from(activity);
		workplanType= (EditText) findViewById(R.id.workplan_type);
		typeImageButton=(ImageButton) findViewById(R.id.workplan_add_type_img);
		workplanDisplay=(TextView)findViewById(R.id.workplan_display_time);
		displaytimeImageButton = (ImageButton) findViewById(R.id.workplan_add_display_time_img);
		workplanDisplayInfo = (LinearLayout) findViewById(R.id.workplan_display_info);
		workplanTitle = (EditText) findViewById(R.id.workplan_title);
		pyUser = (EditText) findViewById(R.id.py_user);
		checkerImageButton = (ImageButton) findViewById(R.id.workplan_add_checker_img);
		pyCopyUser = (EditText) findViewById(R.id.py_copy_user);
		copyerImageButton = (ImageButton) findViewById(R.id.workplan_add_copyer_img);
		workplanContent = (EditText) findViewById(R.id.workplan_content);
		workplanTypeSpinner = (Spinner) findViewById(R.id.workplan_type_spinner);
		workplanDisplaySpinner = (Spinner) findViewById(R.id.workplan_display_spinner);
		workplanAddSub = (LinearLayout) findViewById(R.id.workplan_add_sub_whole_ll);
		workplanAddSubAdd = (ImageView) findViewById(R.id.workplan_add_sub_add);
		workplanStartTime = (EditText) findViewById(R.id.workplan_start_time);
		starttimeImageButton = (ImageButton) findViewById(R.id.workplan_add_starttime_img);
		workplanEndTime = (EditText) findViewById(R.id.workplan_end_time);
		endtimeImageButton = (ImageButton) findViewById(R.id.workplan_add_endtime_img);
		workplanSatrtTimeInfo = (LinearLayout) findViewById(R.id.workplan_start_time_info);
		scrollView = (ScrollView) findViewById(R.id.workplan_add_scrollView);
		workplanEndTimeInfo = (LinearLayout) findViewById(R.id.workplan_end_time_info);
		filesLayout = (LinearLayout) findViewById(R.id.workplan_file_list); 
		// The file area is registered for a context menu. The attach label below opens that menu
		// by performing a long click, which leads to onCreateContextMenu.
		registerForContextMenu(filesLayout);
		WorkplanAddAttach = (TextView)findViewById(R.id.workplan_add_attach);
		WorkplanAddAttach.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				filesLayout.performLongClick();
			}
		});
		workplanAddSave = (Button) findViewById(R.id.report_add_save);
		notWriteTextView = (TextView) findViewById(R.id.workplan_add_not_write_txt);
		messageCheckBox = (CheckBox) findViewById(R.id.workplan_add_send_message);
		// Keeps isMessageSend at "1" or "0" in step with the box, and WorkplanSaveAsync sends the
		// value.
		messageCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					isMessageSend="1";
				}else{
					isMessageSend="0";
				}
			}
		});
		// Keeps smsSend at "1" or "0" in step with the SMS box, for the save request.
		smsCheckBox=(CheckBox)findViewById(R.id.workplan_sms);
		smsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					smsSend="1";
				}else{
					smsSend="0";
				}
			}
		} 
				);
		/*** 查找控件  end ***/
		
		/*** 设置点击事件 start ***/
		commonTopBackBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				cancleWorkplan();
			}
		});
		setBtnRight(R.drawable.r_p_save_normal);
		workplanAddDrafts = commonTopOptBtn;
		// The draft button saves on the touch-down itself, with saveState "00B", and only swaps
		// its image back on the up event. Returning false lets the view go on handling the touch.
		commonTopOptBtn.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event)  {
				switch   (event.getAction())   {   
					case   MotionEvent.ACTION_DOWN: 
						setBtnRight(R.drawable.r_p_save_pressed);
						saveState = "00B";
						saveWorkplan();
						break;    
					case   MotionEvent.ACTION_UP:     
						setBtnRight(R.drawable.r_p_save_normal);
						break;   
				}
				return false;
			}
		});
		
		// The save button sends the plan with saveState "00A".
		workplanAddSave.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				saveState = "00A";
				saveWorkplan();
			}
		});
		
		pyUser.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The current reviewer ids are passed to addUserToCacheByUserId before the picker
				// opens. If a menu entry has type "1800" and unit "1", the picker is allowed to
				// choose several units.
				addUserToCacheByUserId(checkerIds);
				intent=new Intent(activity,ConDeptSelActivity.class);
				for(Map<String,String> map:Cache.MENU_LIST){
					if(map.get("type").equals("1800") && map.get("unit").equals("1")){
						intent.putExtra("bIfChooseMutiUnit", true);
						break;
					}
				}
				// The picked reviewers come back under REQUEST_CHECKER. The copy field below opens
				// the same picker with REQUEST_PYCOPY.
				activity.startActivityForResult(intent, REQUEST_CHECKER);
			}
		});
		
		checkerImageButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				pyUser.performClick();	
			}
		});
		pyCopyUser.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				addUserToCacheByUserId(sharerIds);
				intent=new Intent(activity,ConDeptSelActivity.class);
				for(Map<String,String> map:Cache.MENU_LIST){
					if(map.get("type").equals("1800") && map.get("unit").equals("1")){
						intent.putExtra("bIfChooseMutiUnit", true);
						break;
					}
				}
				activity.startActivityForResult(intent, REQUEST_PYCOPY);
			}
		});
		copyerImageButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				pyCopyUser.performClick();
			}
		});
		
		// Sends a new, empty SubWorkplan with llId -100 and bIfAdd true. The filled sub plan
		// returns under REQUEST_SUB_PLAN_ADD, and addSubWorkplanUI adds it.
		workplanAddSubAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SubWorkplan subWorkplan = new SubWorkplan();
				intent = new Intent(activity, WorkplanAddPlanDetailActivity.class);
				bundle = new Bundle();
				bundle.putSerializable("subWorkplan", subWorkplan);
				bundle.putInt("llId", -100);
				bundle.putBoolean("bIfAdd", true);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_SUB_PLAN_ADD);
			}
		});
		
		// The type text and its icon forward clicks to the type spinner, which does the actual
		// choosing.
		workplanType.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				workplanTypeSpinner.performClick();
			}
		});
		
		typeImageButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				workplanTypeSpinner.performClick();
			}
		});
		
		workplanDisplay.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				workplanDisplaySpinner.performClick();
			}
		});
		
		// The display icon forwards to workplanDisplay. That view's own click listener is replaced
		// per type by setTypeStringByplanType.
		displaytimeImageButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				workplanDisplay.performClick();
			}
		});
		/*** 设置点击事件 end ***/
		
		ArrayAdapter workplanTypeAdapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, workplanTypeArr) {  
	        // Only the closed spinner view is styled black at size 15. The drop-down rows use the
	        // standard drop-down resource.
	        public View getView(int position, View convertView, ViewGroup parent) {  
	        	convertView = super.getView(position, convertView, parent);  
	        	((TextView)convertView) .setTextColor(Color.BLACK);  
	            ((TextView)convertView).setTextSize(15);  
	        	return convertView;  
	         }  
		};
		// The adapter is set before setTypeStringByplanType runs below, because that method
		// selects spinner positions.
		workplanTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		workplanTypeSpinner.setAdapter(workplanTypeAdapter);
		/***  初始化计划时间date start  ***/
		if(StringHelper.isBlank(workplanId)){
			// For a new plan the time controls are built from planType before the type listener is
			// attached. The plans the user still has to write are then fetched.
			setTypeStringByplanType(planType);
			new getNotWritePlan().execute("");
		}
		/***  初始化计划时间date end  ***/
		
		/***  监听计划类型 start  ***/
		workplanTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking a type first resets the rows to the display-time layout (0 is VISIBLE, 8
				// is GONE), then sets planType and clears the display text. The time choices are
				// rebuilt only while bIfSwitch is true.
				String rangType = (String)parent.getItemAtPosition(position);
				workplanDisplayInfo.setVisibility(0);
				workplanSatrtTimeInfo.setVisibility(8);
				workplanEndTimeInfo.setVisibility(8);
				if(rangType.equals("日计划")){
					workplanType.setText("日计划");
					workplanDisplay.setText("");
					planType = "0";
					//初始化显示日计划
					if(bIfSwitch){
						setTypeStringByplanType(planType);
					}
				}else if(rangType.equals("周计划")){
					workplanType.setText("周计划");
					workplanDisplay.setText("");
					planType = "1";
					//触发联动
					if(bIfSwitch){
						setTypeStringByplanType(planType);
					}
				}else if(rangType.equals("月计划")){
					workplanType.setText("月计划");
					planType = "2";
					workplanDisplay.setText("");
					//触发联动
					if(bIfSwitch){
						setTypeStringByplanType(planType);
					}
				}else if(rangType.equals("季计划")){
					workplanType.setText("季计划");
					planType = "3";
					workplanDisplay.setText("");
					//触发联动
					if(bIfSwitch){
						setTypeStringByplanType(planType);
					}
				}else if(rangType.equals("年计划")){
					workplanType.setText("年计划");
					planType = "4";
					workplanDisplay.setText("");
					//触发联动
					if(bIfSwitch){
						setTypeStringByplanType(planType);
					}
				}else if(rangType.equals("其他计划")){
					// For other plans the display row is hidden and both date fields get today's
					// date. These dates are set after setTypeStringByplanType, so they overwrite
					// any dates that method kept.
					workplanType.setText("其他计划");
					planType = "5";
					workplanDisplayInfo.setVisibility(8);
					workplanSatrtTimeInfo.setVisibility(0);
					workplanEndTimeInfo.setVisibility(0);
					//触发联动
					if(bIfSwitch){
						setTypeStringByplanType(planType);
					}
					workplanStartTime.setText(TimeHelper.getCurrentDate());
					workplanEndTime.setText(TimeHelper.getCurrentDate());
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		/*** 监听计划类型 end  ***/
		
		/*** 编辑草稿  start  ***/
		if(StringHelper.isNotBlank(workplanId)){
			// A non-blank id loads that plan. This runs after the listener is attached, and
			// WorkplanEditAsync clears bIfSwitch while it applies the loaded type.
			new WorkplanEditAsync().execute("");
		}
		/*** 编辑草稿  end  ***/
		
	}
	
	/**
	 * 取消新建计划
	 */
	private void cancleWorkplan(){
		// Reads the same fields as saveWorkplan, only to decide whether leaving needs
		// confirmation.
		workplanTitleVal = workplanTitle.getText().toString().trim();
		workplanContentVal = workplanContent.getText().toString().trim();
		timeValue = workplanDisplay.getText().toString().trim();
		pyUserVal = pyUser.getText().toString().trim();
		pyCopyUserVal = pyCopyUser.getText().toString().trim();
		List<SubWorkplan> temp=subWorkplanList;
		// An existing plan, or a new plan with every field filled and a changed display time,
		// asks for confirmation before leaving. Otherwise the screen closes at once.
		if((workplanId!=null&&!workplanId.equals(""))||!(workplanTitleVal.equals("")||workplanContentVal.equals("")||timeValue.equals(timeValueDef)||pyUserVal.equals("")
				||pyCopyUserVal.equals("")||temp==null||temp.isEmpty())){
			// The dialog's left button closes the dialog and finishes the activity, and the right
			// button only closes the dialog.
			final AlertDialog dialog = new AlertDialog(activity);
			dialog.setTitle("提示")
					.setMsg("离开后您填写的数据将会丢弃，您确定要离开吗?")
					.setLeftBtnText("确定")
					.setRightBtnText("取消")
					.setLeftBtnListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							finish();
						}
						
					}).setRightBtnListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
						
					});
		}else{
			finish();
		}
	}
	
	/**
	 * 保存或者草稿计划
	 */
	private void saveWorkplan(){
		// Copies the form into fields that WorkplanSaveAsync reads later, so this must finish
		// before that task starts.
		workplanTitleVal = workplanTitle.getText().toString().trim();
		workplanContentVal = workplanContent.getText().toString().trim();
		timeValue = workplanDisplay.getText().toString().trim();
		pyUserVal = pyUser.getText().toString().trim();
		pyCopyUserVal = pyCopyUser.getText().toString().trim();
		startTime = workplanStartTime.getText().toString().trim();
		endTime = workplanEndTime.getText().toString().trim();
		List<SubWorkplan> tempList=subWorkplanList;
		// The checks stop at the first failure, in the order title, reviewer, content. Title and
		// content get focus and a crouton at their own anchor, and a missing reviewer gets a
		// toast.
		if(workplanTitleVal.equals("")){
			workplanTitle.requestFocus();
			showCrouton(createCrouton(activity, "请输入计划标题!", Style.ALERT,R.id.notice_publish_type_ed_fl1), 1000);
			return;
		}else if(pyUserVal.equals("")){
			showToast(activity, "计划批阅人不能为空！", Constants.TOAST_TYPE.INFO,0);
			return;
		}else if(workplanContentVal.equals("")){
			workplanContent.requestFocus();
			showCrouton(createCrouton(activity, "请输入计划内容！", Style.ALERT,R.id.notice_publish_type_ed_fl2), 1000);
			return;
		}else if(workplanSatrtTimeInfo.getVisibility() == View.GONE){
			if(dataList != null && !dataList.isEmpty()){
				String tempStr = "";
				// The first entry that has timeValue as a key wins. If no entry does, tempStr
				// stays empty, and startTime and endTime keep the text read from the hidden date
				// fields.
				for (Map<String, String> item : dataList) {
					if(item.get(timeValue) != null){
						tempStr = item.get(timeValue);
						break;
					}
				}
				
				if(tempStr != null && !tempStr.equals("")){
					// A value such as "A B" gives startTime "A" and endTime "B". The end is
					// everything after the first space.
					startTime = tempStr.substring(0, tempStr.indexOf(" "));
					endTime = tempStr.substring(tempStr.indexOf(" ") + 1);
				}				
			}else{
				startTime = TimeHelper.getCurrentDate();
				endTime = TimeHelper.getCurrentDate();
			}
		}else{
			// Both dates use yyyy-MM-dd, a fixed-width form, so comparing the strings orders them
			// the same way as the dates. An empty field skips the check.
			if(!startTime.equals("") && !endTime.equals("")){
				if(startTime.compareTo(endTime) > 0){
					showToast(activity, "开始时间不能大于结束时间！", Constants.TOAST_TYPE.INFO,0);
					return;
				}
			}
			
			// For other plans the display time sent is the two dates joined by 至.
			timeValue = startTime + "至" + endTime;
		}
		if(StringHelper.isNotBlank(sharerIds)){ //判断批阅人和抄送人有无重复
			boolean isRepeat = false;
			// Each reviewer id is compared with each copy id. For example, "a,b" and "b,c" share
			// "b" and stop the save. The break leaves only the inner loop, but isRepeat stays
			// true.
			for (String c : checkerIds.split(",")) {
				for (String s : sharerIds.split(",")) {
					if(c.equals(s)){
						isRepeat = true;
						break;
					}
				}
			}
			if(isRepeat){
				showToast(activity, "计划批阅人不能与抄送人重复！", Constants.TOAST_TYPE.INFO,0);
				return;
			}
		}
		new ArrayList<String>();
		// details and targets are reset to null first, so a plan without sub plans sends null for
		// both.
		ObjectMapper mapper = new ObjectMapper();
		details = null;
		targets = null;
		// Each sub plan's detail and target go to the same index, so the two JSON arrays line up
		// entry by entry.
		if(tempList != null && !tempList.isEmpty()){
			// d and t are parallel: index i holds the detail and the target of the same sub plan.
			// Two sub plans become two-element JSON arrays. A serialization error is only printed
			// and leaves details and targets null.
			String[] d = new String[tempList.size()];
			String[] t = new String[tempList.size()];
			int i = 0;
			for (SubWorkplan cell : tempList) {
				Map<String, String> map = new HashMap<String, String>();
				d[i]=cell.getWorkplanDetail();
				t[i]=cell.getWorkplanTarget();
				i++;
			}
			try {
				details = mapper.writeValueAsString(d);
				targets = mapper.writeValueAsString(t);
			} catch (JsonGenerationException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The request runs in an AsyncTask, and the fields set above are its whole input.
		new WorkplanSaveAsync().execute("");
	}
	
	/**
	 * 根据工作计划类型，初始化填写或选择计划时间
	 * @param planType 0-日 1-周 2-月 3-季 4-年 5-其他
	 */
	public void setTypeStringByplanType(String planType){
		workplanDisplayInfo.setVisibility(0);
		workplanSatrtTimeInfo .setVisibility(8);
		workplanEndTimeInfo.setVisibility(8);
		String workplanDisplayVal = workplanDisplay.getText().toString().trim();
		String startTime = workplanStartTime.getText().toString().trim();
		String endTime = workplanEndTime.getText().toString().trim();
		if(workplanDisplay_val != null && workplanDisplay_val.length() > 0 && workplanDisplayVal.equals("")){//如果是首次打开界面，显示从接口获得的值
			workplanDisplayVal = workplanDisplay_val;
			workplanDisplay_val = "";
		}
		// For a day plan an empty display gets today's date, which also becomes timeValueDef. A
		// display that already has text is left as it is.
		if(planType.equals("0")){
			workplanType.setText("日计划");
			/** 下拉框选项初始化   日 start**/
			if(workplanDisplayVal.equals("")){
				timeValueDef = TimeHelper.getCurrentDate();
				workplanDisplay.setText(timeValueDef);
			}
			// The date picker opens on the date in the display text, or on today when that text is
			// blank. It writes the chosen date back in yyyy-MM-dd through df.
			workplanDisplay.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) { 
					final Calendar cal = Calendar.getInstance();
					if (StringHelper.isNotBlank(workplanDisplay.getText().toString())) {
						cal.setTime(TimeHelper.convertDateTime("yyyy-MM-dd",workplanDisplay.getText().toString()));
					} 
					DatePickerDialog dateDalog = new DatePickerDialog(activity, new OnDateSetListener(){
						@Override
						public void onDateSet(DatePicker datePicker, int year,
											  int month, int day) {
							cal.set(Calendar.YEAR, year);
							// Calendar months and DatePicker months are both zero-based, so month
							// is stored unchanged.
							cal.set(Calendar.MONTH, month);
							cal.set(Calendar.DAY_OF_MONTH, day);
							workplanDisplay.setText(df.format(cal.getTime()));
						}
					}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
							cal.get(Calendar.DAY_OF_MONTH));
					dateDalog.show();
				}
			});
			/** 下拉框选项初始化   日 end**/
		}else if(planType.equals("1")){
			workplanType.setText("周计划");
			// Selecting position 1 keeps the type spinner showing the week entry.
			workplanTypeSpinner.setSelection(1, true);
			// The first entry's key is taken as the default display time when the view is empty.
			// setSpinnerClickListenter lists the remaining entries.
			dataList = workplanClient.getWeek();
			if(workplanDisplayVal.equals("")){
				workplanDisplayVal = dataList.get(0).keySet().iterator().next();
			}
			/** 下拉框选项初始化   周 start**/
			setSpinnerClickListenter(workplanDisplayVal, dataList);
			/** 下拉框选项初始化  周  end**/
		}else if(planType.equals("2")){
			workplanType.setText("月计划");
			workplanTypeSpinner.setSelection(2, true);
			// The month, quarter and year branches follow the same steps as the week branch, each
			// with its own data from workplanClient.
			dataList = workplanClient.getMonth();
			if(workplanDisplayVal.equals("")){
				workplanDisplayVal = dataList.get(0).keySet().iterator().next();
			}
			/** 下拉框选项初始化   月 start**/
			setSpinnerClickListenter(workplanDisplayVal, dataList);
			/** 下拉框选项初始化  月  end**/
		}else if(planType.equals("3")){
			workplanType.setText("季计划");
			workplanTypeSpinner.setSelection(3, true);
			dataList = workplanClient.getQuarter();
			if(workplanDisplayVal.equals("")){
				workplanDisplayVal = dataList.get(0).keySet().iterator().next();
			}
			/** 下拉框选项初始化   季 start**/
			setSpinnerClickListenter(workplanDisplayVal, dataList);
			/** 下拉框选项初始化  季  end**/
		}else if(planType.equals("4")){
			workplanType.setText("年计划");
			workplanTypeSpinner.setSelection(4, true);
			dataList = workplanClient.getYear();
			if(workplanDisplayVal.equals("")){
				workplanDisplayVal = dataList.get(0).keySet().iterator().next();
			}
			/** 下拉框选项初始化   年 start**/
			setSpinnerClickListenter(workplanDisplayVal, dataList);
			/** 下拉框选项初始化  年  end**/
		}else if(planType.equals("5")){
			workplanType.setText("其他计划");
			workplanTypeSpinner.setSelection(5, true);
			workplanDisplayInfo.setVisibility(8);
			workplanSatrtTimeInfo.setVisibility(0);
			workplanEndTimeInfo.setVisibility(0);
			// An empty date field gets today's date, and a filled one is kept.
			if(startTime.equals("")){
				workplanStartTime.setText(TimeHelper.getCurrentDate());}
			else{
				// For other plans with dates already in the fields, those dates are kept.
				workplanStartTime.setText(startTime);
			}
			if(endTime.equals("")){
				workplanEndTime.setText(TimeHelper.getCurrentDate());
			}else{
				workplanEndTime.setText(endTime);
			}
			
			/** 下拉框选项初始化   其他  start**/
			workplanStartTime.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					final Calendar cal = Calendar.getInstance();
					// These pickers start from the date in their field. The branch above fills
					// empty fields before the listeners are set.
					cal.setTime(TimeHelper.convertDateTime("yyyy-MM-dd", workplanStartTime.getText().toString()));
					DatePickerDialog dateDalog = new DatePickerDialog(activity, new OnDateSetListener(){
						@Override
						public void onDateSet(DatePicker datePicker, int year,
											  int month, int day) {
							cal.set(Calendar.YEAR, year);
							cal.set(Calendar.MONTH, month);
							cal.set(Calendar.DAY_OF_MONTH, day);
							workplanStartTime.setText(df.format(cal.getTime()));
						}
					}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
							cal.get(Calendar.DAY_OF_MONTH));
					dateDalog.show();
				}
			});
			// The calendar icons forward clicks to their date fields.
			starttimeImageButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					workplanStartTime.performClick();
				}
			});
			workplanEndTime.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					final Calendar cal = Calendar.getInstance();
					cal.setTime(TimeHelper.convertDateTime("yyyy-MM-dd", workplanEndTime.getText().toString()));
					DatePickerDialog dateDalog = new DatePickerDialog(activity, new OnDateSetListener(){
						@Override
						public void onDateSet(DatePicker datePicker, int year,
											  int month, int day) {
							cal.set(Calendar.YEAR, year);
							cal.set(Calendar.MONTH, month);
							cal.set(Calendar.DAY_OF_MONTH, day);
							workplanEndTime.setText(df.format(cal.getTime()));
						}
					}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
							cal.get(Calendar.DAY_OF_MONTH));
					dateDalog.show();
				}
			});
			endtimeImageButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					workplanEndTime.performClick();
				}
			});
			/** 下拉框选项初始化  其他  end**/
		}
	}
	/**
	 * 下拉框监听和选择器监听
	 * @param dataDefault
	 * @param dataList
	 */
	private void setSpinnerClickListenter(String dataDefault,List<Map<String, String>> dataList){
		// Replaces any date-picker listener left on workplanDisplay by a day plan, so a click now
		// opens the display spinner instead.
		workplanDisplay.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				workplanDisplaySpinner.performClick();
			}
		});
		int selectedId = 0;
		// Entry 0 of dataList only supplies the default key, so the spinner gets the other
		// size-minus-one entries. With five entries it shows four, and a default equal to entry
		// 3's key gives selectedId 2.
		String[] dataArr = new String[dataList.size() - 1];
		for(int i = 1; i < dataList.size(); i++){
			dataArr[i-1] = dataList.get(i).keySet().iterator().next();
			if(dataDefault != null && dataDefault.equals(dataArr[i-1])){
				selectedId = i - 1;
			}
		}
		// The default is kept for cancleWorkplan's change test even when it matches no entry. In
		// that case selectedId stays 0.
		timeValueDef = dataDefault;
		ArrayAdapter workplanDisplayAdapter = new ArrayAdapter(this,R.layout.workplan_add_spinner_item,dataArr) {  
	        public View getView(int position, View convertView, ViewGroup parent) {  
	        	convertView = super.getView(position, convertView, parent);  
	        	((TextView)convertView) .setTextColor(Color.BLACK);  
	            ((TextView)convertView).setTextSize(15);  
	        	return convertView;  
	         }  
		};
		workplanDisplayAdapter.setDropDownViewResource(R.layout.workplan_add_spinner_dropdown_item);
		workplanDisplaySpinner.setAdapter(workplanDisplayAdapter);
		workplanDisplaySpinner.setSelection(selectedId, true);
		// The default text is set explicitly after the selection, so the view shows it even when
		// it matched no spinner entry.
		workplanDisplay.setText(dataDefault);
		// Later selections copy the chosen text into workplanDisplay, where saveWorkplan reads it.
		workplanDisplaySpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String rangType = (String)parent.getItemAtPosition(position);
				workplanDisplay.setText(rangType);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				String rangType = (String)parent.getItemAtPosition(0);
				workplanDisplay.setText(rangType);
				
			}
			
		});
		
	}

	/**
	 *添加子计划UI
	 * 
	 * @param subWorkplan
	 */
	@SuppressLint("InflateParams")
	private void addSubWorkplanUI(SubWorkplan subWorkplan){
		// Inflates one title row per sub plan into workplanAddSub. The row, the title and the
		// delete icon are linked through view tags, which onActivityResult follows to find them
		// again by id.
		View view = inflater.inflate(R.layout.workplan_add_detail_title, null);
		LinearLayout ll = (LinearLayout)view.findViewById(R.id.workplan_add_sub_plan_ll);
		TextView textView = (TextView)view.findViewById(R.id.workplan_add_detail_title_txt);
		textView.setText("点击编辑计划明细信息");
		// An incomplete sub plan gets a second line in parentheses. Both spans run from the '(' to
		// the end of the text, colouring that line dark red and setting its size to 20.
		if(!WorkplanAddPlanDetailActivity.isFull(subWorkplan)){
			textView.append("\n");
			textView.append("(该计划明细未填写完整)");
			String s = textView.getText().toString();
			SpannableStringBuilder style=new SpannableStringBuilder(s);
			style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkred)), s.indexOf("("),s.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			CharacterStyle sizeSpan=new AbsoluteSizeSpan(20);
			style.setSpan(sizeSpan,s.indexOf("("),s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			textView.setText(style); 
		}
		// The counter is incremented first, so the first row uses 1. The title id adds one fixed
		// offset to the counter, the delete icon id adds another, and the LinearLayout takes the
		// counter itself as its id.
		textView.setId(69757+(++subWorkplanId));
		
		// 点击编辑计划明细，跳转页面
		textView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The sub plan is read from the tag, not from the parameter, because
				// onActivityResult replaces the tag after an edit. It leaves subWorkplanList here
				// and is put back when the editor returns, whether the edit was saved or
				// cancelled.
				SubWorkplan subWorkplan = (SubWorkplan)v.getTag(R.id.KEY_SUB_PLAN_DOMAIN);
				
				subWorkplanList.remove(subWorkplan);
				intent = new Intent(activity, WorkplanAddPlanDetailActivity.class);
				bundle = new Bundle();
				bundle.putSerializable("subWorkplan", subWorkplan);
				// KEY_SUB_PLAN_POS holds the counter, which is also the LinearLayout's id, so the
				// editor can return it as llId for the lookup.
				bundle.putInt("llId",Integer.parseInt(v.getTag(R.id.KEY_SUB_PLAN_POS).toString()));
				bundle.putBoolean("bIfAdd", false);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_SUB_PLAN_EDIT);
			}
		});
		
		// 删除子计划
		ImageView imageView = (ImageView)view.findViewById(R.id.workplan_add_detail_title_img);
		// The delete icon id is stored as a tag on the title below, so the icon can be found by id
		// after an edit.
		imageView.setId(subWorkplanId + 77758);
		// Deleting removes the tagged sub plan from the list and the tagged row view from
		// workplanAddSub. After an edit, onActivityResult installs a replacement listener.
		imageView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				final View clickedView=v;
				final AlertDialog dialog = new AlertDialog(activity);
				dialog.setTitle("提示")
						.setMsg("您确认要删除该计划明细吗?")
						.setLeftBtnText("删除")
						.setRightBtnText("取消")
						.isCancelable(true).isCancelableOnTouchOutside(true)
						.setLeftBtnListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								try {
									subWorkplanList.remove((SubWorkplan)clickedView.getTag(R.id.KEY_SUB_PLAN_DOMAIN));
									workplanAddSub.removeView((View)clickedView.getTag(R.id.KEY_SUB_PLAN_VIEW));
									dialog.dismiss();
								}catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).setRightBtnListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
			}
		});
		// These tags form the chain onActivityResult follows: llId leads to the layout, the
		// layout's title id tag leads to the title, and the title's image id tag leads to the
		// delete icon.
		textView.setTag(R.id.KEY_SUB_PLAN_DOMAIN, subWorkplan);
		textView.setTag(R.id.KEY_SUB_PLAN_IMAGEVIEW_ID, subWorkplanId + 77758);
		textView.setTag(R.id.KEY_SUB_PLAN_POS, subWorkplanId);
		ll.setTag(R.id.KEY_SUB_PLAN_TITLE_ID, textView.getId());
		ll.setTag(R.id.KEY_SUB_PLAN_DOMAIN, subWorkplan);
		ll.setId(subWorkplanId);
		view.setTag(R.id.KEY_SUB_PLAN_DOMAIN, subWorkplan);
		view.setTag(R.id.KEY_SUB_PLAN_TITLE_ID, textView.getId());
		imageView.setTag(R.id.KEY_SUB_PLAN_VIEW, view);
		imageView.setTag(R.id.KEY_SUB_PLAN_DOMAIN, subWorkplan);
		workplanAddSub.addView(view);
		// The sub plan goes to the end of subWorkplanList, which matches the row just added at the
		// end of workplanAddSub.
		subWorkplanList.add(subWorkplan);
	}
	
	@Override  
	public void onCreateContextMenu(ContextMenu menu, View v,  
			ContextMenuInfo menuInfo) {  
		super.onCreateContextMenu(menu, v, menuInfo);  
		// Items 1 to 4 are handled in onContextItemSelected. Items 1, 2 and 3 open the upload
		// screen, and item 4 does nothing.
		menu.add( 0, 1, 1, "手机拍照");  
		menu.add( 0, 2, 1, "本机相册");  
		menu.add( 0, 3, 2, "选择本地文件");  
		menu.add( 0, 4, 3, "取消");  
	}  
	
	// 重载点击菜单事件  
	@Override  
	public boolean onContextItemSelected(MenuItem item) {  
		switch(item.getItemId()) {  
			// Cases 1 and 2 fall through to case 3, so all three start FileUploadActivity with
			// operType set to the item id. objectId stays empty until the first upload returns
			// one.
			case 1:  
				
			case 2:  
				
			case 3:  
				intent = new Intent(activity, FileUploadActivity.class);
				intent.putExtra("operType", item.getItemId());
				intent.putExtra("objectId", objectId);
				intent.putExtra("uploadType", 1);
				intent.putExtra("appCode", "1800");
				// The upload result comes back under REQUEST_CODE_FILE with the object id and the
				// FileInfo.
				startActivityForResult(intent, REQUEST_CODE_FILE);  
		break; 
			default:  
		break;  
		}  
		return super.onContextItemSelected(item);  
	}
	
	/**
	 * 加载附件
	 * 
	 * @param file
	 */
	private void loadAttach(FileInfo file){
		try{
			// A spacer view is added before a row whenever the layout already has children, and
			// the spacer and the row each take the next pos tag. After two files the children are
			// row 0, spacer 1 and row 2, and pos is 3.
			if(filesLayout.getChildCount() > 0){
				View temp = new View(this);
				LP_FW_1_H.setMargins(0, 5, 0, 5);
				temp.setTag(pos + "");
				pos++;
				filesLayout.addView(temp,LP_FW_1_H);
			}
			// The row's delete icon carries the FileInfo as its tag, and confirmDelete reads it
			// from there.
			LinearLayout view = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.list_item_file_edit, null);
			fileIconImageView = (ImageView)view.findViewById(R.id.iv_icon);
			// The extension is taken from the last dot. A name without a dot gets the default icon.
			int dot = file.getFileName().lastIndexOf(".");
			fileIconImageView.setBackgroundResource(AndroidHelper.getTypePic(dot < 0 ? "" : file.getFileName().substring(dot)));
			fileNameTv = (TextView)view.findViewById(R.id.tv_title);
			fileDeleteBtn = (ImageView)view.findViewById(R.id.iv_delete);
			
			String displayName = file.getFileName() + " <font color='#245ebe'>" + "(" + file.getFileSize() + ")" + "</span>";
			// Html.fromHtml renders the name followed by the size in parentheses in a coloured
			// font.
			fileNameTv.setText(Html.fromHtml(displayName));
			fileDeleteBtn.setTag(file);
			fileDeleteBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					confirmDelete(v);
				}
			});
			
			view.setTag(pos+"");
			pos++;
			filesLayout.addView(view, LP_FW);
			filesLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.attach_ll).setVisibility(View.VISIBLE);
			// The new row's screen position is used to scroll the form.
			int[] location = new int[2]; 
			view.getLocationOnScreen(location);
			
			scrollView.scrollTo(location[0], location[1]);
			
		}catch(Exception e){
			// A failure is only printed, and any views already added stay in the layout.
			e.printStackTrace();
		}
		
	}
	
	private void confirmDelete(View v) {
		// The tag set by loadAttach gives the file to delete.
		final FileInfo file = (FileInfo)v.getTag();
		final AlertDialog dialog = new AlertDialog(activity);
		dialog.setTitle("提示").setIcon(R.drawable.icon_attachment).setMsg("您确定要删除该文件("
				+ file.getFileName().toString() + ")吗？").setLeftBtnText("确定")
				.setRightBtnText("取消").setLeftBtnListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The server delete runs in the background with the file id and "1". A
						// thrown exception is returned and rethrown in onPostExecute, so a single
						// catch shows the failure toast.
						new AsyncTask<String, Integer, Exception>() {
							@Override
							protected Exception doInBackground(String... params) {
								try {
									resInfo = new FileClient().deleteFile(file.getFileId(), "1");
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
									if (resInfo != null&& resInfo.getSuccess() == 0) {
										// Success code 0 removes the row, and other codes show the
										// server message. v is confirmDelete's parameter, the
										// delete icon, not the dialog button (that is arg0), so
										// removeAttach gets the icon whose parent is the file row.
										removeAttach(file, v);
										showToast(activity,"删除附件成功!",Constants.TOAST_TYPE.INFO, 0);
									} else {
										showToast(activity,resInfo.getMsg(),Constants.TOAST_TYPE.ALERT, 0);
									}
								} catch (Exception e) {
									e.printStackTrace();
									showToast(activity, "删除附件失败!" + e.getMessage(),Constants.TOAST_TYPE.INFO, 0);
								}
							}
						}.execute("");
						// The dialog closes at once, without waiting for the delete to finish.
						dialog.dismiss();
					}
				}).setRightBtnListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	}
	
	/**
	 * 删除附件
	 * 
	 * @param file
	 * @param view
	 */
	private void removeAttach(FileInfo file, View view) {
		// view is the delete icon, and its parent is the file row.
		try {
			if(filesLayout.getChildCount() > 1){
				// The current child index of the row is read. Removing that index minus one
				// takes the spacer before the row. A row at index 0 has no spacer before it, so
				// the spacer after it at index 1 is removed instead. With a single child nothing
				// but the row itself is removed.
				int tagPos = filesLayout.indexOfChild((View)view.getParent());
				tagPos = (tagPos > 0 ? tagPos - 1 : 1 );
				filesLayout.removeView(filesLayout.getChildAt(tagPos));
				pos--;
			}
			// Once the list is empty, objectId is cleared, so the next upload starts without an
			// object id, and the file area is hidden.
			if(fileList != null && fileList.size() > 0){
				fileList.remove(file);
			}
			if (fileList != null && fileList.size() == 0) {
				objectId = "";
				filesLayout.setVisibility(View.GONE);
				findViewById(R.id.attach_ll).setVisibility(View.GONE);
			}
			// The row itself is removed last, and pos drops once more for it.
			filesLayout.removeView((View) view.getParent());
			pos--;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// The back key takes the same confirmation path as the top bar back button.
		cancleWorkplan();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK and 0 are handled, and any other result code is ignored.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
				case REQUEST_SUB_PLAN_ADD:
					// The filled sub plan from the editor gets a new row and joins
					// subWorkplanList.
					SubWorkplan addedSubWorkplan = (SubWorkplan) data.getExtras().get("subWorkplan");
					addSubWorkplanUI(addedSubWorkplan);
					break;
				case REQUEST_SUB_PLAN_EDIT:
					SubWorkplan editedSubWorkplan = (SubWorkplan) data.getExtras().get("subWorkplan");
					
					// The title click removed this sub plan from the list before it launched the
					// editor, and adding it here restores it. It goes to the end of the list, so
					// the saved order follows the order of edits.
					subWorkplanList.add(editedSubWorkplan);
					int llId = data.getExtras().getInt("llId");
					// llId is the counter that addSubWorkplanUI gave the LinearLayout as its id.
					// From the layout, the title id tag leads to the title and the title's image
					// id tag leads to the delete icon, and each one gets the edited object so
					// later clicks use it.
					LinearLayout ll = (LinearLayout)workplanAddSub.findViewById(llId);
					ll.setTag(R.id.KEY_SUB_PLAN_DOMAIN, editedSubWorkplan);
					TextView tv = (TextView) workplanAddSub.findViewById(Integer.parseInt(ll.getTag(R.id.KEY_SUB_PLAN_TITLE_ID).toString()));
					tv.setTag(R.id.KEY_SUB_PLAN_DOMAIN, editedSubWorkplan);
					final ImageView imageView = (ImageView) workplanAddSub.findViewById(Integer.parseInt(tv.getTag(R.id.KEY_SUB_PLAN_IMAGEVIEW_ID).toString()));
					imageView.setTag(R.id.KEY_SUB_PLAN_DOMAIN, editedSubWorkplan);
					
					tv.setText("点击编辑计划明细信息");
					// Completeness here comes from the editor's bIfProperty flag. The title text
					// is rebuilt with the same red second line as in addSubWorkplanUI.
					if(!editedSubWorkplan.getbIfProperty()){
						tv.append("\n");
						tv.append("(该计划明细未填写完整)");
						String s = tv.getText().toString();
						SpannableStringBuilder style=new SpannableStringBuilder(s);
						style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkred)), s.indexOf("("),s.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						CharacterStyle sizeSpan=new AbsoluteSizeSpan(20);
						style.setSpan(sizeSpan,s.indexOf("("),s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
						tv.setText(style);
					}
					// The delete listener is replaced so that its question includes the
					// parenthesised part of the title, when there is one.
					final String title = tv.getText().toString().trim();
					imageView.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							final View clickedView=v;
							final AlertDialog dialog = new AlertDialog(activity);
							dialog.setTitle("提示")
							.setMsg("您确认要删除该计划明细" + (title.contains("(") ? (title.substring(title.indexOf("("))) : "") + "吗?")
							.setLeftBtnText("删除")
							.setRightBtnText("取消")
							.isCancelable(true).isCancelableOnTouchOutside(true)
							.setLeftBtnListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									try {
										subWorkplanList.remove((SubWorkplan)clickedView.getTag(R.id.KEY_SUB_PLAN_DOMAIN));
										workplanAddSub.removeView((View)clickedView.getTag(R.id.KEY_SUB_PLAN_VIEW));
										dialog.dismiss();
									}catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).setRightBtnListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
						}
					});
					break;
				case REQUEST_CHECKER: //批阅人返回
					// If the picker returned units, getUserIdAndNameByDeptId is called with the
					// unit's key and each selected contact's dept code.
					if(!Cache.conUnitSel.isEmpty()){//选择的是分公司
						for(Map.Entry<String,LinkedHashMap<String,Contact>> c:Cache.conUnitSel.entrySet()){
							String orgId = c.getKey();
							for(Map.Entry<String,Contact> entry:c.getValue().entrySet()){
								getUserIdAndNameByDeptId(orgId,entry.getValue().getDeptCode());
							}
						}
					}
					// The picker results in Cache are passed with the reviewer maps to
					// copyMapData. InitSelPerson then builds the ids and names from checkerPerSel.
					copyMapData(Cache.conUnitSel, checkerUnitSel, true);
					copyMapData(Cache.conPersonSel, checkerPerSel, true);
					new InitSelPerson().execute("checker");
					break;
				case REQUEST_PYCOPY:// 抄送人返回
					if(!Cache.conUnitSel.isEmpty()){//选择的是分公司
						for(Map.Entry<String,LinkedHashMap<String,Contact>> c:Cache.conUnitSel.entrySet()){
							String orgId = c.getKey();
							for(Map.Entry<String,Contact> entry:c.getValue().entrySet()){
								getUserIdAndNameByDeptId(orgId,entry.getValue().getDeptCode());
							}
						}
					}
					// The same steps as for reviewers, with the copy maps, and InitSelPerson reads
					// copyPerSel.
					copyMapData(Cache.conUnitSel, copyUnitSel, true);
					copyMapData(Cache.conPersonSel, copyPerSel, true);
					new InitSelPerson().execute("pyCopy");
					break;
				// Shows the attach area and keeps the object id returned by the upload screen for
				// the next upload and for the save request. The file is then appended to fileList
				// and shown.
				case 11111://文件相关
					filesLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.attach_ll).setVisibility(View.VISIBLE);
					objectId = data.getStringExtra("objectId");
					FileInfo file = (FileInfo)data.getSerializableExtra("fileInfo");
					fileList.add(file);
					loadAttach(file);
					break;
				case REQUEST_NOT_WRITE: // 主动编辑计划
					// Reached from the not-written plan dialog. The chosen plan's id turns this
					// screen into an edit of that plan.
					workplanId = data.getStringExtra("id");
					notWriteTextView.setVisibility(View.GONE);
					bIfNotWrite = true;
					// The shared picker selections and the copy selections are emptied and the
					// copy field is cleared, so nothing from an earlier pick carries over.
					// bIfNotWrite makes WorkplanEditAsync lock the plan's fixed fields.
					Cache.conUnitSel.clear();
					Cache.conPersonSel.clear();
					copyUnitSel.clear();
					copyPerSel.clear();
					pyCopyUser.setText("");
					new WorkplanEditAsync().execute("");
					break;
				default:
					break;
			}
		}else if(resultCode == 0){
			// A result code of 0 is RESULT_CANCELED. Only a cancelled sub plan edit needs handling
			// here.
			switch (requestCode) {
			case REQUEST_SUB_PLAN_EDIT:
				// 编辑明细被取消时，把原明细放回列表
				if(data != null && data.getExtras() != null && !data.getExtras().getBoolean("bIfAdd")){
					// The original sub plan, as the editor returned it, is put back with the same
					// tag updates as in the saved case, so its row can still be edited and
					// deleted.
					SubWorkplan editedSubWorkplan = (SubWorkplan) data.getExtras().get("subWorkplan");
					
					subWorkplanList.add(editedSubWorkplan);
					int llId = data.getExtras().getInt("llId");
					LinearLayout ll = (LinearLayout)workplanAddSub.findViewById(llId);
					ll.setTag(R.id.KEY_SUB_PLAN_DOMAIN, editedSubWorkplan);
					TextView tv = (TextView) workplanAddSub.findViewById(Integer.parseInt(ll.getTag(R.id.KEY_SUB_PLAN_TITLE_ID).toString()));
					tv.setTag(R.id.KEY_SUB_PLAN_DOMAIN, editedSubWorkplan);
					ImageView imageView = (ImageView)workplanAddSub.findViewById(Integer.parseInt(tv.getTag(R.id.KEY_SUB_PLAN_IMAGEVIEW_ID).toString()));
					imageView.setTag(R.id.KEY_SUB_PLAN_DOMAIN, editedSubWorkplan);
				}
				break;
			default:
				break;
			}
		}
		
	}
	
	/**
	 * 类说明  单位内选人返回
	 */
	private class InitSelPerson extends AsyncTask<String, Integer, Boolean>{
		/**
		 * sign is the request type, "checker" or "pyCopy", and it decides both the source map and
		 * which fields onPostExecute writes.
		 */
		String sign;
		String names;
		Map<String,LinkedHashMap<String,Contact>> conMap;
		StringBuffer ids;
		StringBuffer users;
		String nameIds;
		LinkedHashMap<String,Contact> map=null;
		/**
		 * Fresh buffers for each run, so ids from an earlier pick are not appended to.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ids=new StringBuffer();
			users=new StringBuffer();
		}
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				
				// params[0] picks the map. Any other value leaves conMap null, and the resulting
				// exception is caught so the task returns false.
				sign=params[0];
				if(sign.equals("checker"))
				{
					conMap = checkerPerSel;
				}else if(sign.equals("pyCopy"))
				{
					conMap = copyPerSel;
				}
				
				
				if(!conMap.isEmpty()){
					// Contacts of the own organization (key equal to Cache.ORG_ID) give their dept
					// id as it is. Other contacts give ACCOUNTUSER_ plus the id, and their name is
					// prefixed with the organization name in 【】.
					for (Map.Entry<String, LinkedHashMap<String, Contact>> c : conMap.entrySet()) {  					
						for(Map.Entry<String, Contact> cc:c.getValue().entrySet()){
							String orgId = c.getKey();							
							if(orgId.equals(Cache.ORG_ID)){
								ids.append(cc.getValue().getDeptId()).append(",");
								users.append(cc.getValue().getDeptName()).append(",");
							}else{
								ids.append("ACCOUNTUSER_").append(cc.getValue().getDeptId()).append(",");
								users.append("【"+getOrgNameByDeptId(orgId)+"】").append(cc.getValue().getDeptName()).append(",");
							}
						}
					}
					names=users.toString();
					nameIds=ids.toString();
					// The trailing comma is cut at the last comma. For example, two own contacts
					// with dept ids 7 and 9 give "7,9," and then "7,9".
					names=names.substring(0,names.lastIndexOf(","));
					nameIds=nameIds.substring(0,nameIds.lastIndexOf(","));
				}else{
					names="";
					nameIds="";
				}
				
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The fields and the text are written after the task, on the main thread. checkerIds
			// and sharerIds are then what the duplicate check and the save request read.
			if(result){
				if(sign.equals("checker")){
					checkerNames = names;
					checkerIds = nameIds;
					pyUser.setText(checkerNames);
				}else if(sign.equals("pyCopy")){
					sharerNames = names;
					sharerIds = nameIds;
					pyCopyUser.setText(sharerNames);
				}
				map = null;
			}
		}
	}
	
	/**
	 * 编辑草稿
	 */
	private class WorkplanEditAsync extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected void onPreExecute() {
			// Shows a progress dialog, which onPostExecute dismisses in its finally block.
			progressDialog = CustomProgressDialog.show(activity, "",
					"正在加载数据,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			resInfo = null;
			try {
				// Fetches the plan view with "00A". Success code 0 continues, and other codes keep
				// the server message for the toast.
				resInfo = workplanClient.getPlanView(workplanId, "00A");
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				} else {
					msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				// Any exception is reported with a generic load failure message.
				msg = "读取计划信息失败";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					if (resInfo != null && !resInfo.equals("")) {
						// The loaded reviewer and copy ids and names replace the current ones, so
						// a later save sends them unless the pickers change them.
						checkerIds = resInfo.getString("PY_USER_ID").toString(); 
						checkerNames = resInfo.getString("PY_USER").toString();
						sharerIds = resInfo.getString("COPY_USER_ID").toString();
						sharerNames = resInfo.getString("COPY_USER").toString();
						planType = resInfo.getString("PLAN_TYPE");
						// The display time goes both into the view and into workplanDisplay_val.
						// setTypeStringByplanType uses workplanDisplay_val if the view is empty
						// when it runs.
						workplanDisplay.setText(resInfo.getString("DISPLAY_TIME"));
						workplanDisplay_val = resInfo.getString("DISPLAY_TIME");
						workplanTitle.setText(resInfo.getString("PLAN_TITLE"));
						workplanStartTime.setText(resInfo.getString("START_TIME"));
						workplanEndTime.setText(resInfo.getString("END_TIME"));
						objectId = resInfo.getString("OBJECT_ID");
						workplanContent.setText(StringHelper.dealHtml(resInfo.getString("PLAN_CONTENT")));
						// bIfSwitch stays false while the loaded type and sub plans are applied,
						// so type selections during that time do not rebuild the time choices
						// through the spinner listener. It is set back to true after the sub
						// plans.
						bIfSwitch = false;
						// For a plan picked from the not-written list, the time, reviewer and type
						// controls are disabled, the draft button is hidden and the type listener
						// is removed.
						if(bIfNotWrite){
							//设置控件不可编辑
							workplanDisplay.setEnabled(false);
							workplanStartTime.setEnabled(false);
							starttimeImageButton.setEnabled(false);
							workplanEndTime.setEnabled(false);
							endtimeImageButton.setEnabled(false);
							pyUser.setEnabled(false);
							checkerImageButton.setEnabled(false);
							workplanTypeSpinner .setEnabled(false);
							workplanType.setEnabled(false);
							typeImageButton.setEnabled(false);
							displaytimeImageButton.setEnabled(false);
							workplanAddDrafts.setVisibility(View.GONE);
							workplanTypeSpinner.setOnItemSelectedListener(null);
						}
						/***  初始化计划时间date start  ***/
						setTypeStringByplanType(planType);
						/***  初始化计划时间date  end  ***/
						String users = resInfo.getString("PY_USER");
						resInfo.getString("PY_USER_ID");
						// The reviewer and copy fields show the loaded names once the time
						// controls are set up.
						pyUser.setText(users);
						String copyUsers = resInfo.getString("COPY_USER");
						resInfo.getString("COPY_USER_ID");
						pyCopyUser.setText(copyUsers);
						// A local counter, separate from the workplanId field, starts at a fixed
						// base, and each loaded sub plan takes the next value as its id.
						int workplanId = 34232;
						List<Map<String,String>> planDetailList = resInfo.getList("PLAN_DETAIL_LIST");
						for (Map<String, String> temp : planDetailList) {
							SubWorkplan subWorkplan = new SubWorkplan();
							subWorkplan.setWorkplanDetail(temp.get("PLAN_DETAIL"));
							subWorkplan.setWorkplanTarget(temp.get("PLAN_TARGET"));
							// A loaded sub plan counts as complete only when both its detail and
							// its target are non-blank.
							if(StringHelper.isNotBlank(temp.get("PLAN_DETAIL")) && StringHelper.isNotBlank(temp.get("PLAN_TARGET"))){
								subWorkplan.setbIfProperty(true);
							}else{
								subWorkplan.setbIfProperty(false);
							}
							subWorkplan.setId(++workplanId+"");
							addSubWorkplanUI(subWorkplan);
						}
						bIfSwitch = true;
					}
					// SMS_FLAG "1" checks the SMS box and any other value unchecks it. MSG_FLAG
					// "0" unchecks the message box and any other value checks it. A box whose
					// state changes fires its listener, which rewrites the flag as "1" or "0".
					smsSend=resInfo.getString("SMS_FLAG");
					if(smsSend.equals("1")){
						smsCheckBox.setChecked(true);
					}else{
						smsCheckBox.setChecked(false);
					}
					isMessageSend=resInfo.getString("MSG_FLAG");
					if(isMessageSend.equals("0")){
						messageCheckBox.setChecked(false);
					}else{
						messageCheckBox.setChecked(true);
					}
					// Each file entry from the server becomes a FileInfo in fileList and a row
					// added by loadAttach.
					List<Map<String,String>> ls = resInfo.getList("PLAN_FILE_LIST");
					if(ls != null && ls.size() > 0){
						FileInfo fileInfo = null;
						for (int i = 0; i < ls.size(); i++) {
							fileInfo = new FileInfo();
							fileInfo.setFileId(ls.get(i).get("PLAN_FILE_ID"));
							fileInfo.setFileName(ls.get(i).get("PLAN_FILE_TITLE"));
							fileInfo.setFileType(ls.get(i).get("PLAN_FILE_TYPE"));
							fileInfo.setFileSize(ls.get(i).get("PLAN_FILE_SIZE"));
							fileList.add(fileInfo);
							loadAttach(fileInfo);
						}
					}
				} else {
					// The message kept by doInBackground is shown if there is one, otherwise a
					// generic failure text.
					if(msg != null && !msg.equals("")){
						showToast(activity, msg, Constants.TOAST_TYPE.INFO,0);
					}else{
						showToast(activity, "获取计划信息失败！", Constants.TOAST_TYPE.INFO,0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The progress dialog is dismissed in every case, including after an exception.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

	}
	
	/**
	 * 新建计划
	 */
	private class WorkplanSaveAsync extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "",
					"正在保存数据,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			resInfo = null;
			try {
				// A blank workplanId creates a plan. All the other inputs are fields that
				// saveWorkplan just filled, and success code 0 means the plan was saved.
				resInfo = workplanClient.addPlan(workplanId,workplanTitleVal, planType,
						saveState,timeValue, startTime, endTime,
						checkerIds, checkerNames, sharerIds, sharerNames, 
						workplanContentVal, details, targets, objectId,smsSend,isMessageSend);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// msg is set only when an exception occurs, which gives it first place in the
				// failure toast.
				msg = "计划保存失败！";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					// Only a sent plan, saveState "00A", shows the send toast and may refresh the
					// unread count.
					if(saveState.equals("00A")){
						showToast(activity, "发送计划成功!", Constants.TOAST_TYPE.ALERT,0);
						// The comma list of ids is searched for the current user's id as a whole
						// entry. The unread count is refreshed only when it appears in it.
						if(("," + checkerIds + ",").contains("," + Cache.SID + ",")){
							// With checkerIds "12,34" and Cache.SID "3", ",3," is not found in
							// ",12,34,", so there is no refresh. With SID "34" it is found.
							refreshUnread("1800",1);
						}
					}else{
						showToast(activity, "暂存计划成功!", Constants.TOAST_TYPE.INFO,0);
					}
					// The result tells the caller the list and plan type to show, together with
					// saveState and the subType and orignalType it passed in. The refresh
					// broadcast is sent before finish.
					intent = new Intent();
					intent.putExtra("listType", "00A");
					intent.putExtra("planType", planType);
					intent.putExtra("subType", subType);
					intent.putExtra("saveState", saveState);
					intent.putExtra("orignalType", orignalType);
					WorkplanAddActivity.this.setResult(RESULT_OK,intent);
					sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));
					finish();
				} else {
					// The error text comes from msg if set, then from the server message, then
					// from a generic text.
					if(StringHelper.isNotBlank(msg)){
						showToast(activity, msg, Constants.TOAST_TYPE.ALERT,0);
					}else if(resInfo != null && StringHelper.isNotBlank(resInfo.getMsg())){
						showToast(activity, resInfo.getMsg(), Constants.TOAST_TYPE.INFO,0);
					}else{
						showToast(activity, "提交失败！", Constants.TOAST_TYPE.INFO,0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "提交失败！", Constants.TOAST_TYPE.INFO,0);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
	
	/**
	 * 获取未写计划
	 */
	private class getNotWritePlan extends AsyncTask<String, Integer, Boolean>{
		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "",
					"正在获取未写计划,请稍候...", false);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Fetches page pageNo of the plans the user has been asked to write. init starts
				// this only for new plans.
				resInfo = workplanClient.getNotWriteList(pageNo);
				if (resInfo != null && resInfo.getSuccess() == 0) {				
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "获取未写计划失败!";
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {					
					List<Map<String,String>> tmpList = resInfo.getList("REPORT_LIST");
					nextPageNo = resInfo.getString("NEXT_PAGE");
					if(tmpList != null && tmpList.size() > 0){
						pageNo = String.valueOf(Integer.parseInt(pageNum) + 1);
						Iterator<Map<String, String>> it = tmpList.iterator();
						String showText = null;
						while(it.hasNext()){
							Map<String,String> resMap = it.next();
							// Each entry shows the plan title followed by the creator's name in
							// parentheses, and keeps PLAN_ID under "id".
							showText = resMap.get("PLAN_TITLE") + "  (" + resMap.get("RULE_CREATER") + "要求你写的计划" + ")";
							Map<String,String> m = new HashMap<String, String>();
							m.put("show", showText);
							m.put("id", resMap.get("PLAN_ID").toString());
							list.add(m);
						}
						// The hint text appears only when there are entries, and clicking it lists
						// them in a dialog.
						notWriteTextView.setVisibility(View.VISIBLE);
						notWriteTextView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// 选一条未写计划, 按 REQUEST_NOT_WRITE 的返回载入它
								String[] items = new String[list.size()];
								for (int i = 0; i < items.length; i++) {
									items[i] = list.get(i).get("show");
								}
								new android.app.AlertDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface d, int which) {
										// Choosing an entry calls onActivityResult directly with
										// REQUEST_NOT_WRITE and RESULT_OK, reusing that handling
										// to load the chosen plan for editing.
										onActivityResult(REQUEST_NOT_WRITE, RESULT_OK, new Intent().putExtra("id", list.get(which).get("id")));
									}
								}).show();
							}
						});
					}else{
						// An empty list only shows a toast, and the hint text stays hidden.
						showToast(activity, "您没有未写计划!", Constants.TOAST_TYPE.INFO, 0);
					}
				} else {
					if(StringHelper.isNotBlank(msg)){
						showToast(activity, msg, Constants.TOAST_TYPE.INFO,0);
					}else if(resInfo != null && StringHelper.isNotBlank(resInfo.getMsg())){
						showToast(activity, resInfo.getMsg(), Constants.TOAST_TYPE.INFO,0);
					}else{
						showToast(activity, "获取未写计划失败!", Constants.TOAST_TYPE.INFO,0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "获取未写计划失败!", Constants.TOAST_TYPE.INFO,0);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

	}

}
