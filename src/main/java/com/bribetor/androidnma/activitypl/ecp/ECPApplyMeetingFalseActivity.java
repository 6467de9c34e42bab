/*
 * Drives a two-stage phone-conference screen. In the first stage the user sets the join options
 * and passwords and applies for a meeting. In the second stage the user builds and invites a
 * participant list. ApplyTask stores the returned conference id in meetingId, and InviteTask later
 * sends that id. The participants come from three pickers, and each one returns through
 * onActivityResult into the shared showSet/phoneMap pair. Each change to showSet is followed by a
 * rebuild of list, a refresh of the adapter and an update of the count title, so the ListView
 * always mirrors the set.
 */
package com.bribetor.androidnma.activitypl.ecp;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.adapter.ECPApplyInputPersonAdapter;
import com.bribetor.androidnma.client.EcpClient;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.popmenu.OnPopMenuClickListener;
import com.bribetor.components.popmenu.PopMenu;
import com.bribetor.components.popmenu.PopMenuWindow;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants.TOAST_TYPE;
import com.bribetor.util.TimeHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Holds all screen state in fields shared by the click handlers, the activity-result callback and
 * the three AsyncTasks, whose onPostExecute methods run back on the UI thread.
 */
public class ECPApplyMeetingFalseActivity extends BaseActivity {
	private EcpClient client;
	
	private LinearLayout ll1;//申请时部件所在布局
	private RelativeLayout rl2;//选择与会人员部件所在布局
	private String step1Date;//申请时选择的日期
	private String step1Time;//申请时选择的时间
	private String step2Title;//已选择的与会人员的标题，含总数
	private String names;//本部门人员返回来的名字和电话中间带着括号
	private String namePhones;//从部门人员string中仅选出电话
	private StringBuilder skipNames;//从通讯录中选择的人员时，过滤掉电话号码不对的人员姓名
	
	private EditText step1DateEditText;//申请时选择日期
	private EditText step1TimeEditText;//申请时选择时间
	private EditText step1HostPwdEditText;//与会主席密码
	private EditText step1JoinPwdEditText;//与会参会者密码
	private RadioButton step1YesRadioButton;//允许加入按钮
	private ListView step2ListView;//已选择的与会人员
	private TextView step2TitleTextView;//显示已选择的与会人员的总数
	private Button personChooseButton;//列表上方人员选择按钮
	private ImageView directionImageView;//控件申请方向
	private LinearLayout pswLL;//密码部件所在布局
	private LinearLayout outLL;//全外边布局
	private ScrollView topSV;//全上面申请布局
	
	private String curDate = "";//当前日期
	private String curTime = "";//当前时间
	
	private String hostPwd = "";//主持人密码
	private String joinPwd = "";//参与人密码
	private String joinAllowed = "";//是否允许加入
	
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Keyed groups of contacts picked from the unit directory, copied from Cache.conUnitSel so
	 * that InitSelPerson can walk them after the cache is cleared.
	 */
	private Map<String,LinkedHashMap<String,Contact>> conSel = new HashMap<String,LinkedHashMap<String,Contact>>();
	
	/**
	 * Upper bound on showSet's size, checked before contacts are added from either directory; the
	 * user's own number counts toward it.
	 */
	public static final int max_user = 25;
	/**
	 * The three request codes tell onActivityResult which picker returned: manual entry, unit
	 * directory or personal contacts.
	 */
	private final int REQUEST_HAND_USER = 198343;
	private final int REQUEST_UNIT_USER = 198345;
	private final int REQUEST_PERSON_USER = 198346;
	
	private String meetingId;
	/**
	 * Backing list for the adapter, rebuilt from showSet after each addition so that duplicates
	 * never appear twice.
	 */
	private List<String> list = new ArrayList<String>();
	private ECPApplyInputPersonAdapter adapter;
	/**
	 * Display keys of the chosen participants: a bare number for the user's own entry and for
	 * manual entries, or "name(number)" for directory picks; a repeated key collapses into one
	 * entry.
	 */
	private Set showSet = new HashSet();
	/**
	 * Maps each display key in showSet to the number actually dialled, e.g. "A(18912345678)" ->
	 * "18912345678", or a bare number to itself.
	 */
	private Map<String, String> phoneMap = new HashMap<String, String>();
	
