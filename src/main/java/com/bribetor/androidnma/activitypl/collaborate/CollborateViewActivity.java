/*
 * Displays a collaboration document as a form built at runtime from server-supplied field
 * descriptions, together with its attachment list. onCreate reads the task id, document id, kind,
 * title and type from the launching Intent, finishes at once if any of the first three is blank,
 * and otherwise starts DocDetailTask. That task fetches the document through CollborateClient off
 * the UI thread, parses DOC_JSON into mFieldList, and fills the file list and workflow fields. Its
 * onPostExecute then calls updateUI, which adds one widget per field through setDynamicWidget,
 * hides the action buttons and wires the toolbar toggle. Other click handlers open the opinion,
 * flow-chart and handwriting screens, passing ids that the task collected.
 */
package com.bribetor.androidnma.activitypl.collaborate;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.CollborateClient;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.popmenu.OnPopMenuClickListener;
import com.bribetor.components.popmenu.PopMenu;
import com.bribetor.components.timepicker.DateTimePickerDialog;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.bribetor.util.TimeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 查看公文
 */

public class CollborateViewActivity extends BaseActivity {
	private String mCollborateTitle;
	private String mCollborateKind;
	private String mTaskId;
	private String mDocId;
	private CollborateClient mClient;
	private ObjectMapper op;
	private LinearLayout mFieldsLayout;
	private LinearLayout mFilesLayout;
	
	/**
	 * Raw field-description JSON from the server, kept as received before it is parsed into
	 * mFieldList.
	 */
	private String mDocJson;
	private String mWorkflowId;
	private String mDocumentState;
	private String mDocTitle;
	private String mDocType;
	/**
	 * Set to "-1" in onCreate and overwritten from IS_EXIST_DOC by the task; updateUI treats "-1"
	 * as a missing record and closes the screen.
	 */
	private String mIsExistDoc;
	private String mHandWriteWeb ;
	private TextView mCollTopTitleView;
	
	private Button tmpBtn;
	private Calendar c;
	
	private LinearLayout mRightLinearLayout;
	private LinearLayout mTopbarLinearLayout;

	Animation showaction;   
	Animation hideaction;    
	/**
	 * True while the toolbar is shown; each tap on mRightLinearLayout flips it and plays the
	 * matching slide animation.
	 */
	Boolean menushowed; 
	private Drawable dateIcon;
	
	private LinearLayout mIdeaDispLayout;
	
	/**
	 * TYPE values matched in setDynamicWidget; a field with any other TYPE, except "file", adds
	 * only its name label.
	 */
	public final String WIDGET_TYPE_TITLE = "title";//标题
	public final String WIDGET_TYPE_LABEL = "text";//标签
	public final String WIDGET_TYPE_INPUT = "input";//输入框
	public final String WIDGET_TYPE_TEXTAREA = "textarea";//多行输入框
	public final String WIDGET_TYPE_DATE = "date";//日期
	public final String WIDGET_TYPE_DATEH = "dateH";//日期
	public final String WIDGET_TYPE_DATEM = "dateM";//日期
	public final String WIDGET_TYPE_TIME = "time";//时间
	public final String WIDGET_TYPE_SELECT = "select";//下拉菜单
	public final String WIDGET_TYPE_CHECKBOX = "checkbox";//复选框

	/**
	 * Dialog ids for onCreateDialog: 0 builds a date picker and 1 builds a time picker.
	 */
	public final int DATE_TYPE_DATE = 0;
	public final int DATE_TYPE_TIME = 1;
	
	// 内容区,所有Components集合
	private List<View> mWidgetList = new ArrayList<View>();
	/**
	 * One map per form field, with keys ID, NAME, VALUE, RIGHT and TYPE; DocDetailTask replaces
	 * this list with the parsed DOC_JSON.
	 */
	private List<Map<String,String>> mFieldList=new ArrayList<Map<String,String>>();
	private List<FileInfo> mFileList=new ArrayList<FileInfo>();
	
