/*
 * Collects a meeting application form, checks it, and sends it through MeetingClient as a new
 * meeting or as an edit of meetingId. onCreate checks the rights string and reads the launch
 * extras. It then wires the views and starts InitSelPerson for participants and InitParasAsy for
 * rooms; in edit mode InitParasAsy chains MeetViewAsync once the room list has loaded.
 * Participant, host and recorder choices go through ConDeptSelActivity and the shared
 * Cache.conUnitSel and Cache.conPersonSel maps, with copyMapData called before each picker launch
 * and setSurface rebuilding names and ids after each return. On success, submitAsy hands
 * list-navigation extras back to the caller.
 */
package com.bribetor.androidnma.activitypl.meeting;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.activitypl.file.FileUploadActivity;
import com.bribetor.androidnma.client.FileClient;
import com.bribetor.androidnma.client.MeetingClient;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.crouton.Style;
import com.bribetor.components.timepicker.DateTimePickerDialog;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.bribetor.util.TimeHelper;

import im.yixin.sdk.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 会议申请
 * 
 */
public class MeetingApplyActivity extends BaseActivity {

	/**
	 * Request codes for onActivityResult; they must stay distinct from each other and from
	 * REQUEST_MESSAGE_OPT, or a returning picker would be handled by the wrong branch.
	 */
	private static final int REQUEST_CODE_JOIN_USER = 0;// 参会人员
	private static final int REQUEST_CODE_HOST_USER = 1;// 会议主持
	private static final int REQUEST_CODE_RECORD_USER = 2;// 会议记录
	private static final int REQUEST_CODE_FILE = 111;// 附件

	/**
	 * Replaced in onCreate by the "meetingId" extra, which getStringExtra returns as null when
	 * absent; it is passed unchanged to getMeetView and meetEdit.
	 */
	private String meetingId = "";

	private String theme;// 会议主题
	private String content;// 会议内容

	private String meetStartDate;// 会议开始日期
	private String meetStartTime;// 会议开始时间
	private String meetEndTime;// 会议结束时间

	private ImageButton meetingHostButton;// 主持人选择
	private ImageButton meetingRecordButton;// 记录人选择
	/**
	 * Follows the host text field through its TextWatcher. setSurface and InitSelPerson compare it
	 * with hostNames to tell a typed host from a picked one.
	 */
	private String registrant = "";// 主持人
	private String record = "";// 记录人
	private String recordId = "";// 记录人id

	/**
	 * Holds a room id, taken from roomId by the spinner listener or from M_ROOM_CODE in edit mode;
	 * submit refuses an empty value.
	 */
	private String room = "";// 会议室
	/**
	 * roomId and roomName are parallel arrays filled by InitParasAsy, so index i names the same
	 * room in both. They stay null until the list loads, and the room click handlers return early
	 * while roomName is null.
	 */
	private String[] roomId;// 会议室id列表
	private String[] roomName;// 会议室名称列表

	private LinearLayout filesLayout;// 附件显示位置
	private LinearLayout filesOutLL;// 附件显示位置
	private ImageButton meetingJionBtn;// 参会人员选择
	/**
	 * Participant names and ids, comma-joined in the same order by setSurface type 1 or loaded
	 * from MEET_USERS and MEET_USERIDS; an empty names value blocks submit.
	 */
	private String names = "";// 参会人员姓名
	private String nameIds = "";// 参会人员id
	/**
	 * Host name and id as picked; the host TextWatcher clears both as soon as the field text stops
	 * matching hostNames.
	 */
	private String hostNames = "";// 主持人姓名
	private String hostNameIds = "";// 主持人id
	/**
	 * Recorder name and id as picked; the recorder TextWatcher clears both the same way when the
	 * field text changes.
	 */
	private String recordNames = "";// 记录人姓名
	private String recordNameIds = "";// 记录人id
	private EditText meetingJionNamesView;// 参会人
	private EditText meetingHostView;// 主持人
	private ImageView directionImageView;
	private TextView fileNameTv;// 文件名称
	private ImageView fileIconImageView;
	private EditText meetingRecord;// 记录人
	private String code;// 单位编码
	private String orgId;
	private ImageView fileDeleteBtn;
	private String userId;// 人员id
	private String userName;// 人员姓名
	/**
	 * isWeek, isDate and isTaday arrive as extras. After a successful submit they are replaced
	 * from the response and returned to the caller.
	 */
	private int isWeek;// 跳转回列表点击的上、下周
	private String isDate;// 会议开始日期
	private int isTaday;// 跳转回列表“今天”时，默认值为-1
	private Boolean bIfSearch;// 判断是否搜索界面跳转
	private String search;// 搜索内容
	private boolean bIfFromCon;// 是否从通讯录界面跳转
	private boolean bIfDept;// 判断从通讯录界面跳转进入部门还是单位
	private Boolean bIfEdit;// 编辑申请
	private EditText meetingThemeView;// 会议主题
	private EditText meetinContentView;// 会议内容
	private Spinner applyRoomSpinner;
	private EditText applyRoomView;
	private ImageButton roomBtnView;
	private Button meetingStartTimeView;
	private Button meetingEndTimeView;
	private EditText meetingStartDateView;// 会议开始日期
	private ImageButton meetingStartDateBtnView;// 选择日期
	private ScrollView scrollView;// 整个视图

	private RelativeLayout settingsRelativeLayout;// 短信类选择布局
	private LinearLayout settingsLinearLayout;
	private RelativeLayout repartView;
	private TextView repartLabel;
	private CheckBox messageCheckBox;
	private CheckBox smsCheckBox;
	private Button btnOk;// 提交
	private String date;// 默认显示当前日期
	private int[] location;// 滚动视图的坐标

	private CheckBox smsCheckBoxOne;// 短信提醒选择一
	private CheckBox smsCheckBoxTwo;// 短信提醒选择二
	private CheckBox smsCheckBoxThree;// 短信提醒选择三
	/**
	 * REMIND_TIME of a loaded meeting; only substring tests for "10", "20" and "30" are made on
	 * it.
	 */
	public String smsCheck;// 短信提醒选择

	private ImageButton messageImageButton;
	private EditText messageEditText;
	private String messageString;
	private final int REQUEST_MESSAGE_OPT = 2349;
	private boolean bIfExpand = false; // 是否展开
	/**
	 * Running tag counter for attachment rows and separator views. loadAttach increments it once
	 * per added view, and removeAttach decrements it once per removed view.
	 */
	private int pos = 0;
	private MeetingClient client = new MeetingClient();// 业务处理类

	/**
	 * Six selection maps, one unit map and one person map for each role (participant, host,
	 * recorder). Each is keyed by org id and holds the chosen contacts in insertion order.
	 */
	private Map<String, LinkedHashMap<String, Contact>> conUnitSel = new HashMap<String, LinkedHashMap<String, Contact>>();
	private Map<String, LinkedHashMap<String, Contact>> conPerSel = new HashMap<String, LinkedHashMap<String, Contact>>();
	private Map<String, LinkedHashMap<String, Contact>> conUnitHostSel = new HashMap<String, LinkedHashMap<String, Contact>>();
	private Map<String, LinkedHashMap<String, Contact>> conPerHostSel = new HashMap<String, LinkedHashMap<String, Contact>>();
	private Map<String, LinkedHashMap<String, Contact>> conUnitRecordSel = new HashMap<String, LinkedHashMap<String, Contact>>();
	private Map<String, LinkedHashMap<String, Contact>> conPerRecordSel = new HashMap<String, LinkedHashMap<String, Contact>>();
	private List<FileInfo> fileList = new ArrayList<FileInfo>();// 附件列表
	private String objectId = "";// 附件id

