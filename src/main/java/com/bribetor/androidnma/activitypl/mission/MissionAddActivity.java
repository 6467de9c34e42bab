/*
 * Lets the user create a mission, or load an existing one for editing, and then submit it either
 * as an assignment or as a draft. onCreate reads the intent extras and picks a mode from the id
 * and state. init wires the form widgets, and for an existing id GetViewAsync fills the form from
 * the server. Executer, checker and sharer picks go out to a contact selection screen through the
 * shared Cache selection maps and come back in onActivityResult, where InitSelPerson turns them
 * into comma-joined id and name strings. Attachments come from FileUploadActivity and appear as
 * rows; checkBeforeSubmit validates the fields in a fixed order before AssignAndSaveDraftAsync
 * sends them.
 */
package com.bribetor.androidnma.activitypl.mission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.activitypl.file.FileUploadActivity;
import com.bribetor.androidnma.client.FileClient;
import com.bribetor.androidnma.client.MissionClient;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.androidnma.domain.SubMissionUser;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.crouton.Style;
import com.bribetor.components.timepicker.DateTimePickerDialog;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * 任务新增/编辑
 */
@SuppressLint("SimpleDateFormat")
public class MissionAddActivity extends BaseActivity{

	//参数
	private String mTitle,mType,mState,mId,mSaveType,mCurTime,mParentId = "";
	/**
	 * Start and end times as the user last set them. After checkBeforeSubmit they hold the field
	 * text, which already ends in ':00' when it came from the picker.
	 */
	private String mStartTime,mEndTime,mIns;
    /**
     * mIsEditMission and mIsSub come from intent extras. In init, mIsSub together with state '1'
     * hides the draft-save button.
     */
    private boolean mIsEditMission,mIsSub = false,mIsEdit = false;
	private int[] mLocation;
	/**
	 * Date-only format. It gives the picker default when no time has been chosen, and it gives the
	 * current-day string that checkBeforeSubmit compares against the start time.
	 */
	private SimpleDateFormat mDf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Priority code sent to the server: '0' high, '1' middle, '2' low. The level radio group and
	 * GetViewAsync both write it.
	 */
	private String mPriority = "2";//默认低优先级

    //已选人员Map
    private Map<String, LinkedHashMap<String, Contact>> mConExecuterUnitSel = new HashMap<String, LinkedHashMap<String, Contact>>();
	/**
	 * Selections keyed by org id, each holding an ordered map of contact key to Contact. The unit
	 * maps keep whole departments picked for executers or sharers. The person maps keep individual
	 * people, and InitSelPerson reads those.
	 */
	private Map<String, LinkedHashMap<String, Contact>> mConExecuterPerSel = new HashMap<String, LinkedHashMap<String, Contact>>();
	/**
	 * Checker person selection. For a new mission, init seeds it with the current user under
	 * Cache.ORG_ID.
	 */
	private Map<String, LinkedHashMap<String, Contact>> mConCheckerPerSel = new HashMap<String, LinkedHashMap<String, Contact>>();
	private Map<String, LinkedHashMap<String, Contact>> mConSharerUnitSel = new HashMap<String, LinkedHashMap<String, Contact>>();
	private Map<String, LinkedHashMap<String, Contact>> mConSharerPerSel = new HashMap<String, LinkedHashMap<String, Contact>>();

	//控件
	private ScrollView mScrollView;
	private TextView mTopTV;
	private EditText mTitleET,mStartDateET,mEndDateET,mDescribeET;
	private ImageButton mStartDateIB,mEndDateIB,mChargeOptIB,mExecuterIB,mCheckerIB,mSharerIB;
	private RadioGroup mLevelRG,mShareRangRG;
	private RadioButton mHighRB, mMiddleRB,mLowRB;
	private EditText mCheckerET,mSharerET,mChargeOptET,mExecuterET;
	private LinearLayout mChargeLL,mExecuterLL,mShareLL,mAttachLL;
	private Button mAddBtn,mAttachUploadBtn;
	private Spinner mChargeSpinner;
	private CheckBox mSmsCB;
	private RadioButton mShareAllRB,mShareNoRB,mShareAssignRB;

	/**
	 * Request codes that onActivityResult switches on to tell the pickers and the upload screen
	 * apart, so each must differ from the others.
	 */
	private final int REQUEST_EXECUTER = 235126;
	private final int REQUEST_CHECKER = 438763;
	private final int REQUEST_SHARER = 342873;
	private final int REQUEST_SUB_MISSION_EDIT = 254634;
	private final int REQUEST_CODE_FILE = 235234;

	/**
	 * Selected people as comma-joined strings, with ids and names in the same order; these are the
	 * values the submit sends. Ids of people outside Cache.ORG_ID carry an 'ACCOUNTUSER_' prefix,
	 * added by InitSelPerson.
	 */
	private String mExecuterNames,mCheckerNames,mSharerNames;
	private String mCheckerIds = "";
	/**
	 * Changed only by the share radio group and by GetViewAsync. The value '2' is the one that
	 * shows the sharer row, and with that row visible an assignment requires at least one sharer.
	 */
	public String mIsShare = "0";//是否共享：0不共享,1全部共享,2指定人共享
	private String mSmsSend = "1";//是否发送短信
	private String mSharerIds = "";
	/**
	 * Upload key passed to FileUploadActivity and returned from it. GetViewAsync sets it to the
	 * mission id, and for a mission in progress the submit replaces it with mId. It is cleared
	 * when the last attachment is removed.
	 */
	private String mObjectId = "";//附件id
	public String mIsAttachs = "0";//是否有附件
	private String mExecuterIds = "";
	/**
	 * Main executer chosen from the spinner when more than one executer is picked. Both stay
	 * empty, or are reset, when there is one executer or none.
	 */
	private String mChargeId = "",mChargeName = "";
	private MissionClient mClient = new MissionClient();
	/**
	 * Running tag counter for the children of the attachment layout: loadAttach adds one per added
	 * child and removeAttach subtracts one per removed child.
	 */
	private int mPos = 0;

	//附件
	private List<FileInfo> mFileList = new ArrayList<FileInfo>();