	/**
	 * Deletes the row by its text from both showSet and list, so that getUserNumbers, which only
	 * walks showSet, stops sending that number; the count in the title is then rebuilt.
	 */
	private OnClickDeleteInterface del = new OnClickDeleteInterface(){
		@Override
		public void delete(int pos) {
			String s = list.get(pos);
			showSet.remove(s);
			list.remove(s);
			adapter.notifyDataSetChanged();
			step2Title = "已选择的与会人员(" + showSet.size() + ")";
			step2TitleTextView.setText(step2Title);
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_ecp_apply_meeting);
		activity = this;
		init();
		initPopMenuBtn();
		client = new EcpClient();
		// Null when the activity is started without this extra; ApplyTask overwrites it on a
		// successful application.
		meetingId = getIntent().getStringExtra("meetingId");
		
		//添加我的电话号码
		showSet.add(Cache.ECP_USER_PHONE);
		// Seeding the user's own number here means it is always in the invite list and already
		// counts as one toward max_user before anyone is picked.
		phoneMap.put(Cache.ECP_USER_PHONE, Cache.ECP_USER_PHONE);
			
	}
	
	private void init(){
		TextView tvtitlename = (TextView) findViewById(R.id.common_top_panel_middle_tv);
		tvtitlename.setText(getResources().getString(R.string.ecp_apply_metting_title));
		ll1 = (LinearLayout)findViewById(R.id.ecp_apply_metting_step1_ll);
		rl2 = (RelativeLayout)findViewById(R.id.ecp_apply_metting_step2_ll);
		
		step1Date = "";
		step1Time = "";
		// The prefix ends in a full-width colon, and the tip logic in InitSelPerson tests for that
		// colon to tell whether any name was appended.
		skipNames = new StringBuilder("从通讯录中选择的以下人员：");
		
		step1DateEditText=(EditText)findViewById(R.id.ecp_apply_metting_step1_date_edt);
		step1Date = TimeHelper.getCurrentDate();//设置默认值为当前日期
		step1DateEditText.setText(step1Date);

		step1TimeEditText=(EditText)findViewById(R.id.ecp_apply_metting_step1_time_edt);
		
		step1HostPwdEditText = (EditText)findViewById(R.id.ecp_apply_metting_step1_host_psw);
		step1JoinPwdEditText = (EditText)findViewById(R.id.ecp_apply_metting_step1_join_psw);
		
		step1YesRadioButton=(RadioButton)findViewById(R.id.ecp_apply_metting_step1_radio_1);
		
		directionImageView = (ImageView)findViewById(R.id.ecp_apply_meeting_direction_img);
		
		pswLL = (LinearLayout)findViewById(R.id.ecp_apply_metting_step1_psw);
		
		outLL = (LinearLayout)findViewById(R.id.ecp_apply_metting_step1_ll_outer);
		topSV = (ScrollView)findViewById(R.id.ecp_apply_meeting_sv);
		
		step2ListView = (ListView)findViewById(R.id.ecp_apply_metting_step2_listview);
		step2Title = "已选择的与会人员(0)";
		step2TitleTextView = (TextView)findViewById(R.id.ecp_apply_metting_step2_title);
		step2TitleTextView.setText(step2Title);
		
		adapter = new ECPApplyInputPersonAdapter(activity, list, del);
		step2ListView.setAdapter(adapter);
	}