	/**
	 * df gives the date picker its yyyy-MM-dd default, and sdf gives the time pickers their HH:mm
	 * default. Submit compares these strings with compareTo, which orders them correctly only
	 * while they keep this zero-padded fixed-width form.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

	private String isSmsSend;// 短信发送状态
	private String isMessageSendString;// 消息发送状态
	private String[] messageSend;// 短信提醒时间选择

	/**
	 * Starting reminder codes. If no checkbox listener ever fires, submitAsy folds "10" with "01"
	 * into remindState "11" and joins messageSend {"10","",""} into smsSend "10".
	 */
	public MeetingApplyActivity(){
		isSmsSend = "10";
		isMessageSendString = "01";
		messageSend = new String[] { "10", "", "" };
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_apply);
		activity = this;

		// The rights check blocks only when Cache.RIGHTS is non-blank and lacks "1300"; a blank
		// rights string lets the form open. finish() here skips all further setup.
		if (StringHelper.isNotBlank(Cache.RIGHTS)
				&& !Cache.RIGHTS.contains("1300")) {
			showToast(activity, "您没有申请会议的权限!", Constants.TOAST_TYPE.ALERT, 1);
			finish();
		} else {

			bIfEdit = getIntent().getBooleanExtra("bIfEdit", false);// 获取编辑状态
			meetingId = getIntent().getStringExtra("meetingId");

			isWeek = getIntent().getIntExtra("isWeek", -1);// 获取上个界面点击的上周或下周
			isDate = getIntent().getStringExtra("isDate");// 获取获取网络请求的条件
			isTaday = getIntent().getIntExtra("isTaday", -1);// 获取上个界面点击的今天
			bIfSearch = getIntent().getBooleanExtra("ifSearch", false);// 判断是否搜索界面跳转
			if (bIfSearch) {// 如果是搜索界面跳转就获取搜索条件
				search = getIntent().getStringExtra("search");
			}
			bIfFromCon = getIntent().getBooleanExtra("ifFromCon", false);// 判断是否通讯录界面跳转

			// initView must run before initDefaultValue, because initDefaultValue writes into the
			// views that initView looks up.
			initView();

			// When opened from the contacts screen, the contact extras go to getJoiner before
			// InitSelPerson("join") runs below.
			if (bIfFromCon) {// 是否通讯录界面跳转
				userId = getIntent().getStringExtra("userId");
				bIfDept = getIntent().getBooleanExtra("bIfDept", false);
				userName = getIntent().getStringExtra("name");
				code = getIntent().getStringExtra("code");
				orgId = getIntent().getStringExtra("orgId");

				getJoiner(bIfDept, orgId, code, userId, userName, "");
			}

			initDefaultValue();

			// InitSelPerson("join") runs setSurface type 1 to show any participants already in the
			// cache. InitParasAsy loads the rooms and, in edit mode, starts MeetViewAsync only
			// after roomId exists, so the loaded room code can be selected in the spinner.
			new InitSelPerson().execute("join");
			new InitParasAsy().execute("");
		}
	}

	/**
	 * 初始化默认值
	 */
	private void initDefaultValue() {

		// Start and end both default to the current time. For a meeting today, submit therefore
		// rejects the untouched start time, because it is not later than now.
		date = TimeHelper.getCurrentDate();

		meetingStartDateView.setText(date);
		// Characters 11 to 15 of the current-time string are used as the HH:mm text. Submit
		// compares the same slice against the start time.
		meetingStartTimeView.setText(TimeHelper.getCurrentTime().substring(11,
				16));
		meetingEndTimeView.setText(TimeHelper.getCurrentTime().substring(11,
				16));

	}

	/**
	 * 初始化界面
	 */
	private void initView() {

		initCommonTopBar("会议申请");

		Button rightTopBtn = (Button) findViewById(R.id.common_top_panel_right_btn);
		rightTopBtn.setVisibility(View.GONE);

		// 顶部导航返回事件
		Button backBtn = (Button) findViewById(R.id.common_top_panel_left_btn);
		backBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// back() returns true when it has shown the leave-confirmation dialog; only a
				// false result clears the shared cache and finishes here.
				if (!back()) {
					Cache.conUnitSel.clear();
					Cache.conPersonSel.clear();
					finish();
				}
			}
		});

		scrollView = (ScrollView) findViewById(R.id.meeting_scroll_view);
		// 会议室选择
		applyRoomSpinner = (Spinner) findViewById(R.id.meeting_choose_room);
		applyRoomView = (EditText) findViewById(R.id.meeting_choose_text);
		applyRoomView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Looks up the shown room name in roomName and preselects that index before
				// opening the spinner; indexOf gives -1 when the text matches no name.
				if (roomName == null)
					return;
				List<String> list = Arrays.asList(roomName);
				int pos = list.indexOf(applyRoomView.getText().toString());
				applyRoomSpinner.setSelection(pos, true);
				applyRoomSpinner.performClick();
				applyRoomSpinner.performClick();
			}
		});
		roomBtnView = (ImageButton) findViewById(R.id.meeting_choose_btn);// 会议室选择按钮
		// 会议题目
		meetingThemeView = (EditText) findViewById(R.id.meeting_title);
		// 会议内容
		meetinContentView = (EditText) findViewById(R.id.meeting_content);
		meetinContentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				content = meetinContentView.getText().toString();
			}
		});
		// 会议主持人以EditText呈现
		meetingHostView = (EditText) findViewById(R.id.meeting_host);
		// 会议开始日期
		meetingStartDateView = (EditText) findViewById(R.id.meeting_date_start_text);
		// 会议开始日期选择
		meetingStartDateBtnView = (ImageButton) findViewById(R.id.meeting_date_start_btn);
		// 会议开始时间选择
		meetingStartTimeView = (Button) findViewById(R.id.meeting_start_time);
		// 会议结束时间选择
		meetingEndTimeView = (Button) findViewById(R.id.meeting_end_time);

		meetingJionNamesView = (EditText) findViewById(R.id.meeting_jion_names);// 显示与会人
		// With the cursor hidden and input type TYPE_NULL, the participant text cannot be typed.
		// It changes only through picker results in setSurface or through a loaded meeting.
		meetingJionNamesView.setCursorVisible(false);
		meetingJionNamesView.setInputType(InputType.TYPE_NULL);
		meetingRecord = (EditText) findViewById(R.id.meeting_record);// 记录人

		meetingJionBtn = (ImageButton) findViewById(R.id.meeting_jion_btn);// 添加与会人员按钮
		filesLayout = (LinearLayout) findViewById(R.id.meeting_file_names);// 此处演示上传成功的文件名显示
		// filesLayout is registered for a context menu so that forClick's performLongClick opens
		// the attachment menu built in onCreateContextMenu.
		registerForContextMenu(filesLayout);// 注册
		filesOutLL = (LinearLayout) findViewById(R.id.meeting_apply_file_ll);// 此处为添加附件图标按钮

		/**
         * 以下为点击事件的写法
         */
        //会议开始日期点击事件
		meetingStartDateView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				DateTimePickerDialog dialog = new DateTimePickerDialog(
						activity, 5,
						new DateTimePickerDialog.OnDateTimeSetListener() {
							@Override
							public void onDateSet(String date, int year,
									int month, int day, int hour, int minute) {
								meetingStartDateView.setText(date);
							}
						});
				// The picker always opens on today's date, whatever the field currently shows.
				dialog.setDefaultValue(df.format(new Date()));
				dialog.show();
			}
		});
		//会议开始日期选择器点击事件
		meetingStartDateBtnView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				meetingStartDateView.performClick();
			}
		});
		//会议室选择器点击事件
		roomBtnView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (roomName == null)
					return;
				List<String> list = Arrays.asList(roomName);
				int pos = list.indexOf(applyRoomView.getText().toString());
				applyRoomSpinner.setSelection(pos, true);
				applyRoomSpinner.performClick();
			}
		});
		meetingStartDateView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DateTimePickerDialog dialog = new DateTimePickerDialog(
						activity, 1,
						new DateTimePickerDialog.OnDateTimeSetListener() {
							@Override
							public void onDateSet(String date, int year,
									int month, int day, int hour, int minute) {
								meetingStartDateView.setText(date);
							}
						});
				dialog.setDefaultValue(df.format(new Date()));
				dialog.show();

			}
		});

		// 开始时间点击事件
		meetingStartTimeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				DateTimePickerDialog dialog = new DateTimePickerDialog(
						activity, 6,
						new DateTimePickerDialog.OnDateTimeSetListener() {
							@Override
							public void onDateSet(String date, int year,
									int month, int day, int hour, int minute) {
								meetStartTime = date;
								meetingStartTimeView.setText(date);
							}
						});
				// Opens on meetStartTime when set, otherwise on the current HH:mm. The picker
				// writes both the field and the button text, and submit reads the button text
				// again.
				dialog.setDefaultValue(StringHelper.isBlank(meetStartTime) ? sdf
						.format(new Date()) : meetStartTime);
				dialog.show();
			}
		});

		// 结束时间点击事件
		meetingEndTimeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				DateTimePickerDialog dialog = new DateTimePickerDialog(
						activity, 6,
						new DateTimePickerDialog.OnDateTimeSetListener() {
							@Override
							public void onDateSet(String date, int year,
									int month, int day, int hour, int minute) {
								meetEndTime = date;
								meetingEndTimeView.setText(meetEndTime);
							}
						});
				dialog.setDefaultValue(StringHelper.isBlank(meetEndTime) ? sdf
						.format(new Date()) : meetEndTime);
				dialog.show();
			}
		});
		// 参会人选择
		meetingJionNamesView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The participant unit selection goes through copyMapData, and the chosen ids in
				// nameIds go through addUserToCacheByUserId, so the picker sees the current
				// participants.
				copyMapData(conUnitSel, Cache.conUnitSel, false);
				addUserToCacheByUserId(nameIds);// 把已选的参会人加到缓存区
				intent = new Intent(activity, ConDeptSelActivity.class);

				// Multi-unit choice is allowed as soon as any menu entry has type "1300" and unit
				// "1"; the loop stops at the first match.
				for (Map<String, String> appMenu : Cache.MENU_LIST) {
					if (appMenu.get("type").equals("1300")
							&& appMenu.get("unit").equals("1")) {
						intent.putExtra("bIfChooseMutiUnit", true);
						break;
					}
				}
				activity.startActivityForResult(intent, REQUEST_CODE_JOIN_USER);
			}
		});
		//参会人员点击事件
		meetingJionBtn = (ImageButton) findViewById(R.id.meeting_jion_btn);// 添加参会人按钮
		meetingJionBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				meetingJionNamesView.performClick();
			}
		});
		// 会议主持人以EditText呈现事件的处理
		meetingHostView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 主持人被修改则清空主持人的缓存区
				if ((!TextUtils.isEmpty(hostNames))
						&& (!meetingHostView.getText().toString()
								.equals(hostNames))) {
					conUnitHostSel.clear();
					conPerHostSel.clear();
					hostNameIds = "";
					hostNames = "";
				}
				registrant = meetingHostView.getText().toString();// 主持人

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		meetingHostButton = (ImageButton) findViewById(R.id.meeting_host_btn);// 会议主持人选择按钮
		meetingHostButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Both host maps go to the two cache maps, so the picker opens on the current host
				// rather than on the participant selection.
				copyMapData(conUnitHostSel, Cache.conUnitSel, false);
				copyMapData(conPerHostSel, Cache.conPersonSel, false);
				intent = new Intent(activity, ConDeptSelActivity.class);
				activity.startActivityForResult(intent, REQUEST_CODE_HOST_USER);
			}
		});
		//会议记录人选择按钮
		meetingRecordButton = (ImageButton) findViewById(R.id.meeting_record_btn);// 会议记录人选择按钮
		meetingRecordButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				copyMapData(conUnitRecordSel, Cache.conUnitSel, false);
				copyMapData(conPerRecordSel, Cache.conPersonSel, false);
				intent = new Intent(activity, ConDeptSelActivity.class);
				activity.startActivityForResult(intent, REQUEST_CODE_RECORD_USER);
			}
		});
		//会议记录文本框
		meetingRecord.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Mirrors the host watcher: an edit away from the picked recorder name drops
				// recordNameIds, recordNames and both recorder maps.
				if ((!TextUtils.isEmpty(recordNames))
						&& (!meetingRecord.getText().toString()
								.equals(recordNames))) {
					conUnitRecordSel.clear();
					conPerRecordSel.clear();
					recordNameIds = "";
					recordNames = "";
				}
				record = meetingRecord.getText().toString();// 记录人
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// 提交按钮
		btnOk = (Button) findViewById(R.id.meeting_submit);
		btnOk.setOnClickListener(new OnClickListener() {
			// Field values are copied into members first because submitAsy reads those members on
			// its worker thread. The checks then run in a fixed order, and the first failing check
			// shows a crouton and sends nothing.
			public void onClick(View v) {
				// 会议主题
				theme = meetingThemeView.getText().toString().trim();
				// 会议内容
				content = meetinContentView.getText().toString();
				registrant = meetingHostView.getText().toString();// 主持人
				record = meetingRecord.getText().toString(); // 会议记录人

				// 会议开始日期
				meetStartDate = meetingStartDateView.getText().toString();
				// 会议开始时间
				meetStartTime = meetingStartTimeView.getText().toString();
				// 会议结束时间
				meetEndTime = meetingEndTimeView.getText().toString();

				String currentTime = TimeHelper.getCurrentTime().substring(11,
						16);
				String currentDate = TimeHelper.getCurrentDate();

				if (StringHelper.isBlank(theme)) {// 会议主题不能为空
					if (meetingThemeView.isFocusable()) {
						meetinContentView.requestFocus();
					}

					scrollTo(meetingThemeView);
					showCrouton(
							createCrouton(activity, "会议主题不能为空!", Style.ALERT,
									R.id.meeting_title_fl), 1000);

				} else if (theme.indexOf("<") > -1) {// 主题中不能包含非法字符
					if (meetingThemeView.isFocusable()) {
						meetinContentView.requestFocus();
					}

					scrollTo(meetingThemeView);
					// Selects the first offending character. For theme "a<b", indexOf gives 1, so
					// characters 1 to 2 are highlighted.
					meetingThemeView.setSelection(theme.indexOf("<"),
							theme.indexOf("<") + 1);
					showCrouton(createCrouton(activity, "请不要输入非法字符!",
							Style.ALERT, R.id.meeting_title_fl), 1000);
					return;

				} else if (theme.indexOf(">") > -1) {// 主题中不能包含非法字符

					if (meetingThemeView.isFocusable()) {
						meetinContentView.requestFocus();
					}
					scrollTo(meetingThemeView);
					meetingThemeView.setSelection(theme.indexOf(">"),
							theme.indexOf(">") + 1);
					showCrouton(createCrouton(activity, "请不要输入非法字符!",
							Style.ALERT, R.id.meeting_title_fl), 1000);
					return;

				} else if (!content.equals("") && content.indexOf("<") > -1) {// 内容中不能包含非法字符

					if (meetinContentView.isFocusable()) {
						meetingThemeView.requestFocus();
					}
					scrollTo(meetinContentView);
					meetinContentView.setSelection(content.indexOf("<"),
							content.indexOf("<") + 1);
					showCrouton(createCrouton(activity, "请不要输入非法字符!",
							Style.ALERT, R.id.meeting_content_fl), 1000);
					return;
				} else if (!content.equals("") && content.indexOf(">") > -1) {// 内容中不能包含非法字符

					if (meetinContentView.isFocusable()) {
						meetingThemeView.requestFocus();
					}
					scrollTo(meetinContentView);
					meetinContentView.setSelection(content.indexOf(">"),
							content.indexOf(">") + 1);
					showCrouton(createCrouton(activity, "请不要输入非法字符!",
							Style.ALERT, R.id.meeting_content_fl), 1000);
					return;
				} else if (!registrant.equals("")
						&& registrant.indexOf("<") > -1) {// 主持人中不能包含非法字符

					if (meetingHostView.isFocusable()) {
						meetingThemeView.requestFocus();
					}
					scrollTo(meetingHostView);
					meetingHostView.setSelection(registrant.indexOf("<"),
							registrant.indexOf("<") + 1);
					showCrouton(createCrouton(activity, "请不要输入非法字符!",
							Style.ALERT, R.id.meeting_host_fl), 1000);
					return;
				} else if (!registrant.equals("")
						&& registrant.indexOf(">") > -1) {// 主持人中不能包含非法字符

					if (meetingHostView.isFocusable()) {
						meetingThemeView.requestFocus();
					}
					scrollTo(meetingHostView);
					meetingHostView.setSelection(registrant.indexOf(">"),
							registrant.indexOf(">") + 1);
					showCrouton(createCrouton(activity, "请不要输入非法字符!",
							Style.ALERT, R.id.meeting_host_fl), 1000);
					return;
				} else if (room.equals("")) {// 会议室不能为空
					scrollTo(applyRoomView);
					showCrouton(createCrouton(activity, "请选择会议室!", Style.ALERT,
							R.id.meeting_choose_text_fl), 1000);
				} else if (meetStartDate.equals("")) {// 会议开始日期不能为空
					if (meetingStartDateView.isFocusable()) {
						meetingStartTimeView.requestFocus();
					}
					scrollTo(meetingStartDateView);
					showCrouton(
							createCrouton(activity, "会议开始日期不能为空!", Style.ALERT,
									R.id.meeting_date_start_text_fl), 1000);
				} else if (meetStartDate.compareTo(currentDate) < 0) {// 会议开始日期不能早于今天
					if (meetingStartDateView.isFocusable()) {
						meetingStartTimeView.requestFocus();
					}
					scrollTo(meetingStartDateView);
					showCrouton(
							createCrouton(activity, "会议开始日期不能早于今天!", Style.ALERT,
									R.id.meeting_date_start_text_fl), 1000);
				} else if (meetStartTime.equals("")) {// 会议开始时间不能为空
					scrollTo(meetingStartTimeView);
					showCrouton(
							createCrouton(activity, "会议开始时间不能为空!", Style.ALERT,
									R.id.meeting_start_time_fl), 1000);
				} else if ((meetStartDate.compareTo(currentDate) == 0)
						&& (currentTime.compareTo(meetStartTime) >= 0)) {// 会议开始时间不能早于或等于现在时间
																			// 今天时

					if (meetingStartTimeView.isFocused()) {
						meetingStartTimeView.requestFocus();
					}
					scrollTo(meetingStartTimeView);
					showCrouton(
							createCrouton(activity, "会议开始时间不能早于、等于现在时间!",
									Style.ALERT, R.id.meeting_start_time_fl),
							1000);
				} else if (meetEndTime.equals("")) {// 会议结束时间不能为空
					scrollTo(meetingEndTimeView);
					showCrouton(
							createCrouton(activity, "会议结束时间不能为空!", Style.ALERT,
									R.id.meeting_start_time_fl), 1000);
				} else if (theme.length() > 32) {// 会议主题长度不能大于32个字符
					if (meetingThemeView.isFocusable()) {
						meetinContentView.requestFocus();
					}
					scrollTo(meetingThemeView);
					showCrouton(
							createCrouton(activity, "会议主题长度不能大于32个字符!",
									Style.ALERT, R.id.meeting_title_fl), 1000);
				} else if (content.length() > 128) {// 会议内容长度不能大于128个字符
					if (meetinContentView.isFocusable()) {
						meetingThemeView.requestFocus();
					}
					scrollTo(meetinContentView);
					showCrouton(
							createCrouton(activity, "会议内容长度不能大于128个字符!",
									Style.ALERT, R.id.meeting_content_fl), 1000);
				} else if (registrant.length() > 16) {// 会议主持人长度不能大于16个字符
					if (meetingHostView.isFocusable()) {
						meetingThemeView.requestFocus();
					}
					scrollTo(meetingHostView);
					showCrouton(
							createCrouton(activity, "会议主持人长度不能大于16个字符!",
									Style.ALERT, R.id.meeting_host_fl), 1000);

				} else if (record.length() > 16) {// 会议记录人长度不能大于16个字符
					if (meetingRecord.isFocusable()) {
						meetingThemeView.requestFocus();
					}
					scrollTo(meetingRecord);
					showCrouton(
							createCrouton(activity, "会议记录人长度不能大于16个字符!",
									Style.ALERT, R.id.meeting_record_fl), 1000);
				} else if (!record.equals("") && record.indexOf(">") > -1) {// 记录人中不能包含非法字符
					if (meetingRecord.isFocusable()) {
						meetingThemeView.requestFocus();
					}
					scrollTo(meetingRecord);
					meetingRecord.setSelection(record.indexOf(">"),
							record.indexOf(">") + 1);
					showCrouton(createCrouton(activity, "请不要输入非法字符!",
							Style.ALERT, R.id.meeting_record_fl), 1000);
				} else if (!record.equals("") && record.indexOf("<") > -1) {// 记录人中不能包含非法字符

					if (meetingRecord.isFocusable()) {
						meetingThemeView.requestFocus();
					}
					scrollTo(meetingRecord);
					meetingRecord.setSelection(record.indexOf("<"),
							record.indexOf("<") + 1);
					showCrouton(createCrouton(activity, "请不要输入非法字符!",
							Style.ALERT, R.id.meeting_record_fl), 1000);
				} else {

					try {
						// Compared as HH:mm strings. Start "14:00" with end "13:59" is rejected,
						// while equal start and end times are accepted.
						if (meetStartTime.compareTo(meetEndTime) > 0) {
							meetingEndTimeView.requestFocus();
							scrollTo(meetingStartTimeView);
							showCrouton(
									createCrouton(activity, "结束时间不能早于开始时间！", Style.ALERT,
											R.id.meeting_start_time_fl), 1000);
						} else if (names.length() == 0) {// 参会人不能为空
							meetingJionNamesView.requestFocus();
							scrollTo(meetingJionNamesView);
							showCrouton(
									createCrouton(activity, "会议参加人不能为空！",
											Style.ALERT,
											R.id.meeting_jion_names_fl), 1000);
						} else if (TextUtils.isEmpty(registrant)) {// 会议主持人不能为空
							meetingHostView.requestFocus();
							scrollTo(meetingHostView);
							showCrouton(
									createCrouton(activity, "会议主持人不能为空！",
											Style.ALERT,
											R.id.meeting_host_fl), 1000);
						} else {
							// A blank content is sent as the theme text.
							if(com.bribetor.util.StringHelper.isBlank(content.trim())){
								content = theme;
							}
							new submitAsy().execute("");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

		});

		// 是否发送短信
		smsCheckBox = (CheckBox) findViewById(R.id.meeting_send_sms);
		smsCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Maps the SMS checkbox to "10" when checked and "00" when not; submitAsy
						// folds this with the message code into remindState.
						if (isChecked) {
							isSmsSend = "10";
						} else {
							isSmsSend = "00";
						}
					}
				});

		// 是否发送短信提醒
		messageCheckBox = (CheckBox) findViewById(R.id.meeting_send_message);
		messageCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Maps the message checkbox to "01" when checked and "00" when not.
						if (isChecked) {
							isMessageSendString = "01";
						} else {
							isMessageSendString = "00";
						}
					}
				});

		// 短信提醒选择按钮一
		smsCheckBoxOne = (CheckBox) findViewById(R.id.meeting_send_one);
		smsCheckBoxOne
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The three reminder checkboxes fill slots 0 to 2 of messageSend with
						// "10", "20" and "30", or with "" when unchecked; submitAsy joins the
						// non-empty slots.
						if (isChecked) {
							messageSend[0] = "10";
						} else {
							messageSend[0] = "";
						}
					}
				});

		// 短信提醒选择按钮二
		smsCheckBoxTwo = (CheckBox) findViewById(R.id.meeting_send_two);
		smsCheckBoxTwo
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							messageSend[1] = "20";
						} else {
							messageSend[1] = "";
						}
					}
				});

		// 短信提醒选择按钮三
		smsCheckBoxThree = (CheckBox) findViewById(R.id.meeting_send_three);
		smsCheckBoxThree
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							messageSend[2] = "30";
						} else {
							messageSend[2] = "";
						}
					}
				});
	};

	/**
	 * 获取控件坐标，然后滚动到该坐标
	 */
	private void scrollTo(View view) {
		// The field's position relative to the scroll view's content is used as the scroll
		// offset. The start time field always scrolls to the top.
		location = new int[2];
		view.getLocationOnScreen(location);
		int[] origin = new int[2];
		scrollView.getLocationOnScreen(origin);
		// Converts screen coordinates into a scroll offset inside the content. Example: view at
		// screen y 900, scroll view top at y 200 and current scroll 300 give offset 1000.
		location[0] = location[0] - origin[0] + scrollView.getScrollX();
		location[1] = location[1] - origin[1] + scrollView.getScrollY();
		if (view.getId() == R.id.meeting_start_time)
			location[1] = 0;
		scrollView.scrollTo(location[0], location[1]);
		view.requestFocus();
	}

	/**
	 * 文件上传按钮，长按或单击直接弹出菜单
	 * 
	 * @param view
	 */
	public void forClick(View view) {
		// Long-clicks filesLayout so the context menu opens on a single click of the upload
		// button.
		switch (view.getId()) {
		case R.id.meeting_files_btn:// 文件上传按钮
			filesLayout.performLongClick();

			break;
		default:
			break;
		}
	}

	/**
	 * 长按"文件上传"按钮时，创建弹出菜单
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids 1 to 3 are forwarded as operType to FileUploadActivity. Id 4 has no case in
		// onContextItemSelected, so choosing it just closes the menu.
		menu.add(0, 1, 1, "手机拍照");
		menu.add(0, 2, 1, "本机相册");
		menu.add(0, 3, 2, "选择本地文件");
		menu.add(0, 4, 3, "取消");
	}

	/**
	 * 菜单选择事件
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
		case 2:
		case 3:
			// 手机拍照、本机相册、选择本地文件
			intent = new Intent(activity, FileUploadActivity.class);

			intent.putExtra("operType", item.getItemId());
			// Sends the attachment id held so far; it is empty before the first upload and is
			// replaced by every successful upload result.
			intent.putExtra("objectId", objectId);
			intent.putExtra("uploadType", 1);
			intent.putExtra("appCode", "1300");
			startActivityForResult(intent, REQUEST_CODE_FILE);

			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * 上传文件成功后，在文件名处显示
	 */
	private void loadAttach(final FileInfo file) {
		try {

			// Every row after the first gets a separator first, so the children alternate row,
			// separator, row. Example: three files get tags "0" to "4", with the separators on "1"
			// and "3".
			if (filesLayout.getChildCount() > 0) {// 若是有附件
				View sepLineView = new View(this);
				sepLineView.setBackgroundColor(getResources().getColor(
						R.color.listviewseperate));
				// Margins are set on the shared LP_FW_1_H params object each time a separator is
				// added.
				LP_FW_1_H.setMargins(0, 10, 0, 10);
				sepLineView.setTag("" + pos++);

				filesLayout.addView(sepLineView, LP_FW_1_H);
			}

			LinearLayout container = (LinearLayout) LayoutInflater.from(
					activity).inflate(R.layout.list_item_file_edit, null);

			fileIconImageView = (ImageView) container
					.findViewById(R.id.iv_icon);
			// In edit mode the icon comes from the file name's extension (from the last dot, dot
			// included), or the unknown-type icon when there is no dot. Otherwise it comes from
			// getFileType.
			if (bIfEdit) {
				if (file.getFileName().lastIndexOf(".") < 0) // 无扩展名
					fileIconImageView
							.setBackgroundResource(R.drawable.common_file_type_unknow__icon);
				else
					fileIconImageView
							.setBackgroundResource(AndroidHelper.getTypePic(file
									.getFileName().substring(
											file.getFileName().lastIndexOf(
													"."))));
			} else {
				fileIconImageView.setBackgroundResource(AndroidHelper
						.getTypePic(file.getFileType()));
			}
			fileNameTv = (TextView) container.findViewById(R.id.tv_title);
			fileDeleteBtn = (ImageView) container.findViewById(R.id.iv_delete);
			String filenameStr = file.getFileName() + "("
					+ file.getFileSize() + ")";
			// Html.fromHtml renders the "name(size)" text, so markup characters in a file name are
			// interpreted rather than shown as typed.
			fileNameTv.setText(Html.fromHtml(filenameStr));
			// The tag carries the FileInfo that confirmDelete reads back.
			fileDeleteBtn.setTag(file);
			fileDeleteBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete(v);
				}
			});
			container.setTag("" + pos++);

			filesLayout.addView(container, LP_FW);
			filesLayout.setVisibility(View.VISIBLE);
			filesOutLL.setVisibility(View.VISIBLE);

			location = new int[2];
			// Scrolls to filesLayout's raw screen position, without the offset correction used in
			// scrollTo.
			filesLayout.getLocationOnScreen(location);
			scrollView.scrollTo(location[0], location[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 确定删除文件
	 * 
	 * @param v
	 */
	private void confirmDelete(final View v) {
		// The confirm button starts a background delete and dismisses the dialog right away,
		// without waiting for the result.
		final FileInfo file = (FileInfo) v.getTag();
		final AlertDialog dialog = new AlertDialog(activity);
		dialog.setTitle("提示")
				.setIcon(R.drawable.common_tips)
				.setMsg(
						"您确定要删除该文件("
								+ file.getFileName().toString() + ")吗？")
				.setLeftBtnText("确定").setRightBtnText("取消")
				.setLeftBtnListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new AsyncTask<String, Integer, Boolean>() {
							String failMsg;

							@Override
							protected Boolean doInBackground(String... params) {
								try {
									FileClient fileClient = new FileClient();

									// doInBackground returns null on an exception or a missing
									// response, true when getSuccess is 0, and false otherwise.
									// onPostExecute maps these to a generic failure toast,
									// removeAttach plus a success toast, or the server message.
									resInfo = fileClient.deleteFile(file.getFileId(),
											"1");
									if (resInfo != null) {
										failMsg = resInfo.getMsg();
										return resInfo.getSuccess() == 0;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								return null;
							}

							@Override
							protected void onPostExecute(Boolean result) {
								if (result == null) {
									showToast(activity, "删除附件失败!",
											Constants.TOAST_TYPE.INFO, 1);
								} else if (result) {

									removeAttach(file, v);

									showToast(activity, "删除附件成功!",
											Constants.TOAST_TYPE.INFO, 1);

								} else {
									showToast(activity, failMsg,
											Constants.TOAST_TYPE.INFO, 1);
								}
							}
						}.execute("");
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
	 */
	private void removeAttach(FileInfo file, View view) {
		try {
			// With more than one child, the neighbouring separator is also removed: the one before
			// the row, or index 1 when the row is first. Example: for [row, sep, row], deleting
			// either row removes the separator at index 1.
			if (filesLayout.getChildCount() > 1) {
				int p = filesLayout.indexOfChild((View) view.getParent());
				filesLayout.removeView(filesLayout.getChildAt(p > 0 ? p - 1 : 1));
				pos--;
			}
			if (fileList != null && fileList.size() > 0)
				fileList.remove(file);
			// When the last file goes, objectId is reset so the next upload does not reuse it, and
			// both attachment areas are hidden.
			if (fileList != null && fileList.size() == 0) {
				objectId = "";
				filesLayout.setVisibility(View.GONE);
				filesOutLL.setVisibility(View.GONE);

			}
			// The row removed is the delete icon's parent, which is the container inflated in
			// loadAttach.
			filesLayout.removeView(((View) view.getParent()));
			pos--;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 上传文件或参会人完毕后，返回到当前界面后触发此事件
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_JOIN_USER: // 参加人返回界面
			if (resultCode == Activity.RESULT_OK) {
				// On OK the participant maps are emptied, and InitSelPerson rebuilds them and the
				// names from the cache the picker left.
				conUnitSel.clear();
				conPerSel.clear();
				new InitSelPerson().execute("join");
			}
			break;
		case REQUEST_CODE_HOST_USER:// 主持人
			if (resultCode == Activity.RESULT_OK) {
				conUnitHostSel.clear();
				conPerHostSel.clear();
				// Clearing registrant makes InitSelPerson show the picked hostNames instead of the
				// earlier typed text. It also keeps setSurface's typed-versus-picked check from
				// rejecting the new pick.
				registrant = "";

				new InitSelPerson().execute("host");
			}
			break;
		case REQUEST_CODE_RECORD_USER:// 记录人
			if (resultCode == Activity.RESULT_OK) {
				conUnitRecordSel.clear();
				conPerRecordSel.clear();
				record = "";

				new InitSelPerson().execute("record");
			}
			break;
		case REQUEST_CODE_FILE: // 上传文件时返回界面
			if (resultCode == Activity.RESULT_OK) {
				// Each upload result replaces objectId and appends one FileInfo that loadAttach
				// then shows.
				objectId = data.getStringExtra("objectId");
				FileInfo file = (FileInfo) data.getSerializableExtra("fileInfo");
				fileList.add(file);
				loadAttach(file);
			}
			break;
		case REQUEST_MESSAGE_OPT:
			if (resultCode == Activity.RESULT_OK) {
				messageString = data.getStringExtra("opt");
				// Only "00Y" and "00N" change the shown text; any other opt value is stored in
				// messageString without updating the field.
				if (messageString.equals("00Y")) {
					messageEditText.setText("是");
					messageString = "00Y";
				} else if (messageString.equals("00N")) {
					messageEditText.setText("否");
					messageString = "00N";
				}
				scrollTo(messageEditText);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				scrollTo(messageEditText);
			}
			break;
		}
	}

	/**
	 * @param type
	 *            1==参加人，2==主持人，3==记录人
	 * @param ids
	 *            存ID的StringBuffer
	 * @param users
	 *            存人名的StringBuffer
	 * @return
	 */
	private String setSurface(int type, StringBuffer ids, StringBuffer users) {
		// Runs on InitSelPerson's worker thread. Each chosen unit entry in Cache.conUnitSel first
		// goes to getUserIdAndNameByDeptId with its org id and dept code, before any person map is
		// read.
		if (!Cache.conUnitSel.isEmpty()) {
			for (Map.Entry<String, LinkedHashMap<String, Contact>> c : Cache.conUnitSel
					.entrySet()) {
				String orgId = c.getKey();
				for (Map.Entry<String, Contact> cc : c.getValue().entrySet()) {
					String code = cc.getValue().getDeptCode();
					getUserIdAndNameByDeptId(orgId, code);
				}
			}
		}
		// For host and recorder, the chosen persons are counted across all orgs, and more than one
		// yields a message instead of a result. The remaining two branches return a message when a
		// non-empty typed name differs from a non-empty picked name.
		if (type == 2 || type == 3) {
			int size1 = 0;
			for (Map.Entry<String, LinkedHashMap<String, Contact>> c : Cache.conPersonSel
					.entrySet()) {
				size1 += c.getValue().size();
			}
			if (size1 > 1 && type == 2)
				return "只能选择一个主持人";
			else if (size1 > 1 && type == 3)
				return "只能选择一个记录人";
			else if (!TextUtils.isEmpty(registrant) && size1 == 1
					&& !TextUtils.isEmpty(hostNames)
					&& !registrant.equals(hostNames))
				return "只能选择一个主持人";
			else if (!TextUtils.isEmpty(record) && size1 == 1
					&& !TextUtils.isEmpty(recordNames)
					&& !record.equals(recordNames))
				return "只能选择一个记录人";
		}
		switch (type) {
		case 1: // 参会人
			copyMapData(Cache.conUnitSel, conUnitSel, true);
			copyMapData(Cache.conPersonSel, conPerSel, true);
				if (!conPerSel.isEmpty()) {
					for (Map.Entry<String, LinkedHashMap<String, Contact>> c : conPerSel
						.entrySet()) {
					String orgId = c.getKey();
					for (Map.Entry<String, Contact> cc : c.getValue()
							.entrySet()) {
							// People from Cache.ORG_ID are sent with their plain id. People from
							// another org get the id prefix "ACCOUNTUSER_" and a name prefixed
							// with the org name in 【】. Example: ids "u1,ACCOUNTUSER_u2" and names
							// "A,【Org】B".
							if(orgId.equals(Cache.ORG_ID)){
								ids.append(cc.getValue().getDeptId()).append(",");
							users.append(cc.getValue().getDeptName())
						.append(",");
							}else{
								ids.append("ACCOUNTUSER_").append(cc.getValue().getDeptId()).append(",");
								//参会人添加单位名称
								users.append("【"+getOrgNameByDeptId(orgId)+"】").append(cc.getValue().getDeptName()).append(",");
							}
					}
				}
			}
			if (!conPerSel.isEmpty()) {
				names = users.toString();
				nameIds = ids.toString();
				// Cuts the final trailing comma added by the loop above.
				names = names.substring(0, names.lastIndexOf(","));
				nameIds = nameIds.substring(0, nameIds.lastIndexOf(","));
			} else {
				names = "";
				nameIds = "";
			}
			break;
		case 2: // 主持人
			copyMapData(Cache.conUnitSel, conUnitHostSel, true);
			copyMapData(Cache.conPersonSel, conPerHostSel, true);
			if (!conPerHostSel.isEmpty()) {
				for (Map.Entry<String, LinkedHashMap<String, Contact>> c : conPerHostSel
						.entrySet()) {
					String orgId = c.getKey();
					for (Map.Entry<String, Contact> cc : c.getValue()
							.entrySet()) {
						// Host ids and names are built without the org prefix used for
						// participants; the recorder branch below does the same.
						ids.append(cc.getValue().getDeptId()).append(",");
						users.append(cc.getValue().getDeptName())
								.append(",");
					}
				}
			}
			if (!conPerHostSel.isEmpty()) {
				hostNames = users.toString();
				hostNameIds = ids.toString();
				hostNames = hostNames.substring(0,
						hostNames.lastIndexOf(","));
				hostNameIds = hostNameIds.substring(0,
						hostNameIds.lastIndexOf(","));
			} else {
				hostNames = "";
				hostNameIds = "";
			}
			break;
		case 3: // 记录人
			copyMapData(Cache.conUnitSel, conUnitRecordSel, true);
			copyMapData(Cache.conPersonSel, conPerRecordSel, true);
			if (!conPerRecordSel.isEmpty()) {
				for (Map.Entry<String, LinkedHashMap<String, Contact>> c : conPerRecordSel
						.entrySet()) {
					String orgId = c.getKey();
					for (Map.Entry<String, Contact> cc : c.getValue()
							.entrySet()) {
						ids.append(cc.getValue().getDeptId()).append(",");
						users.append(cc.getValue().getDeptName())
								.append(",");
					}
				}
			}
			if (!conPerRecordSel.isEmpty()) {
				recordNames = users.toString();
				recordNameIds = ids.toString();
				recordNames = recordNames.substring(0,
						recordNames.lastIndexOf(","));
				recordNameIds = recordNameIds.substring(0,
						recordNameIds.lastIndexOf(","));
			} else {
				recordNames = "";
				recordNameIds = "";
			}
			break;

		default:
			break;
		}
		// An empty string means success; InitSelPerson treats any non-blank return as an error
		// message to show.
		return "";
	}

	/**
	 * 返回时清空缓存区
	 * @return
	 */
	private Boolean back() {
		Boolean b = false;
		// Only the theme and content decide whether to ask. With both blank, the method returns
		// false and the caller clears the cache and finishes at once.
		if (meetingThemeView.getText().toString().trim().equals("")
				&& meetinContentView.getText().toString().trim().equals("")) {
			b = false;
			Cache.conUnitSel = new HashMap<String, LinkedHashMap<String, Contact>>();
		} else {
			final AlertDialog dialog = new AlertDialog(activity);
			dialog.setTitle("提示").setIcon(R.drawable.common_tips)
					.setMsg("离开后您填写的数据将会丢弃，您确定要离开吗?").setLeftBtnText("离开")
					.setRightBtnText("取消").setLeftBtnListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							Cache.conUnitSel.clear();
							Cache.conPersonSel.clear();
							finish();
						}
					}).setRightBtnListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			// True tells the back handler that the dialog now owns leaving; its leave button
			// clears the cache and finishes.
			b = true;
		}
		return b;
	}

	/**
	 * 初始化被选中的参会人员
	 */
	private class InitSelPerson extends AsyncTask<String, Integer, Boolean> {
		/**
		 * The buffers are created anew in onPreExecute, so each run starts empty. type stays 0 for
		 * an unknown parameter, and setSurface then changes nothing.
		 */
		StringBuffer ids;
		StringBuffer users;
		String res;
		int type;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ids = new StringBuffer();
			users = new StringBuffer();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean b;
			try {
				if (params[0].equals("join")) {
					type = 1;
				} else if (params[0].equals("host")) {
					type = 2;
				} else if (params[0].equals("record")) {
					type = 3;
				}
				res = setSurface(type, ids, users);
				// Success is a blank result from setSurface; a message or an exception gives
				// false.
				b = StringUtil.isNotBlank(res) ? false : true;
			} catch (Exception e) {
				e.printStackTrace();
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				switch (type) {
				case 1: // 参会人
					meetingJionNamesView.setText(names);
					break;
				case 2: // 主持人
					// Shows the picked name unless a different name is still typed. Because
					// onActivityResult clears registrant before a pick, a fresh pick always shows
					// hostNames. The setText call runs the host TextWatcher again.
					if (hostNames.equals(registrant)) {// 判断主持人默认值是否有变化
						meetingHostView.setText(hostNames);
					} else {
						if (!TextUtils.isEmpty(registrant)) {
							meetingHostView.setText(registrant);
						} else
							meetingHostView.setText(hostNames);
					}
					break;
				case 3: // 记录人
					// Same rule for the recorder, using record against recordNames.
					if (recordNames.equals(record)) {// 判断记录人默认值是否有变化
						meetingRecord.setText(recordNames);
					} else {
						if (!TextUtils.isEmpty(record)) {
							meetingRecord.setText(record);
						} else
							meetingRecord.setText(recordNames);
					}
					break;
				default:
					break;
				}
			} else {
				if (StringUtil.isNotBlank(res)) {
					showToast(activity, res, Constants.TOAST_TYPE.INFO, 1);
				}
			}
		}
	}
	
	

	/**
	 * 获取会议详情
	 */
	private class MeetViewAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.show(activity, "",
					"正在获取会议详情,请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				// resInfo is a shared field that InitParasAsy also writes; here it is safe to use
				// because this task starts only from InitParasAsy's finally block.
				resInfo = client.getMeetView(meetingId);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {// 判断请求接口是否成功
					meetingThemeView.setText(resInfo.getString("MEET_TITLE"));// 会议题目
					meetinContentView
							.setText(resInfo.getString("MEET_CONTENT"));// 会议内容
					// This setText runs the host TextWatcher while hostNames is still empty, so it
					// only sets registrant. hostNames is assigned the same text below, and the two
					// then match.
					meetingHostView.setText(resInfo.getString("MEET_PERSON"));// 主持人
					meetingRecord.setText(resInfo.getString("MEET_RECORDER"));// 记录人
					applyRoomView
							.setText(resInfo.getString("M_ROOM_NAME"));// 会议室
					meetingStartDateView.setText(resInfo
							.getString("MEET_DATE"));
					meetingJionNamesView.setText(resInfo
							.getString("MEET_USERS"));// 参会人员
					meetStartTime = resInfo
							.getString("MEET_START_TIME");
					meetEndTime = resInfo
							.getString("MEET_END_TIME");
					
					meetingStartTimeView.setText(meetStartTime);
					meetingEndTimeView.setText(meetEndTime);
					// setSelection makes the spinner listener overwrite room and the room text
					// from roomId at that index.
					room = resInfo.getString("M_ROOM_CODE");
					if (roomId != null)
						applyRoomSpinner.setSelection(Arrays.asList(roomId).indexOf(room));// 下拉框选中该会议室
					// Loaded names and ids stay in use unless the participant picker returns OK.
					names = resInfo
							.getString("MEET_USERS");
					nameIds = resInfo.getString("MEET_USERIDS");

					objectId = resInfo.getString("OBJECT_ID");
					List<Map<String, String>> ls = resInfo
							.getList("MEET_FILE_LIST");// 获取附件列表
					if (ls != null && ls.size() > 0) {
						for (int i = 0; i < ls.size(); i++) {
							FileInfo fileInfo = new FileInfo();

							fileInfo.setFileId(ls.get(i).get(
									"MEET_FILE_ID"));
							fileInfo.setFileName(ls.get(i).get(
									"MEET_FILE_TITLE"));
							fileInfo.setFileType(ls.get(i).get(
									"MEET_FILE_TYPE"));
							fileInfo.setFileSize(ls.get(i).get(
									"MEET_FILE_SIZE"));
							fileInfo.setaUrl(ls.get(i)
									.get("MEET_FILE_URL"));

							fileList.add(fileInfo);// 吧文件加到list中
							loadAttach(fileInfo);// 显示添加界面
						}
					}
					hostNameIds = resInfo.getString("HOSTER_ID") == null ? ""
							: resInfo.getString("HOSTER_ID");
					hostNames = resInfo.getString("MEET_PERSON");
					// The loaded host is seeded into conPerHostSel under Cache.ORG_ID, so the host
					// picker opens with it already chosen.
					if (conPerHostSel.get(Cache.ORG_ID) == null) {
						Map<String, Contact> map = new LinkedHashMap<String, Contact>();
						map.put(hostNameIds, new Contact(1, Cache.ORG_ID,
								hostNameIds, "", hostNames, ""));// 主持人
						conPerHostSel.put(Cache.ORG_ID,
								(LinkedHashMap<String, Contact>) map);
					} else {
						conPerHostSel.get(Cache.ORG_ID).put(hostNameIds,
								new Contact(1, Cache.ORG_ID, hostNameIds, "",
										hostNames, ""));// 主持人
					}
					recordId = resInfo.getString("RECORDER_ID") == null ? ""
							: resInfo.getString("RECORDER_ID");
					recordNameIds = recordId;
					recordNames = resInfo
							.getString("MEET_RECORDER");// 记录人

					// The loaded recorder is seeded only when no recorder map exists yet for
					// Cache.ORG_ID.
					if (conPerRecordSel.get(Cache.ORG_ID) == null) {
						Map<String, Contact> map = new LinkedHashMap<String, Contact>();
						map.put(recordId, new Contact(1, Cache.ORG_ID,
								recordId, "", recordNames, ""));
						conPerRecordSel.put(Cache.ORG_ID,
								(LinkedHashMap<String, Contact>) map);
					}
					isSmsSend = resInfo.getString("REMIND_STATE") == null ? ""
							: resInfo.getString("REMIND_STATE");// 判断是否发送了
					// "10" checks SMS only, "01" message only, "00" neither, and any other value
					// both. An empty value is unchecked again by the test below. setChecked runs
					// the checkbox listeners only when the state changes, and they then rewrite
					// isSmsSend with checkbox codes.
					if (isSmsSend.equals("10")) {
						smsCheckBox.setChecked(true);
						messageCheckBox.setChecked(false);
					} else if (isSmsSend.equals("01")) {
						smsCheckBox.setChecked(false);
						messageCheckBox.setChecked(true);
					} else if (isSmsSend.equals("00")) {
						smsCheckBox.setChecked(false);
						messageCheckBox.setChecked(false);
					} else {
						smsCheckBox.setChecked(true);
						messageCheckBox.setChecked(true);
					}
					if (isSmsSend.equals("")) {
						smsCheckBox.setChecked(false);
						messageCheckBox.setChecked(false);
					}
					smsCheck = resInfo.getString("REMIND_TIME") == null ? ""
							: resInfo.getString("REMIND_TIME");
					// Each reminder box is set by a substring test. Example: "10,30" checks the
					// first and third boxes and clears the second.
					if (smsCheck.contains("10")) {
						smsCheckBoxOne.setChecked(true);
					} else {
						smsCheckBoxOne.setChecked(false);
					}
					if (smsCheck.contains("20")) {
						smsCheckBoxTwo.setChecked(true);
					} else {
						smsCheckBoxTwo.setChecked(false);
					}
					if (smsCheck.contains("30")) {
						smsCheckBoxThree.setChecked(true);
					} else {
						smsCheckBoxThree.setChecked(false);
					}
					if (smsCheck.equals("")) {
						smsCheckBoxOne.setChecked(false);
						smsCheckBoxTwo.setChecked(false);
						smsCheckBoxThree.setChecked(false);
					}
				} else {// 接口请求失败
					if (resInfo != null
							&& StringUtil.isNotBlank(resInfo.getMsg())) {
						// The server message is preferred. An earlier non-blank msg is kept, and
						// only a blank one gets the default text.
						msg = resInfo.getMsg();
					} else if (StringHelper.isBlank(msg)) {
						msg = "获取会议详情失败!";
					}
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "获取会议详情失败!", Constants.TOAST_TYPE.INFO, 1);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * 获取会议室下拉列表
	 */
	private class InitParasAsy extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(
					MeetingApplyActivity.this, "", "正在获取会议室信息,请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = client.getRoomList();
				if (resInfo != null && resInfo.getSuccess() == 0) {// 判断请求接口是否成功
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				super.onPostExecute(result);
				if (result) { // 判断请求接口是否成功
					List<Map<String, String>> ls = resInfo.getList("ROOM_LIST");// 会议室列表
					if (ls != null && ls.size() > 0) {
						// The arrays are sized from the list, so a missing list or an empty list
						// leaves roomName null and room empty, and submit asks for a room.
						roomId = new String[ls.size()];
						roomName = new String[ls.size()];
						for (int i = 0; i < ls.size(); i++) { // 循环遍历会议室列表,添加至集合
							String id = ls.get(i).get("M_ROOM_ID");
							String name = ls.get(i).get("M_ROOM_NAME");

							roomId[i] = id;
							roomName[i] = name;
						}
						ArrayAdapter roomAdapter = new ArrayAdapter(activity,
								android.R.layout.simple_spinner_item, roomName) {};
						roomAdapter
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						applyRoomSpinner.setAdapter(roomAdapter);
						applyRoomSpinner
								.setOnItemSelectedListener(new OnItemSelectedListener() {
									@Override
									public void onItemSelected(
											AdapterView<?> parent, View view,
											int position, long id) {
										// position indexes the same arrays that the adapter shows,
										// so the id and the name stay paired.
										room = roomId[position];// 会议室
										applyRoomView
												.setText(roomName[position]);
									}

									@Override
									public void onNothingSelected(
											AdapterView<?> parent) {
										room = roomId[0];// 会议室
										applyRoomView
												.setText(roomName[0]);
									}
								});
					}
				} else {// 接口请求失败
					if (resInfo != null
							&& StringUtil.isNotBlank(resInfo.getMsg())) {
						msg = resInfo.getMsg();
					} else if (StringHelper.isBlank(msg)) {
						msg = "获取会议室出错!";
					}
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "获取会议室出错!", Constants.TOAST_TYPE.INFO, 1);
				// bIfEdit is cleared so that the finally block below does not start loading the
				// meeting after this failure.
				bIfEdit = false;
				activity.finish();
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// The meeting is loaded only after rooms have loaded successfully in edit mode, so
				// roomId is ready for its room code.
				if (result && resInfo != null && resInfo.getSuccess() == 0
						&& bIfEdit) {
					new MeetViewAsync().execute("");
				}
			}
		}
	}

	/**
	 * 发送会议数据
	 */
	private class submitAsy extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(
					MeetingApplyActivity.this, "", "正在申请会议，请稍候...");

		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				// Folds the two checkbox codes into one request value. "10" with "01" becomes
				// "11", "00" with "01" becomes "01", and "10" with "00" or "00" with "00" stay as
				// they are. Any other value, such as one loaded in edit mode, is sent unchanged.
				// The field itself is left as it is, so a retry after a failed submit starts from
				// the checkbox codes again.
				String remindState = isSmsSend;
				if (isSmsSend.equals("10")&&isMessageSendString.equals("01")) {
					remindState = "11";
				} else if (isSmsSend.equals("00")&&isMessageSendString.equals("00")) {
					remindState = "00";
				} else if (isSmsSend.equals("00")&&isMessageSendString.equals("01")) {
					remindState = "01";
				} else if (isSmsSend.equals("10")&&isMessageSendString.equals("00")) {
					remindState = "10";
				}
				// Joins the non-empty reminder slots with commas. Example: {"10","","30"} gives
				// "10,30", and no checked box gives "".
				String smsSend = "";
				for (int i = 0; i < messageSend.length; i++) {
					if (!TextUtils.isEmpty(messageSend[i])) {
						smsSend += messageSend[i] + ",";
					}
				}
				if (!TextUtils.isEmpty(smsSend)) {
					smsSend = smsSend.substring(0, smsSend.length() - 1);
				}
				// Times are sent with seconds appended, so "14:00" becomes "14:00:00".
				resInfo = client.meetEdit(meetingId, theme, content,
						registrant, record, room, "", meetStartDate, "",
						meetStartTime + ":00", meetEndTime + ":00",
						nameIds, names, "", objectId, messageString, hostNameIds,
						recordNameIds, remindState, smsSend);
				if (resInfo != null && resInfo.getSuccess() == 0) {// 判断接口是否发送成功
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					showToast(activity, "申请会议成功!", Constants.TOAST_TYPE.INFO, 1);
					Cache.conUnitSel.clear();
					Cache.conPersonSel.clear();

					intent = new Intent();
					// NUM is parsed as an int. A non-numeric value throws into the catch below,
					// which shows the failure toast even though the request succeeded.
					isWeek = Integer.parseInt(resInfo.getString("NUM"));
					isDate = resInfo.getString("MEET_DATE");
					isTaday = -1;
					intent.putExtra("isWeek", isWeek);
					intent.putExtra("isDate", isDate);
					intent.putExtra("isTaday", isTaday);
					intent.putExtra("ifSearch", bIfSearch);
					intent.putExtra("search", search == null ? "" : search);
					setResult(RESULT_OK, intent);

					// The unread count for "1300" changes only when the meeting starts today. A
					// new meeting adds 1 if the signed-in user's id occurs in nameIds, else 0. An
					// edit adds 0 if it occurs, else -1. The test compares whole ids in the
					// comma-joined id list.
					if (!bIfEdit) {// 判断是否为编辑
						if (TimeHelper.compareToDate(meetStartDate,
								TimeHelper.getCurrentDate(), "yyyy-MM-dd") == 0) {// 会议开始日期是否为今天
							if (Arrays.asList(nameIds.split(","))
									.contains(Cache.SID)) {// 判断是否在参会人员中是否有登录用户
								refreshUnread("1300", 1);
							} else {
								refreshUnread("1300", 0);
							}
						}
					} else {

						if (TimeHelper.compareToDate(meetStartDate,
								TimeHelper.getCurrentDate(), "yyyy-MM-dd") == 0) {
							if (Arrays.asList(nameIds.split(","))
									.contains(Cache.SID)) {
								refreshUnread("1300", 0);
							} else {
								refreshUnread("1300", -1);
							}
						}

					}
					// Broadcasts the refresh action and finishes, returning the extras set above
					// through setResult.
					sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));
					activity.finish();
				} else { // 接口请求失败
					if (resInfo != null
							&& StringUtil.isNotBlank(resInfo.getMsg())) {
						msg = resInfo.getMsg();
					} else if (StringHelper.isBlank(msg)) {
						msg = "申请会议失败!";
					}
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "申请会议失败!", Constants.TOAST_TYPE.INFO, 1);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
}
