/*
 * Collects and submits a new notice: publish type, target range, optional custom recipients, SMS
 * and message flags, title, body and attachments, which NoticeClient posts in a background task.
 * Publish types come from Cache.publishableType when it already holds entries; otherwise
 * InitParasAsy fetches them, flattens parent and child types, stores them back in Cache and hands
 * them to setDefault. Custom recipients are exchanged with a contact-selection activity through
 * the shared maps Cache.conUnitSel and Cache.conPersonSel, passed through copyMapData, and turned
 * into comma-joined userId and names strings. Attachments are uploaded by another activity and
 * shown as rows in filesLayout, with separator views between rows. If a failed submit reports lost
 * rights, the cached types are cleared and InitParasAsy runs again.
 */
package com.bribetor.androidnma.activitypl.notice;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.activitypl.file.FileUploadActivity;
import com.bribetor.androidnma.client.FileClient;
import com.bribetor.androidnma.client.NoticeClient;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.androidnma.domain.NoticePublicType;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.crouton.Style;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants.TOAST_TYPE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class NoticeAddActivity extends BaseActivity {

	private EditText title,publishTypeEditText, content,noticeRangeView;
	private RadioButton  noSmsRadioButton,smsRadioButton;
	private ArrayAdapter<NoticePublicType> adapter;
	private RelativeLayout defineView,smsRL;
	private TextView fileView,fileNameTv;
	private ImageButton publishTypeImageButton,noticeRangeBtn,defineBtn;
	private EditText defineText;
	private Button backButton,btnOk;
	private LinearLayout filesLayout,mAttachLL;
	/**
	 * The order matters: position 0 maps to range code "2", position 1 to "1", and position 2 to
	 * "3" (custom). Code elsewhere calls setSelection(2) to mean the custom range.
	 */
	private final String[] range_type = {"本单位", "本部门","自定义"};
	private Spinner publishTypeSpinner,rangeSpinner;
	private List<FileInfo> fileList = new ArrayList<FileInfo>();
	private ImageView fileIconImageView,fileDeleteBtn;
	/**
	 * These must match the literal case labels 0 and 111 in onActivityResult.
	 */
	private int REQUEST_CODE_FILE = 111,REQUEST_CODE_USER = 0;
	private String noticeType;
	/**
	 * noticeRange codes are "1" for 本部门, "2" for 本单位 and "3" for 自定义, as set by the range spinner
	 * listener. userId and names hold the comma-joined ids and display names of custom recipients.
	 * Submit refuses range "3" while userId is empty.
	 */
	private String noticeRange = "1",objectId = "",publishTypeName,titleName,noticeTitle,noticeContent,names = "",userId = "",publishRelation,count,publishTypeId;
	private CheckBox isSmsCheckBox,isMessageCheckBox;
	private ScrollView scrollView;
	/**
	 * Counts the views added to filesLayout, both file rows and separators, and supplies each
	 * view's tag. removeAttach decrements it once for each view it removes.
	 */
	private int pos = 0;
	/**
	 * Array backing the publish-type spinner. When InitParasAsy fills it, slot 0 is a placeholder
	 * with an empty id, which the submit check rejects.
	 */
	private NoticePublicType[] type;
	/**
	 * This screen's copies of the unit and person selections. Each is keyed by org id and maps to
	 * an insertion-ordered map of contacts.
	 */
	private Map<String,LinkedHashMap<String,Contact>> conUnitSel = new HashMap<String,LinkedHashMap<String,Contact>>();
	private Map<String,LinkedHashMap<String,Contact>> conPerSel = new HashMap<String,LinkedHashMap<String,Contact>>();
	/**
	 * smsString switches between "00A" when the SMS box is checked and "00B" when it is not, and
	 * isMessgaeSend between "1" and "0". Both are sent to noticeAdd unchanged.
	 */
	private String smsString = "00A",isMessgaeSend = "1";
	private NoticeClient client;
	private ResponseObject initParamInfo,subMitInfo;
	/**
	 * True while the selected type has relation "1". The contact screen then opens with the
	 * bIfChooseMutiUnit and bIflocalunit extras. Switching away from such a type clears the custom
	 * recipients.
	 */
	private boolean bIfRelativeNotice = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_add);
		activity = this;
		
		// NOTICETYPE is a type id to preselect. TITLENAME is only used in the toast shown when
		// that type is not publishable.
		noticeType = getIntent().getStringExtra("NOTICETYPE");
		titleName =  getIntent().getStringExtra("TITLENAME");
		count =  getIntent().getStringExtra("COUNT");
		// Must run before setDefault or InitParasAsy, because both use the views found here.
		initView();
		client = new NoticeClient();
		// -1 is stored by InitParasAsy when no publishable type was found, so later openings close
		// at once without a network call.
		if(Cache.hasPublicRight == -1){
			showToast(activity, "您没有公告发布权限!", TOAST_TYPE.INFO, 0);
			finish();
		}else if(Cache.publishableType == null || Cache.publishableType.length < 1){
			// The cache is empty, so the types are fetched. setDefault is then called from
			// InitParasAsy.onPostExecute instead of here.
			new InitParasAsy().execute("");
		}else {
			int tmpPos = 0;
			boolean bIfHasPower = false;
			
			// Finds the index of the requested type. If it is absent, bIfHasPower stays false and
			// tmpPos stays 0, which makes setDefault select the first item and warn when titleName
			// was given.
			if(noticeType != null){
				for(int i = 0;i < Cache.publishableType.length;i++){
					NoticePublicType npt = Cache.publishableType[i];
					if(npt.getId().equals(noticeType)){
						publishTypeId = noticeType;
						tmpPos = i;
						bIfHasPower = true;
						break;
					}
				}
			} 
			
			// The spinner gets new NoticePublicType objects built from the cached fields, not the
			// cache entries themselves.
			type = new NoticePublicType[Cache.publishableType.length];
			for(int i = 0;i < Cache.publishableType.length;i++){
				NoticePublicType n = new NoticePublicType(Cache.publishableType[i].getId(), Cache.publishableType[i].getTypeName(), Cache.publishableType[i].getRelation(), Cache.publishableType[i].getPowerUpload());
				type[i] = n;
			}
			setDefault(bIfHasPower,tmpPos,type);
		}
		// filesLayout is registered for a context menu in initView, so this tap opens the
		// upload-source menu.
		findViewById(R.id.notice_add_txt).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						filesLayout.performLongClick();
					}
				});
	}
	
	private void initView() {
		try{
			initCommonTopBar("公告发布");
			commonTopOptBtn.setVisibility(View.GONE);
			commonTopBackBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// back() returns true when it has shown a discard dialog. Only when no dialog
					// was shown does the screen finish here.
					if(!back()){
						finish();
					}
				}
			});
			
			publishTypeEditText = (EditText) findViewById(R.id.notice_publish_type_ed);
			publishTypeSpinner = (Spinner) findViewById(R.id.notice_publish_type);
			// The edit text only displays the chosen type. Both it and the image button just open
			// the spinner's dropdown.
			publishTypeEditText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					publishTypeSpinner.performClick();
				}
			});
			publishTypeImageButton = (ImageButton) findViewById(R.id.notice_publish_type_btn);
			publishTypeImageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					publishTypeSpinner.performClick();
				}
			});
			publishTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					try {
						NoticePublicType npt = (NoticePublicType)publishTypeSpinner.getSelectedItem();
						publishTypeId = npt.getId();
						if (npt.getPowerUpload().equals("1")) {
							fileView.setVisibility(RelativeLayout.VISIBLE);
						} else {
							fileView.setVisibility(RelativeLayout.INVISIBLE);
						}
						if(npt.getRelation().equals("1")){
							defineView.setVisibility(View.VISIBLE);
							noticeRange = "3";
							noticeRangeView.setText("自定义");
							
							bIfRelativeNotice = true;//关联单位发布公告类型
							
							defineText.setText("");
							userId = "";
							names = "";
							conUnitSel.clear();
							conPerSel.clear();
							
							// The local maps are passed through copyMapData with the shared Cache
							// maps before the selection screen starts; onActivityResult calls it
							// again after the screen returns.
							copyMapData(conUnitSel,Cache.conUnitSel,false);
							copyMapData(conPerSel,Cache.conPersonSel,false);
							
							intent = new Intent(activity, ConDeptSelActivity.class);
							if(bIfRelativeNotice){
								intent.putExtra("bIfChooseMutiUnit", true);
								intent.putExtra("bIflocalunit", true);
							}
							activity.startActivityForResult(intent,REQUEST_CODE_USER);
						}else{
						    // Moving from a relation type to an ordinary type clears the
						    // recipients and resets the range to 本单位 ("2", spinner position 0).
						    // Moving between two ordinary types leaves the range untouched.
						    if(bIfRelativeNotice){
						    	defineText.setText("");
								userId = "";
								names = "";
								conUnitSel.clear();
								conPerSel.clear();
						    	defineView.setVisibility(View.GONE);
								noticeRange = "2";
								noticeRangeView.setText("本单位");
								rangeSpinner.setSelection(0);
						    }
						    
							bIfRelativeNotice = false;
						}
						// The range listeners and click handlers read publishRelation, so it must
						// be updated on every type change.
						publishTypeName = npt.getTypeName();
						publishRelation = npt.getRelation();
						publishTypeEditText.setText(npt.toString());
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
			});
			title = (EditText) findViewById(R.id.meeting_apply_proposer);
			
			defineView = (RelativeLayout) findViewById(R.id.notice_range_defin_view);
			defineText =  (EditText) findViewById(R.id.notice_range_defin_text);
			defineText.setCursorVisible(false);
			// With TYPE_NULL and no cursor the field accepts no typing. It only acts as a tap
			// target that opens contact selection.
			defineText.setInputType(InputType.TYPE_NULL);
			defineText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					copyMapData(conUnitSel,Cache.conUnitSel,false);
					copyMapData(conPerSel,Cache.conPersonSel,false);
					intent = new Intent(activity, ConDeptSelActivity.class);
					if(bIfRelativeNotice){//如果单位被关联单位
						intent.putExtra("bIfChooseMutiUnit", true);
						intent.putExtra("bIflocalunit", true);
					}
					activity.startActivityForResult(intent,REQUEST_CODE_USER);
				}
			});
			
			smsRL = (RelativeLayout) findViewById(R.id.sms_add_splited_state_ll);
			isSmsCheckBox = (CheckBox)findViewById(R.id.notice_add_send_sms);
			isMessageCheckBox = (CheckBox)findViewById(R.id.notice_add_send_message);
			isSmsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						smsString = "00A";
					}else{
						smsString = "00B";
					}
				}
			});
			isMessageCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						isMessgaeSend = "1";
					}else{
						isMessgaeSend = "0";
					}
				}
			});
			
			content = (EditText) findViewById(R.id.meeting_apply_contains);
			fileView = (TextView) findViewById(R.id.notice_add_txt);
			noticeRangeView = (EditText) findViewById(R.id.notice_range_view);
			noticeRangeView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// For relation types, the custom entry (position 2) is selected before the
					// dropdown opens.
					if(publishRelation.equals("1")){
						rangeSpinner.setSelection(2,true);
					}
					rangeSpinner.performClick();
				}
			});
			rangeSpinner = (Spinner) findViewById(R.id.notice_range_spinner);
			noticeRangeBtn = (ImageButton) findViewById(R.id.notice_range_btn);
			noticeRangeBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(publishRelation.equals("1")){
						rangeSpinner.setSelection(2,true);
					}
					rangeSpinner.performClick();
				}
			});
			@SuppressWarnings("rawtypes")
			ArrayAdapter rangeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,range_type) {};
			rangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			rangeSpinner.setAdapter(rangeAdapter);
			rangeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// Maps the chosen label to a range code. For 本部门 or 本单位, a type whose shown
					// text is 关联单位公告 with relation "1" is refused with a toast, and noticeRange
					// keeps its previous value. Any other label is the custom range: it sets "3"
					// and launches contact selection.
					String rangType = (String) arg0.getItemAtPosition(arg2);
					String s = publishTypeEditText.getText().toString();
					if (rangType.equals("本部门")) {
						if(s.equals("关联单位公告") && publishRelation.equals("1")){
							showToast(activity,"关联单位公告只能选择自定义范围!",TOAST_TYPE.INFO, 0);
						}else{
							defineView.setVisibility(View.GONE);
							noticeRange = "1";
							noticeRangeView.setText("本部门");
						}
					} else if (rangType.equals("本单位")) {
						if(s.equals("关联单位公告") && publishRelation.equals("1")){
							showToast(activity,"关联单位公告只能选择自定义范围!",TOAST_TYPE.INFO, 0);
						}else{
							defineView.setVisibility(View.GONE);
							noticeRange = "2";
							noticeRangeView.setText("本单位");
						}
					} else {
						defineView.setVisibility(View.VISIBLE);
						noticeRange = "3";
						noticeRangeView.setText("自定义");
						copyMapData(conUnitSel,Cache.conUnitSel,false);
						copyMapData(conPerSel,Cache.conPersonSel,false);
						intent = new Intent(activity, ConDeptSelActivity.class);
						if(bIfRelativeNotice){
							intent.putExtra("bIfChooseMutiUnit", true);
							intent.putExtra("bIflocalunit", true);
						}
						activity.startActivityForResult(intent, REQUEST_CODE_USER);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					// With nothing selected the range falls back to "1" (本部门).
					noticeRange = "1";
					noticeRangeView.setText("本部门");
				}
			});
			
			filesLayout = (LinearLayout) findViewById(R.id.file_contains);
			mAttachLL = (LinearLayout) findViewById(R.id.attach_ll);
			// A long press on filesLayout, or the label's performLongClick, now shows the menu
			// built in onCreateContextMenu.
			registerForContextMenu(filesLayout);
			defineBtn = (ImageButton) findViewById(R.id.notice_range_defin_btn);
			defineBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					defineText.performClick();
				}
			});
			
			btnOk = (Button) findViewById(R.id.notice_submit);
			btnOk.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Checks run in a fixed order: empty title, empty type id, '<' in the title,
					// custom range with no recipients, empty body, then '>' in the title. Only the
					// first failure is reported, as a crouton shown for 1000 under the offending
					// field.
					noticeTitle = title.getText().toString();
					noticeContent = content.getText().toString();
					
					if(noticeTitle.equals("")) {
						content.requestFocus();
						title.requestFocus();
						showCrouton(createCrouton(activity,"公告标题不能为空!", Style.ALERT,R.id.meeting_apply_proposer_fl), 1000);
					}else if(publishTypeId.equals("")){
						publishTypeEditText.requestFocus();
						showCrouton(createCrouton(activity,"请选择发布类型", Style.ALERT,R.id.notice_publish_type_ed_fl), 1000);
					}else if(noticeTitle.indexOf("<")>=0){   //标题中不允许出现尖括号
						content.requestFocus();
						title.requestFocus();
						// Selects the first '<' so the user sees it. For the title "a<b" the
						// selection runs from index 1 to 2.
						title.setSelection(noticeTitle.indexOf("<"), noticeTitle.indexOf("<")+1);
						showCrouton(createCrouton(activity,"请不要输入特殊字符", Style.ALERT,R.id.meeting_apply_proposer_fl), 1000);
					}else if(noticeRange.equals("3") && userId.equals("")) {
						defineText.requestFocus();
						showCrouton(createCrouton(activity,"自定义范围不能为空", Style.ALERT,R.id.notice_range_defin_text_fl), 1000);
					}else if(noticeContent.equals("")) {
						title.requestFocus();
						content.requestFocus();
						showCrouton(createCrouton(activity,"公告内容不能为空", Style.ALERT,R.id.meeting_apply_contains_fl), 1000);
					}else if(noticeTitle.indexOf(">")>=0){
						content.requestFocus();
						title.requestFocus();
						title.setSelection(noticeTitle.indexOf(">"), noticeTitle.indexOf(">")+1);
						showCrouton(createCrouton(activity,"请不要输入特殊字符", Style.ALERT,R.id.meeting_apply_proposer_fl), 1000);
					}else {
						// When the chosen type hides the attachment label, objectId is cleared, so
						// an empty objectId is submitted even if files were uploaded under an
						// earlier type.
						if(fileView.getVisibility() == View.INVISIBLE)
							objectId="";
						new SumbitAsy().execute("");
					}
				}
			});
			scrollView = (ScrollView) findViewById(R.id.notice_add_scroll_view);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void setDefault(boolean bIfHasPower,int tmpPos,NoticePublicType []data){
		// Rebinds the publish-type spinner to the given array on every call. The type listener
		// then fires for whatever item ends up selected.
		adapter = new ArrayAdapter<NoticePublicType>(this, android.R.layout.simple_spinner_item,data);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		publishTypeSpinner.setAdapter(adapter);

		Iterator<Entry<String,LinkedHashMap<String,Contact>>> iter1;
		Entry<String,LinkedHashMap<String,Contact>> entry2;
		
		// For every contact in the shared unit selection, getUserIdAndNameByDeptId is called with
		// the org id and the contact's dept code before the maps are copied.
		if(!Cache.conUnitSel.isEmpty()){
			iter1 = Cache.conUnitSel.entrySet().iterator();
			while(iter1.hasNext()){
				String orgId;
				entry2 = iter1.next();
				orgId = entry2.getKey();
				for(Map.Entry<String, Contact> cc:entry2.getValue().entrySet()){
					getUserIdAndNameByDeptId(orgId,cc.getValue().getDeptCode());
				}
			}
		}
		copyMapData(Cache.conUnitSel,conUnitSel,true);
		copyMapData(Cache.conPersonSel,conPerSel,true);
		
		String id="",name="";
		StringBuilder sId = new StringBuilder("");
		StringBuilder sName = new StringBuilder("");
		// Restores earlier person selections. Ids are the inner map keys and names are dept names,
		// each followed by a comma: keys "a" and "b" give "a,b,". The range is then forced to
		// custom at spinner position 2.
		if(!conPerSel.isEmpty()) {
			iter1 = conPerSel.entrySet().iterator();
			userId = "";
			names = "";
			while(iter1.hasNext()) {
				entry2 = iter1.next();
				for(Map.Entry<String, Contact> cc:entry2.getValue().entrySet()){
					id = cc.getKey();
					name = cc.getValue().getDeptName();
					sId.append(id).append(",");
					sName.append(name).append(",");
				}
			}
			
			userId = sId.toString();
			names = sName.toString();
			defineText.setText(names);
			
			defineView.setVisibility(View.VISIBLE);
			noticeRange = "3";
			noticeRangeView.setText("自定义");
			rangeSpinner.setSelection(2);
			
			// Reads whichever item the spinner holds at this point, since this branch makes no
			// explicit selection.
			publishTypeName = ((NoticePublicType)publishTypeSpinner.getSelectedItem()).getTypeName();
			publishRelation = ((NoticePublicType)publishTypeSpinner.getSelectedItem()).getRelation();
		}else{
			// A caller asked for a titled type the user cannot publish, so the first item is
			// selected and a warning names the type.
			if(titleName != null && !bIfHasPower){
				publishTypeSpinner.setSelection(0,true);
				showToast(activity, "您没有发布“"+titleName+"”的权限，请您选择其他发布类型!", TOAST_TYPE.INFO, 0);
			}else{
				publishTypeSpinner.setSelection(tmpPos,true);
			}
			// These are reset here. onItemSelected fills them again when the selection is
			// delivered.
			publishTypeName = "";
		    publishRelation = "";
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Iterator<Entry<String,LinkedHashMap<String,Contact>>> iter1;
		Entry<String,LinkedHashMap<String,Contact>> entry2;
		switch (requestCode) {
			case 0:
				// Contact selection result. When the result is not RESULT_OK, userId and names
				// keep their previous values.
				if(resultCode == RESULT_OK) {
					if(!Cache.conUnitSel.isEmpty()){
						iter1 = Cache.conUnitSel.entrySet().iterator();
						while(iter1.hasNext()){
							String orgId;
							entry2 = iter1.next();
							orgId = entry2.getKey();
							for(Map.Entry<String, Contact> cc:entry2.getValue().entrySet()){
								getUserIdAndNameByDeptId(orgId,cc.getValue().getDeptCode());
							}
						}
					}
					
					copyMapData(Cache.conUnitSel,conUnitSel,true);
					copyMapData(Cache.conPersonSel,conPerSel,true);
					
					if(!conPerSel.isEmpty()) {
						iter1 = conPerSel.entrySet().iterator();
						StringBuffer ids = new StringBuffer();
						StringBuffer users = new StringBuffer();
						while(iter1.hasNext()) {
							String orgId;
							entry2 = iter1.next();
							orgId = entry2.getKey();
							for(Map.Entry<String, Contact> cc:entry2.getValue().entrySet()){
								// Contacts of the own org add their bare dept id and name.
								// Contacts of other orgs add "ACCOUNTUSER_" plus the dept id, and
								// a name prefixed with the org name in 【】 brackets. A local dept
								// d1 "Sales" and a dept d2 "HR" in another org X give userId
								// "d1,ACCOUNTUSER_d2" and names "Sales,【X】HR" once trimmed.
								if(orgId.equals(Cache.ORG_ID)){//本单位的传deptId
									ids.append(cc.getValue().getDeptId()).append(",");
									users.append(cc.getValue().getDeptName()).append(",");
								}else{//关联单位的传ACCOUNTUSER_deptId
									ids.append("ACCOUNTUSER_").append(cc.getValue().getDeptId()).append(",");
									users.append("【"+getOrgNameByDeptId(orgId)+"】").append(cc.getValue().getDeptName()).append(",");
								}
							}
						}
						userId = ids.toString();
						names = users.toString();
						// Drops the trailing comma that the loop leaves after the last entry.
						names = names.substring(0,names.length()-1);
						userId = userId.substring(0,userId.length()-1);
						defineText.setText(names);
					}else{
						// No person selections left, so the custom recipients are cleared.
						names = "";
						defineText.setText("");
						userId = "";
					}
					
				}
				break;
			case 111:
				if(resultCode == RESULT_OK) {
					// The returned objectId is kept and passed into the next FileUploadActivity
					// launch. Each FileInfo is added to fileList and shown as a row.
					objectId = data.getStringExtra("objectId");
					FileInfo file = (FileInfo) data.getSerializableExtra("fileInfo");
					fileList.add(file);
					loadAttach(file);
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The first three items all start an upload in onContextItemSelected. Their item id is
		// passed on as operType.
		menu.add(0,Menu.FIRST,1,"手机拍照");
		menu.add(0,Menu.FIRST+1,1,"本机相册");
		menu.add(0,Menu.FIRST+2,2,"选择本地文件");
		menu.add(0,Menu.FIRST+3,3,"取消");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case Menu.FIRST:
			case Menu.FIRST+1:
			case Menu.FIRST+2:
				intent = new Intent(activity,FileUploadActivity.class);
				intent.putExtra("operType", item.getItemId());
				intent.putExtra("objectId", objectId);
				intent.putExtra("uploadType", 1);
				intent.putExtra("appCode", "1100");
				startActivityForResult(intent, REQUEST_CODE_FILE);
			break;
			// The cancel item does nothing beyond letting the menu close.
			case Menu.FIRST+3:
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	private void loadAttach(FileInfo file){
		try{
			// Every row except the first gets a separator placed before it, so children alternate
			// row, separator, row. For the second file the separator gets tag "1" and the row gets
			// tag "2".
			if(filesLayout.getChildCount() > 0){//分隔视图
				View view2 = new View(this);
				LP_FW_1_H.setMargins(0, 5, 0, 5);
				view2.setTag(""+(pos++));
				filesLayout.addView(view2, LP_FW_1_H);
			}
			
			LinearLayout view = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.list_item_file_edit, null);
			fileIconImageView = (ImageView)view.findViewById(R.id.iv_icon);
			String fileName = file.getFileName();
			// The icon is chosen from the extension including its dot, such as ".pdf". A name with
			// no dot passes an empty extension.
			fileIconImageView.setBackgroundResource(AndroidHelper.getTypePic(fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf(".")) : ""));
			fileNameTv = (TextView) view.findViewById(R.id.tv_title);
			fileDeleteBtn = (ImageView)view.findViewById(R.id.iv_delete);
			// The file size is shown after the name in a colored font through Html.fromHtml.
			String displayName = file.getFileName()+" "+"<"+"font color='#245ebe'"+">"+"("+file.getFileSize()+")"+"</span>";
			fileNameTv.setText(Html.fromHtml(displayName));
			// The delete button carries its FileInfo as its tag, so confirmDelete knows which file
			// to remove.
			fileDeleteBtn.setTag(file);
			fileDeleteBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete(v);
				}

			});
			view.setTag(""+(pos++));
			filesLayout.addView(view,LP_FW);
			filesLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.attach_ll).setVisibility(View.VISIBLE);
			
			// Scrolls to the new row's on-screen position.
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			scrollView.scrollTo(location[0], location[1]);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void confirmDelete(final View v){
		// Deletes only after confirmation. The dialog is dismissed as soon as the background task
		// starts, not when it ends.
		final FileInfo file = (FileInfo) v.getTag();
		final AlertDialog dialog = new AlertDialog(activity);
		dialog.setTitle("提示").setMsg("您确定要删除该文件("+file.getFileName().toString()+")吗？").setLeftBtnText("确定").setRightBtnText("取消").setLeftBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AsyncTask<String, Integer, Exception>() {
					@Override
					protected Exception doInBackground(String... params) {
						try {
							// resInfo is a field of the base class. It is written in the
							// background and read in onPostExecute.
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
								// Rethrowing sends network failures into the same catch, which
								// shows a failure toast with the exception message.
								throw error;
							}
							// Success code 0 removes the row and the list entry. Any other code
							// shows the server's message.
							if(resInfo!= null && resInfo.getSuccess() == 0){
								removeAttach(file,v);
								showToast(activity,"删除附件成功!", TOAST_TYPE.INFO, 0);
							}else{
								showToast(activity,resInfo.getMsg(), TOAST_TYPE.ALERT, 0);
							}
						} catch (Exception e) {
							e.printStackTrace();
							showToast(activity,"删除附件失败!" + e.getMessage(), TOAST_TYPE.INFO, 0);
						}
					}
				}.execute("");
				dialog.dismiss();
			}
		}).setRightBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private void removeAttach(FileInfo file,View view){
		try{
			if(filesLayout.getChildCount() > 1){
				// p is the index of the row holding the delete button. The separator before it (p-1)
				// is removed, or for the first row (p 0) the separator after it (index 1). This
				// only happens when more than one child exists, so a lone row has no separator to
				// remove.
				int p = filesLayout.indexOfChild((View)view.getParent());
				filesLayout.removeView(filesLayout.getChildAt(p > 0 ? p-1 : 1));
				pos--;
			}
			
			// Removes the file from the attachment list. When the last file goes, objectId is
			// cleared and the attachment area hidden, so the next upload starts with an empty
			// objectId.
			if(null!=fileList && fileList.size()>0){
				fileList.remove(file);
			}
			
			if(null!=fileList && fileList.size()==0){
				objectId="";
				filesLayout.setVisibility(View.GONE);
				mAttachLL.setVisibility(View.GONE);
			}
			
			// The row is removed after its separator. The index p was computed while both were
			// still present.
			filesLayout.removeView((View)view.getParent());
			pos--;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
// 获取公告发布类型的异步类
	private class InitParasAsy extends AsyncTask<String, Integer, Boolean> {
		/**
		 * The progress dialog shown here is dismissed in onPostExecute's finally block.
		 */
		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(NoticeAddActivity.this, "","正在获取公告类型,请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// An exception makes the task return false, which leads to an error toast and
				// finish.
				initParamInfo = client.getNoticeType();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				super.onPostExecute(result);
				if (result) {
					if (null != initParamInfo && initParamInfo.getSuccess()==0) {
						
						// TALK_LIST holds top-level types. TALK_SUB maps a parent TALK_TYPE_ID to
						// its child types. Nothing else happens when TALK_LIST is null or empty.
						List<Map<String, String>> ls = initParamInfo.getList("TALK_LIST");
						Map<String, List<Map<String, String>>> map = (Map<String, List<Map<String, String>>>)initParamInfo.getData().get("TALK_SUB");
						
						if(null != ls && ls.size() >0){
							int k=0;
							int num=0;
							// num adds up the sizes of all child lists, so tmp can hold every
							// parent and child. Only entries with NEED_SEND_INFO "1" are stored,
							// packed from index 0 by k. With 3 parents and child lists of 2 and 1,
							// tmp has length 6; if 4 qualify, slots 4 and 5 stay null.
							Iterator<Entry<String,List<Map<String,String>>>> iter1 = map.entrySet().iterator();
							while(iter1.hasNext()){
								Entry<String,List<Map<String,String>>> entry2 = iter1.next();
								List<Map<String,String>> ll = entry2.getValue();
								if(null != ll && ll.size() > 0){
									num = num + ll.size();
								}
							}
							NoticePublicType []tmp = new NoticePublicType[ls.size() + num];
							int count = 0;
							
							for(int i=0;i<ls.size();i++){
								Map<String,String> t = ls.get(i);
								String power;
								power = t.get("NEED_SEND_INFO");
								String is_relation = t.get("IS_RELATION");
								
								if(power.equals("1")){
									String type_id =t.get("TALK_TYPE_ID");
									String type_name =t.get("TALK_TYPE_NAME");
									String type_power =t.get("NEED_ATTACH");
									tmp[k++] = new NoticePublicType(type_id, type_name, is_relation, type_power);
								}
								
								// Children follow their parent in order and inherit the parent's
								// IS_RELATION but keep their own NEED_ATTACH. Children are added
								// even when the parent itself is not publishable.
								if(null != map.get(ls.get(i).get("TALK_TYPE_ID"))){
									List<Map<String,String>> l1 = map.get(ls.get(i).get("TALK_TYPE_ID"));
									
									 for(Map<String,String> m : l1){
										power= m.get("NEED_SEND_INFO");
										if(power.equals("1")){
											String type_id =m.get("TALK_TYPE_ID");
											String type_name =m.get("TALK_TYPE_NAME");
											String type_power =m.get("NEED_ATTACH");
											tmp[k++] = new NoticePublicType(type_id, type_name, is_relation, type_power);
										}
									 }
								}
							}
							
							if(k > 0){
								Boolean bIfHasPower = false;
								int tmpPos = 0;
								// Because tmp is packed, the number of non-null entries equals k.
								// type gets a placeholder at slot 0, so each matched position is
								// i+1.
								for(NoticePublicType type : tmp){
									if(null != type){
										count++;
									}
								}
								type = new NoticePublicType[count+1];
								NoticePublicType npt = new NoticePublicType("","请选择发布类型", "","");
								type[0] = npt;
								for(int i=0;i<count;i++){
									type[i+1] = tmp[i];
									
									if(noticeType != null && !bIfHasPower && type[i+1].getId().equals(noticeType)){
										bIfHasPower = true;
										publishTypeId = type[i+1].getId();
										tmpPos = i+1;
									}
								}
								
								// Copies are stored in Cache so that later openings take
								// onCreate's cached branch, whose positions include this same
								// placeholder.
								Cache.publishableType = new NoticePublicType[type.length];
								for(int i = 0;i < type.length;i++){
									NoticePublicType n = new NoticePublicType(type[i].getId(), type[i].getTypeName(), type[i].getRelation(), type[i].getPowerUpload());
									Cache.publishableType[i] = n;
								}
								
								// 1 marks that at least one publishable type was fetched.
								Cache.hasPublicRight = 1;
								setDefault(bIfHasPower,tmpPos,type);
							}else{
								showToast(activity, "您没有公告发布权限!", TOAST_TYPE.INFO, 0);
								finish();
								// -1 makes onCreate close at once on later openings, without
								// fetching again.
								Cache.hasPublicRight = -1;
							}
						}
					} else {
						showToast(activity, "获取公告类型出错!", TOAST_TYPE.ALERT, 0);
						finish();
					}
				}else{
					showToast(activity, "获取公告类型出错", TOAST_TYPE.INFO, 0);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != progressDialog)	progressDialog.dismiss();
			}
		}
	}
	
// 发布公告异步类
	private class SumbitAsy extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Set when the server reports lost rights. The finally block checks it after dismissing
		 * the dialog and then fetches the types again.
		 */
		private boolean bIfGainPublishRightAgain = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.show(activity, "", "正在提交公告，请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Submits the fields captured by the OK handler. The first and eighth arguments
				// are always empty strings.
				subMitInfo = client.noticeAdd("", noticeTitle, publishTypeId, noticeRange, userId, names, smsString, "", noticeContent, objectId,isMessgaeSend);				
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					// On success, an unread-refresh broadcast carries num 1 and the type id, the
					// caller receives RESULT_OK with typeId, the screen finishes, and a second
					// refresh broadcast follows.
					if (null != subMitInfo && subMitInfo.getSuccess() == 0) {
						showToast(activity, "发布公告成功!", TOAST_TYPE.INFO, 0);
						Intent intent1=new Intent("com.bribetor.REFRESH_TYPE_UNREAD");
						intent1.putExtra("num", 1);
						intent1.putExtra("typeId", publishTypeId);
						sendBroadcast(intent1);
						intent = new Intent();
						intent.putExtra("typeId", publishTypeId);
						setResult(RESULT_OK,intent);
						activity.finish();
						
						sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));
					} else {
						String info = subMitInfo.getMsg();
						// A message starting with 不具备 is treated as a rights change. The cached
						// types are dropped, hasPublicRight is set to 0, and the appended note
						// tells the user the rights will be fetched again.
						if(info.startsWith("不具备")){//如果权限变更
							Cache.publishableType = null;
							Cache.hasPublicRight = 0;
							info += "将重新获取公告发布权限!";
							bIfGainPublishRightAgain = true;
						}
						showToast(activity,info, TOAST_TYPE.INFO, 0);
					}
				}else{
					showToast(activity, "发布公告出错!", TOAST_TYPE.ALERT, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != progressDialog) progressDialog.dismiss();
				if(bIfGainPublishRightAgain){//如果权限变更则重新获取发布公告权限
					new InitParasAsy().execute("");
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Same rule as the top-bar back button: finish only when back() showed no dialog.
		if(!back()){
			finish();
		}
	}
	
	private boolean back(){
		boolean bIfChange = false;
		// Unsaved input means a non-blank title or body, or a custom range with recipients. Then a
		// confirm dialog is shown and true is returned. Confirming replaces Cache.conUnitSel with
		// an empty map and finishes.
		if((!title.getText().toString().trim().equals("") || !content.getText().toString().trim().equals("") || (noticeRange.equals("3") && !userId.equals("")))){
			final AlertDialog dialog = new AlertDialog(activity);
			dialog.setTitle("提示").setMsg("离开后您填写的数据将会丢弃，您确定要离开吗?").setLeftBtnText("确定").setRightBtnText("取消").setLeftBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Cache.conUnitSel = new HashMap<String,LinkedHashMap<String,Contact>>();
					dialog.dismiss();
					finish();
				}
			}).setRightBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			bIfChange = true;
		}else{
			// With no input, Cache.conUnitSel is replaced with an empty map at once and false is
			// returned, so the caller finishes.
			Cache.conUnitSel = new HashMap<String,LinkedHashMap<String,Contact>>();
		}
		return bIfChange;
	}
}