	/**
	 * Dispatches on the clicked view's id; the date and the time each have two ids (text field and
	 * icon) that fall through to the same picker code.
	 */
	public void forClick(View view){

		switch(view.getId()){
		case R.id.ecp_apply_metting_step1_btn://申请会议
			submit();
			break;
		case R.id.ecp_apply_metting_step2_btn://邀请
			new InviteTask().execute();
			break;
		case R.id.ecp_apply_meeting_rl://点按申请时折叠向上展开向下
		    if(ll1.getVisibility() == View.GONE){
		    	directionImageView.setBackgroundResource(R.drawable.icon_meeting_up);
		    	ll1.setVisibility(View.VISIBLE);
		    }else{
		    	directionImageView.setBackgroundResource(R.drawable.icon_meeting_down);
		    	ll1.setVisibility(View.GONE);
		    }
		    break;
		case R.id.ecp_apply_metting_step1_date_edt://申请日期的文本框
		case R.id.ecp_apply_metting_step1_date_img://申请日期的图片
			Calendar selectedCal=Calendar.getInstance();
			Calendar dateCal=Calendar.getInstance();

			// Reopens the picker on the date chosen earlier, otherwise on today; Calendar months
			// are 0-based both here and in onDateSet, so they pass through unchanged.
			if(step1Date!=null&&!step1Date.equals("")){
				Date date=TimeHelper.convertDateTime("yyyy-MM-dd HH:mm", step1Date+" 00:00:01");
				dateCal.setTime(date);
				selectedCal = dateCal;
			}
			final Calendar cal = selectedCal;

			//初始化选取器
			DatePickerDialog.OnDateSetListener d=new DatePickerDialog.OnDateSetListener(){
				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.MONTH, monthOfYear);
					cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					step1Date = df.format(cal.getTime());
					step1DateEditText.setText(df.format(cal.getTime()));
				}
			};