	/**
	 * 开始日期时间选择监听器
	 */
	private View.OnClickListener startDateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the date-time picker. When a value is set, it is stored without seconds and
			// shown in the field with ':00' appended.
			DateTimePickerDialog dialog = new DateTimePickerDialog(activity, 5,
					new DateTimePickerDialog.OnDateTimeSetListener() {
						@Override public void onDateSet(String datetime, int year, int month, int day, int hour, int min) {
							mStartTime = datetime;
							mStartDateET.setText(mStartTime + ":00");
						}
					});
			// With no stored time the picker starts at today's date. Otherwise it starts at the
			// stored time plus seconds.
			dialog.setDefaultValue(StringHelper.isBlank(mStartTime)?mDf.format(new Date()):mStartTime+":00");//设置默认时间
			dialog.show();
		}
	};

	/**
	 * 结束日期时间选择监听器
	 */
	private View.OnClickListener endDateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Same flow as the start picker, but it writes mEndTime and the end field.
			DateTimePickerDialog dialog = new DateTimePickerDialog(activity, 5, new DateTimePickerDialog.OnDateTimeSetListener() {
				@Override
				public void onDateSet(String datetime, int year, int month, int day, int hour, int min) {
					mEndTime = datetime;
					mEndDateET.setText(mEndTime + ":00");
				}
			});
			//设置默认时间
			dialog.setDefaultValue(StringHelper.isBlank(mEndTime)?mDf.format(new Date()):mEndTime+":00");
			dialog.show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mission_add);
		activity = this;
		//获取参数
		mParentId = getIntent().getStringExtra("parentId");
		mId = getIntent().getStringExtra("id");
		mType = getIntent().getStringExtra("type");
		mState = getIntent().getStringExtra("missionState");
		mIsEditMission = getIntent().getBooleanExtra("BifEdit",false);
		mIsSub = getIntent().getBooleanExtra("BifSub", false);

		// Both the type and the state extras are required. If either is blank the screen shows an
		// error toast and closes.
		if (!StringHelper.isBlank(mType) && !StringHelper.isBlank(mState)) {
			// 1、判断是新增还是编辑
			if (StringHelper.isNotBlank(mId)) {
				// 2、判断类型
				if(mState.equals("未开始") || mState.equals("0")){
					// The state may arrive as a text label or as its code. It is normalized to '0'
					// or '1' so that later checks compare codes only.
					mState = "0";
					initCommonTopBar("任务修改");
					commonTopOptBtn.setBackgroundResource(R.drawable.mail_top_right_save_normal);
					commonTopOptBtn.setVisibility(View.VISIBLE);
                    init();
                    mIsEdit = true;
                    // Only this branch and the new-mission branch attach the pickers to the image
                    // buttons. init attaches them to the text fields in every mode.
                    mStartDateIB.setOnClickListener(startDateClickListener);
                    mEndDateIB.setOnClickListener(endDateClickListener);
				}else if(mState.equals("进行中") || mState.equals("1")){
					mState = "1";
					initCommonTopBar("任务编辑");
					init();
					// For a mission in progress the sharer field and its button are explicitly
					// enabled.
					mSharerET.setEnabled(true);
					mSharerIB.setEnabled(true);
				}else if (mIsEditMission || mState.equals("1")) {
					initCommonTopBar("任务修改");
					commonTopOptBtn.setBackgroundResource(R.drawable.mail_top_right_save_normal);
					commonTopOptBtn.setVisibility(View.VISIBLE);
				}
				// Any existing id starts the detail fetch, whichever branch ran above. Its
				// onPostExecute runs on the main thread after onCreate returns, so the views found
				// by init are ready by then.
				new GetViewAsync().execute("");
			} else {
				// 任务新增
				initCommonTopBar("任务新增");
				commonTopOptBtn.setBackgroundResource(R.drawable.mail_top_right_save_normal);
				commonTopOptBtn.setVisibility(View.VISIBLE);
				init();
				// A new mission uses an empty id and the state '00C'. backPrompt only allows
				// closing without a prompt in state '00C'.
				mId = "";
				mState = "00C";
				mStartDateIB.setOnClickListener(startDateClickListener);
				mEndDateIB.setOnClickListener(endDateClickListener);
			}
			// init runs again here for every valid mode, so it must tolerate a second run: each
			// run looks the views up again and replaces their listeners. In the third edit branch
			// above, this is the only init call.
			init();
		} else {
			showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.INFO, 1);
			finish();
		}
	}

	/**
	 * 共用初始化
	 */
	private void init(){
		// The top-bar back button goes through the same unsaved-changes prompt as the hardware
		// back key.
		commonTopBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				backPrompt();
			}
		});

		mScrollView = (ScrollView) findViewById(R.id.mission_add_scrollview);
		mTopTV = (TextView) findViewById(R.id.mission_add_top_txt);
		mTitleET = (EditText) findViewById(R.id.mission_add_title);
		mStartDateET = (EditText) findViewById(R.id.mission_add_start_date);
		mStartDateET.setOnClickListener(startDateClickListener);
		mStartDateIB = (ImageButton) findViewById(R.id.mission_add_start_btn);
		mEndDateET = (EditText) findViewById(R.id.mission_add_end_date);
		mEndDateET.setOnClickListener(endDateClickListener);
		mEndDateIB = (ImageButton) findViewById(R.id.mission_add_end_btn);
		mLevelRG = (RadioGroup) findViewById(R.id.mission_add_level_group);
		// This listener is set before the radio buttons are looked up. It reads mHighRB and the
		// others only when the checked item changes, and the lookups just after it have run by
		// then.
		mLevelRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Selecting a level stores its priority code and highlights only the chosen
				// button's text.
				switch (checkedId) {
					case R.id.mission_add_level_high:
						//高优先级
						mPriority = "0";
						//修改字体颜色
						mHighRB.setTextColor(getResources().getColor(R.color.nma_main_title_bg));
						mMiddleRB.setTextColor(getResources().getColor(R.color.list_content));
						mLowRB.setTextColor(getResources().getColor(R.color.list_content));
						break;
					case R.id.mission_add_level_middle:
						//中优先级
						mPriority = "1";
						//修改字体颜色
						mHighRB.setTextColor(getResources().getColor(R.color.list_content));
						mMiddleRB.setTextColor(getResources().getColor(R.color.nma_main_title_bg));
						mLowRB.setTextColor(getResources().getColor(R.color.list_content));
						break;
					case R.id.mission_add_level_low:
						//低优先级
						mPriority = "2";
						//修改字体颜色
						mHighRB.setTextColor(getResources().getColor(R.color.list_content));
						mMiddleRB.setTextColor(getResources().getColor(R.color.list_content));
						mLowRB.setTextColor(getResources().getColor(R.color.nma_main_title_bg));
						break;
					default:
						break;
				}
			}
		});
		mHighRB = (RadioButton) findViewById(R.id.mission_add_level_high);
		mMiddleRB = (RadioButton) findViewById(R.id.mission_add_level_middle);
		mLowRB = (RadioButton) findViewById(R.id.mission_add_level_low);

		mDescribeET = (EditText) findViewById(R.id.mission_add_describe);
		//主执行人多个选择的时候出现部门执行人选择布局
		mChargeLL = (LinearLayout) findViewById(R.id.mission_charge_linearLayout);
		// Both the charge text field and its image button open the spinner's drop-down, so the
		// spinner supplies the actual choice.
		mChargeSpinner = (Spinner) findViewById(R.id.charge_range_spinner);
		mChargeOptET = (EditText) findViewById(R.id.mission_charge);
		mChargeOptET.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				mChargeSpinner.performClick();
			}
		});
		mChargeOptIB = (ImageButton) findViewById(R.id.charge_btn);
		mChargeOptIB.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				mChargeOptET.performClick();
			}
		});
		mExecuterLL = (LinearLayout) findViewById(R.id.mission_add_executer_ll);
		mExecuterET = (EditText) findViewById(R.id.mission_add_executer);
		// The executer, checker and sharer pickers all use the same Cache.conUnitSel and
		// Cache.conPersonSel for the preselection. Each picker therefore empties them and refills
		// them with its own picks before launching; without the clear, another field's picks would
		// show as preselected.
		mExecuterET.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 重要:先清空缓存联系人
				Cache.conUnitSel.clear();
				Cache.conPersonSel.clear();
				//将任务新增(编辑)缓存数据添加到集合Map<String, LinkedHashMap<String, Contact>>
				copyMapData(mConExecuterUnitSel,Cache.conUnitSel,false);
				// Executer picks restore the saved unit selections as well as the person ids. The
				// checker and sharer pickers restore person ids only.
				addUserToCacheByUserId(mExecuterIds);
				intent = new Intent(activity, ConDeptSelActivity.class);
				// Multi-unit choice is offered only when the menu list has an entry with type
				// '1700' and unit '1'. Each entry is expected to carry both keys, because a
				// missing key makes equals throw.
				for (Map<String, String> map : Cache.MENU_LIST) {
					if (map.get("type").equals("1700") && map.get("unit").equals("1")) {
						intent.putExtra("bIfChooseMutiUnit", true);
						break;
					}
				}
				activity.startActivityForResult(intent, REQUEST_EXECUTER);
			}
		});
		mExecuterIB = (ImageButton) findViewById(R.id.mission_add_executer_btn);
		mExecuterIB.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				mExecuterET.performClick();
			}
		});
		mCheckerET = (EditText) findViewById(R.id.mission_add_checker);
		mCheckerET.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 重要:先清空缓存联系人
				Cache.conUnitSel.clear();
				Cache.conPersonSel.clear();
				//将任务新增(编辑)缓存数据添加到集合Map<String, LinkedHashMap<String, Contact>>
				addUserToCacheByUserId(mCheckerIds);
				intent = new Intent(activity, ConDeptSelActivity.class);
				for (Map<String, String> map : Cache.MENU_LIST) {
					if (map.get("type").equals("1700") && map.get("unit").equals("1")) {
						intent.putExtra("bIfChooseMutiUnit", true);
						break;
					}
				}
				activity.startActivityForResult(intent, REQUEST_CHECKER);
			}
		});
		mCheckerIB = (ImageButton) findViewById(R.id.mission_add_checker_btn);
		mCheckerIB.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				mCheckerET.performClick();
			}
		});
		// A new mission (empty id) defaults the checker to the current user. The user is recorded
		// in the display fields and in mConCheckerPerSel under the user's own org, so
		// InitSelPerson treats the id as local and adds no prefix.
		if (TextUtils.isEmpty(mId)) {
			mCheckerET.setText(Cache.USER_NAME);
			mCheckerNames = Cache.USER_NAME;
			mCheckerIds = Cache.SID;
			Map<String, Contact> map = new LinkedHashMap<String, Contact>();
			map.put(mCheckerIds, new Contact(1, Cache.ORG_ID, mCheckerIds, "", mCheckerNames ,""));
			mConCheckerPerSel.put(Cache.ORG_ID, (LinkedHashMap<String, Contact>) map);
		}

		//任务共享的人列表,选择指定人共享时才显示
		mShareLL = (LinearLayout) findViewById(R.id.mission_add_sharer_linearLayout);
		mShareRangRG = (RadioGroup) findViewById(R.id.mission_add_share_to_group);
		// Choosing all or none hides the sharer row and clears mConSharerPerSel. Only the assign
		// choice shows the row, and checkBeforeSubmit uses that visibility to require sharers.
		mShareRangRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.mission_add_share_to_all:
						mIsShare = "1";
						//修改字体颜色
						mShareAllRB.setTextColor(getResources().getColor(R.color.nma_main_title_bg));
						mShareNoRB.setTextColor(getResources().getColor(R.color.list_content));
						mShareAssignRB.setTextColor(getResources().getColor(R.color.list_content));
						mShareLL.setVisibility(View.GONE);
						mConSharerPerSel.clear();
						break;
					case R.id.mission_add_share_to_no:
						mIsShare = "0";
						//修改字体颜色
						mShareAllRB.setTextColor(getResources().getColor(R.color.list_content));
						mShareNoRB.setTextColor(getResources().getColor(R.color.nma_main_title_bg));
						mShareAssignRB.setTextColor(getResources().getColor(R.color.list_content));
						mShareLL.setVisibility(View.GONE);
						mConSharerPerSel.clear();
						break;
					case R.id.mission_add_share_to_assign:
						mIsShare = "2";
						mShareAllRB.setTextColor(getResources().getColor(R.color.list_content));
						mShareNoRB.setTextColor(getResources().getColor(R.color.list_content));
						mShareAssignRB.setTextColor(getResources().getColor(R.color.nma_main_title_bg));
						mShareLL.setVisibility(View.VISIBLE);
						break;
					default:
						break;
				}
			}
		});
		mShareAllRB = (RadioButton) findViewById(R.id.mission_add_share_to_all);
		mShareNoRB = (RadioButton) findViewById(R.id.mission_add_share_to_no);
		mShareAssignRB = (RadioButton) findViewById(R.id.mission_add_share_to_assign);
		mSharerET = (EditText) findViewById(R.id.mission_add_sharer);
		// Keyboard input is turned off, so the field acts only as a button that opens the picker.
		mSharerET.setCursorVisible(false);
		mSharerET.setInputType(InputType.TYPE_NULL);
		mSharerET.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 重要:先清空缓存联系人
				Cache.conUnitSel.clear();
				Cache.conPersonSel.clear();
				//将任务新增(编辑)缓存数据添加到集合Map<String, LinkedHashMap<String, Contact>>
				addUserToCacheByUserId(mSharerIds);
				intent = new Intent(activity, ConDeptSelActivity.class);
				for (Map<String, String> map : Cache.MENU_LIST) {
					if (map.get("type").equals("1700") && map.get("unit").equals("1")) {
						intent.putExtra("bIfChooseMutiUnit", true);
						break;
					}
				}
				activity.startActivityForResult(intent, REQUEST_SHARER);
			}
		});
		mSharerIB = (ImageButton) findViewById(R.id.mission_add_sharer_btn);
		mSharerIB.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				mSharerET.performClick();
			}
		});
		mSmsCB = (CheckBox) findViewById(R.id.mission_sms);
		// Keeps mSmsSend at '1' or '0' in step with the box. This also fires when GetViewAsync
		// changes the box state.
		mSmsCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mSmsSend = "1";
				}else {
					mSmsSend = "0";
				}
			}
		});

		//布局 附件
		mAttachLL = (LinearLayout) findViewById(R.id.mission_add_file_names);
		// The attachment layout is registered for a context menu. The upload button fakes a long
		// click on it, so the menu of upload sources built in onCreateContextMenu appears.
		mAttachUploadBtn = (Button) findViewById(R.id.mission_add_upload_btn);
		registerForContextMenu(mAttachLL);
		mAttachUploadBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				mAttachLL.performLongClick();
			}
		});

		//布局 提交
		mAddBtn = (Button) findViewById(R.id.mission_add_bottom_submit);
		// The bottom button submits as an assignment ('0'). The top-bar button, when visible,
		// submits as a draft ('1').
		mAddBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkBeforeSubmit("0");//分配任务
			}
		});
        // A sub-mission that is already in progress cannot be saved as a draft. The button is
        // hidden before the visibility check, so it gets no listener.
        if (mState.equals("1")&&mIsSub) {
            commonTopOptBtn.setVisibility(View.INVISIBLE);
        }
        if (commonTopOptBtn.getVisibility()==View.VISIBLE) {
            commonTopOptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBeforeSubmit("1");//保存草稿
                }
            });
        }

	}

	/**
	 * 解析json
	 */
	private Object parseUserJson(String json, boolean bIfMap){
	 	// Parses with Jackson either into a plain Map or into a list of SubMissionUser. Parse,
	 	// mapping and IO errors are printed and swallowed, so in those cases the caller receives
	 	// null.
	 	ObjectMapper mapper = new ObjectMapper();
        Map<String,Object> map = null;
        List<SubMissionUser> msList = null;
		try{
			if(bIfMap){
				map = mapper.readValue(json, Map.class);
			}else{
		        //json转化为List<SubMissionUser>
		        msList = mapper.readValue(json,new TypeReference<List<SubMissionUser>>(){});
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bIfMap ? map : msList;
	}

	/**
	 * 滑动到指定位置
	 */
	private void scrollTo(View view){
		// The view's on-screen position becomes the scroll offset, and the view then takes focus.
		mLocation = new int[2];
		view.getLocationOnScreen(mLocation);
		// A view with the meeting_start_time id scrolls to the top instead.
		if(view.getId() == R.id.meeting_start_time){
			mLocation[1]=0;
		}
		mScrollView.scrollTo(mLocation[0], mLocation[1]);
		view.requestFocus();
	}

	/**
	 * 提交前检查
	 */
	private void checkBeforeSubmit(String type) {
		// Reads every field, then runs the checks in order and stops at the first one that fails.
		// A failure scrolls to its field and shows a crouton. Only when all checks pass does it
		// record the save type and start AssignAndSaveDraftAsync.
		mCurTime = mDf.format(new java.util.Date());
		mTitle = mTitleET.getText().toString().trim();
		mStartTime = mStartDateET.getText().toString();
		mEndTime = mEndDateET.getText().toString();
		mIns = mDescribeET.getText().toString().trim();
		// An empty executer id string counts as no executer picked.
		int executerCount = mExecuterIds.length();
		// && binds before ||, so a draft save of a mission in progress skips the title checks. In
		// every other case the title must be non-blank.
		if(!(type.equals("0")) && mState.equals("1") || !StringHelper.isBlank(mTitle)) {
			// The class covers word characters plus U+0391 to U+FFE5, which includes Greek, CJK
			// and full-width characters. Spaces and most ASCII punctuation fail: 'Task_1' passes,
			// 'Task 1' fails.
			if(!(type.equals("0")) && mState.equals("1") || mTitle.matches("[\\u0391-\\uFFE5\\w]+")){
				// The four time checks apply only when the state is not '1'. They are plain string
				// comparisons. The current value is a date with no time, so a start on the same
				// day is longer with an equal prefix, compares greater and passes; only earlier
				// days fail. Start and end are compared the same way, character by character.
				if (!mState.equals("1")&&StringHelper.isBlank(mStartTime)) {
					if(mStartDateET.isFocusable()){
						mTitleET.requestFocus();
					}
					scrollTo(mStartDateET);
					showCrouton(createCrouton(activity, "请选择开始时间!", Style.ALERT, R.id.mission_add_start_date_fl), 1000);
				} else if (!mState.equals("1")&&mCurTime.compareTo(mStartTime) > 0) {
					if(mStartDateET.isFocusable()){
						mTitleET.requestFocus();
					}
					scrollTo(mStartDateET);
					showCrouton(createCrouton(activity, "开始时间早于当前时间!", Style.ALERT, R.id.mission_add_start_date_fl), 1000);
				} else if (!mState.equals("1")&&StringHelper.isBlank(mEndTime)) {
					if(mEndDateET.isFocusable()){
						mTitleET.requestFocus();
					}
					scrollTo(mEndDateET);
					showCrouton(createCrouton(activity, "请选择要完成时间!", Style.ALERT, R.id.mission_add_end_date_fl), 1000);
				} else if (!mState.equals("1") && (mStartTime.compareToIgnoreCase(mEndTime) > 0)) {
					if(mStartDateET.isFocusable()){
						mTitleET.requestFocus();
					}
					scrollTo(mStartDateET);
					showCrouton(createCrouton(activity, "结束时间不能早于开始时间!", Style.ALERT, R.id.mission_add_start_date_fl), 1000);
				} else if(executerCount==0 ){
					if(mExecuterET.isFocusable()){
						mTitleET.requestFocus();
					}
					scrollTo(mExecuterET);
					showCrouton(createCrouton(activity, "请至少选择一个执行人!", Style.ALERT, R.id.mission_add_executer_fl), 1000);
				} else if(mCheckerIds.split(",").length < 1){
					if(mCheckerET.isFocusable()){
						mCheckerET.requestFocus();
					}
					scrollTo(mCheckerET);
					showCrouton(createCrouton(activity, "请选择一个验收人!", Style.ALERT, R.id.mission_add_checker_fl), 1000);
				} else if (type.equals("0")&&mShareLL.getVisibility() == View.VISIBLE && mSharerIds.equals("")) {
					if(mSharerET.isFocusable()){
						mSharerET.requestFocus();
					}
					scrollTo(mSharerET);
					showCrouton(createCrouton(activity, "请选择共享人!", Style.ALERT, R.id.mission_add_sharer_fl), 1000);
				} else {
					// AssignAndSaveDraftAsync reads mSaveType in all three of its steps, so it
					// must be set before execute.
					mSaveType = type;
					new AssignAndSaveDraftAsync().execute("");
				}
			}else {
				if(mTitleET.isFocusable()){
					mStartDateET.requestFocus();
				}
				scrollTo(mTitleET);
				showCrouton(createCrouton(activity, "标题只能输入英文,数字或者下划线!", Style.ALERT, R.id.mission_add_title_fl), 1000);
			}
		} else {
			if(mTitleET.isFocusable()){
				mStartDateET.requestFocus();
			}
			scrollTo(mTitleET);
			showCrouton(createCrouton(activity, "请输入任务标题!", Style.ALERT, R.id.mission_add_title_fl), 1000);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; a cancelled picker leaves every selection as it was.
		if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            	// For each department picked as a unit, getUserIdAndNameByDeptId is called with
            	// its org id and dept code. Then the cache is copied into this screen's maps and
            	// formatted in the background.
            	case REQUEST_EXECUTER:
					// 将单位信息转换为ID集合
					if(!Cache.conUnitSel.isEmpty()){
						for (Map.Entry<String, LinkedHashMap<String, Contact>> c : Cache.conUnitSel.entrySet()) {
							String orgId = c.getKey();
							for (Map.Entry<String, Contact> cc : c.getValue().entrySet()) {
								getUserIdAndNameByDeptId(orgId, cc.getValue().getDeptCode());
							}
						}
					}
					//获取缓存中的执行人
					copyMapData(Cache.conUnitSel, mConExecuterUnitSel, true);
					copyMapData(Cache.conPersonSel, mConExecuterPerSel, true);
					new InitSelPerson().execute("executer");
            		break;
            	case REQUEST_CHECKER:
					// 将单位信息转换为ID集合
					if(!Cache.conUnitSel.isEmpty()){
						for (Map.Entry<String, LinkedHashMap<String, Contact>> c : Cache.conUnitSel.entrySet()) {
							String orgId = c.getKey();
							for (Map.Entry<String, Contact> cc : c.getValue().entrySet()) {
								getUserIdAndNameByDeptId(orgId, cc.getValue().getDeptCode());
							}
						}
					}
					// 只能选择一个人
        			Cache.conUnitSel.clear();
        			int size = 0;
        			for (Map.Entry<String, LinkedHashMap<String, Contact>> c : Cache.conPersonSel.entrySet()) {
        				size = size + c.getValue().size();
        			}
        			if(size>1){
        				showToast(activity, "只能选择一个验收人!",Constants.TOAST_TYPE.INFO, 1);
        			}else if(size==1){
						copyMapData(Cache.conPersonSel, mConCheckerPerSel, true);
						new InitSelPerson().execute("checker");
        			}
            		break;
            	case REQUEST_SHARER:
					// 将单位信息转换为ID集合
					if(!Cache.conUnitSel.isEmpty()){
						for (Map.Entry<String, LinkedHashMap<String, Contact>> c : Cache.conUnitSel.entrySet()) {
							String orgId = c.getKey();
							for (Map.Entry<String, Contact> cc : c.getValue().entrySet()) {
								getUserIdAndNameByDeptId(orgId, cc.getValue().getDeptCode());
							}
						}
					}
					//获取缓存中的共享人
					copyMapData(Cache.conUnitSel, mConSharerUnitSel, true);
					copyMapData(Cache.conPersonSel, mConSharerPerSel, true);
					new InitSelPerson().execute("sharer");
            		break;
            	case REQUEST_CODE_FILE:
					// The upload screen returns the upload key and the uploaded file's info. A
					// non-empty key marks the mission as having attachments, and the file is added
					// to mFileList and gets a row. For RESULT_OK, data must be present here.
					mAttachLL.setVisibility(View.VISIBLE);
					mObjectId = data.getStringExtra("objectId");
					if(!TextUtils.isEmpty(mObjectId)){
						mIsAttachs = "1";//有附件
					}
					FileInfo file = (FileInfo) data.getSerializableExtra("fileInfo");
					mFileList.add(file);
					loadAttach(file);
            		break;
            	default:
            		break;
            	}
        }
	}

	/**
	 * 长按菜单
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids 1 to 3 are passed on as operType; id 4 only closes the menu.
		menu.add(0, 1, 1, "手机拍照");
		menu.add(0, 2, 1, "本机相册");
		menu.add(0, 3, 2, "选择本地文件");
		menu.add(0, 4, 3, "取消");
	}

	/**
	 * 对菜单的监听
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every upload source goes to the same screen, which tells them apart by operType, and the
		// result comes back under REQUEST_CODE_FILE.
		switch (item.getItemId()) {
			case 1:
			case 2:
			case 3:
				// 调用相机/相册
				intent = new Intent(activity, FileUploadActivity.class);
				intent.putExtra("operType", item.getItemId());
				// 主键:新增时为空,修改时获取返回的值
				intent.putExtra("objectId", mObjectId);
				intent.putExtra("appCode", "1700");
				intent.putExtra("uploadType", 1);
				MissionAddActivity.this.setResult(987654);
				startActivityForResult(intent, REQUEST_CODE_FILE);// 跳转到FileUploadActivity
				break;
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * 加载附件
	 */
	private void loadAttach(final FileInfo fileInfo) {
		// Each divider and each file row takes the next mPos value as its tag. Before any removal
		// the tag therefore equals the child index, with files at 0, 2, 4 and dividers at 1, 3.
		// removeAttach uses the current child index instead.
		try {
			// 已有附件时先加分隔线
			if (mAttachLL.getChildCount() > 0) {
				View viewDivide = new View(this);
				viewDivide.setBackgroundColor(getResources().getColor(
						R.color.listviewseperate));
				// LP_FW_1_H is one shared params object, so its margins are set again each time
				// before it is used for a divider.
				LP_FW_1_H.setMargins(0, 10, 0, 10);
				viewDivide.setTag("" + mPos++);
				mAttachLL.addView(viewDivide, LP_FW_1_H);
			}
			LinearLayout layout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.list_item_file_edit, null);
			ImageView ivFileIcon = (ImageView) layout.findViewById(R.id.iv_icon);
			// 根据文件后缀名判断图标 (a file name without a dot gets the default icon)
			int dot = fileInfo.getFileName().lastIndexOf(".");
			ivFileIcon.setBackgroundResource(AndroidHelper.getTypePic(dot < 0 ? "" : fileInfo.getFileName().substring(dot)));
			TextView tvFileName = (TextView) layout.findViewById(R.id.tv_title);
			ImageView ivFileDel = (ImageView) layout.findViewById(R.id.iv_delete);
			String fileName = fileInfo.getFileName() + "(" + fileInfo.getFileSize() + ")";
			// The name and size are passed through Html.fromHtml, so markup characters in a file
			// name are interpreted rather than shown literally.
			tvFileName.setText(Html.fromHtml(fileName));
			// The delete icon carries its FileInfo as a tag for confirmDelete to read back. Its
			// parent is the row that removeAttach removes.
			ivFileDel.setTag(fileInfo);
			ivFileDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete(v);
				}
			});
			layout.setTag("" + mPos++);
			mAttachLL.addView(layout, LP_FW);
			mAttachLL.setVisibility(View.VISIBLE);

			//判断滚动位置
			mLocation = new int[2];
			// Scrolls so that the newly added row's screen position becomes the scroll offset.
			layout.getLocationOnScreen(mLocation);
			mScrollView.scrollTo(mLocation[0], mLocation[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 确认删除
	 * @param v
	 */
	private void confirmDelete(final View v) {
		// Asks for confirmation, then deletes the file on the server in the background. The row
		// and the list entry are removed only when the server reports success code 0; on any other
		// outcome a toast shows and the dialog stays open.
		final FileInfo file = (FileInfo) v.getTag();
		final AlertDialog dialog = new AlertDialog(activity);
		dialog.setTitle("提示").setIcon(R.drawable.common_tips).setMsg("您确定要删除该文件("+file.getFileName().toString()+")吗？").setLeftBtnText("删除").setRightBtnText("取消").setLeftBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View a) {
				// resInfo is shared with the other tasks on this screen, and it is read back in
				// onPostExecute on the main thread.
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
								// A background exception is rethrown here, so the catch below
								// handles it and shows the failure toast.
								throw error;
							}
							if(resInfo != null && resInfo.getSuccess() == 0){
								removeAttach(file, v);
								showToast(activity, "删除附件成功!", Constants.TOAST_TYPE.INFO, 1);
								dialog.dismiss();
							}else{
								showToast(activity, resInfo.getMsg(), Constants.TOAST_TYPE.INFO, 1);
							}
						} catch (Exception e) {
							e.printStackTrace();
							showToast(activity, "删除附件失败!", Constants.TOAST_TYPE.INFO, 1);
						}
					}
				}.execute("");
			}
		}).setRightBtnListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back always goes through the prompt instead of closing directly.
		backPrompt();
	}

	//返回时是否确认
	private void backPrompt(){
		// Only a new mission ('00C') can close without asking, and only while the form is at its
		// defaults: no title, dates, description or executer text, the checker still the current
		// user, no sharer text, and low priority checked. In every edit mode the prompt always
		// appears.
		boolean bIfPrompt = false;
		if (mState.equals("00C")) {
			if (StringHelper.isNotBlank(mTitleET.getText().toString().trim())) {
				bIfPrompt = true;
			}else if (StringHelper.isNotBlank(mStartDateET.getText().toString().trim())) {
				bIfPrompt = true;
			}else if (StringHelper.isNotBlank(mEndDateET.getText().toString().trim())) {
				bIfPrompt = true;
			}else if (StringHelper.isNotBlank(mDescribeET.getText().toString().trim())) {
				bIfPrompt = true;
			}else if (StringHelper.isNotBlank(mExecuterET.getText().toString().trim())) {
				bIfPrompt = true;
			}else if (!StringHelper.isBlank(mCheckerET.getText().toString().trim()) && mCheckerIds.equals(Cache.SID)) {
				if (StringHelper.isNotBlank(mSharerET.getText().toString().trim())) {
					bIfPrompt = true;
				}else if (!mLowRB.isChecked()) {
					bIfPrompt = true;
				}
			}else {
				bIfPrompt = true;
			}
			if (bIfPrompt) {
				showDialog();
			}else {
				finish();
			}
		}else {
			showDialog();
		}
	}

	/**
	 * 显示对话框--返回时是否确认
	 */
	private void showDialog(){
		// Confirming sets result 0, which is Activity.RESULT_CANCELED, dismisses the dialog and
		// closes the screen. Cancelling only dismisses it.
		final AlertDialog dialog = new AlertDialog(activity);
		dialog.setTitle("提示").setMsg("信息尚未保存,您确定要离开吗?").setLeftBtnText("确定").setRightBtnText("取消").setLeftBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(0);
				dialog.dismiss();
				activity.finish();
			}
		}).setRightBtnListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 移除附件
	 * @param file 附件
	 * @param view 按钮
	 */
	private void removeAttach(FileInfo file,View view) {
		try {
			if(mAttachLL.getChildCount()>1) {
				// p is the row's child index. The divider before the row is child p-1. For the first row
				// (p = 0) the divider after it, child 1, is removed instead. Example: with files
				// tagged 0, 2 and 4, deleting tag 2 removes child 1 and then the row, and mPos
				// drops by two. With a single child there is no divider, so only the row goes.
				int p = mAttachLL.indexOfChild((View)view.getParent());
				mAttachLL.removeView(mAttachLL.getChildAt(p>0 ? p - 1 : 1));
				mPos--;
			}
			// When the last file is gone, the upload key is cleared and the area hidden, so the
			// next upload starts without a key.
			if(mFileList!=null && mFileList.size()>0){
				mFileList.remove(file);
			}
			if (mFileList!=null && mFileList.size()==0) {
				mObjectId = "";
				mAttachLL.setVisibility(View.GONE);
			}
			// The row is removed last. It is the parent of the delete icon that was tapped, and it
			// is found by reference, so the earlier divider removal does not shift it.
			mAttachLL.removeView((View)view.getParent());
			mPos--;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理返回的执行人/验收人/共享人
	 */
	private class InitSelPerson extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Builds comma-joined id and name strings from one person selection map in the background,
		 * then applies them to the matching field on the main thread. The sign parameter
		 * ('executer', 'checker' or 'sharer') picks both the map and the target.
		 */
		String names,nameIds,sign;
		StringBuffer ids,users;
		Map<String, LinkedHashMap<String, Contact>> conSel = null;
		@Override protected void onPreExecute() {
			super.onPreExecute();
			// The buffers are created before each run, so every execution starts from empty
			// strings.
			ids = new StringBuffer();
			users = new StringBuffer();
		}
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean b = false;
			try {
				sign = params[0];
				if (sign.equals("executer")) {
					conSel = mConExecuterPerSel;
				}else if (sign.equals("checker")) {
					conSel = mConCheckerPerSel;
				}else if (sign.equals("sharer")) {
					conSel = mConSharerPerSel;
				}
				if (!conSel.isEmpty()) {
					for (Map.Entry<String, LinkedHashMap<String, Contact>> c : conSel.entrySet()) {
						String orgId = c.getKey();
						for (Map.Entry<String, Contact> cc : c.getValue().entrySet()) {
							// People in the user's own org keep their plain id. Others get
							// 'ACCOUNTUSER_' before the id and their org name in brackets before
							// the name. Example: local person A and outside person B in org X give
							// ids 'idA,ACCOUNTUSER_idB' and names 'A,【X】B'.
							if (orgId.equals(Cache.ORG_ID)) {
								ids.append(cc.getValue().getDeptId()).append(",");
								users.append(cc.getValue().getDeptName()).append(",");
							}else {
								ids.append("ACCOUNTUSER_").append(cc.getValue().getDeptId()).append(",");
								users.append("【"+getOrgNameByDeptId(orgId)+"】").append(cc.getValue().getDeptName()).append(",");
							}
						}
					}
					names = users.toString();
					nameIds = ids.toString();
					// Each appended entry ends with a comma, and these lines cut the string at the
					// last one.
					names = names.substring(0, names.lastIndexOf(","));
					nameIds = nameIds.substring(0, nameIds.lastIndexOf(","));
				}else {
					names = "";
					nameIds = "";
				}
				b = true;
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
				if (sign.equals("executer")) {
					mExecuterNames = names;
					mExecuterIds = nameIds;
					// One executer hides the main-executer row. Two or more fill the spinner with
					// the names, and a selected position maps back to the id at the same index, so
					// the ids and names must stay aligned.
					if (StringHelper.isNotBlank(nameIds)) {
						final String[] arr_executer_ids = nameIds.split(",");
						final String[] arr_executer_names = names.split(",");
						if (arr_executer_ids.length == 1) {
							mExecuterET.setText(mExecuterNames);
							mChargeLL.setVisibility(View.GONE);
						}else{
							mExecuterET.setText(mExecuterNames);
							mChargeLL.setVisibility(View.VISIBLE);
							ArrayAdapter<String> chargeAdapter = new ArrayAdapter<String>(MissionAddActivity.this,
									android.R.layout.simple_spinner_item, arr_executer_names){};
							chargeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							mChargeSpinner.setAdapter(chargeAdapter);
							mChargeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
									mChargeId = arr_executer_ids[arg2];
									mChargeOptET.setText(arr_executer_names[arg2]);
									mChargeName = arr_executer_names[arg2];
								}
								@Override public void onNothingSelected(AdapterView<?> arg0) {
									mChargeId = arr_executer_ids[0];
									mChargeOptET.setText(arr_executer_names[0]);
									mChargeName = arr_executer_names[0];
								}
							});
						}
					}else {
						// With no executers the main-executer fields are reset, so no earlier main
						// executer is submitted.
						mChargeLL.setVisibility(View.GONE);
						mChargeId = "";
						mChargeName = "";
						mExecuterET.setText(names);
					}
				} else if (sign.equals("checker")) {
					// If more than one checker name comes back, both this screen's and the cache's
					// checker selection are cleared and the previous checker strings stay.
					if(names.split(",").length>1){
						showToast(activity, "只能选择一个验收人!", Constants.TOAST_TYPE.INFO, 1);
						mConCheckerPerSel.clear();
						Cache.conPersonSel.clear();
					}else{
						mCheckerNames = names;
						mCheckerIds = nameIds;
						mCheckerET.setText(mCheckerNames);
					}
				} else if (sign.equals("sharer")) {
					// Sharer strings are taken as they are, with no count limit.
					mSharerNames = names;
					mSharerIds = nameIds;
					mSharerET.setText(mSharerNames);
				}
			}
		}
	}

	/**
	 * 初始化页面,获取详情
	 */
	private class GetViewAsync extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			// Shows a blocking progress dialog. onPostExecute dismisses it in its finally block on
			// every outcome.
			progressDialog = CustomProgressDialog.show(activity, "",
					"正在获取数据,请稍候...", false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = null;
				msg = "";
				// Success means a response with code 0. Anything else, including an exception,
				// returns false, and onPostExecute then shows a message and closes the screen.
				resInfo = mClient.getMissionView(mId, "show", "y", "");
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "数据获取失败!";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					//任务ID
					mObjectId = resInfo.getString("MISSION_ID");
					mTitleET.setText(resInfo.getString("MISSION_TITLE"));//必填
					//开始时间
					mStartTime = resInfo.getString("START_TIME");
					mStartDateET.setText(mStartTime);
					if (mState.equals("1")) {
						mStartDateET.setEnabled(true);
					}
					mEndTime = resInfo.getString("END_TIME");
					//结束时间
					mEndDateET.setText(mEndTime);
					if (mState.equals("1")) {
						mEndDateET.setEnabled(true);
					}
					// A priority code other than '0', '1' or '2' checks no button, and mPriority
					// keeps the server value.
					mPriority = resInfo.getString("PRIORITY");
					if (mPriority.equals("0")) {
						mHighRB.setChecked(true);
						mPriority = "0";
					}else if (mPriority.equals("1")) {
						mMiddleRB.setChecked(true);
						mPriority = "1";
					}else if (mPriority.equals("2")) {
						mLowRB.setChecked(true);
						mPriority = "2";
					}
					if (mState.equals("1")) {
						mHighRB.setEnabled(true);
						mMiddleRB.setEnabled(true);
						mLowRB.setEnabled(true);
					}
					mDescribeET.setText(resInfo.getString("MISSION_CONTENT"));
					if (mState.equals("1")) {
						mDescribeET.setEnabled(true);
					}
					// Executer ids and names arrive as a JSON list of users. They are joined with
					// commas and the final comma is dropped. A blank value skips this block, so
					// mExecuterIds stays empty and the submit asks for an executer.
					String user = resInfo.getString("EXECUTE_USER_IDS");
					if (StringHelper.isNotBlank(user)) {
						//执行人
						List<SubMissionUser> li = (List<SubMissionUser>) parseUserJson(user, false);
						StringBuilder sb1 = new StringBuilder("");
						StringBuilder sb2 = new StringBuilder("");
						for (SubMissionUser smu : li) {
							sb1.append(smu.getId()).append(",");
							sb2.append(smu.getName()).append(",");
						}
						mExecuterIds = sb1.toString().substring(0, sb1.toString().length() - 1);
						mExecuterNames = sb2.toString().substring(0,sb2.toString().length() - 1);
						mExecuterET.setText(mExecuterNames);
						final String[] arr_id = mExecuterIds.split(",");
						final String[] arr_name = mExecuterNames.split(",");
						// The main executer is restored by matching HEAD_USER_NAME against the
						// names, and the loop does not stop at the first match. Example: names
						// 'A,B,A' with head 'A' select position 2 and take the third id.
						if (arr_id.length > 1) {//多个执行人时选择主执行人
							mChargeLL.setVisibility(View.VISIBLE);
							mChargeName = resInfo.getString("HEAD_USER_NAME") == null ? "" : resInfo.getString("HEAD_USER_NAME");
							mChargeOptET.setText(mChargeName);
							ArrayAdapter<String> chargeAdapter = new ArrayAdapter<String>(MissionAddActivity.this,
									android.R.layout.simple_spinner_item, arr_name){};
							chargeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							mChargeSpinner.setAdapter(chargeAdapter);
							for (int i = 0; i < arr_name.length; i++) {//根据值来重新定义位置
								if(arr_name[i].equals(mChargeName)){
									mChargeSpinner.setSelection(i);
									mChargeId = arr_id[i];
								}
							}
							mChargeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
									mChargeId = arr_id[arg2];
									mChargeOptET.setText(arr_name[arg2]);
									mChargeName = arr_name[arg2];
								}
								@Override public void onNothingSelected(AdapterView<?> arg0) {
									mChargeId = arr_id[0];
									mChargeOptET.setText(arr_name[0]);
									mChargeName = arr_name[0];
								}
							});
						}
					}

					//验收人
					String user1 = resInfo.getString("CHECK_USER_ID");
					// A blank checker value falls back to the current user, matching the default
					// for a new mission.
					if (StringHelper.isNotBlank(user1)) {
						List<SubMissionUser> li = (List<SubMissionUser>) parseUserJson(user1, false);
						StringBuilder sb1 = new StringBuilder("");
						StringBuilder sb2 = new StringBuilder("");
						for (SubMissionUser smu : li) {
							sb1.append(smu.getId()).append(",");
							sb2.append(smu.getName()).append(",");
						}
						mCheckerIds = sb1.toString().substring(0, sb1.toString().length() - 1);
						mCheckerNames = sb2.toString().substring(0, sb2.toString().length() - 1);
						mCheckerET.setText(mCheckerNames);
					}else {
						mCheckerET.setText(Cache.USER_NAME);
						mCheckerNames = Cache.USER_NAME;
						mCheckerIds = Cache.SID;
					}

					//是否共享
					mIsShare = resInfo.getString("IS_SHARE");
					if (mIsShare.equals("0")) {
						mShareNoRB.setChecked(true);//不共享
					}else if (mIsShare.equals("1")) {
						mShareAllRB.setChecked(true);//全部共享
					}else if (mIsShare.equals("2")) {
						user1 = resInfo.getString("SHARE_USER_IDS");
						if(StringHelper.isNotBlank(user1)){
							List<SubMissionUser> li = (List<SubMissionUser>) parseUserJson(user1, false);
							StringBuilder sb1 = new StringBuilder("");
							StringBuilder sb2 = new StringBuilder("");
							for (SubMissionUser smu : li) {
								sb1.append(smu.getId()).append(",");
								sb2.append(smu.getName()).append(",");
							}
							mSharerIds = sb1.toString().substring(0, sb1.toString().length() - 1);
							mSharerNames = sb2.toString().substring(0, sb2.toString().length() - 1);
							mSharerET.setText(mSharerNames);
							mShareLL.setVisibility(View.VISIBLE);
							mShareAssignRB.setChecked(true);//指定人共享
						}
					}

					//是否短信
					mSmsSend = resInfo.getString("SMS_FLAG");
					if (mSmsSend.equals("1")) {
						mSmsCB.setChecked(true);
					} else {
						mSmsCB.setChecked(false);
					}

					//附件
					List<Map<String, String>> ls = resInfo.getList("MISSION_FILE_LIST");
					FileInfo fileInfo;
					if(ls!=null && ls.size()>0){
						for(int i=0;i<ls.size();i++) {
							fileInfo = new FileInfo();
							fileInfo.setFileId(ls.get(i).get("MISSION_FILE_ID"));//ID
							fileInfo.setFileName(ls.get(i).get("MISSION_FILE_TITLE"));//文件名
							fileInfo.setFileType(ls.get(i).get("MISSION_FILE_TYPE"));//类型
							fileInfo.setFileSize(ls.get(i).get("MISSION_FILE_SIZE"));//大小
							fileInfo.setaUrl(ls.get(i).get("MISSION_FILE_URL"));
							mFileList.add(fileInfo);
						}
					}
					if (mFileList!=null && mFileList.size()>0) {
						for (FileInfo file : mFileList) {
							loadAttach(file);
						}
					}
				} else {
					// 弹出提示
					if (resInfo!=null && StringHelper.isNotBlank(resInfo.getMsg())) {
						msg = resInfo.getMsg();
					}else if (StringHelper.isBlank(msg)) {
						msg = "数据获取失败!";
					}
					showToast(activity, msg, Constants.TOAST_TYPE.ALERT,1);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "数据获取失败!", Constants.TOAST_TYPE.INFO,
						1);
				finish();
			} finally {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}

	/**
	 * 分配/保存草稿
	 */
	private class AssignAndSaveDraftAsync extends AsyncTask<String, Integer, Boolean> {
		/**
		 * The progress text depends on mSaveType, which checkBeforeSubmit sets before starting the
		 * task.
		 */
		@Override protected void onPreExecute() {
			String str = "";
			if (mSaveType.equals("1")) {
				str = "正在保存任务,请稍候...";
			}else {
				str = "正在分配任务,请稍候...";
			}
			progressDialog = CustomProgressDialog.show(activity, "", str, false);
		}

		@Override protected Boolean doInBackground(String... params) {
			try {
				// Angle brackets in the description are replaced with their full-width forms
				// before sending.
				mIns = mIns.replaceAll("<", "＜").replaceAll(">", "＞");

				// A mission in progress always submits under its own id. Otherwise the upload key,
				// or an empty string, is sent.
				if (mState.equals("1")) {//进行中
					mObjectId = mId;
				}else {
					mObjectId = TextUtils.isEmpty(mObjectId)?"":mObjectId;
				}
				msg = "";
				resInfo = null;
				// ':00' is appended to each time and the result is cut to 19 characters. A field
				// value that already has seconds therefore loses the extra suffix, and the time is
				// sent with seconds exactly once.
				resInfo = mClient.assignOrSaveDraft(TextUtils.isEmpty(mObjectId)?"":mObjectId,
						mTitle, mIns, mExecuterIds, mExecuterNames,
						mChargeId, mChargeName, mCheckerIds, mCheckerNames, mSharerIds,
						mSharerNames, (mStartTime+":00").substring(0,19), (mEndTime+":00").substring(0,19), mPriority, mSaveType,
						mIsShare, mIsAttachs, TextUtils.isEmpty(mParentId)?"":mParentId, mSmsSend);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (mSaveType.equals("1")) {
					msg = "保存任务失败!";
				}else {
					msg = "分配任务失败!";
				}
			}
			return false;
		}

		@Override protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					String title = "";
					intent = new Intent();
					// A draft reports type '00E' and an assignment reports '00G'. Either type is
					// returned to the caller together with the state.
					if (mSaveType.equals("1")) {
						title = "保存任务成功!";
						mType = "00E";
					}else {
						title = "分配任务成功!";
						// Assigning an existing top-level mission returns its id. Assigning a new
						// sub-mission opens the parent's sub-mission list through a separate local
						// Intent, so the result intent stays unchanged. Other combinations add no
						// extras.
						if (TextUtils.isEmpty(mParentId)&&!mId.equals("")) {
							intent.putExtra("id", mId);
							intent.putExtra("parentId", mParentId);
							intent.putExtra("subFrom", false);
						}else if (!TextUtils.isEmpty(mParentId)&&mId.equals("")) {
							Intent intent = new Intent(activity,MissionSubMissionListActivity.class);
							intent.putExtra("id", mParentId);
							intent.putExtra("subFrom", true);
							intent.putExtra("parentId", mParentId);
							startActivity(intent);
						}
						// The unread count is refreshed when the current user's id appears in the
						// joined executer ids, using a substring test.
						if (mExecuterIds.contains(Cache.SID)) {
							refreshUnread("1700", 1);//手动刷新1700待办
						}
						mType = "00G";
					}
					showToast(activity, title,Constants.TOAST_TYPE.INFO, 1);
					intent.putExtra("type", mType);
					intent.putExtra("missionState", mState);
					setResult(Activity.RESULT_OK, intent);
					// The refresh broadcast is sent before the screen closes.
					sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));
					finish();
				}else {
					// The failure text is chosen in order: the message set in the background, then
					// the server's message, then a generic text based on the save type.
					if (StringHelper.isNotBlank(msg)) {
						showToast(activity, msg, Constants.TOAST_TYPE.INFO, 1);
					}else if (resInfo != null && StringHelper.isNotBlank(resInfo.getMsg())) {
						showToast(activity, resInfo.getMsg(), Constants.TOAST_TYPE.INFO, 1);
					}else {
						String str = "";
						if (mSaveType.equals("1")) {
							str = "保存任务失败!";
						}else {
							str = "分配任务失败!";
						}
						showToast(activity, str, Constants.TOAST_TYPE.INFO, 1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				String str = "";
				if (mSaveType.equals("1")) {
					str = "保存任务失败!";
				}else {
					str = "分配任务失败!";
				}
				showToast(activity, str,Constants.TOAST_TYPE.INFO, 1);
			} finally {
				// The dialog is dismissed on every outcome, including an exception while showing
				// the result.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

}
