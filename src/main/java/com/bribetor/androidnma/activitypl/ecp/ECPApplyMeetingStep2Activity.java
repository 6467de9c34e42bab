/*
 * Collects the participants of a phone conference and submits them. Three structures are kept in
 * step: showSet holds the unique display labels, phoneMap maps each label to the number to dial,
 * and list copies showSet for the adapter. Participants arrive from manual input, the unit
 * directory, the device contacts, groups or an account switch, and onActivityResult merges each
 * result and refreshes the title count. forClick checks the count and runs InviteTask, which sends
 * the numbers with meetingId and account; meetingId is saved under "mi" in SharedPreferences by
 * onSaveInstanceState, restored in onCreate and cleared by back().
 */
package com.bribetor.androidnma.activitypl.ecp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import com.bribetor.util.Constants;
import com.bribetor.util.RegexlUtils;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;

public class ECPApplyMeetingStep2Activity extends BaseActivity {
	private List<String> list = new ArrayList<String>();
	private Bundle bundle;
	private ListView step2ListView;
	private ECPApplyInputPersonAdapter adapter;
	
	private TextView step2TitleTextView;
	private Button switchAccountButton;
	private Button personChooseButton;
	private TextView insTextView;
	private TextView step2AccountTextView;
	private LinearLayout bottomTwoLL;
	private LinearLayout bottomOneLL;
	
	private String step2Title;
	private String account;
	private String meetingId;
	
	/**
	 * Labels are unique here, and its size is the count shown in the title and checked against the
	 * limits. It is a HashSet, so the list rebuilt from it follows hash order, not the order of
	 * insertion.
	 */
	private Set showSet = new HashSet();//用于显示给用户看
	/**
	 * Label to number. Entries added as bare numbers (own account, manual input, switched account)
	 * use the same string as key and value; getUserNumbers looks up each showSet label here.
	 */
	private Map<String,String> phoneMap = new HashMap<String,String>();

	private EcpClient client;
	private String names;
	private String namePhones;
	/**
	 * Gathers the reasons picks were skipped behind a prefix ending in a full-width colon; a
	 * message that still ends with that colon means nothing was skipped, so no alert is shown.
	 */
	private StringBuilder skipNames;
	