			//绑定数据
			new DatePickerDialog(activity,d,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), 
	                cal.get(Calendar.DATE)).show();
			
			break;
		case R.id.ecp_apply_metting_step1_time_edt://申请时间的文本框
		case R.id.ecp_apply_metting_step1_time_img://申请时间的图片
			//初始化选取器
			TimePickerDialog.OnTimeSetListener t=new TimePickerDialog.OnTimeSetListener(){
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay,
						int minute) {
					String strHourOfDay="";
					String strMinute="";
					
					// Zero-pads to two digits, e.g. 9 and 5 become "09:05".
					if(hourOfDay<10)
						strHourOfDay="0"+String.valueOf(hourOfDay);
					else
						strHourOfDay=String.valueOf(hourOfDay);
					if(minute<10)
						strMinute="0"+String.valueOf(minute);
					else
						strMinute=String.valueOf(minute);
					step1Time = strHourOfDay+":"+strMinute;
					step1TimeEditText.setText(step1Time);
					
				}
				
			};
		
			Calendar timeCal=Calendar.getInstance();
			
			// Pairs the chosen time with today's date only so that it can be parsed into a
			// Calendar; the picker then opens at that hour and minute in 24-hour mode.
			if(step1Time!=null&&!step1Time.equals("")){
				Date date=TimeHelper.convertDateTime("yyyy-MM-dd HH:mm", TimeHelper.getCurrentDate()+" "+step1Time);
				timeCal.setTime(date);
			}
			new TimePickerDialog(activity,t,timeCal.get(Calendar.HOUR_OF_DAY),timeCal.get(Calendar.MINUTE) ,true).show();
			
			break;
		case R.id.ecp_apply_metting_step1_radio_1://允许加入按钮选中
			// The password fields are shown only when joining is allowed.
			pswLL.setVisibility(View.VISIBLE);
			break;
		case R.id.ecp_apply_metting_step1_radio_2://不允许加入按钮选中
			pswLL.setVisibility(View.GONE);
			break;
		
		default:
			break;
	   }
		
	}
	
	/**
	 * Reads all inputs on the UI thread into plain string fields before ApplyTask starts, because
	 * Android views must not be touched from doInBackground.
	 */
	private void submit(){
		//当前日期
		curDate = TimeHelper.getCurrentDate();
		//当前时间，只取时分
		curTime = TimeHelper.getCurrentTime().substring(11, 16);
		//主持人密码
		hostPwd = step1HostPwdEditText.getText().toString();
		//参与人密码
		joinPwd = step1JoinPwdEditText.getText().toString();
		//是否允许加入
		joinAllowed = step1YesRadioButton.isChecked() ? "true" :"false";
		
		//申请会议
		new ApplyTask().execute();
	}
	
	//返回已选人员的号码，以逗号分隔
	private String getUserNumbers(){
    	// Joins the mapped numbers in the set's iteration order, e.g. keys {own number,
    	// "A(18912345678)"} give "ownNumber,18912345678"; no comma is added after the last entry.
    	StringBuffer sb = new StringBuffer();
    	Iterator it = showSet.iterator();
		while(it.hasNext()){
			sb.append(phoneMap.get(it.next()));
			if(it.hasNext()){
				sb.append(",");   
			}
		}
    	return sb.toString();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker returns a non-OK result and changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode == REQUEST_HAND_USER){
				//参与人
				String[] resultPhones = data.getStringArrayExtra("result");//电话
				// Manual entries are bare numbers, so each one is its own key and value; a number
				// already chosen collapses in the set.
				for(String s: resultPhones){
					showSet.add(s);
					phoneMap.put(s, s);
				}
				list.clear();
				Iterator it = showSet.iterator();
				while(it.hasNext()){
					list.add(it.next().toString());
				}
				adapter.notifyDataSetChanged();
				
				step2Title = "已选择的与会人员(" + showSet.size() + ")";
				step2TitleTextView.setText(step2Title);
			} 
			else if(requestCode==REQUEST_UNIT_USER){
				// 单位通讯录选择回来的人员
				conSel.clear();
				// Cache.conUnitSel is cleared right after the copy, so the next directory pick
				// starts from an empty selection.
				conSel.putAll(Cache.conUnitSel);
				Cache.conUnitSel.clear();

				int selCount = 0;
				for (LinkedHashMap<String, Contact> group : conSel.values()) {
					selCount += group.size();
				}
				// Counts every picked contact, including those later skipped for an empty or
				// unmatched number. For example, 20 already chosen plus 6 picked gives 26 > 25, so
				// nothing is added.
				if (showSet.size() + selCount > max_user) {
					showToast(activity, "参与电话会议的人数最多不能超过24个!", TOAST_TYPE.INFO, 0);
				} else {
					new InitSelPerson().execute("");
				}
			} else if(requestCode==REQUEST_PERSON_USER){
				// 从手机通讯录导入的个人信息
				Uri u = data.getData();
				// Reads the first row of the picked contact for its name, has-number flag and id;
				// the numbers themselves live in the Phone table and are queried separately.
				Cursor cursor = managedQuery(u, null, null, null, null);
				String phoneNumber = "";
				String userName = "";
				if (cursor.moveToFirst()) {
					// 取得联系人名字
					int nameFieldColumnIndex = cursor
							.getColumnIndex(PhoneLookup.DISPLAY_NAME);
					userName = cursor.getString(nameFieldColumnIndex);
					// 查看该联系人是否有电话号码
					String flag = cursor.getString(cursor
							.getColumnIndex(PhoneLookup.HAS_PHONE_NUMBER));// 取得有电话无电话
					String id = cursor.getString(cursor
							.getColumnIndex(PhoneLookup._ID));// 取得联系人ID

					// The provider reports HAS_PHONE_NUMBER as a string, and only "1" counts as
					// having a number.
					if (flag.equalsIgnoreCase("1")) {// 有电话
						flag = "true";
					} else {
						flag = "false";
					}

					if (Boolean.parseBoolean(flag)) {
						// Collects all of the contact's numbers into a comma-joined string and
						// drops the last comma; only the first number is shown in the name and
						// used for dialling.
						Cursor phones = ECPApplyMeetingFalseActivity.this.getContentResolver().query(
								Phone.CONTENT_URI,
								null,
								Phone.CONTACT_ID + " = " + id, null, null);
						while (phones.moveToNext()) {
							String phoneNum = phones.getString(phones
									.getColumnIndex(Phone.NUMBER));
							phoneNumber += phoneNum + ",";
						}
						phones.close();
						phoneNumber = phoneNumber.substring(0,
								phoneNumber.length() - 1);
						// Builds a display key such as "Name(13312345678)", so that two contacts
						// with the same name but different first numbers stay separate in showSet.
						userName = userName + "(" + phoneNumber.split(",")[0]
								+ ")";
					} else {
						userName = "";
						showToast(activity, "该人员电话号码为空! ", TOAST_TYPE.INFO, 0);
					}
				}
				// 判断返回的通讯录中的人员，如果姓名为空不添加
				if (userName != null && !userName.equals("")) {
					// Checks one added person against the limit, e.g. 25 already chosen is
					// refused.
					if ((showSet.size() + 1) > max_user) {
						showToast(activity, "参会人员最多不能超过" + max_user + "人!", TOAST_TYPE.INFO, 0);
					} else {
						String tip = skipNames.toString();
						// The first pattern accepts 11 digits that start with one of the listed
						// prefixes. The second part accepts a 0, a 10, 2x or three-digit area
						// code, and then 7–8 digits that do not start with 0.
						if (phoneNumber
								.split(",")[0]
										.matches("(189|133|153|180|181){1}[0-9]{8}|0(10|2[1-3]|[3-9]\\d{2})[1-9]\\d{6,7}")) {
							showSet.add(userName);
							phoneMap.put(userName, phoneNumber.split(",")[0]);
							list.clear();
							Iterator it = showSet.iterator();
							while(it.hasNext()){
								list.add(it.next().toString());
							}
							adapter.notifyDataSetChanged();
							
							step2Title = "已选择的与会人员(" + showSet.size() + ")";
							step2TitleTextView.setText(step2Title);
						}
						else if (phoneNumber.split(",")[0]
								.matches("0(10|2[1-3]|[3-9]\\d{2})[1-9]\\d{6,7}")) {
							
						}
						else{
							// Builds a warning that names the contact whose first number matched
							// neither pattern; the contact is not added.
							tip += userName + "的电话不是电信的手机或固话号码!";
							final AlertDialog alert = new AlertDialog(activity);
							alert.setTitle("提示")
								 .setIcon(R.drawable.common_tips)
								 .setMsg(tip)
								 .setLeftBtnText("确定")
								 .setLeftBtnListener(new OnClickListener() {
						
									@Override
									public void onClick(View arg0) {
										alert.dismiss();
									}
								});
						}
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// 初始化列表上方的导入按钮
	private void initPopMenuBtn() {
		personChooseButton = (Button) findViewById(R.id.top_btn_opt);
		// Hidden until an application or invite succeeds, because participants can only be picked
		// once a meeting exists.
		personChooseButton.setVisibility(View.GONE);
		personChooseButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.icon_person_add));
		personChooseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				List<PopMenu> menuItems = new ArrayList<PopMenu>();
				menuItems
						.add(new PopMenu(1, "手动输入", R.drawable.icon_ecp_input));
				menuItems.add(new PopMenu(2, "单位通讯录", R.drawable.icon_ecp_unit_person));
				menuItems.add(new PopMenu(3, "个人通讯录", R.drawable.icon_ecp_private_person));

				PopMenuWindow popMenuWindow = new PopMenuWindow(v, menuItems,
						onMenuClickListener, "right", null);
				popMenuWindow.showPopDownMenu();
			}
		});
	}

	private OnPopMenuClickListener onMenuClickListener = new OnPopMenuClickListener() {

		@Override
		public void onClick(View view, Object popMenu) {
			PopMenu pm = (PopMenu) popMenu;
			switch (pm.getId()) {
			case 1:// 手动输入
				intent = new Intent(activity, ECPApplyInputPersonActivity.class);
				// Passes the current participant count to the manual-entry screen.
				intent.putExtra("size", showSet.size());
				activity.startActivityForResult(intent, REQUEST_HAND_USER);
				break;
			case 2:// 单位通讯录
				intent = new Intent(activity, ConDeptSelActivity.class);
				activity.startActivityForResult(intent, REQUEST_UNIT_USER);
				break;
			case 3://个人通讯录
				// Uses the system contact picker; the returned URI is resolved in onActivityResult
				// under REQUEST_PERSON_USER.
				Intent personIntent = new Intent(Intent.ACTION_PICK,
						Contacts.CONTENT_URI);
				startActivityForResult(personIntent, REQUEST_PERSON_USER);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 拆分选中的通讯录 和 本部门的人员
	 * 
	 */
	private class InitSelPerson extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Per-run buffers that collect numbers and "name(number)" labels in the same order, so
		 * that index i of one matches index i of the other after splitting.
		 */
		StringBuffer users;
		StringBuffer phones;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			phones = new StringBuffer();
			users = new StringBuffer();
		}
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// names and namePhones are activity fields written here and read in onPostExecute,
				// which runs after this method returns.
				names = "";
				namePhones = "";
				if (!conSel.isEmpty()) {
					for (Entry<String, LinkedHashMap<String, Contact>> entry : conSel
							.entrySet()) {
						String key = entry.getKey();
						for (Entry<String, Contact> entry1 : entry.getValue()
								.entrySet()) {
							// Contacts with an empty phone are left out of both buffers and their
							// name is added to skipNames, which keeps the two lists aligned.
							if (!entry1.getValue().getPhone().equals("")) {
								phones.append(entry1.getValue().getPhone())
										.append(",");
								users.append(
										entry1.getValue().getDeptName() + "("
												+ entry1.getValue().getPhone()
												+ ")").append(",");
							} else {
								skipNames.append(entry1.getValue().getDeptName())
										.append(",");
							}
						}
					}

					names = users.toString();
					namePhones = phones.toString();
					
					// Strips the trailing comma. If every picked contact lacked a number,
					// lastIndexOf returns -1 and substring throws, so the task returns false and
					// the "no usable number" toast is shown.
					names = names.substring(0, names.lastIndexOf(","));
					namePhones = namePhones.substring(0,
							namePhones.lastIndexOf(","));
				}else{
					names = "";
					namePhones = "";
				}

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				String[] showNames = names.split(",");
				String[] phoneNumbers = namePhones.split(",");
				int index = 0;
				String phoneTemp = "";
                // Turns "prefix：B," into "prefix：B没有电话号码！" when names were skipped for having no
                // phone; with nothing skipped, the tip still ends in the colon.
                String tip = skipNames.toString();
                if(!tip.endsWith("：")){
					tip = tip.substring(0, tip.length()-1);
					tip += "没有电话号码！";
				}
                // Walks labels and numbers in step. For example, "A(18912345678)" with
                // "18912345678" matches the mobile pattern and is added, keyed by its label.
                for(String s : showNames){
                	phoneTemp = phoneNumbers[index];
                	// This mobile prefix list also accepts 177, which the personal-contacts check
                	// does not.
                	if(phoneTemp.matches("(189|177|133|153|180|181){1}[0-9]{8}")){
						showSet.add(s);
						phoneMap.put(s, phoneTemp);
					}else if(phoneTemp.matches("0(10|2[1-3]|[3-9]\\d{2})[1-9]\\d{6,7}")){
						showSet.add(s);
						phoneMap.put(s, phoneTemp);
					}
					else{
						tip += s+",";
					}
                	index++;
				}
				// A trailing comma here means that unmatched names were appended, so the comma is
				// replaced with the closing phrase; an ending in "！" or "：" means none were
				// appended.
				if(!tip.endsWith("！") && !tip.endsWith("：")){
					tip = tip.substring(0, tip.length()-1);
					tip += "的电话号码不是电信的手机或固话。";
				}
                // A tip still ending in the bare prefix colon means nothing was skipped or
                // rejected, so no dialog is built.
                if(!tip.endsWith("：")){
                	final AlertDialog alert = new AlertDialog(activity);
                	alert.setTitle("提示")
                		 .setIcon(R.drawable.common_tips)
                		 .setMsg(tip)
                		 .setLeftBtnText("确定")
                		 .setLeftBtnListener(new OnClickListener() {
					
							@Override
							public void onClick(View arg0) {
								alert.dismiss();
							}
						});
                }
				list.clear();
				Iterator it = showSet.iterator();
				while(it.hasNext()){
					list.add(it.next().toString());
				}
				adapter.notifyDataSetChanged();
				
				step2Title = "已选择的与会人员(" + showSet.size() + ")";
				step2TitleTextView.setText(step2Title);
				// Resets the skipped-name prefix so the next directory pick reports only its own
				// skips; the failure branch does the same.
				skipNames = new StringBuilder("从通讯录中选择的以下人员：");
			} else {
				showToast(activity, "所选人员没有可用的电话号码！", TOAST_TYPE.INFO, 0);
				skipNames = new StringBuilder("从通讯录中选择的以下人员：");
			}
		}
	}
	
	/**
	 * 邀请参会人员
	 * 
	 */
	private class InviteTask extends AsyncTask<String, Integer, Boolean> {
		String msg = "";
		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "", "正在邀请参会人，请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {

			Boolean b = false;
			try {
				// Sends the meeting id (of the launching intent, or the one applied for) and all selected numbers; a
				// success code of 0 means the invite went through.
				resInfo = client.inviteMeegingUser(meetingId, getUserNumbers(), "");
				// A null response and a non-zero code both fail, with a fallback message for the
				// null case.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					b = true;
				} else {
					msg = resInfo == null ? "邀请参会人员出错，请稍后重试！" : resInfo.getMsg();
					b = false;
				}
			} catch (Exception e) {
				msg=e.getMessage();
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					// Hides the application panels and shows the participant stage and add button,
					// as after a successful application.
					topSV.setVisibility(View.GONE);
					outLL.setVisibility(View.GONE);
					rl2.setVisibility(View.VISIBLE);
					personChooseButton.setVisibility(View.VISIBLE);
				} else {
					showToast(activity,msg,TOAST_TYPE.INFO,0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity,"邀请参会人员出错，请稍后重试！",TOAST_TYPE.ALERT,0);
			}finally{
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
			}
		}
	}
	
	/**
	 * 申请会议
	 * 
	 */
		private class ApplyTask extends AsyncTask<String, Integer, Boolean> {
			String msg="";
			@Override
			protected void onPreExecute() {
				progressDialog = CustomProgressDialog.show(activity, "", "正在申请会议，请稍候...");
			}
			
			@Override
			protected Boolean doInBackground(String... params) {
				 
				Boolean b = false;
				try {
					// Sends only the join flag and passwords gathered in submit; the date and time
					// chosen on screen are not passed here.
					resInfo = client.applyMeeting("",joinAllowed,hostPwd,joinPwd);
					if (resInfo != null && resInfo.getSuccess() == 0) {
						// Saves the conference id for the later InviteTask; it is written on the
						// background thread and read again only after this task completes.
						meetingId = resInfo.getString("ConferenceIdentifier");
						b = true;
					} else {
						msg = resInfo == null ? "电话会议申请失败，请稍后重试！" : resInfo.getMsg();
						b = false;
					}
				} catch (Exception e) {
					msg=e.getMessage();
					b = false;
				}
				return b;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				try {
					if (result) {
						// Moves the screen to the participant stage: the application panels are
						// hidden and the person-add button becomes usable.
						topSV.setVisibility(View.GONE);
						outLL.setVisibility(View.GONE);
						rl2.setVisibility(View.VISIBLE);
						personChooseButton.setVisibility(View.VISIBLE);
						showToast(activity,"电话会议申请成功，请选择参会人员!",TOAST_TYPE.INFO,0);
					} else {
						showToast(activity,msg,TOAST_TYPE.INFO,0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast(activity,"电话会议申请失败，请稍后重试！",TOAST_TYPE.ALERT,0);
				}finally{
					if(progressDialog!=null){
						// Dismisses the progress dialog in both the success and failure paths,
						// including when building a toast throws.
						progressDialog.dismiss();
					}
				}
			}
		}
		
}
