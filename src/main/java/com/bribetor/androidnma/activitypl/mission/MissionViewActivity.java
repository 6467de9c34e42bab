/*
 * Shows one mission's details and, depending on the list type code and state passed in, lets the
 * user submit progress with a description, location and attachments, accept or reject the mission,
 * or cancel, edit or delete it. onCreate reads the intent extras and calls init to bind views.
 * GainMissionViewAsync then loads the record into the shared resInfo field. Its onPostExecute
 * fills the text views, decides bCanSubmitProgress, and calls updateProgressUI, controlSeekBar and
 * initPopMenuBtn in that order. The bottom pop menus dispatch through leftListener and
 * rightListener to the other AsyncTask subclasses; each writes resInfo and msg on the worker
 * thread and reads them back in onPostExecute. Leaving through back() sets a result for the
 * caller, or reopens MainActivity when entered from home, and clears the location label and text
 * held by the application object.
 */
package com.bribetor.androidnma.activitypl.mission;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.MainActivity;
import com.bribetor.androidnma.activitypl.NmaApplication;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.file.FileUploadActivity;
import com.bribetor.androidnma.client.FileClient;
import com.bribetor.androidnma.client.MissionClient;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.androidnma.domain.SubMissionUser;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.popmenu.OnPopMenuClickListener;
import com.bribetor.components.popmenu.PopMenu;
import com.bribetor.components.popmenu.PopMenuWindow;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**************************************************
* 说明: 查看任务
* 文件名 : MissionViewActivity.java
 **************************************************/
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class MissionViewActivity extends BaseActivity {

	/**
	 * Request code for the mission edit screen started from right-menu entry 7. Its result either
	 * reloads the mission or, when a parentId comes back, only sets RESULT_OK for the caller.
	 */
	protected static final int REQUEST_MISSION_ADD = 0x100;
	private String parentId = "";
	private String id = "";
	/**
	 * List type code from the intent, such as 00A, 00B, 00C, 00D, 00G or 00H. It selects which
	 * controls and menu entries appear, and it is passed to the fetch only when it is 00H.
	 */
	private String type;
	private LinearLayout editButton;
	private Button editBtn;
	/**
	 * Comma-joined ids of the executors, filled while loading; a single id equal to Cache.SID
	 * grants progress submission.
	 */
	public String executeId;
	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	/**
	 * One client serves every request made by the AsyncTask subclasses below.
	 */
	private MissionClient client = new MissionClient();
	private LinearLayout attachAllLL;
	private LinearLayout attachFileLL;
	private ImageButton locateImageButton;// 手动定位
	private TextView locateTextView;// 定位文本
	private View lineView;
	private TextView modifyTextView;
	private LinearLayout bottomLL;
	private String progerssDes;
	private LinearLayout attachAllLLProgress;
	private TextView topNameTextView;
	private LayoutInflater  inflater;
	private TextView finishTimeTextView;
	private SeekBar processSeekBar;
	private TextView processTextView;
	/**
	 * Percentage loaded from the server, and -1 until the first load. The seek bar may not move
	 * below it, and it becomes the new floor after a partial submit.
	 */
	private int curProgress = -1;
	private TextView titleTextView;
	private TextView contentTextView;
	private TextView priorityTextView;
	private TextView startTimeTextView;
	private TextView endTimeTextView;
	private TextView finishTimeTitleTextView;
	private TextView createrTextView;
	private TextView checkerTextView;
	private TextView executerTextView;
	private TextView sharerTextView;
	private TextView chargeTextView;
	private LinearLayout mRollbackLL;
	private TextView rollbackReasonTextView;
	private EditText processEditText;
	private String phoneTypeStr;
	private LinearLayout mChargeLL;
	private ScrollView scrollView;
	private String submitTypeStr;
	private LinearLayout mModifyLL;
	/**
	 * Mission state code. The intent may give the in-progress label, which onCreate turns into 1,
	 * and each load replaces it with MISSION_STATE from the server.
	 */
	private String missionState;
	/**
	 * Raw lists of PopMenu items for the left and right bottom menus, cleared and rebuilt by
	 * initPopMenuBtn on every load.
	 */
	private List ls1 = new ArrayList();
	private List ls2 = new ArrayList();
	/**
	 * Request code for MissionAddActivity opened from right-menu entry 2. A RESULT_OK return
	 * forwards the new type and state and closes this screen.
	 */
	public static final int REQUEST_SPLIT = 130;
	private String user;
	/**
	 * Result code sent by CheckingPassAsync and set just before it runs: 00D for accept, 00E for
	 * reject.
	 */
	private String checkResult = "";
	private TextView rollbackerTextView;
	/**
	 * Error text filled on worker threads. When a task's onPostExecute shows a failure, this text
	 * is preferred over the server message.
	 */
	private String msg;
	/**
	 * Percentage picked on the seek bar; 0 means nothing picked yet. Submission is refused while
	 * it is 0 or equal to curProgress.
	 */
	private int changedPercent = 0;
	private LinearLayout locateLL;
	/**
	 * Set after a successful progress submit so that leaving reports RESULT_OK with type 00A.
	 */
	private boolean subChanged = false;
	/**
	 * Whether the current user may submit progress, decided in GainMissionViewAsync from the
	 * executor and head ids. It gates the draggable seek bar and the submit and upload menu
	 * entries.
	 */
	private boolean bCanSubmitProgress = false;
	int sysVersion;
	/**
	 * Mission id from the last load, sent with uploads and progress submits; an upload result can
	 * replace it.
	 */
	private String objectId;
	/**
	 * Attachments of the mission or of the pending progress submit. A load clears and refills it,
	 * an upload adds to it and a delete removes from it.
	 */
	private List<FileInfo> fileList = new ArrayList<>();
	/**
	 * Screen coordinates of the most recently added attachment row, used as the scroll target.
	 */
	private int[] location;

	/**
	 * Request code for FileUploadActivity, started from the attachment context menu.
	 */
	private final int REQUEST_CODE_FILE = 235423;

	private LinearLayout bottomLeftLL;

	private Button bottomLeftButton;

	private LinearLayout bottomRightLL;

	private Button bottomRightButton;
	/**
	 * Shared client taken from the application object in init; when it is null, getPosition shows
	 * a failure toast instead of locating.
	 */
	private LocationClient mLocationClient;
	/**
	 * Running count used to tag each separator and row added to the attachment container. Removals
	 * lower it and a partial submit resets it to 0.
	 */
	private int pos = 0;
	private String chargePerson;
	/**
	 * Ids of the head users. After loading it becomes the current user's id when that id is among
	 * them; otherwise it keeps the comma-joined list.
	 */
	public String chargeId = "";
	private ImageView bottomLeftImageView;
	private ImageView bottomRightImageView;
	private Button topBtnBack;
	private boolean bIfFromHome;// 是否从首页进入查看详情
	private boolean subFrom = false; // 是否从子任务列表进入
	private boolean mainMission = false; // 判断是否是主任务
	/**
	 * Sent with a cancel request; the checkbox in the cancel dialog switches it between 1 and 0.
	 */
	private String smsSend = "1"; // 默认发送短信
	private CheckBox smsCheckBox; // 短信发送选择控件
	private String ifSplit;
	
	/**
	 * Position of the item in the home list. It is read only when the screen is opened from home,
	 * and it is sent back in the refresh broadcast after each successful load.
	 */
	private int postion = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mission_view);
		
		activity = this;
		// The SDK string is parsed once so the drawable code for the bottom buttons can compare it
		// against 14.
		sysVersion = Integer.parseInt(Build.VERSION.SDK);
		parentId = getIntent().getStringExtra("parentId");
		id = getIntent().getStringExtra("id");
		type = getIntent().getStringExtra("type");
		subFrom = getIntent().getBooleanExtra("subFrom", false);
		missionState = getIntent().getStringExtra("missionState");
		bIfFromHome = getIntent().getBooleanExtra("bIfFromHome", false);
		// The position is only read for home entries; otherwise it stays -1.
		if (bIfFromHome) {
			postion = getIntent().getIntExtra("postion", -1);
		}
		// The state may arrive as the in-progress label. Mapping it to 1 before init lets init and
		// the menu code compare with 1.
		if (missionState.equals("进行中")) {
			missionState = "1";
		}
		
		// Views are bound before the load starts so that the load's onPostExecute can fill them.
		init();
		// Without an id, type and state nothing can be loaded, so the screen closes after a toast.
		if(StringHelper.isBlank(id) || StringHelper.isBlank(type) || StringHelper.isBlank(missionState)) {
			showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.INFO, 1);
			finish();
		}else {
			new GainMissionViewAsync().execute("");
		}
	}
	

	/***************************
	 * 功能 : 初始定位客户端参数
	 * 参数 : 无
	 * 返回值 : 无
	 ***************************/
	private void initLocationClientOption() {
		// Options are rebuilt and applied on every locate request, with caching disabled and a 500
		// ms scan span.
		LocationClientOption lco = new LocationClientOption();
        lco.disableCache(true);
        lco.setAddrType("all");// 返回的定位结果包含地址信息
        lco.setCoorType("bd09ll"); // 设置返回的位置坐标系类型 
        lco.setProdName("nma");// 设置产品线名称
        lco.setScanSpan(500);// 设置定时定位的时间间隔。单位ms
        lco.setOpenGps(true);// 是否打开gps进行定位
        lco.setPriority(1);
        mLocationClient.setLocOption(lco);
	}

	/***************************
	 * 功能 : 初始化界面组件
	 * 参数 : 无
	 * 返回值 : 无
	 ***************************/
	private void init() {
		// Binds the views, wires the back, edit, locate and bottom-bar clicks, and hides the
		// operation areas when opened from a sub-task list. Everything that depends on loaded data
		// is set later by GainMissionViewAsync.
		if (subFrom) {
			initCommonTopBar("子任务详情");
		} else {
			initCommonTopBar("任务详情");
		}

		// 任务列表过来的已撤销任务可删除
		if (type.equals("00G") && !subFrom && missionState.equals("已撤销")) {
			commonTopOptBtn.setVisibility(View.VISIBLE);
			setBtnRight(R.drawable.app_calendar_delete_bt_normal);
			// The touch listener swaps in the pressed image on down, then restores it on up and
			// builds the delete confirmation. It returns false so the event is not consumed.
			commonTopOptBtn.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						setBtnRight(R.drawable.app_calendar_delete_bt_normal_pressed);
						break;
					case MotionEvent.ACTION_UP:
						setBtnRight(R.drawable.app_calendar_delete_bt_normal);
						final com.bribetor.components.AlertDialog dialog = new com.bribetor.components.AlertDialog(MissionViewActivity.this);
						dialog.setTitle("提示").setIcon(R.drawable.common_tips)
								.setMsg("您确定要删除该条任务吗?").setLeftBtnText("确定")
								.setRightBtnText("取消").setLeftBtnListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Confirming runs DeleteMissionAsync, which closes the
										// screen with RESULT_OK on success.
										new DeleteMissionAsync().execute("");
										dialog.dismiss();
									}
								}).setRightBtnListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
						break;
					}

					return false;
				}
			});
		}


		inflater = LayoutInflater.from(activity);
		scrollView = (ScrollView) this.findViewById(R.id.mission_view_sv);
		topBtnBack = (Button) this.findViewById(R.id.top_btn_back);
		topNameTextView = (TextView) this.findViewById(R.id.mission_view_top_name);
		titleTextView = (TextView) this.findViewById(R.id.mission_view_title);// 任务标题
		contentTextView = (TextView) this.findViewById(R.id.mission_view_content);// 任务内容
		priorityTextView = (TextView) this.findViewById(R.id.mission_view_priority);// 优先级
		startTimeTextView = (TextView) this.findViewById(R.id.mission_view_start_time);// 开始时间
		endTimeTextView = (TextView) this.findViewById(R.id.mission_view_end_time);// 结束时间
		finishTimeTitleTextView = (TextView) this.findViewById(R.id.mission_view_complete_time_title);// 完成时间标题
		finishTimeTextView = (TextView) this.findViewById(R.id.mission_view_complete_time);// 完成时间
		createrTextView = (TextView) this.findViewById(R.id.mission_view_create_user);// 创建人
		checkerTextView = (TextView) this.findViewById(R.id.mission_view_acceptor);// 验收人
		executerTextView = (TextView) this.findViewById(R.id.mission_view_executor);// 执行人
		mChargeLL = (LinearLayout) this.findViewById(R.id.mission_view_charge_ll);
		chargeTextView = (TextView) this.findViewById(R.id.mission_view_charge);
		sharerTextView = (TextView) this.findViewById(R.id.mission_view_sharing);// 共享人
		mModifyLL = (LinearLayout) this.findViewById(R.id.mission_view_modify_ll);
		mModifyLL.setVisibility(View.GONE);
		modifyTextView = (TextView) this.findViewById(R.id.mission_view_modify);// 修改人
		lineView = (View) this.findViewById(R.id.mission_view_line);
		mRollbackLL = (LinearLayout) this.findViewById(R.id.mission_view_rollback_ll);
		rollbackReasonTextView = (TextView) this.findViewById(R.id.mission_view_rollback_reason);

		// 附件相关
		attachAllLLProgress = (LinearLayout) this.findViewById(R.id.mission_view_file_names);
		// Registering the attachment container lets right-menu entry 6 open the upload choices
		// with a simulated long click.
		registerForContextMenu(attachAllLLProgress);
		attachAllLL = (LinearLayout) this.findViewById(R.id.mission_view_attach_ll);
		attachAllLL.setVisibility(View.GONE);
		attachFileLL = (LinearLayout) this.findViewById(R.id.mission_view_file);

		// 进度提交相关
		mLocationClient = ((NmaApplication)getApplication()).mLocationClient;
		locateLL = (LinearLayout) findViewById(R.id.mission_view_locate_ll);
		locateImageButton = (ImageButton) findViewById(R.id.mission_view_locate_btn);
		locateImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With GPS on, locating starts at once. Otherwise a dialog offers to locate anyway
				// or to open the system location settings.
				if (GPSIfOpened()) {
					getPosition();
				} else { 
					LayoutInflater inflater = (LayoutInflater)MissionViewActivity.this.
			                  getSystemService (Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.mission_view_gps, null );
					
					Button btnOk = (Button)view.findViewById(R.id.gps_manager_attendance_search_search);
					btnOk.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							getPosition();
							dialog.dismiss();
						}
					});
					
					Button btnOk1 = (Button)view.findViewById(R.id.gps_manager_attendance_search_cancel);
					btnOk1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent myIntent=new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);   
							// Returning from settings under request 888 makes onActivityResult
							// start locating again.
							startActivityForResult(myIntent, 888);
							dialog.dismiss();
						}
					});
					
					builder = new AlertDialog.Builder(activity);
					dialog = builder.create();
					dialog.setView(view, 0, 0, 0, 0);
					dialog.show();
				}
			}
		});
		locateTextView = (TextView) findViewById(R.id.mission_view_locate_show);
		((NmaApplication)getApplication()).mTv = locateTextView;
		locateTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the location text acts like tapping the locate button.
				locateImageButton.performClick();
			}
		});
		processTextView = (TextView) findViewById(R.id.mission_view_progress_txt);
		processSeekBar = (SeekBar) findViewById(R.id.mission_view_progress_seekbar);
		processEditText = (EditText) findViewById(R.id.mission_view_progress_declare);

		// 子任务编辑相关
		editButton = (LinearLayout) findViewById(R.id.mission_view_bottom_sub_edit);
		editBtn = (Button) findViewById(R.id.mission_view_bottom_sub_edit_btn);

		// 底部POPMENU相关
		bottomLL = (LinearLayout) this.findViewById(R.id.mission_view_bottom_ll);
		// 从子任务列表进入时隐藏操作区
		if(subFrom){
			// Opened from a sub-task list, the screen is read-only: the bottom bar, progress text,
			// rollback box and location row are hidden.
			bottomLL.setVisibility(View.GONE);
			processTextView.setVisibility(View.GONE);
			mRollbackLL.setVisibility(View.GONE);
			locateLL.setVisibility(View.GONE);
		}
		bottomLeftLL = (LinearLayout) findViewById(R.id.mission_view_bottom_ll_left);
		bottomLeftLL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping anywhere on the bottom half forwards to its button, so the listener set
				// by initPopMenuBtn runs.
				bottomLeftButton.performClick();
			}
		});
		bottomLeftButton = (Button) findViewById(R.id.mission_view_bottom_view_btn);
		bottomLeftImageView = (ImageView) findViewById(R.id.mission_view_bottom_view_img);
		bottomRightLL = (LinearLayout) findViewById(R.id.mission_view_bottom_ll_right);
		bottomRightLL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bottomRightButton.performClick();
			}
		});
		bottomRightButton = (Button) findViewById(R.id.mission_view_bottom_oper_btn);
		bottomRightImageView = (ImageView) findViewById(R.id.mission_view_bottom_oper_img);

		commonTopBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Outside the home entry, the caller is told RESULT_OK with type 00A only after a
				// progress change; otherwise it gets RESULT_CANCELED.
				if (!bIfFromHome) {
					if (subChanged) {
						intent = new Intent();
						intent.putExtra("type", "00A");
						intent.putExtra("missionState", missionState);
						setResult(RESULT_OK, intent);
					} else {
						setResult(RESULT_CANCELED);
					}

				} else {
				}
				((NmaApplication)getApplication()).mTv = null;
				((NmaApplication)getApplication()).locationStr = "";
				finish();
				// back() runs right after. It sets the result again by the same flags, reopens
				// MainActivity for home entries, and finishes.
				back();
			}

		});

		editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转子任务编辑界面
				Intent intent = new Intent(activity, MissionAddActivity.class);
				// The edit screen receives parentId, id, type and state; it is started without a
				// request code.
				intent.putExtra("parentId", parentId);
				intent.putExtra("id", id);
				intent.putExtra("type", type);
				intent.putExtra("missionState", missionState);
				startActivity(intent);
			}
		});

	}
	
	/*************************
	 * 功能 : 发起定位
	 * 参数 : 无
	 * 返回值 : 无
	 **************************/
	private void getPosition() {
		// The client is started before the options are applied and a location is requested, and
		// the label shows a waiting text meanwhile.
		if(mLocationClient != null) {
			mLocationClient.start();
			initLocationClientOption();
			mLocationClient.requestLocation(); // 请求定位
			locateTextView.setText("正在定位,请稍候...");
		}else {
			showToast(activity, "定位发起失败!", Constants.TOAST_TYPE.INFO, 1);
		}
	}

	@Override
	public void onBackPressed() {
		// Routes the system back action through back() so that the result, or the MainActivity
		// start, still happens.
		back();
	}

	private void back() {
		// Reports the result to the caller, or opens MainActivity when entered from home. It then
		// clears the application's location label and text and finishes. onBackPressed, onKeyDown
		// and the top back button all end here.
		if (!bIfFromHome) {
			if (subChanged) {
				intent = new Intent();
				intent.putExtra("type", "00A");
				intent.putExtra("missionState", missionState);
				setResult(RESULT_OK, intent);
			} else {
				// Without a change, the caller still gets the current type and state, with
				// RESULT_CANCELED.
				intent = new Intent();
				intent.putExtra("type", type);
				intent.putExtra("missionState", missionState);
				setResult(RESULT_CANCELED, intent);
			}
		} else {
			startActivity(new Intent(this, MainActivity.class));
		}
		
		((NmaApplication)getApplication()).mTv = null;
		((NmaApplication)getApplication()).locationStr = "";
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request 888 comes back from the location settings, and locating restarts whatever the
		// result code.
		if(requestCode == 888) {
			getPosition();
		}
		
		if (resultCode == RESULT_OK) {
			// After a split, the caller gets the returned type and state unless the screen was
			// entered from home, and this screen closes in both cases.
			if (requestCode == REQUEST_SPLIT) {
				if (!bIfFromHome) {
					intent = new Intent();
					type = data.getStringExtra("type");
					missionState = data.getStringExtra("missionState");
					intent.putExtra("type", type);
					intent.putExtra("missionState", missionState);
					setResult(RESULT_OK, intent);
				}
				finish();
			} else if (requestCode == REQUEST_CODE_FILE) { // 附件上传返回
				// An upload returns the mission id and a FileInfo. The file joins fileList and
				// gets its own row with a delete button.
				attachAllLLProgress.setVisibility(View.VISIBLE);
				objectId = data.getStringExtra("objectId"); // 文件导入时的objectId
				FileInfo file = (FileInfo) data.getSerializableExtra("fileInfo");
				fileList.add(file);
				loadAttach(file);
			}else if (requestCode == MissionViewActivity.REQUEST_MISSION_ADD && data != null) {
				// A returned parentId means the main mission was edited, so only RESULT_OK is set
				// for the caller; otherwise the mission is reloaded here.
				if(StringHelper.isNotBlank(data.getStringExtra("parentId"))){
				//编辑了主任务，通知上一个界面刷新
					setResult(RESULT_OK);
				}else{
					new GainMissionViewAsync().execute("");
				}
			}
		}
	}

	/**
	 * Appends one attachment row, preceded by a separator when the container already has children,
	 * so rows and separators alternate. Each added view takes the next pos value as its tag.
	 */
	private void loadAttach(FileInfo file) {
		try {
			if (attachAllLLProgress.getChildCount() > 0) {
				View view2 = new View(this);
				view2.setBackgroundColor(getResources().getColor(R.color.listviewseperate));
				// The shared layout params get 10-pixel top and bottom margins before the
				// separator is added with them.
				LP_FW_1_H.setMargins(0, 10, 0, 10);
				view2.setTag("" + (pos++));
				attachAllLLProgress.addView(view2, LP_FW_1_H);
			}
	
			LinearLayout view = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.list_item_file_edit, null);
			
			ImageView fileIconImageView = (ImageView) view.findViewById(R.id.iv_icon);
			// The icon comes from the extension including its dot. For report.pdf, lastIndexOf
			// gives 6 and the substring is .pdf; a name without a dot passes an empty string.
			int dotIndex = file.getFileName().lastIndexOf(".");
			fileIconImageView.setBackgroundResource(AndroidHelper.getTypePic(dotIndex < 0 ? "" : file.getFileName().substring(dotIndex)));
			TextView fileNameTv = (TextView) view.findViewById(R.id.tv_title);
			ImageView fileDeleteBtn = (ImageView) view.findViewById(R.id.iv_delete);
			
			// The row shows name(size), for example a.txt(12KB), rendered through Html.fromHtml.
			String displayName = file.getFileName() + "(" + file.getFileSize() + ")";
			fileNameTv.setText(Html.fromHtml(displayName));
			// The FileInfo rides on the delete button's tag so confirmDelete can read it back.
			fileDeleteBtn.setTag(file);
			fileDeleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete(v);
				}
			});
			view.setTag("" + (pos++));
			attachAllLLProgress.addView(view, LP_FW);
			attachAllLLProgress.setVisibility(View.VISIBLE);
			
			//定位到新添加的View位置
			location = new int[2];
			// The new row's screen position becomes the scroll target, bringing the added file
			// into view.
			view.getLocationOnScreen(location);
			scrollView.scrollTo(location[0], location[1]);
		
		} catch (Exception e) {
			// A failure while building the row is only printed; the file is already in fileList by
			// then when called from onActivityResult.
			e.printStackTrace();
		}
	}

	private void confirmDelete(final View v) {
		// Asks before deleting the attachment whose FileInfo is the tag of v, then calls
		// FileClient.deleteFile on a worker thread. Only a success code of 0 removes the row,
		// through removeAttach.
		final FileInfo file = (FileInfo) v.getTag();
		final com.bribetor.components.AlertDialog dialog = new com.bribetor.components.AlertDialog(this);
		dialog.setTitle("提示").setIcon(R.drawable.common_tips)
				.setMsg("您确定要删除该文件(" + file.getFileName().toString() + ")吗？")
				.setLeftBtnText("确认").setRightBtnText("取消").isCancelable(true)
				.isCancelableOnTouchOutside(true).setLeftBtnListener(new View.OnClickListener() {
							@Override
							public void onClick(View v1) {
								new AsyncTask<String, Integer, Exception>() {
									@Override
									protected Exception doInBackground(String... params) {
										try {
											// The result lands in the shared resInfo field and is
											// read back in onPostExecute.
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
												// Rethrowing sends a worker-thread error to the
												// catch below, which shows the failure toast and
												// leaves the dialog open.
												throw error;
											}
											if (resInfo != null && resInfo.getSuccess() == 0) {
												removeAttach(file, v);
												showToast(activity, "删除附件成功!", Constants.TOAST_TYPE.INFO, 1);
											} else {
												showToast(activity, resInfo.getMsg(), Constants.TOAST_TYPE.INFO, 1);
											}
											dialog.dismiss();
										} catch (Exception e) {
											e.printStackTrace();
											showToast(activity, "删除附件失败!", Constants.TOAST_TYPE.INFO, 1);
										}
									}
								}.execute("");
							}
						}).setRightBtnListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
	}

	private void removeAttach(FileInfo file, View view) {
		// Removes the row that holds the delete button view, together with one neighbouring
		// separator, and drops the file from fileList. The container is hidden once the list is
		// empty.
		try {
			if (attachAllLLProgress.getChildCount() > 1) { // 至少一条及以上的记录才分割线操作
				// The position of the row's parent in the container gives its index p. The separator just before it, at
				// p-1, is removed; for the first row (p 0) the one after it, at index 1, goes
				// instead. Both removals lower pos by one.
				int p = attachAllLLProgress.indexOfChild((View) view.getParent());
				attachAllLLProgress.removeView(attachAllLLProgress.getChildAt(p > 0 ? p - 1 : 1));
				pos--;
			}
			if (fileList != null && fileList.size() > 0) {
				fileList.remove(file);
			}
			// With no files left, the container is hidden.
			if (fileList != null && fileList.size() == 0) {
				attachAllLLProgress.setVisibility(View.GONE);
			}
			// The row is the button's parent. It is removed last so that the separator index above
			// is computed while the row is still in place.
			attachAllLLProgress.removeView((View) view.getParent());
			pos--;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**************************************************
	 * 功能 : 更新进度条UI
	 * 参数 : 无
	 * 返回值 : 无
	 **************************************************/
	private void updateProgressUI() {
		//我派发的和子任务 <可见但不能拖动改进度状态>
		if (type.equals("00B") || type.equals("00C") || type.equals("00D") || type.equals("00G") || subFrom) {
			// For types 00B, 00C, 00D and 00G, or when opened from a sub-task list, progress is
			// shown but the seek bar is disabled.
			processTextView.setVisibility(View.VISIBLE);
			processSeekBar.setVisibility(View.VISIBLE);
			processSeekBar.setEnabled(false);
		//我执行的 <可改状态>
		}else if(bCanSubmitProgress && (type.equals("00A") || ((type.equals("00G") && missionState.equals("1"))) || subFrom)){
			// This branch is reached only when the first test fails, and a draggable seek bar also
			// needs bCanSubmitProgress. The description box and the location row are shown with
			// it.
			processTextView.setVisibility(View.VISIBLE);
			processSeekBar.setVisibility(View.VISIBLE);
			processSeekBar.setEnabled(true);
			processEditText.setVisibility(View.VISIBLE);
			locateLL.setVisibility(View.VISIBLE);
		}

		// The label shows PERCENTAGE with a percent sign, or 0% when the value is null or empty,
		// so resInfo must already hold a loaded mission.
		processTextView.setText("当前进度：");
		processTextView.append((resInfo.getString("PERCENTAGE") != null
				&& !resInfo.getString("PERCENTAGE").equals("")) ? resInfo.getString("PERCENTAGE") + "%" : "0%");
	}

	private void controlSeekBar() {
		// Reads the same PERCENTAGE, for example 40, into curProgress and moves the bar there. The
		// listener is attached only when updateProgressUI enabled the bar, so this method must run
		// after it.
		curProgress = Integer.parseInt(resInfo.getString("PERCENTAGE") != null
				&& !resInfo.getString("PERCENTAGE").equals("") ? resInfo
				.getString("PERCENTAGE") : "0");
		processSeekBar.setProgress(curProgress);

		if (processSeekBar.isEnabled()) {
			processSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// 进度不允许回退
					if (progress < curProgress) {
						// Dragging to 30 with curProgress 40 snaps back to 40 and leaves
						// changedPercent unchanged; dragging to 70 sets changedPercent to 70.
						seekBar.setProgress(curProgress);
						processTextView.setText("当前进度：" + curProgress + "%");
					} else {
						changedPercent = progress;
						processTextView.setText("当前进度：" + changedPercent + "%");
					}
				}
			});
		}

	}
	
	/**************************************************
	 * 功能 : 动态加载底部PopMenu按钮
	 * 参数 : 无
	 * 返回值 : 无
	 **************************************************/
	private void initPopMenuBtn() {
		// Both flags start false. Each branch below decides which bottom halves show and fills ls1
		// for the left menu and ls2 for the right, and only flagged halves get click listeners.
		boolean bIfLeftPopMenu = false;
		boolean bIfRightPopMenu = false;
		ls1.clear();
		ls2.clear();
		// For 00A, 00C and 00G, the left menu lists the progress history and sub-tasks. The right
		// menu depends on the type and on missionState from the last load.
		if (type.equals("00A") || type.equals("00C") || type.equals("00G")) {
			bIfLeftPopMenu = true;
			bIfRightPopMenu = false;
			if (!subFrom) {
				bottomLL.setVisibility(View.VISIBLE);
				bottomLeftLL.setVisibility(View.VISIBLE);
				bottomRightLL.setVisibility(View.GONE);
				ls1.add(new PopMenu(1, "进度提交列表", R.drawable.icon_ecp_input));
				ls1.add(new PopMenu(2, "子任务列表", R.drawable.icon_ecp_unit_person));
				if (type.equals("00A")) {// 执行任务
					if (bCanSubmitProgress) {// 允许提交进度
						bIfRightPopMenu = true;
						if(!missionState.equals("4")) {
							// State 4, the state that shows the cancel cause, keeps the right half
							// hidden even though its entries are still added.
							bottomRightLL.setVisibility(View.VISIBLE);
						}
						ls2.add(new PopMenu(1, "提  交  进  度", R.drawable.icon_ecp_unit_person));
						ls2.add(new PopMenu(6, "上  传  附  件", R.drawable.icon_ecp_unit_person));
					}
				} else if (type.equals("00C")) {// 验收任务
					// An acceptance task in state 3 gets only the left menu.
					if (!missionState.equals("3")) {
						bIfRightPopMenu = true;
						if(!missionState.equals("4")) {
							bottomRightLL.setVisibility(View.VISIBLE);
						}
						// Ids 3 and 4 set checkResult to 00D and 00E in rightListener.
						ls2.add(new PopMenu(3, "验  收  通  过", R.drawable.icon_ecp_unit_person));
						ls2.add(new PopMenu(4, "验  收  不  通  过", R.drawable.icon_ecp_unit_person));
					}else {
						bIfLeftPopMenu = true;
						bIfRightPopMenu = false;
						bottomLL.setVisibility(View.VISIBLE);
						bottomLeftLL.setVisibility(View.VISIBLE);
						bottomRightLL.setVisibility(View.GONE);
					}
				} else if (type.equals("00G")) {// 查看我操作过的
					// Only state 1 offers cancel (id 5) and edit (id 7).
					if (missionState.equals("1")) {
						bIfRightPopMenu = true;
						bottomRightLL.setVisibility(View.VISIBLE);
						ls2.add(new PopMenu(5, "撤  销  任  务", R.drawable.icon_ecp_unit_person));
						ls2.add(new PopMenu(7, "编  辑   任  务", R.drawable.icon_ecp_unit_person));
					} else {
						bIfLeftPopMenu = true;
						bIfRightPopMenu = false;
						bottomLL.setVisibility(View.VISIBLE);
						bottomLeftLL.setVisibility(View.VISIBLE);
						bottomRightLL.setVisibility(View.GONE);
					}
				}
			}
		} else if (type.equals("00B") || type.equals("00D") || type.equals("00G")) {
			// 00B and 00D get only the left menu, and only when not opened from a sub-task list.
			if (!subFrom) {
				bIfLeftPopMenu = true;
				bIfRightPopMenu = false;
				bottomLL.setVisibility(View.VISIBLE);
				bottomLeftLL.setVisibility(View.VISIBLE);
				bottomRightLL.setVisibility(View.GONE);
				ls1.add(new PopMenu(1, "进度提交列表", R.drawable.icon_ecp_input));
				ls1.add(new PopMenu(2, "子任务列表", R.drawable.icon_ecp_unit_person));
			}
		} else {
			// Any other type, such as 00H, hides the bottom bar and the top name when the state is
			// 4, whether or not opened from a sub-task list.
			if (missionState.equals("4")) {// 已撤销
				if (!subFrom) {
					bottomLL.setVisibility(View.GONE);
					topNameTextView.setVisibility(View.GONE);
				}
				bottomLL.setVisibility(View.GONE);
				topNameTextView.setVisibility(View.GONE);
			}

		}

		// Copied into a final local so the click listener below can read it.
		final boolean bIfRightPopMenu2 = bIfRightPopMenu;

		if (bIfLeftPopMenu) {
			bottomLeftButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PopMenuWindow dw = new PopMenuWindow(v, ls1, leftListener, "topleft", leftInterface);
					// The left menu anchors bottom-left when a right menu exists, otherwise
					// bottom-centre, offset by the button height.
					dw.showAtLocationOwn(v, bIfRightPopMenu2 ? Gravity.BOTTOM
							| Gravity.LEFT : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, v.getHeight());
					// Below 14 the pressed image gets explicit 30x30 bounds. Otherwise the
					// setter sizes it from its intrinsic bounds.
					if(sysVersion < 14) {
						Drawable drawable = getResources().getDrawable(R.drawable.common_bottom_view_pressed);
						drawable.setBounds(0, 0, 30, 30);
						bottomLeftButton.setCompoundDrawables(null, drawable, null,null);				
					}else {
						bottomLeftButton.setCompoundDrawablesWithIntrinsicBounds(null,
								getResources().getDrawable(R.drawable.common_bottom_view_pressed),
								null, null);
					}
					// The pressed images stay until leftInterface.changeImage restores them; that
					// interface is handed to PopMenuWindow as its last argument.
					bottomLeftImageView.setBackgroundResource(R.drawable.common_r_p_pressed);
				}
			});
			bottomLeftImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					bottomLeftButton.performClick();
				}
			});
		}

		if (bIfRightPopMenu) {
			bottomRightButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PopMenuWindow dw = new PopMenuWindow(v, ls2, rightListener, "topleft", rightInterface);
					// The right menu always anchors bottom-right, and rightInterface is handed
					// over to restore the normal images.
					dw.showAtLocationOwn(v, Gravity.BOTTOM | Gravity.RIGHT, 5, v.getHeight());
					if(sysVersion < 14) {
						Drawable drawable = getResources().getDrawable(R.drawable.common_bottom_oper_pressed);
						drawable.setBounds(0, 0, 30, 30);
						bottomRightButton.setCompoundDrawables(null, drawable, null,null);				
					}else {
						bottomRightButton.setCompoundDrawablesWithIntrinsicBounds(null,
								getResources().getDrawable(R.drawable.common_bottom_oper_pressed),
								null, null);
					}
					bottomRightImageView.setBackgroundResource(R.drawable.common_r_p_pressed);
				}
			});
			bottomRightImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					bottomRightButton.performClick();
				}
			});
		}
	}

	private OnPopMenuClickListener leftListener = new OnPopMenuClickListener() {
		// Dispatches left-menu picks by PopMenu id. Id 1 opens the progress history for this
		// mission id; id 2 opens the sub-task list with type, state and bCanSubmitProgress.
		public void onClick(View v, Object obj) {
			PopMenu pm = (PopMenu) obj;
			switch (pm.getId()) {
			case 1:// 进度提交列表
				intent = new Intent(activity, MissionInEvidenceActivity.class);
				intent.putExtra("id", id);
				startActivity(intent);
				break;
			case 2:// 子任务
				Intent intent = new Intent(activity, MissionSubMissionListActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("type", type);
				intent.putExtra("missionState", missionState);
				intent.putExtra("bCanSubmitProgress", bCanSubmitProgress);
				startActivity(intent);
				break;
			}
		}
	};

	private OnPopMenuClickListener rightListener = new OnPopMenuClickListener() {
		public void onClick(View v, Object obj) {
			// The description is read before the switch, so any right-menu pick captures the
			// current text for SubmitPregressAsync.
			progerssDes = processEditText.getText().toString().trim();
			PopMenu pm = (PopMenu) obj;
			switch (pm.getId()) {
			case 1:// 提交进度
				// For example, after loading at 40, a submit is refused until the bar moves above
				// 40, since changedPercent stays 0 until the user drags.
				if (changedPercent == 0 || changedPercent == curProgress) {
					showToast(activity, "请更改进度后提交!", Constants.TOAST_TYPE.INFO, 1);
					return;
				}
				if (StringHelper.isBlank(progerssDes)) {
					showToast(activity, "请添加进度描述后提交!", Constants.TOAST_TYPE.INFO, 1);
					return;
				}
				// A 100% submit first asks for confirmation, whose text says every sub-task also
				// reaches 100%. The submit then runs from the dialog's confirm button.
				if (changedPercent == 100) {
					final com.bribetor.components.AlertDialog dialog = new com.bribetor.components.AlertDialog(activity);
					dialog.setTitle("提示").setMsg("该任务进度提交到100%时,它的所有的子任务进度都会达到100%,你确认要继续吗?")
							.setLeftBtnText("确定").setRightBtnText("取消").setLeftBtnListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											new SubmitPregressAsync().execute("");
											dialog.dismiss();
										}
							}).setRightBtnListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
							});
					return;
				}
				new SubmitPregressAsync().execute("");
				break;
			case 2:
				// Id 2 opens MissionAddActivity for a split; the REQUEST_SPLIT result is handled
				// in onActivityResult.
				Intent intent = new Intent(activity, MissionAddActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("type", type);
				intent.putExtra("missionState", missionState);
				startActivityForResult(intent, REQUEST_SPLIT);
				break;
			case 3:// 验收通过
				// checkResult must be set before the task starts, because doInBackground reads it.
				checkResult = "00D";
				new CheckingPassAsync().execute();
				break;
			case 4:// 验收不通过
				checkResult = "00E";
				new CheckingPassAsync().execute();
				break;
			case 5:// 撤销任务
				// Cancelling is only allowed in state 1.
				if (!missionState.equals("1")) {
					showToast(activity, "只有未完成的任务才可以撤销!", Constants.TOAST_TYPE.INFO, 1);
					return;
				}

				View viewMission = inflater.inflate(R.layout.mission_view_cancel, null);
				final EditText editText = (EditText) viewMission.findViewById(R.id.mission_cancel_edit);

				CheckBox smsCheckBox = (CheckBox) viewMission.findViewById(R.id.mission_cancel_sms);
				// The checkbox only changes the smsSend field; the field keeps its starting value
				// 1 if the box is never toggled.
				smsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							smsSend = "1";
						} else {
							smsSend = "0";
						}

					}
				});

				
				Button btnOk = (Button) viewMission.findViewById(R.id.mission_cancel_undo_btn);
				btnOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// An empty reason shows a toast and leaves the dialog up. A non-empty
						// reason goes to CancleMissionAsync as its single parameter, and that task
						// dismisses the dialog on success.
						if ("".equals(editText.getText().toString().trim())) {
							try {
								showToast(activity, "请输入撤销理由!", Constants.TOAST_TYPE.INFO, 1);
								// 阻止对话框关闭
								Field field = dialog.getClass().getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							new CancleMissionAsync().execute(editText.getText().toString().trim());
						}
					}
				});
				Button btnCancel = (Button) viewMission.findViewById(R.id.mission_cancel_cancel_btn);
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// mShowing is set back to true before dismissing, undoing the false
							// written when the reason was empty.
							Field field = dialog.getClass().getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, true);
							dialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// The builder and the dialog are kept in fields so that the listeners above and
				// CancleMissionAsync reach the same dialog.
				builder = new AlertDialog.Builder(activity);
				dialog = builder.create();
				dialog.setView(viewMission, 0, 0, 0, 0);
				dialog.show();
				break;
			case 6:// 上传附件
				// Upload goes through the context menu registered on the attachment container,
				// opened by a simulated long click.
				attachAllLLProgress.performLongClick();
				break;
			case 7:// 编辑任务
				if (!missionState.equals("1")) {
					showToast(activity, "只有未完成的任务才可以编辑!", Constants.TOAST_TYPE.INFO, 1);
					return;
				}
				// 执行主任务编辑操作
				Intent intentEdit = new Intent(activity, MissionAddActivity.class);
				// BifEdit set to true together with REQUEST_MISSION_ADD lets onActivityResult
				// reload this screen or report back to the caller.
				intentEdit.putExtra("id", id);
				intentEdit.putExtra("BifEdit", true);
				intentEdit.putExtra("type", type);
				intentEdit.putExtra("missionState", missionState);
				startActivityForResult(intentEdit, REQUEST_MISSION_ADD);
				break;
			}
		}
	};

	/**
	 * Restores the left button's normal images; handed to PopMenuWindow for the left menu.
	 */
	private ImageChangeInterface leftInterface = new ImageChangeInterface() {
		
		@Override
		public void changeImage() {
			// Below API 14 the drawable gets explicit 30x30 bounds before it is set; newer
			// versions use its intrinsic bounds.
			if(sysVersion < 14) {
				Drawable drawable = getResources().getDrawable(R.drawable.common_bottom_view_normal);
				drawable.setBounds(0, 0, 30, 30);
				bottomLeftButton.setCompoundDrawables(null, drawable, null,null);				
			}else {
				bottomLeftButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.common_bottom_view_normal),
						null, null);
			}
			bottomLeftImageView.setBackgroundResource(R.drawable.common_r_p_normal);
		}
	};
	
	/**
	 * Restores the right button's normal images in the same way; handed to PopMenuWindow for the
	 * right menu.
	 */
	private ImageChangeInterface rightInterface = new ImageChangeInterface() {
		
		@Override
		public void changeImage() {
			if(sysVersion < 14) {
				Drawable drawable = getResources().getDrawable(R.drawable.common_bottom_oper_normal);
				drawable.setBounds(0, 0, 30, 30);
				bottomRightButton.setCompoundDrawables(null, drawable, null,null);				
			}else {
				bottomRightButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.common_bottom_oper_normal),
						null, null);
			}
			bottomRightImageView.setBackgroundResource(R.drawable.common_r_p_normal);
		}
	};


	/**
	 * Loads the mission into resInfo and fills the screen. It runs on create and again after an
	 * edit that returns no parentId.
	 */
	private class GainMissionViewAsync extends
			AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			// The progress dialog field is shared with the other tasks and is closed in finally.
			progressDialog = CustomProgressDialog.show(activity, "", "正在获取数据,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Only 00H is passed to the server as a type; every other list sends an empty
				// string.
				resInfo = client.getMissionView(id, "", "", type.equals("00H") ? type
								: "");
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
			try {
				if (result) {
					
					final Intent intent = new Intent("com.bribetor.REFRESH_OFFICE_LIST");
			        // Each successful load broadcasts a refresh carrying postion, which is -1
			        // unless the screen was entered from home.
			        intent.putExtra("postion", postion);
					sendBroadcast(intent); //刷新
					
					// 创建人
					String createrId = "";
					if(resInfo.getString("CREATE_USER_ID") == null) {
						createrId = "";
					}else {
						createrId = resInfo.getString("CREATE_USER_ID");
					}
					objectId = resInfo.getString("MISSION_ID") == null ? "" : resInfo
							.getString("MISSION_ID");
					titleTextView.setText(resInfo.getString("MISSION_TITLE") == null ? "" : resInfo
							.getString("MISSION_TITLE"));
					contentTextView.setText(StringHelper.ToDBC(resInfo.getString("MISSION_CONTENT") == null ? ""
							: resInfo.getString("MISSION_CONTENT")));
					String priority = "";
					if (resInfo.getString("PRIORITY") == null) {
						priority = "";
					} else {
						priority = resInfo.getString("PRIORITY");
					}
					// Priority codes 0, 1 and 2 map to high, medium and low; any other value
					// leaves the label unchanged.
					if (priority.equals("0")) {
						priorityTextView.setText("高");
					} else if (priority.equals("1")) {
						priorityTextView.setText("中");
					} else if (priority.equals("2")) {
						priorityTextView.setText("低");
					}

					startTimeTextView.setText(resInfo
							.getString("START_TIME") == null ? "" : resInfo
							.getString("START_TIME"));
					endTimeTextView.setText(resInfo.getString("END_TIME") == null ? ""
							: resInfo.getString("END_TIME"));
					finishTimeTextView.setText(resInfo
							.getString("COMPLETE_TIME") == null ? "" : resInfo
							.getString("COMPLETE_TIME"));
					createrTextView.setText(resInfo
							.getString("CREATE_USER_NAME") == null ? "" : resInfo
							.getString("CREATE_USER_NAME"));
					checkerTextView.setText(resInfo
							.getString("CHECK_USER_NAME") == null ? "" : resInfo
							.getString("CHECK_USER_NAME"));
					
					//解析执行人
					executerTextView.setText(resInfo.getString("EXECUTE_USER_NAMES") == null ? "" : resInfo.getString("EXECUTE_USER_NAMES"));
					// executeId first takes the raw EXECUTE_USER_IDS. When that is non-blank, it
					// is parsed as a JSON list of users and replaced by their ids joined with
					// commas, with the trailing comma cut; for example, users a and b give a,b.
					executeId = resInfo.getString("EXECUTE_USER_IDS") == null ? "" : resInfo.getString("EXECUTE_USER_IDS");
					user = "";
					user = resInfo.getString("EXECUTE_USER_IDS") == null ? "" : resInfo.getString("EXECUTE_USER_IDS");
					if (StringHelper.isNotBlank(user)) {
						List<SubMissionUser> li = (List<SubMissionUser>) parseUserJson(user, false);
						StringBuilder sb1 = new StringBuilder("");
						StringBuilder sb2 = new StringBuilder("");
						for (SubMissionUser smu : li) {
							sb1.append(smu.getId()).append(",");
							sb2.append(smu.getName()).append(",");
						}
						executeId = sb1.toString().substring(0,
								sb1.toString().length() - 1);
					}
					
					//共享人
					sharerTextView.setText(resInfo
							.getString("SHARE_USER_NAMES") == null ? "" : resInfo
							.getString("SHARE_USER_NAMES"));
					modifyTextView.setText(resInfo.getString("EXECUTE_USER_NAMES"));
					
					//解析责任人
					chargePerson = resInfo.getString("HEAD_USER_NAME") == null ? "" : resInfo
							.getString("HEAD_USER_NAME");
					user = "";
					user = resInfo.getString("HEAD_USER_ID") == null ? "" : resInfo.getString("HEAD_USER_ID");
					if (StringHelper.isNotBlank(user)) {
						List<SubMissionUser> li = (List<SubMissionUser>) parseUserJson(user, false);
						StringBuilder sb1 = new StringBuilder("");
						StringBuilder sb2 = new StringBuilder("");
						for (SubMissionUser smu : li) {
							sb1.append(smu.getId()).append(",");
							sb2.append(smu.getName()).append(",");
						}
						// The head ids are joined the same way. The loop then narrows chargeId to
						// the current user's id when it appears; for example, x,y with Cache.SID y
						// gives y.
						chargeId = (sb1.toString().substring(0, sb1.toString().length() - 1) == null ? ""
								: sb1.toString().substring(0,
										sb1.toString().length() - 1));
						
						String[] arr_id = chargeId.split(",");
						for (int i = 0; i < arr_id.length; i++) {
							if(arr_id[i].equals(Cache.SID)){
								chargeId = arr_id[i];
							}
						}
					}
					
					// One executor can submit when executeId equals the current SID. With
					// several executors, only one whose id appears in chargeId can. An empty
					// executeId still splits into one element.
					if ((executeId.split(",")).length == 1) {
						if(executeId.equals(Cache.SID)){
							bCanSubmitProgress = true;
						}
					}else {
						if(chargeId.equals(Cache.SID)){
							bCanSubmitProgress = true;
						}else {
							bCanSubmitProgress = false;
						}
						
					}
					
					if(!TextUtils.isEmpty(chargePerson)){
						mChargeLL.setVisibility(View.VISIBLE);
						chargeTextView.setText(chargePerson);
					}
					
					// 如果创建人是自己,子任务才可编辑
					if(subFrom && type.equals("00A")){
						// Sub-task editing is offered only for 00A opened from a sub-task list and
						// created by the current user.
						if(StringHelper.isNotBlank(createrId) && createrId.equals(Cache.SID)){
							editButton.setVisibility(View.VISIBLE);
						}else{
							editButton.setVisibility(View.GONE);
						}
					}else{
						editButton.setVisibility(View.GONE);
					}
					
					// The server state replaces the intent value here, so the checks below and
					// initPopMenuBtn use it.
					missionState = resInfo.getString("MISSION_STATE");
					finishTimeTextView.setText(resInfo
							.getString("COMPLETE_TIME") == null ? "" : resInfo
							.getString("COMPLETE_TIME"));
					// 已撤销
					if (missionState.equals("4")) {
						// State 4 shows CANCEL_CAUSE in the rollback box and hides the right
						// bottom half.
						mRollbackLL.setVisibility(View.VISIBLE);
						rollbackReasonTextView.setText(resInfo
								.getString("CANCEL_CAUSE") == null ? "" : resInfo
								.getString("CANCEL_CAUSE"));
						bottomRightLL.setVisibility(View.GONE);
					}
					// /修改任务历史的
					if (type.equals("00H")) {
						// For 00H the rollback box is hidden and the completion label is retitled
						// as a modification time.
						mRollbackLL.setVisibility(View.GONE);
						finishTimeTitleTextView.setText("修改时间:");
					}

					// 附件
					List<Map<String, String>> ls = resInfo
							.getList("MISSION_FILE_LIST"); // 附件
					// fileList is rebuilt from MISSION_FILE_LIST, mapping each entry's
					// MISSION_FILE_* keys onto a new FileInfo.
					fileList.clear();
					if (ls != null && ls.size() > 0) {
						attachAllLL.setVisibility(View.VISIBLE);
						int j = ls.size();
						for (int i = 0; i < j; i++) {
							FileInfo fi = new FileInfo();
							fi.setFileId(ls.get(i).get("MISSION_FILE_ID"));
							fi.setFileName(ls.get(i).get("MISSION_FILE_TITLE"));
							fi.setFileSize(ls.get(i).get("MISSION_FILE_SIZE"));
							fi.setFileType(ls.get(i).get("MISSION_FILE_TYPE"));
							fi.setaUrl(ls.get(i).get("MISSION_FILE_URL"));
							fileList.add(fi);
						}
					}
					// 附件
					attachFileLL.removeAllViews();
					if (fileList != null && fileList.size() > 0) {
						setFileRowView(attachFileLL, activity, fileList, 1);
						attachFileLL.setVisibility(View.VISIBLE);
					} else {
						attachFileLL.setVisibility(View.GONE);
					}

					// 进度条
					updateProgressUI();
					controlSeekBar();

					// 底部PopMenu按钮
					initPopMenuBtn();

				} else {
					// A failed load shows msg first, then the server message, then a default text,
					// and closes the screen.
					if (StringHelper.isNotBlank(msg)) {
						showToast(activity, msg, Constants.TOAST_TYPE.INFO, 1);
					} else if (resInfo != null && StringHelper.isNotBlank(resInfo.getMsg())) {
						showToast(activity, resInfo.getMsg(), Constants.TOAST_TYPE.INFO, 1);
					} else {
						showToast(activity, "数据获取失败!", Constants.TOAST_TYPE.INFO, 1);
					}
					finish();
				}
			}catch (Exception e) {
				// An exception while filling the screen shows the failure toast but leaves the
				// screen open.
				showToast(activity, "数据获取失败!", Constants.TOAST_TYPE.INFO, 1);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
	

	/*********************************
	* 功能 : 上下文菜单
	* 参数 : 无
	* 返回值 : 无
	 *********************************/
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Offers camera, gallery, local file and cancel; ids 1 to 3 become the upload operType in
		// onContextItemSelected.
		menu.add(0, 1, 1, "手机拍照");
		menu.add(0, 2, 1, "本机相册");
		menu.add(0, 3, 2, "选择本地文件");
		menu.add(0, 4, 3, "取消");
	}

	/*************************
	 * 功能 : 上下文菜单选择,跳转附件上传
	 * 参数 : 无
	 * 返回值 : 无
	 **************************/
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
		case 2:
		case 3:
			// Items 1, 2 and 3 open FileUploadActivity with that id as operType and the current
			// objectId; item 4 gets only the default handling.
			intent = new Intent(activity, FileUploadActivity.class);
			intent.putExtra("operType", item.getItemId());
			intent.putExtra("objectId", objectId);
			intent.putExtra("appCode", "1700");
			intent.putExtra("uploadType", 1);
			setResult(987654);
			startActivityForResult(intent, REQUEST_CODE_FILE);
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	/***********************
	 * 功能 : 判断GPS是否打开
	 * 参数 : 无
	 * 返回值 : 是否开启
	 ***********************/
	private boolean GPSIfOpened() {
		// Returns true only when the GPS provider is enabled; other providers are not checked.
		LocationManager alm = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        if(alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)){
        	return true;
        }else {
        	return false;
        }
	}
	
	/**
	 * Parses json with Jackson, into a Map when bIfMap is true and otherwise into a list of
	 * SubMissionUser. On any parse or IO error it prints the trace and returns null.
	 */
	private Object parseUserJson(String json, boolean bIfMap) {
		ObjectMapper mapper = new ObjectMapper();
		List<SubMissionUser> li = null;
		Map map = null;
		try {
			if(bIfMap) {
				map = (Map<String, Object>) mapper.readValue(json, Map.class);
			}else {
				li = (List<SubMissionUser>) mapper.readValue(json,
						new TypeReference<List<SubMissionUser>>() {});
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bIfMap ? map : li;
	}
	
	/**
	 * Deletes the mission by id. On failure, msg holds the server's message, or a default when
	 * that message is empty, or another default on an exception.
	 */
	private class DeleteMissionAsync extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "", "正在删除任务,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// resInfo and msg are cleared first so that a failure reads only this call's outcome.
			resInfo = null;
			msg = "";
			try {
				resInfo = client.delMission(id);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
				if (resInfo != null && resInfo.getMsg() != null) {
					msg = resInfo.getMsg();
				}
				if (msg.equals("")) {
					msg = "任务删除失败!";
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "删除失败!";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					showToast(activity, "删除任务成功!", Constants.TOAST_TYPE.INFO, 1);
					// On success the caller gets type and state with RESULT_OK, and the screen
					// closes.
					Intent intent = new Intent();
					intent.putExtra("type", type);
					intent.putExtra("missionState", missionState);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					if (resInfo == null) {
						showToast(activity, msg, Constants.TOAST_TYPE.INFO, 1);
					} else {
						showToast(activity, msg, Constants.TOAST_TYPE.INFO, 1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "删除任务失败!", Constants.TOAST_TYPE.INFO, 1);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Sends the cancel reason from params[0] together with smsSend. On success it restores
	 * mShowing and dismisses the cancel dialog, reports type 00G when not entered from home,
	 * broadcasts a refresh and closes.
	 */
	private class CancleMissionAsync extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "", "正在撤销任务,请稍候...", false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = client.cancleMission(id, params[0], "", smsSend);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "任务撤销失败!";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					showToast(activity, "任务撤销成功!", Constants.TOAST_TYPE.INFO, 1);
					try {
						Field field = dialog.getClass().getSuperclass()
								.getDeclaredField("mShowing");
						field.setAccessible(true);
						field.set(dialog, true);
						dialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(!bIfFromHome) {
						intent = new Intent();
						intent.putExtra("type", "00G");
						intent.putExtra("missionState", missionState);
						setResult(RESULT_OK, intent);
					}
					sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));
					finish();
				} else {
					if (StringHelper.isNotBlank(msg)) {
						showToast(activity, msg, Constants.TOAST_TYPE.INFO, 1);
					} else if (resInfo != null && StringHelper.isNotBlank(resInfo.getMsg())) {
						showToast(activity, resInfo.getMsg(), Constants.TOAST_TYPE.INFO, 1);
					} else {
						showToast(activity, "任务撤销失败!", Constants.TOAST_TYPE.INFO, 1);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "任务撤销失败!", Constants.TOAST_TYPE.INFO, 1);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Submits changedPercent and progerssDes for objectId. Both location arguments are empty
	 * unless the application holds a non-blank location string; in that case the label text and
	 * that string are sent.
	 */
	public class SubmitPregressAsync extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "", "进度提交中,请稍候...", false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Cleared so that a failure reads only this call's result.
			resInfo = null;
			try {
				resInfo = client.submitProgress(objectId,
						changedPercent, progerssDes, StringHelper.isBlank(((NmaApplication)getApplication()).locationStr) ? 
								"" : locateTextView.getText().toString()
							, StringHelper.isBlank(((NmaApplication)getApplication()).locationStr) ? 
								"" 	: ((NmaApplication)getApplication()).locationStr);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "进度提交失败!";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				
				if (result) {
					showToast(activity, "进度提交成功!", Constants.TOAST_TYPE.INFO, 1);
					subChanged = true;
					// Reaching 100 ends the work on this screen. The caller gets type 00A when not
					// entered from home, refreshUnread is called with 1700 and -1, a refresh is
					// broadcast and the screen closes.
					if (changedPercent == 100) {
						if(!bIfFromHome) {
							intent = new Intent();
							intent.putExtra("type", "00A");
							intent.putExtra("missionState", missionState);
							setResult(RESULT_OK, intent);
						}
						
						refreshUnread("1700", -1);
						sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));
						finish();
					} else {
						// After a partial submit the new value becomes the baseline. Description,
						// location, attachment rows and changedPercent are reset, so the
						// next submit needs another change.
						curProgress = changedPercent;
						processSeekBar.setProgress(changedPercent);
						processEditText.setText("");
						locateTextView.setText("请点击进行定位");
						((NmaApplication)getApplication()).locationStr = "";
						attachAllLLProgress.removeAllViews();
						pos = 0;
						fileList.clear();
						attachAllLLProgress.setVisibility(View.GONE);
						changedPercent = 0;
						sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));
					}
					
				}else {
					if (StringHelper.isNotBlank(msg)) {
						showToast(activity, msg, Constants.TOAST_TYPE.INFO, 1);
					} else if (resInfo != null && StringHelper.isNotBlank(resInfo.getMsg())) {
						showToast(activity, resInfo.getMsg(), Constants.TOAST_TYPE.INFO, 1);
					} else {
						showToast(activity, "进度提交失败!", Constants.TOAST_TYPE.INFO, 1);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "进度提交失败!", Constants.TOAST_TYPE.INFO, 1);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Sends checkResult, set by the right menu, for this mission id. msg is cleared first, so only
	 * an exception's text overrides the server message.
	 */
	public class CheckingPassAsync extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "", "数据处理中,请稍候...", false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			msg = "";
			try {
				resInfo = client.checkingPass(id, checkResult);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "任务验收失败!";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					showToast(activity, "任务验收成功!", Constants.TOAST_TYPE.INFO, 1);
					// On success, type 00C is reported when not entered from home, a refresh is
					// broadcast and the screen closes.
					if(!bIfFromHome) {
						intent = new Intent();
						intent.putExtra("type", "00C");
						intent.putExtra("missionState", missionState);
						setResult(RESULT_OK, intent);
					}
					sendBroadcast(new Intent("com.bribetor.nma.action.NOTIFY_REFRESH"));
					finish();
				} else {
					if (StringHelper.isNotBlank(msg)) {
						showToast(activity, msg, Constants.TOAST_TYPE.INFO, 1);
					} else if (resInfo != null && StringHelper.isNotBlank(resInfo.getMsg())) {
						showToast(activity, resInfo.getMsg(), Constants.TOAST_TYPE.INFO, 1);
					} else {
						showToast(activity, "任务验收失败!", Constants.TOAST_TYPE.INFO, 1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "任务验收失败!", Constants.TOAST_TYPE.INFO, 1);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
	
	/*****************
	 * 增加返回事件截获
	 *****************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		//按下的如果是BACK，同时没有重复  
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// The first BACK press without repeat runs back() and is consumed; repeats and other
			// keys go to the default handling.
			back();
			return true;  
		}  
		return super.onKeyDown(keyCode, event);
	}
	
}