	private Map<String,Contact> conSel = new LinkedHashMap<String,Contact>();
	private Map<String,LinkedHashMap<String, Contact>> conUnitSel= new HashMap<String,LinkedHashMap<String, Contact>>();  //单位 （ key=orgId  value=选中的用户 ）
	/**
	 * Filled from Cache.conPersonSel after a unit-directory pick and read by InitSelPerson;
	 * entries are grouped by a key like conUnitSel's.
	 */
	private Map<String,LinkedHashMap<String, Contact>> conPerSel= new HashMap<String,LinkedHashMap<String, Contact>>();
	/**
	 * The request codes only need to differ from each other so onActivityResult can tell the
	 * callers apart.
	 */
	private final int REQUEST_HAND_USER = 198343;
	private final int REQUEST_UNIT_USER = 198345;
	private final int REQUEST_PERSON_USER = 198346;
	private final int REQUEST_GROUP_USER = 198348;
	private final int REQUEST_SWITCH_USER = 432523;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_ecp_apply_meeting_step2);
		this.activity=this;
		bundle = getIntent().getExtras();
		// init must run before the block below, which uses adapter, step2TitleTextView and the
		// bottom layouts created there.
		init();
		 initPopMenuBtn();  //初始化 PopMenu
		client = new EcpClient();
		
		//读取数据
		SharedPreferences settings = getSharedPreferences("mi", 0);
		String meetingIdValue="";
		if(settings.getAll().get("mi")!=null){
			meetingIdValue=settings.getAll().get("mi").toString();
		}
		if(StringHelper.isNotBlank(meetingIdValue)){
			meetingId= meetingIdValue;
			showSet.clear();
			phoneMap.clear();
			list.clear();
			adapter.notifyDataSetChanged();
			step2TitleTextView.setText("已选择的与会人员(0)");
			bottomOneLL.setVisibility(View.GONE);
			bottomTwoLL.setVisibility(View.VISIBLE);
			bundle=null;
		}

	}

	/**
	 * 初始化控件
	 */
	private void init(){
		TextView tvtitlename = (TextView) findViewById(R.id.common_top_panel_middle_tv);
		tvtitlename.setText(getResources().getString(R.string.ecp_apply_metting_title));
		Button ivback = (Button) findViewById(R.id.common_top_panel_left_btn);
		ivback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					back();
			}
		});
		step2ListView = (ListView) findViewById(R.id.ecp_apply_metting_step2_listview);

		// The own account, and the person of the extras when they hold a phone.
		step2Title = "已选择的与会人员(" + (bundle == null || TextUtils.isEmpty(bundle.getString("phone")) ? "1" : "2") + ")";
		step2TitleTextView = (TextView) findViewById(R.id.ecp_apply_metting_step2_title);
		step2TitleTextView.setText(step2Title);

		switchAccountButton = (Button) findViewById(R.id.ecp_apply_metting_step2_top_btn);
		account ="";
		// "USER" selects the user phone. A value starting with "ORG" carries comma-separated
		// numbers after the first underscore; a trailing comma is dropped and the first number
		// kept, e.g. "ORG_111,222," gives "111,222," then "111,222" then "111".
		if(Cache.ECP_ORG_OR_USER.equals("USER")){
			account = Cache.ECP_USER_PHONE;
			if(StringHelper.isBlank(Cache.ECP_ORG_PHONE)){
				switchAccountButton.setVisibility(Button.INVISIBLE);//只有用户，不显示切换
			}else{
				switchAccountButton.setVisibility(Button.VISIBLE);//有单位、也有用户，显示切换
			}
		}else if(Cache.ECP_ORG_OR_USER.startsWith("ORG")){
			account = Cache.ECP_ORG_OR_USER.substring(Cache.ECP_ORG_OR_USER.indexOf("_")+1);
			if(account.endsWith(",")){
				account=account.substring(0,account.length()-1);
			}
			if(account.split(",").length > 1){//多个手机号码取第一个
				account = account.split(",")[0];
			}
			// The switch button is hidden only when there is no user phone and the org phone holds
			// exactly one number.
			if(StringHelper.isBlank(Cache.ECP_USER_PHONE)&&Cache.ECP_ORG_PHONE.split(",").length==1){
				switchAccountButton.setVisibility(Button.INVISIBLE);//只有单位一个号码，不显示切换
			}else{
				switchAccountButton.setVisibility(Button.VISIBLE);//有单位、也有用户，显示切换
			}
		}
		// The own account is a participant too, stored as both label and number, so a fresh screen
		// already counts one person.
		showSet.add(account);
		phoneMap.put(account,account);


		list.add(account);//当前账户默认放进来
		if (bundle != null) {
			String name = bundle.getString("name");
			String phone = bundle.getString("phone");
			// The extras person is added only when a phone is present; the label is the phone
			// alone or "name(phone)", e.g. name "Li" and phone "139" give "Li(139)".
			if (!TextUtils.isEmpty(phone)) {
				if (TextUtils.isEmpty(name))
					name=phone;
				else
					name +="("+ phone+")";
				showSet.add(name);
				phoneMap.put(name, phone);
				list.add(name);
			}
		}

		// The adapter shares list, and delete requests come back through del.
		adapter = new ECPApplyInputPersonAdapter(activity, list ,this.del);
		step2ListView.setAdapter(adapter);

		skipNames = new StringBuilder("您选择的以下人员：");
		
		step2AccountTextView = (TextView) findViewById(R.id.ecp_apply_metting_step2_top_account);
		// Appended, so the label text before it in the layout stays; the switch-account result
		// later keeps the text up to the full-width colon and replaces the rest.
		step2AccountTextView.append(account);
		// The meeting applied for on the first step (extra "meetingId"), else empty: an empty id is
		// what the new-meeting button sends. Reinvite sends the id stored by InviteTask after a
		// successful call.
		meetingId = bundle == null || bundle.getString("meetingId") == null ? "" : bundle.getString("meetingId");

		insTextView = (TextView) findViewById(R.id.ecp_apply_metting_step2_ins_txt);
		insTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Uri uri = Uri.parse("http://ecp.189.cn/wap/ecpjs.html");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});

		bottomOneLL=(LinearLayout)findViewById(R.id.ecp_apply_metting_step2_one_ll);
		bottomTwoLL=(LinearLayout)findViewById(R.id.ecp_apply_metting_step2_two_ll);
	}
	/**
	 * commit writes synchronously, so the id is stored before the activity can be destroyed and
	 * onCreate can find it on the next start.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		SharedPreferences settings = getSharedPreferences("mi", 0);
		SharedPreferences.Editor edits=settings.edit();
		edits.putString("mi", meetingId);
		edits.commit();
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onBackPressed() {
		this.back();
		super.onBackPressed();
	}
	/**
	 * 返回事件
	 */
	private void back(){
		SharedPreferences settings = getSharedPreferences("mi", 0);
		SharedPreferences.Editor edits=settings.edit();
		edits.clear();
		edits.commit();
		finish();
	}

	private OnClickDeleteInterface del = new OnClickDeleteInterface() {  //删除已选择的人员点击事件
		@Override
		public void delete(int pos) {
			// The label at pos is removed from all three structures; since list mirrors showSet
			// its strings are unique, so list.remove(item) removes exactly that row.
			String item =list.get(pos);
			showSet.remove(item);
			list.remove(item);
			phoneMap.remove(item);
			adapter.notifyDataSetChanged();
			step2Title = "已选择的与会人员(" + showSet.size() + ")";
			step2TitleTextView.setText(step2Title);
		}
	};

	/**
	 * 选择参会人员的右边下拉列表按钮
	 */
	private void initPopMenuBtn(){

		personChooseButton = (Button) findViewById(R.id.ecp_apply_metting_step2_title_btn);
		personChooseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Menu ids 1 to 4 select the branches of onMenuClickListener.
				final List<PopMenu> ls = new ArrayList<PopMenu>();
				ls.add(new PopMenu(1, "手动输入", R.drawable.icon_ecp_input));
				ls.add(new PopMenu(2, "单位通讯录", R.drawable.icon_ecp_unit_person));
				ls.add(new PopMenu(3, "本机通讯录", R.drawable.icon_ecp_private_person));
				ls.add(new PopMenu(4, "群        组", R.drawable.icon_ecp_unit_person));
				PopMenuWindow dw = new PopMenuWindow(v,ls,onMenuClickListener,"right",null);
				dw.showPopDownMenu();
			}
		});

	}

	//手动选择联系人侧边列表点击事件
	private OnPopMenuClickListener onMenuClickListener = new OnPopMenuClickListener() {
		@Override
		public void onClick(View v, Object item) {
			PopMenu p = ((PopMenu) item);
			switch (p.getId()) {
				case 1:
					// The manual-input screen gets the current count and all labels, each followed
					// by a comma, e.g. "111,Li(139),"; its answer is read in the REQUEST_HAND_USER
					// branch.
					String str = "";
					for (Object o : showSet) {
						str += o.toString() +",";
					}
					intent = new Intent(activity, ECPApplyInputPersonActivity.class);
					intent.putExtra("size", showSet.size());
					intent.putExtra("str", str);
					Cache.conUnitSel.clear();
					activity.startActivityForResult(intent, REQUEST_HAND_USER);
					break;
				case 2:
					// Emptied so the REQUEST_UNIT_USER branch reads only what is picked on this
					// visit.
					Cache.conPersonSel.clear();
					intent = new Intent(activity, ConDeptSelActivity.class);
					// Multi-unit selection is enabled when any menu entry has type "ecp" and unit
					// "1".
					for (Map f :Cache.MENUS_RIGHT) {
						if(f.get("type").equals("ecp")){
							if(f.get("unit").equals("1")){
								intent.putExtra("bIfChooseMutiUnit", true);
							}
						}
					}

					activity.startActivityForResult(intent, REQUEST_UNIT_USER);
					break;
				case 3: {
					// The system contact picker; the returned contact URI is read in the
					// REQUEST_PERSON_USER branch.
					Intent intent = new Intent(Intent.ACTION_PICK,
							ContactsContract.Contacts.CONTENT_URI);
					Cache.conUnitSel.clear();
					startActivityForResult(intent, REQUEST_PERSON_USER);
					break;
				}
				case 4: {
					Intent intent = new Intent(activity, EcpGroupActivity.class);
					intent.putExtra("size", showSet.size());
					activity.startActivityForResult(intent, REQUEST_GROUP_USER);
					break;
				}
				default:
					break;
			}
		}
	};

	/**
	 * 本页面中各按钮事件
     */
	public void forClick(View view) {
		switch (view.getId()) {
			// Starting needs at least two labels in showSet, the own account included; reinvite
			// below needs only one.
			case R.id.ecp_apply_metting_step2_btn://开始电话会议按钮
				if (showSet.size() <= 0) {
					showToast(activity, "请添加与会人员后再开始会议!", Constants.TOAST_TYPE.INFO, 0);
					return;
				}
				if (showSet.size() == 1) {
					showToast(activity, "与会人员最少需要两人!", Constants.TOAST_TYPE.INFO, 0);
					return;
				}
				new InviteTask().execute();
				break;
			case R.id.ecp_apply_metting_step2_top_btn://切换帐户按钮
				intent = new Intent(activity, ECPSwitchUserActivity.class);
				startActivityForResult(intent,REQUEST_SWITCH_USER);
				break;
			case R.id.ecp_apply_metting_step2_newmeeting://开始新的会议
				// meetingId is cleared before the count checks, so it stays empty even when they
				// stop the request.
				meetingId = "";
				if (showSet.size() <= 0) {
					showToast(activity, "请添加与会人员后再开始会议!", Constants.TOAST_TYPE.INFO, 0);
					return;
				}
				if (showSet.size() == 1) {
					showToast(activity, "与会人员最少需要两人!", Constants.TOAST_TYPE.INFO, 0);
					return;
				}
				new InviteTask().execute();
				break;
			case R.id.ecp_apply_metting_step2_reinvite://重新邀请
				if (showSet.size() <= 0) {
					showToast(activity, "请添加与会人员后再开始会议!", Constants.TOAST_TYPE.INFO, 0);
					return;
				}
				new InviteTask().execute();
				break;
		}
	}

	/**
	 * 取得参会人员手机号码，以逗号分隔
     */
	private String getUserNumbers() {
		// Joins the number for each label in showSet order with commas and no trailing comma, e.g.
		// labels "111" and "Li(222)" give "111,222" in hash order.
		StringBuffer sb = new StringBuffer();
		for (Iterator it = showSet.iterator(); it.hasNext();) {
			sb.append(phoneMap.get(it.next()));
			if (it.hasNext())
				sb.append(",");
		}
		return sb.toString();
	}
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK change nothing here; super is still called for every
		// result.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_HAND_USER) {//手动输入结果
					// Each manual entry is both label and number, so an entry already present
					// collapses into the same set element; list is then rebuilt from the set.
					String[] arr_phones = data.getStringArrayExtra("result");
					for (String n : arr_phones) {
						showSet.add(n);
						phoneMap.put(n,n);
					}
				list.clear();
				for (Iterator it=showSet.iterator();it.hasNext(); ) {
					list.add(it.next().toString());
				}
				adapter.notifyDataSetChanged();
				step2Title = "已选择的与会人员(" + showSet.size() + ")";
				step2TitleTextView.setText(step2Title);

			}else if (requestCode == REQUEST_UNIT_USER) {//单位通信录结果
				// Both local maps are replaced with this visit's cache contents rather than
				// merged.
				conUnitSel.clear();
				conPerSel.clear();
				conUnitSel.putAll(Cache.conUnitSel);  //单位
				if (!conUnitSel.isEmpty()) {
					String orgId = "";
					for (Map.Entry<String,LinkedHashMap<String, Contact>> c : conUnitSel.entrySet()) {
						orgId = c.getKey();
						for (Map.Entry<String, Contact> cc : c.getValue().entrySet()) {
							// These calls run before Cache.conPersonSel is copied below, so
							// whatever that cache holds after them is what gets read.
							getUserIdAndNameByDeptId(orgId,cc.getValue().getDeptCode());
						}
					}
				}
				conPerSel.putAll(Cache.conPersonSel);//单位的人员
				Cache.conUnitSel.clear();
				Cache.conPersonSel.clear();

				// Counts every picked person across all groups before any filtering; e.g. 20
				// labels present plus 6 picked gives 26, which exceeds 25, so only the toast is
				// shown and nobody is added.
				int size=0;
				for (Map.Entry<String, LinkedHashMap<String, Contact>> c : conPerSel.entrySet()) {
					size+=c.getValue().size();
				}
				if((showSet.size()+ size ) > 25){
					showToast(activity, "参与电话会议的人数最多不能超过25个!", Constants.TOAST_TYPE.INFO, 0);
				}else{
					new InitSelPerson().execute("");//获取名称和手机号码
				}
				
			}else if (requestCode == REQUEST_PERSON_USER) {//本机通讯录结果
				Uri contactData = data.getData();
				// The first row of the picked contact gives its display name, the has-phone flag
				// and the id used to query its numbers.
				Cursor cursor = managedQuery(contactData, null, null, null, null);
				String name ="";
				String phoneNumber ="";
				if (cursor.moveToFirst()) {
					 name = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String hasPhone = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					String id = cursor.getString(cursor
							.getColumnIndex(ContactsContract.Contacts._ID));
					if (hasPhone.equalsIgnoreCase("1")) {
						hasPhone = "true";
					} else {
						hasPhone = "false";
					}
					if (Boolean.parseBoolean(hasPhone)) {
						Cursor phones = getContentResolver()
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID
												+ " = " + id, null, null);
						// All numbers of the contact are joined with commas and the trailing one
						// cut, but only the first is used, e.g. "111,222," becomes "111,222" and
						// the label "Name(111)".
						while (phones.moveToNext()) {
							phoneNumber += phones
									.getString(phones
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))+",";
						}
						phones.close();
						phoneNumber = phoneNumber.substring(0,phoneNumber.length()-1);
						name +="("+ phoneNumber.split(",")[0]+ ")";
					} else {
						// Clearing name makes the block below skip this contact.
						name  = "";
						showToast(activity, "该人员电话号码为空! ", Constants.TOAST_TYPE.INFO, 0);
					}
				}
				if (name!=null&& !name.equals("")) {
					skipNames =new StringBuilder("您选择的以下人员：");
					// The limit counts the one contact about to be added.
					if ((showSet.size() + 1) > 25) {
						showToast(activity, "参会人员最多不能超过25人!", Constants.TOAST_TYPE.INFO, 0);
					} else {
					String ss = skipNames.toString();
					// matches needs the whole string to fit: 11 digits starting with 13, 17 or 18,
					// or with 15 followed by any digit except 4. A number with spaces or a country
					// prefix fails both patterns and lands in the last branch.
					if ((phoneNumber.split(",")[0]).matches("((13[0-9])|(17[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}")) {
						String str = "";
						for (Object o : showSet) {
							str += o.toString() +",";
						}
						// This is a substring search over all labels joined with commas. Any label
						// containing the first number counts as a duplicate.
						if (str.indexOf(phoneNumber.split(",")[0]) > -1) {
							final AlertDialog alert = new AlertDialog(activity);
							alert.setTitle("提示").setIcon(R.drawable.common_tips).setMsg( name+  "已经存在！").setLeftBtnText("确定")
									.setLeftBtnListener(new View.OnClickListener() {
										public void onClick(View v) {
											alert.dismiss();
										}
									});
						} else {
							showSet.add(name);
							phoneMap.put(name,phoneNumber.split(",")[0]);
							list.clear();
							for (Iterator it = showSet.iterator(); it.hasNext();) {
								list.add(it.next().toString());
							}
							adapter.notifyDataSetChanged();
							step2Title = "已选择的与会人员(" + showSet.size() + ")";
							step2TitleTextView.setText(step2Title);
						}
					}else if((phoneNumber.split(",")[0]).matches("0(((10|2[0-57-9])\\d{8})|([3-9]\\d{9,10}))")){
						String str = "";
						for (Object o : showSet) {
							str += o.toString() +",";
						}
						if (str.indexOf(phoneNumber.split(",")[0]) > -1) {
							final AlertDialog alert = new AlertDialog(activity);
							alert.setTitle("提示").setIcon(R.drawable.common_tips).setMsg( name+  "已经存在！").setLeftBtnText("确定")
									.setLeftBtnListener(new View.OnClickListener() {
										public void onClick(View v) {
											alert.dismiss();
										}
									});
						} else {
							showSet.add(name);
							phoneMap.put(name,phoneNumber.split(",")[0]);
							list.clear();
							for (Iterator it = showSet.iterator(); it.hasNext();) {
								list.add(it.next().toString());
							}
							adapter.notifyDataSetChanged();
							step2Title = "已选择的与会人员(" + showSet.size() + ")";
							step2TitleTextView.setText(step2Title);
						}
					} else {
						// ss still holds the prefix, so the message reads as the prefix followed
						// by this contact.
						ss += name + "不是手机或固话!";
						final AlertDialog alert = new AlertDialog(activity);
						alert.setTitle("提示").setIcon(R.drawable.common_tips).setMsg(ss)
								.setLeftBtnText("确定").setLeftBtnListener(new View.OnClickListener() {
							public void onClick(View v) {
								alert.dismiss();
							}
						});
					}
					}
				}
			}else if(requestCode == REQUEST_SWITCH_USER){//切换帐户结果
				// A blank phone from the switch screen sends the user to the activation screen and
				// closes this one.
				if(StringHelper.isBlank(data.getStringExtra("phone"))){
					intent = new Intent(activity, ECPActivatePlanActivity.class);
					startActivity(intent);
					activity.finish();
				}else{
					String ss= step2AccountTextView.getText().toString();
					// Keeps the text up to and including the full-width colon; without a colon
					// indexOf gives -1, so the text becomes the phone alone. Only the displayed
					// text loses a trailing comma; account keeps the extra as returned.
					ss=ss.substring(0, ss.indexOf("：")+1)+ data.getStringExtra("phone");
					if(ss.endsWith(",")){
						ss=ss.substring(0, ss.length()-1);
					}
					step2AccountTextView.setText(ss);
					// The selection restarts with only the new account, as label and number.
					showSet.clear();
					phoneMap.clear();
					account=data.getStringExtra("phone");//切换到了另一个号码
					showSet.add(data.getStringExtra("phone"));//显示给用户看的列表Set 要更改
					phoneMap.put(data.getStringExtra("phone"), data.getStringExtra("phone"));//要拨打的数字列表要更改
					list.clear();
					list.add(data.getStringExtra("phone"));
					adapter.notifyDataSetChanged();
					step2Title = "已选择的与会人员(" + showSet.size() + ")";
					step2TitleTextView.setText(step2Title);
				}
				
			}else if (requestCode == REQUEST_GROUP_USER) {//群组结果
				List<Map<String, String>> namePhoneList = new ArrayList<Map<String,String>>();
				// The extra is cast through a raw List, so the element type is not checked at this
				// point.
				namePhoneList = (List<Map<String, String>>) (List) data.getCharSequenceArrayListExtra("groupList");
				String string1 = "";
	    		ObjectMapper mapper = new ObjectMapper();  
	    		try {
	    			// phoneMap is turned into JSON text so the duplicate test below is a substring
	    			// search over all labels and numbers. If serialization fails, string1 stays
	    			// empty and no entry counts as existing.
	    			string1 =mapper.writeValueAsString(phoneMap);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    		skipNames =new StringBuilder("您选择的以下人员：");
	    		for (Map<String, String> map : namePhoneList) {
	    			// Checks run in order: no phone, invalid per RegexlUtils.isPhone, already
	    			// present; only an entry passing all three is added, labelled "name(phone)".
	    			if(StringHelper.isBlank(map.get("USER_PHONE"))){
	    				skipNames.append(map.get("USER_NAME")+"没有电话号码,");
	    				continue;
	    			}else if(!RegexlUtils.isPhone(map.get("USER_PHONE"))){
	    				skipNames.append(map.get("USER_NAME")+"的电话号码不正确,");
	    				continue;
	    			}else if(string1.indexOf(map.get("USER_PHONE"))>-1){
	    				skipNames.append(map.get("USER_NAME")+"("+map.get("USER_PHONE")+")"+"已经存在,");
	    				continue;
	    			}else{//通过
	    				showSet.add(map.get("USER_NAME")+"("+map.get("USER_PHONE")+")");
	    				phoneMap.put(map.get("USER_NAME")+"("+map.get("USER_PHONE")+")", map.get("USER_PHONE"));
	    			}
				}
	    		String ss = skipNames.toString();
    			// The alert appears only when at least one entry was skipped.
    			if (!ss.endsWith("：")) {
    				final AlertDialog alert = new AlertDialog(activity);
    				alert.setTitle("提示").setIcon(R.drawable.common_tips).setMsg(ss)
    						.setLeftBtnText("确定").setLeftBtnListener(new View.OnClickListener() {
    					public void onClick(View v) {
    						alert.dismiss();
    					}
    				});
    			}

				list.clear();
				for (Iterator it=showSet.iterator();it.hasNext(); ) {
					list.add(it.next().toString());
				}
				adapter.notifyDataSetChanged();
				step2Title = "已选择的与会人员(" + showSet.size() + ")";
				step2TitleTextView.setText(step2Title);
			}
		}
			super.onActivityResult(requestCode, resultCode, data);
		
	}

	/**
	 * Sends the joined numbers with meetingId and account off the UI thread; the outcome and msg
	 * are handled in onPostExecute.
	 */
	private class InviteTask extends AsyncTask<String, Integer, Boolean> {
		String msg = "";

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "", "正在申请电话会议，请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = client.inviteMeegingUser(meetingId, getUserNumbers(),
						account);
				// A success code of 0 means the invite went through; otherwise msg takes the
				// response message, or a generic one when there is no response.
				if (resInfo == null || resInfo.getSuccess() != 0) {
					msg = resInfo == null ? "邀请参会人员出错，请稍后重试！" : resInfo.getMsg();
					return false;
				}
				// The returned conference id replaces meetingId, so a later reinvite targets this
				// conference, and onSaveInstanceState persists it.
				meetingId = resInfo.getString("ConferenceIdentifier");
				
			} catch (Exception e) {
				msg = e.getMessage();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// On success the selection, own account included, is emptied and the second bottom
				// bar shown, so further people can be added and reinvited.
				if (result) {
					step2TitleTextView.setText("已选择的与会人员(0)");
					personChooseButton.setVisibility(Button.VISIBLE);
					bottomOneLL.setVisibility(View.GONE);
					bottomTwoLL.setVisibility(View.VISIBLE);
					showToast(activity, "请稍候，电话会议即将开始!", Constants.TOAST_TYPE.INFO, 0);
					showSet.clear();
					phoneMap.clear();
					list.clear();
					adapter.notifyDataSetChanged();
				} else if(msg.startsWith("token不存在或已失效")){
					new AlertDialog(activity).setTitle("提示").setIcon(R.drawable.common_tips)
					.setMsg("电话会议会话已过期，需要重新激活！").setLeftBtnText("确定")
					.setLeftBtnListener(new View.OnClickListener() {
						public void onClick(View v) {
							intent = new Intent(activity,ECPActivatePlanActivity.class);
							startActivity(intent);
							activity.finish();
						}
					});
				} 
				else {
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "邀请参会人员出错，请稍后重试！", Constants.TOAST_TYPE.ALERT, 0);
			} finally {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}
	


	/**
	 * Filters the directory picks in conPerSel off the UI thread into two parallel comma-joined
	 * strings, then merges them into the selection and reports skipped people on the UI thread.
	 */
	private class InitSelPerson extends AsyncTask<String, Integer, Boolean> {
		StringBuffer phones ;
		StringBuffer users ;
		@Override
		protected  void onPreExecute() {
			super.onPreExecute();
			phones = new StringBuffer();
			users = new StringBuffer();
		}
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean succ = false;
			try {
				names = "";
				namePhones = "";
				if(!conPerSel.isEmpty()){
					String str = "";
					// Snapshot of all labels, each followed by a comma, for a substring duplicate
					// test: a phone found anywhere in it counts as present.
					for (Object o : showSet) {
						str += o.toString() +",";
					}
					skipNames =new StringBuilder("您选择的以下人员：");
					for (Map.Entry<String,LinkedHashMap<String, Contact>> c : conPerSel.entrySet()) {
						for (Map.Entry<String, Contact> cc : c.getValue().entrySet()) {
							// Accepted only with a non-empty phone not in the snapshot that fits
							// the mobile or landline pattern; the label pairs getDeptName with the
							// phone. A phone of "lead" or an empty one is reported as having no
							// number.
							if(!cc.getValue().getPhone().equals("") && str.indexOf(cc.getValue().getPhone())<0
									&& (cc.getValue().getPhone().matches("((13[0-9])|(15[^4,\\D])|(18[0-9])|(17[0-9]))\\d{8}")
									||cc.getValue().getPhone().matches("0(((10|2[0-57-9])\\d{8})|([3-9]\\d{9,10}))"))){
								phones.append(cc.getValue().getPhone()).append(",");
								users.append(cc.getValue().getDeptName()+"("+cc.getValue().getPhone()+")").append(",");
							}else if(!cc.getValue().getPhone().equals("") && !cc.getValue().getPhone().equals("lead")){
								if(str.indexOf(cc.getValue().getPhone())>-1){
									skipNames.append(cc.getValue().getDeptName()).append("(").append(cc.getValue().getPhone()).append(")").append("已经存在！");
								}else {
									skipNames.append(cc.getValue().getDeptName()).append("(").append(cc.getValue().getPhone()).append(")").append("不是正确的手机或固话！");
								}
							}else {
								skipNames.append(cc.getValue().getDeptName()).append("没有电话号码！");
							}
						}
					}

					// Both strings end with a comma, which lastIndexOf removes, e.g. "111,222,"
					// becomes "111,222".
					if (phones.length() > 0) {
						names =users.toString();
						namePhones =phones.toString();
						names = names.substring(0, names.lastIndexOf(","));
						namePhones = namePhones.substring(0, namePhones
								.lastIndexOf(","));
					}
				}else {
					names = "";
					namePhones = "";
				}
				succ = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return succ;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				int index = 0;
				String ss = skipNames.toString();
				if (phones.length() > 0) {
					// Labels and numbers are paired by position, the n-th label with the n-th
					// number.
					String[] show = names.split(",");
					String[] phone = namePhones.split(",");
					for (String name : show) {
						String ph = phone[index++];
						showSet.add(name);
						phoneMap.put(name, ph);
					}
					list.clear();
					for (Iterator it=showSet.iterator();it.hasNext(); ) {
						list.add(it.next().toString());
					}
					adapter.notifyDataSetChanged();
				}
				// The skip report is shown only when something was appended after the prefix.
				if (!ss.endsWith("：")) {
					final AlertDialog alert = new AlertDialog(activity);
					alert.setTitle("提示").setIcon(R.drawable.common_tips).setMsg(ss)
							.setLeftBtnText("确定").setLeftBtnListener(new View.OnClickListener() {
						public void onClick(View v) {
							alert.dismiss();
						}
					});
				}
					step2Title = "已选择的与会人员(" + showSet.size() + ")";
					step2TitleTextView.setText(step2Title);
					// Reset so the next selection starts with an empty report.
					skipNames = new StringBuilder("您选择的以下人员：");
			}
		}
	}
}
