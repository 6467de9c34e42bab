/*
 * Runs the bulk SMS screen: it gathers recipient numbers from typed entry, the unit directory or
 * the phone's own contacts, lists them, and sends one message to all of them. Every source puts a
 * display key into showSet and a key-to-number pair into either cMap or notCMap; list is then
 * rebuilt from showSet so the adapter refreshes. Unit-directory picks arrive through the static
 * Cache.conUnitSel and Cache.conPersonSel maps and are merged by InitSelPerson. On submit, cMap
 * numbers go to the server through AsySendTask, while notCMap numbers need confirmation and go to
 * a local SMS service.
 */
package com.bribetor.androidnma.activitypl.message;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.activitypl.ecp.ECPApplyInputPersonActivity;
import com.bribetor.androidnma.activitypl.ecp.OnClickDeleteInterface;
import com.bribetor.androidnma.adapter.MessageSendAdapter;
import com.bribetor.androidnma.client.MessageClient;
import com.bribetor.androidnma.db.ContactDbHelper;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.popmenu.OnPopMenuClickListener;
import com.bribetor.components.popmenu.PopMenu;
import com.bribetor.components.popmenu.PopMenuWindow;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**短信群发
 *
 */
public class MesSendActivity extends BaseActivity {
	private Button submit;//提交按钮
	private Button personChooseButton;//人员选择按钮
	private EditText msgContent;//短信发送内容编辑框
	private EditText receiverName;//短信接收人编辑框
	private ImageButton receiverBtn;
	private boolean bIfFromCon;
	/**
	 * Maps each display key to its phone number; it is written by every source and left unchanged
	 * by the delete callback.
	 */
	private Map<String,String> phoneMap;
	private ListView mListView;
	private MessageClient client;
	private TextView mTitleTextView;
	private MessageSendAdapter mAdapter;
	private ContactDbHelper mDbHelper;
	private StringBuilder skipNames;
	private boolean bIfDept;
	private String orgId,code,userId,userName,userPhone;
	private Map<String,Contact> conSel = new HashMap<String,Contact>();
	/**
	 * Unit selections keyed by org id, copied from Cache.conUnitSel; InitSelPerson expands each
	 * Contact's dept code into people.
	 */
	private Map<String,Map<String,Contact>> conUnitSel = new HashMap<String, Map<String,Contact>>();
	/**
	 * Individual directory picks keyed by org id, copied from Cache.conPersonSel; InitSelPerson
	 * turns them into display entries.
	 */
	private Map<String,Map<String,Contact>> conPerSel = new HashMap<String, Map<String,Contact>>();
	
	/**
	 * names and mobiles are built by the submit handler just before AsySendTask runs and are read
	 * in its doInBackground.
	 */
	private String names="",mobiles="",name,namePhones;
	private List<String> list;
	/**
	 * Display keys: a bare number for typed entries, or "name(number)" for contacts. Being a set,
	 * it drops repeated keys, and its iteration order sets the list order.
	 */
	private Set showSet;
	private String msg;
	private TextView sufTextView;
	private final int REQUEST_HAND_USER = 242456;
	private final int REQUEST_UNIT_USER = 464365;
	private final int REQUEST_PERSON_USER = 254643;
	private String msgSuf;
	private String step2Title = "";
	/**
	 * Numbers that pass the mobile check, and also the getExize check for typed and device picks.
	 * They are sent through MessageClient.
	 */
	private Map<String,String> cMap;
	/**
	 * Numbers that fail those checks. They are sent only through the local SMS service, after the
	 * cost warning is confirmed.
	 */
	private Map<String,String> notCMap;
	/**
	 * Called by the adapter's row delete with the row position, so it must keep list, showSet,
	 * cMap and notCMap in step.
	 */
	private OnClickDeleteInterface del;
	private final int REQUEST_CODE_OK = 1;