	/**
	 * Current value of each date or time button, keyed by field ID; it is seeded with the field
	 * value, or the current time when that is empty, and is used as the picker's starting value.
	 */
	private HashMap<String,String> mDateMap=new HashMap<String,String>();
	/**
	 * Set to "GONE" by a "file" field whose VALUE is "1"; updateUI reads it to hide the attachment
	 * list.
	 */
	private String  mFileRowViewVisible="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.app_collborate_deal);
		// Must come after setContentView, because it looks up views in the inflated layout.
		initPopMenuBtn();
		activity = this;
		mTaskId=this.getIntent().getStringExtra("taskId");
		mDocId=this.getIntent().getStringExtra("docId");
		mCollborateTitle=this.getIntent().getStringExtra("TEM_TYPE_NAME");
		mCollborateKind=this.getIntent().getStringExtra("docKind");
		mDocTitle=this.getIntent().getStringExtra("docTitle");
		mDocType=this.getIntent().getStringExtra("docType");
		// Without a task id, document id and kind the document cannot be requested, so the screen
		// closes before any network work starts.
		if(StringHelper.isBlank(mTaskId)||StringHelper.isBlank(mDocId)||StringHelper.isBlank(mCollborateKind)){
			this.showToast(activity, "参数传递错误！", Constants.TOAST_TYPE.ALERT, 0);
			finish();
		}else{
			mClient=new CollborateClient();
			op = new ObjectMapper();
			mIsExistDoc="-1";
			initLayout();
			// Loading runs asynchronously, so the form stays empty until onPostExecute calls
			// updateUI.
			new DocDetailTask().execute("");
		}
	}
	//初始化布局
	private void initLayout(){
		TextView tvtitlename= (TextView) findViewById(R.id.common_top_panel_middle_tv);
		tvtitlename.setText(mCollborateTitle);

		mFieldsLayout=(LinearLayout) findViewById(R.id.layout_doc);
		mFilesLayout=(LinearLayout) findViewById(R.id.layout_file_list);
		mCollTopTitleView=(TextView) findViewById(R.id.tvtitle);
		Button ivback = (Button) findViewById(R.id.ivback);
		ivback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();
			}
		});

	}
	//刷新界面
	private void updateUI(){
		// mDocId has been replaced by the server's DOC_ID at this point, so a blank value means
		// the response carried no document id.
		if(StringHelper.isBlank(mDocId)){
			this.showToast(activity, "获取内容出错！", Constants.TOAST_TYPE.ALERT, 0);
			finish();
		}else if("-1".equals(mIsExistDoc)){
			this.showToast(activity, "记录不存在！", Constants.TOAST_TYPE.ALERT, 0);
			finish();
		}else{
			// The form must be built before the file-list check below, because a "file" field only
			// sets mFileRowViewVisible while initDocField runs.
			initDocField();
			mCollTopTitleView.setText(mDocTitle);
			if(mFileList!=null&&mFileList.size()>0){
				List<FileInfo> mfiles = mFileList;
				setFileRowView(mFilesLayout,CollborateViewActivity.this,mfiles,1);
				if(mFileRowViewVisible.equals("GONE")){
					mFilesLayout.setVisibility(View.GONE);
				}else{
					mFilesLayout.setVisibility(View.VISIBLE);
				}
			}
			// The approve, sign, rollback and attach buttons from the shared layout are hidden, so
			// this screen offers no actions on the document.
			View widget=findViewById(R.id.btn_rollback);
			widget.setVisibility(View.GONE);
			View widgetSign=findViewById(R.id.btn_sign);
			widgetSign.setVisibility(View.GONE);
			View widgetAgree=findViewById(R.id.btn_ok);
			widgetAgree.setVisibility(View.GONE);
			widget=findViewById(R.id.btn_attach);
			widget.setVisibility(View.GONE);

			mRightLinearLayout=(LinearLayout)findViewById(R.id.app_doc_right_popupwindow_ll);
			mTopbarLinearLayout=(LinearLayout)findViewById(R.id.layout_toolbar);
			
			// Slides the toolbar up from one full height below its place into position over 400
			// ms; hideaction does the reverse.
			showaction = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF, 0.0f
            );   
			showaction.setDuration(400);  
            hideaction = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 1.0f
            );   
            hideaction.setDuration(400);  
            menushowed = true;
            
            mRightLinearLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(menushowed){
						menushowed=false;
						mRightLinearLayout.setBackgroundResource(R.drawable.app_doc_right_bar_selected);
						// Visibility is changed right after the animation starts, so the view
						// animates and then stays hidden or shown.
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
	//初始化动态内容
	private void initDocField(){
		
		mFieldsLayout=(LinearLayout)findViewById(R.id.layout_doc);
		try {
			
			// LP_FW is shared by every widget added below, so these margins apply to each field
			// row.
			LP_FW.topMargin=10;
			LP_FW.bottomMargin=10;
			// Fields are added in list order; an exception from any field is caught below and
			// skips all fields after it.
			for (Map<String,String> m : mFieldList) {
	            setDynamicWidget(m, this, mFieldsLayout);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 简单跳转方法（动态控制）
	 * */
	public void forClick(View view){
		// Dispatches clicks by view id; only btn_flows leads anywhere, and every other id is
		// ignored.
		switch (view.getId()) {
		
		case R.id.btn_flows:
			viewFlows();
			break;
			
		default:
			break;	
		}
	}
	
	/**
	 * 查看流转意见
	 * */
	private void viewOptions(){
		// Passes the document id, type and handwriting address that DocDetailTask stored, so it is
		// only meaningful after loading has finished.
		intent=new Intent(this,CollborateOptionActivity.class);
		intent.putExtra("docId", mDocId);
		intent.putExtra("docType", mDocType);
		intent.putExtra("handWriteWeb", mHandWriteWeb);
		startActivity(intent);
	}
	/**
	 * 加载流转图
	 * */
	private void viewFlows(){
		// The workflow id and document state come from the server response and are null until the
		// task succeeds.
		intent = new Intent(this, CollborateFlowsActivity.class);
		intent.putExtra("workflowId", mWorkflowId);
		intent.putExtra("documentState", mDocumentState);
		startActivity(intent);
	}
	
	/**
     * 动态添加WIDGET
     *
     */
    void setDynamicWidget(Map<String,String> m, Context context, LinearLayout formLayout){
			// Builds one row for a field description and adds it to formLayout, using RIGHT to
			// choose read-only or hidden and TYPE to choose the widget; each input widget is
			// tagged with the field ID and recorded in mWidgetList.
			String id = m.get("ID");
    		String name = m.get("NAME");
    		String value = m.get("VALUE");
    		String right = m.get("RIGHT");
    		String type = m.get("TYPE");
    		// The flag named visible is true when RIGHT is "HIDDEN", and it hides the widget.
    		boolean readonly =  right.equals("READONLY");//只读 
    		boolean visible = right.equals("HIDDEN");//隐藏
    		//checkbox 类型字段不用加Name
    		if(!type.equals("checkbox")){
	    		TextView nameTv = new TextView(context);
	    		nameTv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	    		nameTv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
	    		nameTv.setTextColor(context.getResources().getColor(R.color.app_doc_title_col));
	    		nameTv.setText(name);
	    		if(visible){
					nameTv.setVisibility(View.GONE);
				}
				// A title field adds only its styled name and ends here.
				if(type.equals(WIDGET_TYPE_TITLE)){
					nameTv.setTextAppearance(CollborateViewActivity.this,R.style.common_edit_title);
					formLayout.addView(nameTv,LP_FW);
					return ;
				}
	    		formLayout.addView(nameTv,LP_FW);
    		}
			// Input and textarea both become an EditText; a textarea gets at least five lines with
			// text at the top, and an input gets a fixed height of 65 pixels.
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
				inputET.setBackgroundResource( R.drawable.common_edittext_change);
				//设置输入框高度
				if(type.equals(WIDGET_TYPE_INPUT))
					inputET.setHeight(65);
				
				if (readonly) {
					inputET.setEnabled(false);
				}
				formLayout.addView(inputET, LP_FW);
				mWidgetList.add(inputET);
			}else if(type.equals(WIDGET_TYPE_SELECT)){
				Spinner sel = new Spinner(context);
				sel.setTag(id);
				
				// Options come from splitting VALUE on commas, so a VALUE of "a,b,c" gives three
				// entries with "a" selected first.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_new_item_sn, value.split(",")) {};
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
				sel.setAdapter(adapter);
				sel.setBackgroundResource( R.drawable.common_edittext_change);
				sel.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Restyles the selected row view at 18 sp with the info color; the cast
						// depends on the item layout being a TextView.
						TextView textView =(TextView)view;
						textView.setTextSize(18);
						textView.setTextColor(context.getResources().getColor(R.color.app_doc_info_col));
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
				formLayout.addView(sel, LP_FW);
				mWidgetList.add(sel);
				
				
			}else if(type.equals(WIDGET_TYPE_CHECKBOX)){
				CheckBox cb = new CheckBox(this);
				cb.setTag(id);
				cb.setText(name);
				
				cb.setEnabled(!readonly);
				cb.setGravity(Gravity.CENTER_VERTICAL);
				cb.setButtonDrawable(R.drawable.common_checkbox_selector);
				cb.setTextColor(getResources().getColor(R.color.black));
				// Only a VALUE of exactly "1" checks the box; any other text leaves it unchecked.
				if(!TextUtils.isEmpty(value) && value.equals("1") ){
					cb.setChecked(true);
				}
				formLayout.addView(cb, LP_FW);
				mWidgetList.add(cb);
				if(visible){
					cb.setVisibility(View.GONE);
				}
			}else if(type.equals(WIDGET_TYPE_DATE) || type.equals(WIDGET_TYPE_DATEH)||type.equals(WIDGET_TYPE_DATEM) || type.equals(WIDGET_TYPE_TIME)){
				Button btn = new Button(context);
				btn.setTag(id);
				// getDateIcon supplies one shared drawable whose bounds are already set, which
				// setCompoundDrawables needs to draw it.
				btn.setCompoundDrawables(null, null, getDateIcon(),null);
				btn.setBackgroundResource( R.drawable.common_edittext_change);
				btn.setMaxHeight((int)getResources().getDimension(R.dimen.edit_height));
				// An empty value leaves the button text blank, while the map still holds the
				// current time so the picker opens at now.
				if (!TextUtils.isEmpty(value)){
					btn.setText(value);
					mDateMap.put(id, value);
				}else{
					mDateMap.put(id, TimeHelper.getCurrentTime());
				}
				// 选择器模式
				final int pickerMode;
				if(type.equals(WIDGET_TYPE_TIME)){
					pickerMode = 1;
				}else if(type.equals(WIDGET_TYPE_DATEH)){
					pickerMode = 2;
				}else if(type.equals(WIDGET_TYPE_DATEM)){
					pickerMode = 3;
				}else{
					pickerMode = 1;
				}
				final Button btn1 = btn;
				final String id1 = id;
				final Context context1 = context;
		        btn.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						
						Calendar c = Calendar.getInstance();
						
						Calendar date = Calendar.getInstance();
						
						// On confirmation the result string updates both the map and the button
						// text, so reopening starts from the last choice.
						DateTimePickerDialog picker = new DateTimePickerDialog(context1 , pickerMode, new DateTimePickerDialog.OnDateTimeSetListener(){
							@Override
							public void onDateSet(String result, int year,
									int month, int day, int hour, int min) {
								mDateMap.put(id1, result);
								btn1.setText(result);
							}
						});
						picker.setDefaultValue(mDateMap.get(id1));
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
			}else if(type.equals("file")){
				if(value.equals("1")){
					mFileRowViewVisible="GONE";
				}else{
					mFileRowViewVisible="";
				}
			}
    }
	/**
	 * Loads the date icon once and reuses it; setBounds gives it its minimum size, which compound
	 * drawables need in order to appear.
	 */
	private Drawable getDateIcon(){
		if(dateIcon == null){
			dateIcon = getResources().getDrawable(R.drawable.meeting_apply_date);
			dateIcon.setBounds(0, 0, dateIcon.getMinimumWidth(), dateIcon.getMinimumHeight());
		}
		return dateIcon;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// The picker starts at now when no calendar exists yet or tmpBtn is empty, and otherwise
		// at the date parsed from tmpBtn's text.
		if (c == null || StringHelper.isBlank(tmpBtn.getText().toString())) {
			c = Calendar.getInstance();
		}else {
			c.setTime(TimeHelper.parseDate(tmpBtn.getText().toString()));
		}
		
		switch (id)
		{
		case 0:
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
					{
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
						{
							String m = "";
							// monthOfYear is zero-based, so values below 9 (months 1 to 9) get a
							// leading zero; for example monthOfYear 2 and dayOfMonth 5 give
							// "-03-05".
							if (monthOfYear < 9)
							{
								m = "0" + (monthOfYear + 1);
							} else
							{
								m = String.valueOf(monthOfYear + 1);
							}
							String d = "";
							if (dayOfMonth < 10)
							{
								d = "0" + dayOfMonth;
							} else
							{
								d = String.valueOf(dayOfMonth);
							}
							// Writes the date as year-MM-dd into tmpBtn, the button whose text
							// also seeds the next dialog.
							tmpBtn.setText(year + "-" + m + "-" + d);	
						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			break;
		case 1:
			dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
					{
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute)
						{
							// Pads hour and minute to two digits, so 9 and 7 become "09:07".
							String h = "";
							if (hourOfDay < 10)
							{
								h = "0" + hourOfDay;
							} else
							{
								h = String.valueOf(hourOfDay);
							}
							String m = "";
							if (minute < 10)
							{
								m = "0" + minute;
							} else
							{
								m = String.valueOf(minute);
							}
							tmpBtn.setText(h + ":" + m);
							c.setTime(TimeHelper.convertToTime2(tmpBtn.getText()+" "+ h + ":" + m));
						}
					}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);
			break;
		default:
			break;
		}
		return dialog;
	}
	/*
	 * 初始化操作按钮
	 */
	private void initPopMenuBtn(){
		// The opinion area opens CollborateOptionActivity on tap; it is wired before the document
		// loads.
		mIdeaDispLayout=(LinearLayout) findViewById(R.id.btn_option);
		ImageView optImage=(ImageView)findViewById(R.id.opt_image);
		mIdeaDispLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				viewOptions();
			}
		});
		
	}
	// PopMenu菜单事件监听
	private OnPopMenuClickListener onMenuClickListener = new OnPopMenuClickListener() {
		// Menu id 1 opens the opinions, and id 2 opens the handwriting view only when
		// VIEW_HAND_WEB was non-empty, otherwise it shows a notice.
		public void onClick(View view, Object view2) {
			PopMenu menu = (PopMenu) view2;
			switch (menu.getId()) {
			case 1:
				viewOptions();
				break;//查看意见
			case 2:
				if(mHandWriteWeb.equals("")){
					showToast(activity, "暂无手写签批信息", Constants.TOAST_TYPE.INFO, 0);
				}else{
					handWriteIdea();
				}
				break;//手写签批
			}
		}
	};
	
	/**
	 * 手写意见
	 * */
	private void handWriteIdea(){
		// Opens the handwriting dialog with the address taken from VIEW_HAND_WEB.
		intent=new Intent(this,ColIdeaDialogActivity.class);
		intent.putExtra("handWriteWeb", mHandWriteWeb);
		startActivity(intent);
	}
	
	// 加载公文详情
	private class DocDetailTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Error text shown by onPostExecute when loading fails: the server message, a default when
		 * there is no response, or the exception message.
		 */
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.show(CollborateViewActivity.this, "",
					"数据加载中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			try {
				// Runs on a background thread, so this method only writes fields; every view
				// change waits for onPostExecute on the UI thread.
				resInfo = mClient.getView(mTaskId, mDocId, mDocType);
				// A success code of 0 is the only case that parses the document and returns true.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					mDocJson=resInfo.getString("DOC_JSON");
					// Jackson turns the JSON array into a list of maps, which setDynamicWidget
					// later reads by the ID, NAME, VALUE, RIGHT and TYPE keys.
					List ls = op.readValue(mDocJson, List.class);
					mFieldList=ls;
					mDocId = resInfo.getString("DOC_ID");
					mWorkflowId=resInfo.getString("WORKFLOW_ID");
					mDocumentState=resInfo.getString("DOCUMENT_STATE");
					mIsExistDoc=resInfo.getString("IS_EXIST_DOC");
					mHandWriteWeb=resInfo.getString("VIEW_HAND_WEB");
					List<Map<String,String>> flist = resInfo.getList("DOC_FILE");
					
					if(flist!=null&&flist.size()>0){
						
						// Each DOC_FILE entry becomes a FileInfo appended to mFileList, which is
						// not cleared first, so running the task again would add the files twice.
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
					return true;
				} else {
					msg = resInfo != null ? resInfo.getMsg() : "获取内容出错！";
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
				// On success updateUI builds the screen; on failure the message is shown and the
				// activity closes.
				if (result) {
					updateUI();
				} else {
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
					finish();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				showToast(activity, ex.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
				finish();
			} finally {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}

	}
	
}