	 //onCreate
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_send);
		activity = this;
		list = new ArrayList<String>();
		phoneMap = new HashMap<String,String>();
		showSet  = new HashSet<String>();
		cMap = new HashMap<String,String>();
		notCMap = new HashMap<String,String>();
		del = new OnClickDeleteInterface() {
			public void delete(int position) {
				// list.remove(number) takes a String, so it removes the first equal element rather
				// than an index.
				String number = list.get(position);
				showSet.remove(number);
				list.remove(number);
				cMap.remove(number);
				notCMap.remove(number);
				mAdapter.notifyDataSetChanged();
				step2Title = "已选择的号码(" + showSet.size() + ")";
				mTitleTextView.setText(step2Title);
			}
		};
		// Set when another screen opens this one for a chosen person or department. The extras
		// read below depend on it.
		bIfFromCon = getIntent().getBooleanExtra("ifFromCon", false);
		mDbHelper = new ContactDbHelper(activity);
		//初始化界面组件
		initView();
		// Runs after initView, because the menu flow and the InitSelPerson task below rely on
		// mAdapter and mTitleTextView existing.
		initPopMenuBtn();
		//从联系人跳转时对接人员的数据初始化		
		if(bIfFromCon){
			userId = getIntent().getStringExtra("userId");			
			bIfDept = getIntent().getBooleanExtra("bIfDept", false);
			userName = getIntent().getStringExtra("name");
			userPhone = getIntent().getStringExtra("phone");
			orgId = getIntent().getStringExtra("orgId");
			code =  getIntent().getStringExtra("code");
			getJoiner(bIfDept,orgId,code,userId,userName,userPhone);
		}
		// Any selection still left in Cache is merged right away, so the first InitSelPerson run
		// shows it without a menu pick.
		conUnitSel.putAll(Cache.conUnitSel);
		conPerSel.putAll(Cache.conPersonSel);
		new InitSelPerson().execute("");
		
		
	}
	
	/**
	 * 初始化界面组件
	 */
	private void initView(){
		//title
		initCommonTopBar("短信群发");
		commonTopOptBtn = (Button) findViewById(R.id.common_top_panel_right_btn);
		commonTopOptBtn.setVisibility(View.GONE);
		//listview
		mTitleTextView = (TextView)findViewById(R.id.message_send_title);
		mTitleTextView.setText("已选择的号码(0)");
		mListView = (ListView)findViewById(R.id.message_send_select_listview);
		// The adapter reads the list object itself, so every change is made to list in place and
		// then followed by notifyDataSetChanged.
		mAdapter = new MessageSendAdapter(activity,list,del);
		mListView.setAdapter(mAdapter);
		//Stringbuilder
		skipNames = new StringBuilder("从通讯录中选择的以下人员：");
		
		msgContent = (EditText)findViewById(R.id.message_content);
		submit = (Button)findViewById(R.id.message_submit);
		sufTextView = (TextView)findViewById(R.id.message_suf);
		// Shows the same suffix that is added to the message body before sending.
		sufTextView.setText("短信后缀：["+ Cache.USER_NAME + "]");
		//提交按钮
		submit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Checks run in order: no recipients, then empty content, then send. Content is
				// trimmed, so whitespace alone counts as empty.
				if(cMap.size()==0&&notCMap.size()==0){
					showToast(activity,"请选择要发送短信的号码!",Constants.TOAST_TYPE.INFO,1);
				}else if(msgContent.getText().toString().trim().equals("")){
					showToast(activity,"请输入短信发送内容!",Constants.TOAST_TYPE.INFO,1);
				}else if(notCMap.size()>0||cMap.size()>0){
					// Cleared on every submit, so repeated taps don't keep adding to the earlier
					// recipient strings.
					names = "";mobiles="";
				    // Off-network numbers need a confirmation. The tip lists at most three of
				    // them; for example, with four entries, the fourth pass finds num==3 and swaps
				    // the trailing comma for "...". With two entries, the trailing comma is cut at
				    // the next check instead.
				    if(notCMap.size()>0){
				    	String tips = "接收短信手机号码【";
				    	int num = 0;
				    	for(Map.Entry<String, String> entry:notCMap.entrySet()){
				    		if(num==3){
				    			tips = tips.substring(0, tips.length()-1) + "...";
				    			break;
				    		}
				    		tips = tips + entry.getValue()+",";
				    		num++;
				    	}
				    	if(tips.endsWith(",")) tips = tips.substring(0, tips.length()-1);
				    	tips = tips + "】不是本单位号码,为以上号码发送短信的费用将会从您的手机话费中扣除,资费详情请拨打运营商客服号咨询,您确认要发送吗？";
				    	final AlertDialog dialog = new AlertDialog(activity);
				    	dialog.setTitle("提示").setIcon(R.drawable.common_tips)
					    .setMsg(StringHelper.ToDBC(tips))
					    .setLeftBtnText("全部发送").setRightBtnText("取消")
					    .setLeftBtnListener(new View.OnClickListener(){
					    	@Override
							public void onClick(View v) {
					    		// notCMap is non-empty in this branch, so m ends with a comma, and
					    		// the substring below only removes that comma.
					    		String m = "";
					    		for(Map.Entry<String, String> entry:notCMap.entrySet()){
					    			m = m + entry.getValue() + ",";
					    		}
					    		m = m.substring(0, m.length()-1);
					    		msgSuf = msgContent.getText().toString().trim()+"["+ Cache.USER_NAME + "]";
					    		intent = new Intent();
					    		intent.setAction("com.bribetor.androidnma.SEND_SMS_SERVICE");
					    		// Setting the package keeps this action-based service intent
					    		// inside the app.
					    		intent.setPackage(getPackageName());
					    		intent.putExtra("phones", m);
					    		intent.putExtra("msg", msgSuf); 
					    		startService(intent);
						    	
						    	// Once the local service has the off-network numbers, cMap numbers
						    	// still go through the server. With none, the screen closes after
						    	// the toast.
						    	if(cMap.size()>0){
							    	for(Map.Entry<String, String> entry:cMap.entrySet()){
							    		// In this path a key "A(13312345678)" adds "(13312345678)"
							    		// to names, and entries are separated by commas.
							    		if(entry.getKey().indexOf("(")>0){
							    			names = names + entry.getKey().substring(entry.getKey().indexOf("("))+",";	
							    		}else{
							    			names = names + entry.getKey() + ",";
							    		}
							    		mobiles = mobiles + entry.getValue() + ",";
							    	}
							    	names = names.substring(0,names.length()-1);
							    	mobiles = mobiles.substring(0,mobiles.length()-1);
							    	new AsySendTask().execute("");
						    	}else{
						    		showToast(activity,"短信已经发送!",Constants.TOAST_TYPE.INFO,1);
						    		finish();
						    	}
						    	dialog.dismiss();
					    	}
					    })
					    .setRightBtnListener(new View.OnClickListener(){
					    	@Override
							public void onClick(View v) {
					    		dialog.dismiss();
					    	}
					    })
					    .setMiddleBtnListener(new View.OnClickListener(){
					    	@Override
							public void onClick(View v) {
					    		// The middle button sends only the cMap numbers through the server
					    		// and leaves out the off-network ones.
					    		if(cMap.size()==0){
						    		showToast(activity,"您没有选择C网号码!",Constants.TOAST_TYPE.INFO,1);
						    	}else{
							    	for(Map.Entry<String, String> entry:cMap.entrySet()){
							    		if(entry.getKey().indexOf("(")>0){
							    			names = names + entry.getKey().substring(entry.getKey().indexOf("("))+",";	
							    		}else{
							    			names = names + entry.getKey() + ",";
							    		}
							    		mobiles = mobiles + entry.getValue() + ",";
							    	}
							    	names = names.substring(0,names.length()-1);
							    	mobiles = mobiles.substring(0,mobiles.length()-1);
							    	new AsySendTask().execute("");	
						    	}
								dialog.dismiss();
					    	}
					    });				    	    
				    }else{
				    	// Reached with notCMap empty, so the earlier guard makes sure cMap is
				    	// non-empty and the trailing-separator cut is safe. Here a key
				    	// "A(13312345678)" adds "A", and entries are separated by semicolons.
				    	for(Map.Entry<String, String> entry:cMap.entrySet()){
				    		if(entry.getKey().indexOf("(")>0){
				    			names = names + entry.getKey().substring(0,entry.getKey().indexOf("("))+";";	
				    		}else{
				    			names = names + entry.getKey() + ";";
				    		}
				    		mobiles = mobiles + entry.getValue() + ";";
				    	}
				    	names = names.substring(0,names.length()-1);
				    	mobiles = mobiles.substring(0,mobiles.length()-1);
				    	new AsySendTask().execute("");
				    }
				    			
				}
				
			}
			
		});
	}
	private void initPopMenuBtn() {
		personChooseButton = ((Button) findViewById(R.id.message_send_select_btn));
		personChooseButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The menu ids 1 to 3 chosen here are the cases handled in onMenuClickListener.
				List<PopMenu> ls = new ArrayList<PopMenu>();
				ls.add(new PopMenu(1,"手动输入",R.drawable.message_hand_input));
				ls.add(new PopMenu(2,"单位通讯录",R.drawable.message_dept_contact));
				ls.add(new PopMenu(3,"本机通讯录",R.drawable.message_local_contact));
				PopMenuWindow dw = new PopMenuWindow(v,ls,onMenuClickListener,"right",null);
				dw.showPopDownMenu();
			}});
	}
	//1手动输入，2单位通讯录，3本机通讯录
	private OnPopMenuClickListener onMenuClickListener = new OnPopMenuClickListener(){
		@Override
		public void onClick(View v, Object tag) {
			PopMenu m = (PopMenu) tag;
			switch (m.getId()) {
			case 1:
				// The input screen gets the current keys joined with commas, plus the cMap count.
				String str = "";
				Iterator it = showSet.iterator();
				while(it.hasNext()){
					str += it.next().toString()+",";
				}
				intent = new Intent(activity,ECPApplyInputPersonActivity.class);
				intent.putExtra("size", cMap.size());
				intent.putExtra("str", str);
				intent.putExtra("ifMessage", true);
				Cache.conPersonSel.clear();
				activity.startActivityForResult(intent, REQUEST_HAND_USER);
				break;
			case 2:
				// Both Cache maps are emptied before the directory opens, so only new picks come
				// back in onActivityResult.
				Cache.conUnitSel.clear();
				Cache.conPersonSel.clear();
				intent = new Intent(activity,ConDeptSelActivity.class);
				activity.startActivityForResult(intent, REQUEST_UNIT_USER);
				break;
			case 3:
				// This local intent hides the field of the same name; it opens the system contact
				// picker.
				Intent intent = new Intent(Intent.ACTION_PICK,  
						ContactsContract.Contacts.CONTENT_URI); 
				Cache.conUnitSel.clear();
				startActivityForResult(intent, REQUEST_PERSON_USER); 
				break;
			default:
				break;
			}
			
		};
	};
	
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data); 
		// Only RESULT_OK results are handled; a cancel or any other code leaves the selection as
		// it was.
		switch (resultCode) { 
		case RESULT_OK:  
			switch (requestCode) { 
			case REQUEST_UNIT_USER://单位选人
				// The local maps are replaced rather than merged, and Cache is cleared after
				// reading so a later run doesn't apply the same picks twice.
				conUnitSel.clear();
				conUnitSel.putAll(Cache.conUnitSel);
				Cache.conUnitSel.clear();
				conPerSel.clear();
				conPerSel.putAll(Cache.conPersonSel);
				Cache.conPersonSel.clear();
				new InitSelPerson().execute("");
				break;
			case REQUEST_HAND_USER: //手机号码手动输入
				// Each typed number becomes its own key. It goes into cMap only if it matches the
				// mobile pattern and getExize is not -1. For example, "13312345678" matches the
				// pattern, since 15x is rejected only for 154.
				String[] arr_phones = data.getStringArrayExtra("result");
				for (String s : arr_phones){
					showSet.add(s);
					phoneMap.put(s, s);
					int localUnit = mDbHelper.getExize(s);
					if(!s.matches("((13[0-9])|(17[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}")||localUnit==-1){
						notCMap.put(s, s);
					}else{
						cMap.put(s, s);
					}
				}
			    // The list is rebuilt from the set so that repeated numbers show once.
			    list.clear();
			    Iterator it = showSet.iterator();
				while(it.hasNext()){//遍历set
					list.add(it.next().toString());
				}
				mAdapter.notifyDataSetChanged();
				step2Title = "已选择的号码(" + showSet.size() + ")";
				mTitleTextView.setText(step2Title);
				break;
			case REQUEST_PERSON_USER://本机联系人
				Uri contactData = data.getData(); 
				// Reads the picked contact's name, has-number flag and id, then looks up its phone
				// rows by that id.
				Cursor c =  managedQuery(contactData, null, null, null, null); 
				String phoneNumber = "";
				String nameTmp = "";
				if (c.moveToFirst()) { 
					nameTmp = c.getString(c.getColumnIndex(PhoneLookup.DISPLAY_NAME));  
					String hasPhone = c.getString(c.getColumnIndex(PhoneLookup.HAS_PHONE_NUMBER));  
					String contactId = c.getString(c.getColumnIndex(PhoneLookup._ID)); 
					hasPhone = hasPhone.equalsIgnoreCase("1") ? "true" : "false";  
					if (Boolean.parseBoolean(hasPhone)) {  
						Cursor phones = getContentResolver().query(  
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,   
						        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);  
						// Only the first phone row is used.
						if (phones.moveToNext()) {
							phoneNumber = phoneNumber + phones.getString(phones.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER));  
						}
						phones.close();
						phoneNumber = phoneNumber.replaceAll(" ", "");
						// A non-mobile number shows a toast, and this break leaves the switch
						// before anything is added.
						if(!phoneNumber.matches("((13[0-9])|(17[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}")){
							showToast(activity,"请选择手机号码!",Constants.TOAST_TYPE.INFO,1);
							break;
						}
						nameTmp = nameTmp+"("+phoneNumber.split(",")[0]+")";
					}else{  
						nameTmp = "";
	                    showToast(activity,"该人员电话号码为空! ",Constants.TOAST_TYPE.INFO,1); 
	                }  
				} 
				// An empty name covers both a contact with no number and a cursor with no row, so
				// nothing is added.
				if(nameTmp==null||nameTmp.equals("")){
					break;
				}else{
					String str = "";					
					it = showSet.iterator();
					while(it.hasNext()){
						str += it.next().toString()+",";
					}
					
					// A plain substring search over every key, so the number counts as present
					// when it appears inside any existing "name(number)" or typed key.
					if(str.indexOf(phoneNumber)>-1){	
						final AlertDialog dialog = new AlertDialog(activity);
						dialog.setTitle("提示")
						.setIcon(R.drawable.common_tips)
						.setMsg(nameTmp+"已经存在！")
						.setLeftBtnText("确定")
						.setLeftBtnListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
					}else{
						phoneNumber = phoneNumber.split(",")[0];
						showSet.add(nameTmp);
						phoneMap.put(nameTmp,phoneNumber);
						int localUnit = mDbHelper.getExize(phoneNumber);
						// Device contacts use a narrower prefix check than typed entries.
						// "13312345678" can reach cMap, but "13812345678" goes to notCMap whatever
						// getExize returns.
						if((!phoneNumber.matches("(189|177|133|153|180|181){1}[0-9]{8}")&&!phoneNumber.matches("1700[0-9]{7}"))||localUnit==-1){
							notCMap.put(nameTmp, phoneNumber);
						}else{
							cMap.put(nameTmp, phoneNumber);
						}
						list.clear();
					    it = showSet.iterator();
						while(it.hasNext()){//遍历set
							list.add(it.next().toString());
						}
						mAdapter.notifyDataSetChanged();
						step2Title = "已选择的号码(" + showSet.size() + ")";
						mTitleTextView.setText(step2Title);
					}
				}
				
				break; 
			default: 
				break; 
			}
			break;
		default:
			break;
		} 
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing Cache as well keeps selections from carrying over into the next time this
		// screen opens.
		conUnitSel.clear();
		conPerSel.clear();
		Cache.conUnitSel.clear();
		Cache.conPersonSel.clear();
	}
    
	//从联系人跳转时对接人员的数据初始化
	private class InitSelPerson extends AsyncTask<String, Integer, Boolean> {
		/**
		 * The buffers hold comma-joined accepted numbers and matching "name(number)" entries,
		 * built in the background and read in onPostExecute.
		 */
		StringBuffer users,phones;
		String names, namePhones;
		Set<String> shown;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			users = new StringBuffer();
			phones = new StringBuffer();
			// Takes a copy of showSet on the UI thread, so the background duplicate check reads a
			// stable snapshot.
			shown = new HashSet<String>(showSet);
		}

		@Override
		protected Boolean doInBackground(String... parms) {
			try {
				names = "";
				namePhones = "";
				if(!conUnitSel.isEmpty()){
					for(Map.Entry<String, Map<String, Contact>> entry:conUnitSel.entrySet()){
						String orgId = entry.getKey();
						Map<String,Contact> ps = entry.getValue();
						for(Map.Entry<String, Contact> p:ps.entrySet()){
							// Each selected unit entry is expanded by getUserIdAndNameByDeptId,
							// keyed by org id and dept code.
							getUserIdAndNameByDeptId(orgId, p.getValue().getDeptCode());	
						}
					}
				}
				// Picks that reached Cache after onCreate copied it are merged here, then Cache is
				// cleared.
				conPerSel.putAll(Cache.conPersonSel);
				Cache.conPersonSel.clear();
				if(!conPerSel.isEmpty()){
					String str = "";
					Iterator it = shown.iterator();
					while(it.hasNext()){
						str += it.next().toString()+",";
					}
					for(Map.Entry<String, Map<String, Contact>> entry:conPerSel.entrySet()){
						String orgId = entry.getKey();
						Map<String,Contact> ps = conPerSel.get(orgId);
						for(Map.Entry<String, Contact> p:ps.entrySet()){
							// A contact is skipped, with a reason added to skipNames, when its
							// phone is empty, already appears in the snapshot, or fails the mobile
							// pattern. A phone equal to "lead" is shown as asterisks.
							if(p.getValue().getPhone().equals("")||str.indexOf(p.getValue().getPhone())>=0||!p.getValue().getPhone().matches("((13[0-9])|(17[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}")){
								if(p.getValue().getPhone().equals("")){
									skipNames.append(p.getValue().getDeptName())
									.append("电话号码为空！");
								}else if(str.indexOf(p.getValue().getPhone())>-1){			
									skipNames.append(p.getValue().getDeptName())
									.append("(").append(p.getValue().getPhone()).append(")")
									.append("已经存在！");
								}else{
									skipNames.append(p.getValue().getDeptName())
									.append("(").append(p.getValue().getPhone().equals("lead")?"***********":p.getValue().getPhone()).append(")")
									.append("不是手机号码！");
								}
							}else{
								phones.append(p.getValue().getPhone()).append(",");
								users.append(p.getValue().getDeptName()+"("+p.getValue().getPhone()+")").append(",");
							}
						}
					}
					
					if(phones.length()>0){
						names = users.toString();		
						namePhones = phones.toString();
						// Cuts the trailing comma, so names and namePhones keep the same number of
						// comma-separated items.
						names = names.substring(0,names.lastIndexOf(","));	
						namePhones = namePhones.substring(0,namePhones.lastIndexOf(","));	
					}
				}else{
					names = "";		
					namePhones = "";
				}
			} catch (Exception e) {				
				e.printStackTrace();
				return false;
			}
			return true;

		}
		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			if (success) {
				int count = 0;
				String ss = skipNames.toString();
				if(phones.length()>0){
					// Names and phones are paired by position; for example, item 2 of show goes
					// with item 2 of phone. These entries are classified by the mobile pattern
					// alone, with no getExize check.
					String[] show = names.split(",");
					String[] phone = namePhones.split(",");
					for (String s : show){
						String phoneTemp = phone[count++];
						showSet.add(s);
						phoneMap.put(s, phoneTemp);
						if(!phoneTemp.matches("((13[0-9])|(17[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}")){
							notCMap.put(s, phoneTemp);
						}else{
							cMap.put(s, phoneTemp);
						}
					}
					list.clear();
				    Iterator it = showSet.iterator();
					while(it.hasNext()){//遍历set
						list.add(it.next().toString());
					}
					mAdapter.notifyDataSetChanged();
				}
				// Text beyond the "：" prefix means at least one contact was skipped, so the
				// reasons are shown.
				if(!ss.endsWith("：")){					
					final AlertDialog dialog = new AlertDialog(activity);
					dialog.setTitle("提示")
					.setIcon(R.drawable.common_tips)
					.setMsg(ss)
					.setLeftBtnText("确定")
					.setLeftBtnListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
				step2Title = "已选择的号码(" + showSet.size() + ")";
				mTitleTextView.setText(step2Title);	
				
				// Reset, so the next run reports only its own skipped contacts.
				skipNames = new StringBuilder("从通讯录中选择的以下人员：");
			} else {
				showToast(activity,"人员加载失败!",Constants.TOAST_TYPE.INFO,1);
			}
		}
		

	}
	
	//发送异步处理
	private class AsySendTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is closed in onPostExecute's finally block, whatever the result.
			progressDialog = CustomProgressDialog.show(activity, "", "正在发送短信,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... parms) {
			try {  
				// Rebuilds the message with the user-name suffix. mobiles and names must already
				// be set by the submit handler.
				msgSuf = msgContent.getText().toString().trim()+"["+ Cache.USER_NAME + "]";
				client = new MessageClient();
				resInfo = client.sendMsg(mobiles,names,msgSuf);
			} catch (Exception e) {				
				e.printStackTrace();
				msg = "短信发送失败!";
				return false;
			}
			// Reached only without an exception (which returns false with the failure text in
			// msg); onPostExecute then checks the response.
			return true;
		}
		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			try {
				if (success) {
					// A response success code of 0 means the send worked: show the server's
					// message or a default, then close the screen. Any other response shows the
					// server's message.
					if(resInfo != null && resInfo.getSuccess() == 0){
						if(StringHelper.isNotBlank(resInfo.getMsg())){
							showToast(activity,resInfo.getMsg(),Constants.TOAST_TYPE.INFO,1);
						}else{
							showToast(activity,"短信发送成功!",Constants.TOAST_TYPE.INFO,1);
						}
			    		activity.finish();
					}else{
						showToast(activity,resInfo.getMsg(),Constants.TOAST_TYPE.INFO,1);
					}
				}else{
					// The failure text from doInBackground comes first, then the server message,
					// then a default.
					if(StringHelper.isNotBlank(msg)){
						showToast(activity,msg,Constants.TOAST_TYPE.INFO,1);
					}else if(resInfo != null && StringHelper.isNotBlank(resInfo.getMsg())){
						showToast(activity,resInfo.getMsg(),Constants.TOAST_TYPE.INFO,1);
					}else{
						showToast(activity,"短信发送失败!",Constants.TOAST_TYPE.INFO,1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity,"短信发送失败!",Constants.TOAST_TYPE.INFO,1);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
}
