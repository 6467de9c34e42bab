/*
 * Runs the sign-in screen. On launch it reads the intent extras and the saved account rows, then
 * picks one of several paths: a login by the "sid" extra, a login by the decrypted "NMA_TOKEN"
 * extra, a background auto-login with the newest saved account, or the visible form shown after a
 * splash, a start-page image or the first-run guide. Every path ends in UserAuthTask. On success,
 * cacheInitParams copies the server response into Cache statics and the NMA_SETTING preferences,
 * and the user then goes to a forced password change, the update screen or MainActivity. The
 * results of those screens come back through onActivityResult. The shared flag mIfBackgroundLogin
 * decides whether progress dialogs, network prompts and failure UI appear.
 */
package com.bribetor.androidnma.activitypl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.file.AppUpdateActivity;
import com.bribetor.androidnma.activitypl.sys.CustomServiceOnlineActivity;
import com.bribetor.androidnma.activitypl.sys.FindPasswordActivity;
import com.bribetor.androidnma.activitypl.sys.UpdateInitPwdActivity;
import com.bribetor.androidnma.adapter.LoginInfoAdapter;
import com.bribetor.androidnma.client.SysClient;
import com.bribetor.androidnma.db.LoginInfoDBHelper;
import com.bribetor.androidnma.service.NmaService;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.crouton.Style;
import com.bribetor.components.popmenu.OnPopMenuClickListener;
import com.bribetor.components.popmenu.PopMenu;
import com.bribetor.components.popmenu.PopMenuWindow;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.AsyncImageLoader;
import com.bribetor.util.Cache;
import com.bribetor.util.ConfigurationHelper;
import com.bribetor.util.Constants;
import com.bribetor.util.FileHelper;
import com.bribetor.util.JsonHelper;
import com.bribetor.util.MD5Utils;
import com.bribetor.util.NetworkHelper;
import com.bribetor.util.RegexlUtils;
import com.bribetor.util.SharedPreferenceHelper;
import com.bribetor.util.StringHelper;
import com.bribetor.util.ThreeDES;
import com.bribetor.util.TimeHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jackson.map.ObjectMapper;

@SuppressLint("SimpleDateFormat")
public class LoginActivity extends BaseActivity implements GestureDetector.OnGestureListener{
	/**
	 * Set true in onCreate and false in onDestroy, so other code can tell whether this screen is
	 * currently alive.
	 */
	public static boolean mIfRunning = false;
	/**
	 * onActivityResult matches 1000, 1001, 1002 and 1003 as literal result codes with these same
	 * values, so changing a constant here also means changing those case labels.
	 */
	public static final int UPDATE_CANNEL = 1000;
	public static final int UPDATE_SUCCESS = 1001;
	public static final int UPDATE_ERROR = 1002;
	public static final int UPDATE_PWD = 1003;
	public static final int RESULT_NOTHING = 1004;
	/**
	 * Guide pages in display order; mGuidePicCurrent indexes this array from 0 up to length-1,
	 * which is 2 here.
	 */
	private static final int[] GUIDE_RES={R.drawable.guide01, R.drawable.guide02, R.drawable.guide03};
	/**
	 * Two timers for the startup views: the splash stays up 2000 ms before the next view is
	 * chosen, and a start-page image then stays up 3000 ms. With both shown, auto-login therefore
	 * begins about 5 s after launch.
	 */
	private static final long SPLASH_DELAY_MILLIS = 2000;
	private static final long FESTAVAL_DELAY_MILLIS = 3000;
	/**
	 * Static, so it outlives a recreated activity. A first back press sets it true, and a timer
	 * task sets it false again after 2 s.
	 */
	private static Boolean isExit = false; 
	private static Boolean hasTask = false;
	/**
	 * Comes from the "ifSwitch" extra. When true, the splash is skipped, the form appears at once,
	 * and neither the single-sign-on extras nor auto-login are used.
	 */
	private boolean mIfSwitch = false;
	private String mAccount = "";
	private String mPassword = "";
	private ImageView mFestivalIV,mLoginLogoIV;
	private LinearLayout mFormLL;
	private EditText mAccountET,mPasswordET;
	private Button mLoginBtn,mDelAccountBtn,mMoreAccountBtn,mDelPwdBtn;
	private LinearLayout mAccountLL,mDelAccountLL,mMoreAccountLL,mPasswordLL,mDelPwdLL;
	private LoginInfoDBHelper mLoginDBHelper;
	private LoginInfoAdapter mLoginAdapter;
	private CheckBox mRememberPwdCB;
	private String userIdWeiPai, mNmaToken;
	private PopupWindow mPopupWindow;
	private CheckBox mAutoLoginCB;
	/**
	 * Saved account rows from LoginInfoDBHelper. Each map holds user_name, user_pwd, save_pwd and
	 * auto_login; the two flags are the strings "1" or "0".
	 */
	private List<Map<String,String>> mList = new ArrayList<Map<String,String>>();
	// true为后台自动登录，false为前台登录
	private boolean mIfBackgroundLogin = true;
	private SysClient mClient = new SysClient();
	private ImageView mStartIV;
	/**
	 * Update details taken from the login response; onPostExecute compares mUpdVer and passes all
	 * four to AppUpdateActivity.
	 */
	private String mUpdVer,mUpdMsg,mUpdUrl,mUpdSize;
	private String mOrgLogoUrl;
	private String mOrgBgUrl;
	/**
	 * True when the response's IS_ENFORCE byte is 0. onActivityResult then quits instead of
	 * continuing to the main screen after the update or password screen is abandoned.
	 */
	private boolean mIsForceUpd = false;
	private int mGuidePicCurrent = 0; // 当前引导图片索引
	private ImageView mGuideIV;
	private ImageButton skipImageButton;
	private Bitmap mGuideBitmap;
	private GestureDetector mGestureDetector;
	/**
	 * Set when auto-login has to wait behind the first-run guide; the guide's skip button checks
	 * it, runs the deferred doUserAuth once, and clears it.
	 */
	private boolean mIsLogin = false;
	/**
	 * Computed in initPop as one third of the account row's left edge. It widens the history popup
	 * and shifts it left.
	 */
	private int mLinePadding;
	
	/**
	 * Callbacks from each LoginInfoAdapter row; pos is an index into mList, which is the same list
	 * the adapter was built with.
	 */
	private LoginInfoInterface loginInfoInterface = new LoginInfoInterface() {
		
		@Override
		public void delLoginInfo(final int pos) {
			// Asks for confirmation first. A delete result of -1 counts as failure and leaves the
			// list untouched. On success the row is removed from mList and the adapter refreshed.
			// When the last row goes, the popup closes and the history button is hidden, because
			// the button only opens a non-empty list.
			final AlertDialog dialog = new AlertDialog(activity);
			dialog.setTitle("提示").setIcon(R.drawable.common_tips).setMsg("您确认要删除账号："+mList.get(pos).get("user_name")+"的记录吗?")
			.setLeftBtnText("删除").setRightBtnText("取消")
			.setLeftBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mLoginDBHelper.delete(mList.get(pos).get("user_name"))!=-1){
						mList.remove(pos);
						mLoginAdapter.notifyDataSetChanged();
						if(mList.size()<1){
							mPopupWindow.dismiss();
							mMoreAccountBtn.setVisibility(View.GONE);
						}
					}else{
						showToast(activity, "删除记录失败!", Constants.TOAST_TYPE.ALERT, 1);
					}
					dialog.dismiss();
				}
			}).setRightBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		
		@Override
		public void checkLoginInfo(int pos) {
			// Copies the chosen row into both fields, checks each box only when its flag is
			// exactly "1", and closes the popup. Nothing is authenticated until the login button
			// is pressed.
			Map<String,String> map = mList.get(pos);
			mAccountET.setText(map.get("user_name").trim());
			mPasswordET.setText(map.get("user_pwd").trim());
			if(map.get("save_pwd").equals("1")){
				mRememberPwdCB.setChecked(true);
			}else{
				mRememberPwdCB.setChecked(false);
			}
			if(map.get("auto_login").equals("1")){
				mAutoLoginCB.setChecked(true);
			}else{
				mAutoLoginCB.setChecked(false);
			}
			mPopupWindow.dismiss();
		}
	};
	
	/**
	 * Ids 1 and 2 match the two PopMenu entries built in showServiceMenu: 1 opens the online
	 * service screen and 2 asks before calling.
	 */
	private OnPopMenuClickListener onMenuClickListener = new OnPopMenuClickListener() {
		
		@Override
		public void onClick(View view, Object obj) {
			PopMenu m = (PopMenu)obj;
			switch (m.getId()) {
			case 1:	//联系客服
				intent = new Intent();
				intent.setClass(LoginActivity.this, CustomServiceOnlineActivity.class);
				startActivity(intent);
				break;
			case 2:	//拨打客服电话
				callService();
				break;
			default:
				break;
			}
		}
	};

	private ObjectMapper mapper = new ObjectMapper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.setDebugMode(true);
		// The "sid" extra is copied into Cache.LOGIN_USER_ID_WEI_PAI, or the field is reset to ""
		// so a value from an earlier launch does not linger. initAccount then uses userIdWeiPai
		// and mNmaToken to choose the login path.
		mIfSwitch = this.getIntent().getBooleanExtra("ifSwitch", false);
		userIdWeiPai = this.getIntent().getStringExtra("sid");
		if(StringHelper.isNotBlank(userIdWeiPai)){
			Cache.LOGIN_USER_ID_WEI_PAI = userIdWeiPai;	// 使用微派功能时的SID
		}else{
			Cache.LOGIN_USER_ID_WEI_PAI = "";
		}
		mNmaToken = this.getIntent().getStringExtra("NMA_TOKEN");
		// The configured platform code picks the layout and later gates several branches. SX,
		// SDYC, SXGQT and WYFWXT use login2, and WYFWXT also skips the splash and auto-login.
		Cache.COMMON_PROVINCE_CODE = ConfigurationHelper.getPropertyByStr("platform.code");
		// 部分平台使用第二种登录布局
		int layoutRes = R.layout.login;
		if (Cache.COMMON_PROVINCE_CODE.equals("SX")
			 || Cache.COMMON_PROVINCE_CODE.equals("SDYC")
			 || Cache.COMMON_PROVINCE_CODE.equals("SXGQT")
			 || Cache.COMMON_PROVINCE_CODE.equals("WYFWXT")) {
			layoutRes = R.layout.login2;
		}
		setContentView(layoutRes);
		// activity must be set before init and initAccount run, because their listeners, dialogs
		// and helpers all use it.
		activity = this;
		mIfRunning = true;
		mLoginDBHelper = new LoginInfoDBHelper(activity, "logininfo.db", null, 1);
		mLoginLogoIV = (ImageView)findViewById(R.id.login_log);
		if (Cache.COMMON_PROVINCE_CODE.equals("GD")) {
			mLoginLogoIV.setBackgroundResource(R.drawable.logo_login2);
		}
		Cache.SCREENWIDTH =AndroidHelper.getEqumentWidth(activity);
		initMobileInfo();
		// init ends in initAccount, which may already start authentication and which settles
		// mIfBackgroundLogin before the check below reads it.
		init();
		// Only the foreground case applies the organisation images and, after the 2 s splash,
		// chooses between the guide, a start-page image and the plain form. WYFWXT gets no timer
		// because init already showed the form.
		if(!mIfBackgroundLogin){
			initCustomUI();
			if (!Cache.COMMON_PROVINCE_CODE.equals("WYFWXT")) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Map<String,String> map = SharedPreferenceHelper.getParams(activity, "NMA_SETTING");
						// The guide appears when the saved app version code is missing or differs
						// from getVersion(). A null settings map falls through to the final else
						// and shows the form.
						if(map!=null && (map.get(Constants.APP_VERSION_CODE)==null ||
								(map.get(Constants.APP_VERSION_CODE)!=null && !map.get(Constants.APP_VERSION_CODE).equals(getVersion())))){
							//去引导页面
							startGuide();
						}else{
							// A switch launch never shows the start-page image, even when one is
							// cached.
							if(map!=null && mIfSwitch==false){
								//正常启动，设置启动页
								Cache.LOGIN_START_PAGE_ID = map.get("LOGIN_START_PAGE_ID");
								if(StringHelper.isNotBlank(Cache.LOGIN_START_PAGE_ID)){
									//获取缓存的启动页配置信息
									Cache.LOGIN_START_PAGE_URL = map.get("LOGIN_START_PAGE_URL");
									Cache.LOGIN_START_PAGE_START_TIME = map.get("LOGIN_START_PAGE_START_TIME");
									Cache.LOGIN_START_PAGE_END_TIME = map.get("LOGIN_START_PAGE_END_TIME");
									Cache.LOGIN_START_PAGE_SCOPE_TYPE = map.get("LOGIN_START_PAGE_SCOPE_TYPE");
									// The display count defaults to "0", which makes readStartPage
									// return null. If the stored text does not parse, Cache keeps
									// whatever count it already held.
									String usefulCount = "0";
									if(StringHelper.isNotBlank(map.get("LOGIN_START_PAGE_USEFUL_COUNT"))) {
										usefulCount = map.get("LOGIN_START_PAGE_USEFUL_COUNT");
									} 
									try {
										Cache.LOGIN_START_PAGE_USEFUL_COUNT = Integer.parseInt(usefulCount.trim());
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}

									//读取节日图片
									Drawable bm = readStartPage(Cache.LOGIN_START_PAGE_URL);
									if(bm!=null){
										//设置背景
										mFestivalIV.setBackgroundDrawable(bm);
										//设置显示
										mStartIV.setVisibility(View.GONE);
										mFestivalIV.setVisibility(View.VISIBLE);
										//动画结束后隐藏背景，显示登录框
										new Handler().postDelayed(new Runnable() {
											public void run() {
												mFestivalIV.setVisibility(View.GONE);
												mFormLL.setVisibility(View.VISIBLE);
											}
										}, FESTAVAL_DELAY_MILLIS);
									}else{
										changeUI();
									}
									
								}else{
									changeUI();
								}
							}else {
								changeUI();
							}

						}
					}
				}, SPLASH_DELAY_MILLIS);
			}

		}

	}
	
	/**
	 * Shared fallback that hides both startup images and shows the form; the failure paths call it
	 * so the user can sign in by hand.
	 */
	private void changeUI () {
		mStartIV.setVisibility(View.GONE);
		mFestivalIV.setVisibility(View.GONE);
		mFormLL.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses any progress dialog left open by a login still in flight before the window
		// goes away.
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
		mIfRunning = false;
		super.onDestroy();
	}
	
	/**
	 * 初始化控件
	 */
	private void init(){
		mStartIV = (ImageView)this.findViewById(R.id.login_start_ll);
		mFestivalIV = (ImageView)this.findViewById(R.id.login_festval_iv);
		mFormLL = (LinearLayout)this.findViewById(R.id.login_form_ll);
		// The splash shows by default. A switch launch and WYFWXT go straight to the form.
		mStartIV.setVisibility(View.VISIBLE);
		if(mIfSwitch || Cache.COMMON_PROVINCE_CODE.equals("WYFWXT")){
			mStartIV.setVisibility(View.GONE);
			mFormLL.setVisibility(View.VISIBLE);
		}
		// One ListView is created here and reused as the content of every popup that initPop
		// builds.
		listView = new ListView(this);
		listView.setCacheColorHint(R.color.transparent);
		listView.setDividerHeight(1);
		
		mAccountLL = (LinearLayout)this.findViewById(R.id.login_account_ll);
		mAccountET = (EditText)this.findViewById(R.id.login_account_et);
		// Keeps mAccount in step with the field and shows the clear button only while the field
		// has focus and holds non-blank text.
		mAccountET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mAccount = mAccountET.getText().toString().trim();
				if(hasFocus){
					if(StringHelper.isNotBlank(mAccount)){
						mDelAccountBtn.setVisibility(View.VISIBLE);
						mDelAccountLL.setVisibility(View.VISIBLE);
					}else {
						mDelAccountBtn.setVisibility(View.GONE);
						mDelAccountLL.setVisibility(View.GONE);
					}
				}else{
					mDelAccountBtn.setVisibility(View.GONE);
					mDelAccountLL.setVisibility(View.GONE);
				}
			}
		});
		// onTextChanged stores the latest text in tmp so afterTextChanged can test its length.
		// Here any character counts, spaces included, while the focus check above uses isNotBlank.
		mAccountET.addTextChangedListener(new TextWatcher() {
			CharSequence tmp;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				tmp = s;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				if(tmp.length() > 0 && mAccountET.isFocused()){
					mDelAccountBtn.setVisibility(View.VISIBLE);
					mDelAccountLL.setVisibility(View.VISIBLE);
		        }else{
		        	mDelAccountBtn.setVisibility(View.GONE);
		        	mDelAccountLL.setVisibility(View.GONE);
		        }
			}
		});
		
		mPasswordLL = (LinearLayout)this.findViewById(R.id.login_password_ll);
		mPasswordET = (EditText)this.findViewById(R.id.login_password_et);
		mPasswordET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mPassword = mPasswordET.getText().toString().trim();
				if(hasFocus){
					if(StringHelper.isNotBlank(mPassword)){
						mDelPwdBtn.setVisibility(View.VISIBLE);
						mDelPwdLL.setVisibility(View.VISIBLE);
					}else {
						mDelPwdBtn.setVisibility(View.GONE);
						mDelPwdLL.setVisibility(View.GONE);
					}
				}else{
					mDelPwdBtn.setVisibility(View.GONE);
					mDelPwdLL.setVisibility(View.GONE);
				}
			}
		});
		mPasswordET.addTextChangedListener(new TextWatcher() {
			CharSequence tmp;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				tmp = s;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				if(tmp.length() > 0 && mPasswordET.isFocused()){
					mDelPwdBtn.setVisibility(View.VISIBLE);
					mDelPwdLL.setVisibility(View.VISIBLE);
		        }else{
		        	mDelPwdBtn.setVisibility(View.GONE);
		        	mDelPwdLL.setVisibility(View.GONE);
		        }
			}
		});
		
		// IME_NULL is the hardware Enter key. It hides the keyboard, moves focus to the login
		// button, and clicks it 500 ms later. Returning false leaves the event to default
		// handling.
		mPasswordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
		    @Override  
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
		        if(actionId == EditorInfo.IME_NULL) {  
		            // 隐藏虚拟键盘  
		        	InputMethodManager im = (InputMethodManager) mPasswordET.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        	im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		        	mLoginBtn.requestFocus();
		        	// 保证控件可获取焦点
		        	new Handler().postDelayed(new Runnable() {
		    			@Override
		    			public void run() {
		    				mLoginBtn.performClick();
		    			}
		    		}, 500);
		        }
		        return false; 
		    } 
		});
		
		mLoginBtn = (Button)this.findViewById(R.id.login_login_btn);
		mLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The account is checked after trimming but the password is not, so a spaces-only
				// password passes and is sent as typed. Each warning is anchored to the row of the
				// field at fault.
				mAccount = mAccountET.getText().toString();
				mPassword = mPasswordET.getText().toString();
				if(mAccount.trim().equals("")){
					mAccountET.requestFocus();
					showCrouton(createCrouton(activity, "登录账号不能为空!", Style.ALERT, R.id.login_account_ll),UPDATE_CANNEL);
				}else if(mPassword.equals("")){
					mPasswordET.requestFocus();
					showCrouton(createCrouton(activity, "登录密码不能为空!", Style.ALERT, R.id.login_password_ll),UPDATE_CANNEL);
				}else{
					doUserAuth();
				}
			}
		});
		
		mRememberPwdCB = (CheckBox)this.findViewById(R.id.login_rember_pwd_cb);
		// Unchecking "remember password" also clears auto-login. Together with the listener below
		// this keeps the rule that auto-login implies a remembered password.
		mRememberPwdCB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!((CheckBox)v).isChecked()){
					//取消记住密码
					mAutoLoginCB.setChecked(false);
				} 
			}
		});
			
		mAutoLoginCB = (CheckBox)this.findViewById(R.id.login_auto_login_cb);
		mAutoLoginCB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(((CheckBox)v).isChecked()){
					//自动登录，必定记住密码
					mRememberPwdCB.setChecked(true);
				} 
			}
		});
		
		//清除账号
		mDelAccountLL = (LinearLayout)this.findViewById(R.id.login_del_name_ll);
		mDelAccountBtn = (Button)this.findViewById(R.id.login_del_name_btn);
		// The surrounding layouts forward clicks to their buttons, giving a larger touch area with
		// one shared handler.
		mDelAccountLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDelAccountBtn.performClick();
			}
		});
		// The password and both check boxes belong to the account being cleared, so they are reset
		// as well.
		mDelAccountBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAccountET.setText("");
				mDelAccountBtn.setVisibility(View.GONE);
				mDelAccountLL.setVisibility(View.GONE);
				mPasswordET.setText("");
				mRememberPwdCB.setChecked(false);
				mAutoLoginCB.setChecked(false);
			}
		});
		
		//历史账号
		mMoreAccountLL = (LinearLayout)this.findViewById(R.id.login_more_account_ll);
		mMoreAccountBtn = (Button)this.findViewById(R.id.login_more_name_btn);
		mMoreAccountLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMoreAccountBtn.performClick();
			}
		});
		// Does nothing when there are no saved accounts. Otherwise initPop rebuilds the list and
		// popup from the database before the showing test. The drop-down opens below the account
		// row, shifted left by two thirds of mLinePadding and up 7 px. For example, a row whose
		// left edge is 90 px gives mLinePadding 30 and a shift of -20 px.
		mMoreAccountBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mList.size() > 0){
					initPop();
					if(!mPopupWindow.isShowing()){
						mMoreAccountBtn.setBackgroundResource(R.drawable.login_more_up);
						mPopupWindow.showAsDropDown(mAccountLL,(-2)*mLinePadding/3,-7);
					}else{
						mPopupWindow.dismiss();
					}
				}
			}
		});
		
		//清空密码
		mDelPwdLL = (LinearLayout)this.findViewById(R.id.login_del_pwd_ll);
		mDelPwdBtn = (Button)this.findViewById(R.id.login_del_pwd_btn);
		mDelPwdLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDelPwdBtn.performClick();
			}
		});
		mDelPwdBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears only the password; the account and check boxes stay as they are.
				mPasswordET.setText("");
				mDelPwdBtn.setVisibility(View.GONE);
				mDelPwdLL.setVisibility(View.GONE);
			}
		});
		
		// Must run last, because it fills and reads the views wired above and may start a login
		// straight away.
		initAccount();
	}
	
	/**
	 * 初始化账号
	 */
	private void initAccount(){
		// The paths are tried in priority order: the "sid" extra, then the "NMA_TOKEN" extra, then
		// saved accounts. A present but empty extra is treated as a bad launch, so a message is
		// shown and the screen closes.
		if(userIdWeiPai!=null && !mIfSwitch){
			//登录状态下参数传递异常,退出应用
			if(userIdWeiPai.equals("")){
				 showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.INFO, 1);
				 finish();
			}else{
				// mIfBackgroundLogin is still true here, so this login shows no progress dialog
				// and no network prompt.
				mAccountET.setText("");
				//单点登录
				doUserAuthWeiPai();
			}
		}else if(mNmaToken!=null && !mIfSwitch) {
			//登录状态下参数传递异常,退出应用
			if(mNmaToken.equals("")){
				 showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.INFO, 1);
				 finish();
			}else{
				String tempSid = "";
				try {
					// 在本地解密
					byte[] hex_mNmaToken = ThreeDES.hex2Byte(mNmaToken);
					mNmaToken = new String(ThreeDES.decryptMode("PLACEHOLDER_3DES_KEY_024".getBytes(),hex_mNmaToken));
					// 解密结果为json字符串，取出其中的userId
					Map map = (Map) BaseActivity.stringToObject(mNmaToken,Map.class);
					tempSid =  map.get("userId").toString();
					// 把解析之后的 Sid放入到 mNmaToken里
					mNmaToken = tempSid;
					mStartIV.setVisibility(View.VISIBLE);
					doUserAuthSinglePoint();
				} catch (Exception e) {
					showToast(activity, "参数传递错误!", Constants.TOAST_TYPE.INFO, 1);
					// 让启动页消失
					changeUI ();
					e.printStackTrace();
				}
			}
		}else{
			// Uses only the first saved row. Its password is filled in and copied into mAccount
			// and mPassword, which doUserAuth sends, only when save_pwd is "1".
			Map<String,String> settings = SharedPreferenceHelper.getParams(activity, "NMA_SETTING");
			mList = mLoginDBHelper.queryAllUserName();
			if(mList.size()<1){
				mMoreAccountBtn.setVisibility(View.GONE);
				mIfBackgroundLogin = false;	//false前台启动，true后台启动
			}else{
				mMoreAccountBtn.setVisibility(View.VISIBLE);
				Map<String,String> map = mList.get(0);
				mAccountET.setText(map.get("user_name").trim());
				if(map.get("save_pwd").equals("1")){
					mRememberPwdCB.setChecked(true);
					mPasswordET.setText(map.get("user_pwd").trim());
					mAccount = mAccountET.getText().toString();
					mPassword = mPasswordET.getText().toString();
				}
				// Auto-login checks both boxes but only runs outside a switch launch and outside
				// WYFWXT; in those cases the screen falls back to the foreground form.
				if(map.get("auto_login").equals("1")){
					mRememberPwdCB.setChecked(true);
					mAutoLoginCB.setChecked(true);
					if(!mIfSwitch  && !Cache.COMMON_PROVINCE_CODE.equals("WYFWXT")){
						// Same version test as in onCreate, plus an empty stored value. When the
						// guide is due, mIsLogin defers authentication until the guide is skipped.
						if(settings!=null && (settings.get(Constants.APP_VERSION_CODE)==null ||
								(settings.get(Constants.APP_VERSION_CODE)!=null && settings.get(Constants.APP_VERSION_CODE).equals(""))
								 || (settings.get(Constants.APP_VERSION_CODE)!=null && !settings.get(Constants.APP_VERSION_CODE).equals(getVersion())))){
							//去引导页面
							mStartIV.setVisibility(View.GONE);
							mIsLogin = true;
							startGuide();
						}else{
							if(settings!=null){
								//正常启动，设置启动页
								Cache.LOGIN_START_PAGE_ID = settings.get("LOGIN_START_PAGE_ID");
								if(StringHelper.isNotBlank(Cache.LOGIN_START_PAGE_ID)){
									//获取缓存的启动页配置信息
									Cache.LOGIN_START_PAGE_URL = settings.get("LOGIN_START_PAGE_URL");
									Cache.LOGIN_START_PAGE_START_TIME = settings.get("LOGIN_START_PAGE_START_TIME");
									Cache.LOGIN_START_PAGE_END_TIME = settings.get("LOGIN_START_PAGE_END_TIME");
									Cache.LOGIN_START_PAGE_SCOPE_TYPE = settings.get("LOGIN_START_PAGE_SCOPE_TYPE");
									String usefulCount = "0";
									if(StringHelper.isNotBlank(settings.get("LOGIN_START_PAGE_USEFUL_COUNT"))) {
										usefulCount = settings.get("LOGIN_START_PAGE_USEFUL_COUNT");
									}
									try {
										Cache.LOGIN_START_PAGE_USEFUL_COUNT = Integer.parseInt(usefulCount.trim());
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
									
									//读取启动图片
									Drawable bm = readStartPage(Cache.LOGIN_START_PAGE_URL);
									if(bm!=null){
										//设置背景
										mFestivalIV.setBackgroundDrawable(bm);
										//设置显示
										mStartIV.setVisibility(View.VISIBLE);
										mFestivalIV.setVisibility(View.GONE);
										//先显示启动页，再显示节日图片，之后自动登录
										new Handler().postDelayed(new Runnable() {
											public void run() {
												mFestivalIV.setVisibility(View.VISIBLE);
												mStartIV.setVisibility(View.GONE);
												new Handler().postDelayed(new Runnable() {
													public void run() {
														doUserAuth();
													}
												}, FESTAVAL_DELAY_MILLIS);
											}
										}, SPLASH_DELAY_MILLIS);
									}else {
										mStartIV.setVisibility(View.VISIBLE);
										doUserAuth();
									}
								}else{
									mStartIV.setVisibility(View.VISIBLE);
									doUserAuth();
								}
							}else{
								mStartIV.setVisibility(View.VISIBLE);
								doUserAuth();
							}
						}
					}else {
						mIfBackgroundLogin = false;	//false前台启动，true后台启动
					}	
				}else{
					mIfBackgroundLogin = false;	//false前台启动，true后台启动
				}
			}
		}
	}
	
	/**
	 * 初始菜单
	 */
	private void initPop(){
		// Rebuilt on every open, so deletions and new logins since the last open are reflected.
		mList = mLoginDBHelper.queryAllUserName();
		mLoginAdapter = new LoginInfoAdapter(this, mList, loginInfoInterface);
		listView.setAdapter(mLoginAdapter);
		// 弹窗水平偏移量
		mLinePadding = (mAccountLL.getLeft()/3);
		// Popup width is the row width plus mLinePadding. Being focusable, outside-touchable and
		// having a background lets taps outside or back close it, and onDismiss then restores the
		// down-arrow icon.
		mPopupWindow = new PopupWindow(listView, mLinePadding+mAccountLL.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT,true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new PaintDrawable());
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mMoreAccountBtn.setBackgroundResource(R.drawable.login_more_down);
			}
		});
	}
	
	/**
	 * 客服菜单 (布局中的"联系客服"): 联系客服, 拨打客服电话
	 */
	public void showServiceMenu(View v) {
		// Public with a View parameter so the layout can bind it as a click handler; the ids here
		// must match onMenuClickListener.
		List<PopMenu> ls = new ArrayList<PopMenu>();
		ls.add(new PopMenu(1, getString(R.string.sys_custom_service_online), R.drawable.mine_service_online_person_icon));
		ls.add(new PopMenu(2, getString(R.string.call_service), R.drawable.mine_service_online_phone_icon));
		new PopMenuWindow(v, ls, onMenuClickListener, "right", null).showPopDownMenu();
	}

	/**
	 * 忘记密码 (布局中的链接)
	 */
	public void findPassword(View v) {
		startActivity(new Intent(this, FindPasswordActivity.class));
	}

	/**
	 * @category 拨打客服电话
	 */
	private void callService(){
		final AlertDialog dialog = new AlertDialog(this);
		dialog.setTitle("提示").setIcon(R.drawable.common_tips).setMsg("您确定要拨打客服电话?")
		.setLeftBtnText("确认").setRightBtnText("取消").isCancelable(true).isCancelableOnTouchOutside(true)
		.setLeftBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dashes are stripped from the configured number before building the tel: URI.
				// ACTION_CALL dials directly rather than opening the dialer.
				String telNumber = getResources().getString(R.string.common_tell_service_phone);
				Uri uri = Uri.parse("tel:" + telNumber.replace("-", ""));
				Intent it = new Intent(Intent.ACTION_CALL, uri);
				startActivity(it);
				dialog.dismiss();
			}
		}).setRightBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
     * 配置客户化UI
     */
    private void initCustomUI(){
    	Map<String,String> map = SharedPreferenceHelper.getParams(this, "NMA_SETTING");
    	// Skips customisation when both image URLs are blank or no ORG_ID is stored. The saved
    	// ORG_ID shows that an earlier login wrote these values.
    	if(((map.get(Constants.ORG_BG_URL)==null || map.get(Constants.ORG_BG_URL).equals("")) && 
    			(map.get(Constants.ORG_LOGO_URL)==null || map.get(Constants.ORG_LOGO_URL).equals("")))
    			 || map.get("ORG_ID")==null || map.get("ORG_ID").equals("")){
			return;
		}
    	mOrgLogoUrl = map.get(Constants.ORG_LOGO_URL);
		mOrgBgUrl = map.get(Constants.ORG_BG_URL);
		final ViewGroup v = (ViewGroup) this.findViewById(R.id.layout_logo);
		// The background goes on the grandparent of layout_logo, the view that fills the screen
		// behind the form.
		final View root = (View) v.getParent().getParent();

		if(mOrgLogoUrl!=null && !mOrgLogoUrl.equals("")){
			// Applies a drawable returned at once. A drawable that arrives later is set on the
			// same view by the callback.
			Drawable logoImage = AsyncImageLoader.getInstance().loadLocalDrawable(mOrgLogoUrl, mLoginLogoIV, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Drawable imageDrawable, View imageView,String imageUrl) {
					if (imageDrawable != null) {
						imageView.setBackgroundDrawable(imageDrawable);
					}
				}
			}, true);
			if(logoImage != null){
				mLoginLogoIV.setBackgroundDrawable(logoImage);
			}
		}
		if(mOrgBgUrl!=null && !mOrgBgUrl.equals("")){
			Drawable rootImage = AsyncImageLoader.getInstance().loadLocalDrawable(mOrgBgUrl, root, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Drawable imageDrawable, View imageView,String imageUrl) {
					if (imageDrawable != null) {
						imageView.setBackgroundDrawable(imageDrawable);
					}
				}
			}, true);
			
			if(rootImage != null){
				root.setBackgroundDrawable(rootImage);
			}
		}
    }
    
    /**
     * 用户验证
     */
    private void doUserAuth(){
    	// Offline in the foreground prompts through setNetConnection. Offline in the background
    	// quietly switches to foreground mode. The "" argument selects the account and password
    	// login in UserAuthTask.
    	if(!NetworkHelper.isConnected(this)){
    		if(!mIfBackgroundLogin){
    			setNetConnection();
    		}else{
    			mIfBackgroundLogin = false;
    		}
    	}else{
    		new UserAuthTask().execute("");
    	}
    }
    
    /**
     * 微派用户验证
     */
    private void doUserAuthWeiPai(){
    	if(!NetworkHelper.isConnected(this)){
    		if(!mIfBackgroundLogin){
    			setNetConnection();
    		}else{
    			mIfBackgroundLogin = false;
    		}
    	}else{
    		// "3" makes UserAuthTask authenticate with userIdWeiPai instead of the form fields.
    		new UserAuthTask().execute("3");
    	}
    }
    
    private void doUserAuthSinglePoint(){
    	if(!NetworkHelper.isConnected(this)){
    		if(!mIfBackgroundLogin){
    			setNetConnection();
    		}else{
    			mIfBackgroundLogin = false;
    		}
    	}else{
    		// "4" uses the same client call as "3" but passes the userId decrypted from NMA_TOKEN.
    		new UserAuthTask().execute("4");
    	}
    }
    
    /**
     * 验证用户任务
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private class UserAuthTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Background logins stay silent. Disabling the button stops a second submission until
			// onPostExecute re-enables it in finally.
			if(!mIfBackgroundLogin){
		    	progressDialog = CustomProgressDialog.horizontalShow(activity,
			    		"", "正在验证账户,请稍候...",true);
				mLoginBtn.setEnabled(false);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				msg = "";
				if(params[0].equals("")){
					resInfo = mClient.userAuth(mAccount, mPassword);
				}else if(params[0].equals("3")){
					resInfo = mClient.userAuthWeiPai(userIdWeiPai);
				}else if(params[0].equals("4")){
					resInfo = mClient.userAuthWeiPai(mNmaToken);
				}
				// A success code of 0 means the login was accepted. Only the password login writes
				// the history row, and it stores the password only when "remember password" is
				// checked.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					if(params[0].equals("")){
						mLoginDBHelper.insertOrUpdate(mAccount, (mRememberPwdCB.isChecked()?mPassword:""), (mRememberPwdCB.isChecked()?"1":"0"), (mAutoLoginCB.isChecked()?"1":"0"), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
					}
					// Runs before the lines below because cacheInitParams always saves login_pwd.
					// The checks that follow then keep or remove it, and login_auto, from both the
					// stored file and the map, so the final save reflects the boxes.
					cacheInitParams();
					Map<String, String> map = SharedPreferenceHelper.getParams(activity, "NMA_SETTING");
					map.put("sid", Cache.SID);
					map.put("sessionId", Cache.SESSION_ID);
					map.put("login_name", Cache.USER_ACCOUNT);
					map.put("ORG_ID", Cache.ORG_ID);
					map.put(Constants.ORG_LOGO_URL, Cache.ORG_LOGO_URL);
					map.put(Constants.ORG_BG_URL, Cache.ORG_BG_URL);
					if(mRememberPwdCB.isChecked()){
						map.put("login_pwd", Cache.USER_PWD);
					}else{
						SharedPreferenceHelper.removeParams(activity, "NMA_SETTING", "login_pwd");
						map.remove("login_pwd");
					}
					
					if(mAutoLoginCB.isChecked()){
						map.put("login_auto", "1");
					}else{
						SharedPreferenceHelper.removeParams(activity, "NMA_SETTING", "login_auto");
						map.remove("login_auto");
					}
					SharedPreferenceHelper.saveParams(activity, "NMA_SETTING", map);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including one rethrown by cacheInitParams, becomes a generic
				// failure that onPostExecute shows.
				msg = "登录失败!";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					initCustomConfig();
					// A non-blank password that fails RegexlUtils.isValidPassword forces the
					// initial-password change first. Otherwise isUpdate decides between
					// MainActivity and the update screen, which is started with request code 1.
					if (StringHelper.isNotBlank(mPassword) && !RegexlUtils.isValidPassword(mPassword)) {
						intent = new Intent(LoginActivity.this,UpdateInitPwdActivity.class);
						intent.putExtra("loginName", mAccount);
						intent.putExtra("oldPW", mPassword);
						intent.putExtra("userId", resInfo.getString("USER_ID"));
						startActivityForResult(intent,UPDATE_PWD);
					} else if (!isUpdate(mUpdVer)) {
						toMain();
					} else {
						intent = new Intent(LoginActivity.this,AppUpdateActivity.class);
						intent.putExtra("updVer", mUpdVer);
						intent.putExtra("updMsg", mUpdMsg);
						intent.putExtra("updUrl", mUpdUrl);
						intent.putExtra("updSize", mUpdSize);
						startActivityForResult(intent, 1);
					}
				}else{
					//登录失败，变回首次登录，重新回到登录界面
					mIfBackgroundLogin = false;
					changeUI();
					if (resInfo!=null && StringHelper.isNotBlank(resInfo.getMsg())) {
						msg = resInfo.getMsg();
					} else if (StringHelper.isBlank(msg)) {
						msg = "登录失败!";
					}
					showToast(activity, msg, Constants.TOAST_TYPE.ALERT, 1);
				}
			} catch(Exception e){
				e.printStackTrace();
				mIfBackgroundLogin = false;
				changeUI();
				showToast(activity, "登录失败!", Constants.TOAST_TYPE.ALERT, 1);
			}finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// Runs on every outcome, so the button is usable again even if the screen is
				// already moving on.
				mLoginBtn.setEnabled(true);
			}
		}

	}
	
	/**
	 * @category 缓存初始化参数
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void cacheInitParams() throws Exception{
		try{
			mUpdVer = resInfo.getString("NEW_VERSION");
			mUpdMsg = resInfo.getString("UPDATE_MSG");
			mUpdUrl = resInfo.getString("DOWNLOAD_ADDRESS");
			mUpdSize = resInfo.getString("CLIENT_SIZE");
			// The upload limit arrives in megabytes under "mus"; "5" becomes 5*1024*1024 = 5242880
			// bytes. A missing or non-numeric value falls back to 2 MB, 2097152.
			mIsForceUpd = (resInfo.getByte("IS_ENFORCE") == 0);
			try{
				String size = resInfo.getString("mus");
				long limit = (Integer.parseInt(size)*1024*1024);
				Cache.UPLOAD_FILE_LIMIT_SIZE = String.valueOf(limit);
			} catch (Exception e){
				e.printStackTrace();
				Cache.UPLOAD_FILE_LIMIT_SIZE = String.valueOf(2*1024*1024);
			}
			Cache.USER_ACCOUNT = mAccount;
			Cache.USER_PWD = mPassword;
			Cache.SID = resInfo.getString("SID");
			Cache.SESSION_ID = resInfo.getString("SESSION_ID");
			Cache.USER_NAME = resInfo.getString("user_name");
			Cache.USER_PHONE = resInfo.getString("USER_PHONE");
			Cache.ECP_USER_PHONE = resInfo.getString("ECP_USER_PHONE");
			Cache.ECP_ORG_PHONE = resInfo.getString("ORG_PHONE");
			Cache.ECP_ORG_OR_USER = resInfo.getString("ORG_OR_USER");
			// ECP令牌
			Cache.ECP_TOKEN = StringHelper.isBlank(resInfo.getString("TOKEN"))?"":resInfo.getString("TOKEN");
			Cache.OA_URL = resInfo.getString("OA_URL");
			Cache.UNREAD_URL = resInfo.getString("UNREAD_ADRESS");
			Cache.ATTACHMENT_DOWNLOAD_ADDRESS = resInfo.getString("ada");
			Cache.ATTACHMENT_UPLOAD_ADDRESS = resInfo.getString("aua");
			Cache.DYNAMIC_ATTACHMENT_UPLOAD_ADDRESS = resInfo.getString("daua");
			Cache.ATTACHMENT_DELETE_ADDRESS = resInfo.getString("att_da");
			Cache.DOCUMENT_DOWNLOAD_ADDRESS = resInfo.getString("dda");
			Cache.DOCUMENT_UPLOAD_ADDRESS = resInfo.getString("dua");
			Cache.PHOTO_DOWNLOAD_ADDRESS = resInfo.getString("pda");
			Cache.PHOTO_UPLOAD_ADDRESS = resInfo.getString("pua");
			Cache.DOC_CONTENT_DOWNLOAD_ADDRESS = resInfo.getString("dcda");
			Cache.ORG_ID = resInfo.getString("ORG_ID");
			Cache.FULL_ORG_NAME = resInfo.getString("FULL_ORG_NAME");
			Cache.ORG_DISPLAY_NAME = resInfo.getString("ORG_FULL_NAME");
			Cache.ORG_DEFAULT_LOGO = resInfo.getString("DEFAULT_ORG_LOGO");
			Cache.ORG_LOGO_URL = resInfo.getString("ORG_LOGO_DOWNLAD");
			Cache.ORG_BG_URL = resInfo.getString("ORG_CUSTOM_IMAGE");
			Cache.IS_HAVE_SMS_RIGHT =  resInfo.getString("SMS_RIGHT");
			Cache.EXPERINCE_STATE = resInfo.getString("EXPERINCE_STATE");
			Cache.IS_HAVE_RELATIVEORG =  resInfo.getString("IS_HAVE_RELATIVEORG");
			Cache.ADDRESS_PC_URL = resInfo.getString("ADDRESS_PC_NEW_URL");
			Cache.CUST_SERVICE_ONLINE = resInfo.getString("CUSTOMER_SERVICE_URL");
			Cache.IS_HAVE_MEETING_APPLY = resInfo.getString("MEET_RIGHT");
			Cache.SIGNATURE = resInfo.getString("SIGNATURE");
			Cache.OFFICE_PHONE = resInfo.getString("OFFICE_PHONE");
			Cache.DEPTS = resInfo.getString("DEPTS");
			Cache.MENUS_RIGHT =  resInfo.getList("MENUS_RIGHT");
			Cache.RIGHTS = resInfo.getString("RIGHTS");
			Cache.HELP_URL = resInfo.getString("HELP_URL");
			Cache.MINE_ACTIVITY_URL = (resInfo.getString("ACT_URL")!=null ? resInfo.getString("ACT_URL") : "");
			// 获取活动开始结束时间
			Cache.MINE_ACTIVITY_START_TIME = (resInfo.getString("ACT_STARTTIME")!=null ? resInfo.getString("ACT_STARTTIME") : "");
			Cache.MINE_ACTIVITY_END_TIME = (resInfo.getString("ACT_ENDTIME")!=null ? resInfo.getString("ACT_ENDTIME") : "");
			
			List<Map<String,String>> profiles = new ArrayList<Map<String,String>>();
			List<Map<String,String>> menu_list =new ArrayList<Map<String,String>>();
			List<Map<String,String>> ls = resInfo.getList("MENU_LIST");
			// Keeps only the listed menu types. An entry without "type" throws, and the outer
			// catch turns that into a failed login.
			for(int j=0; j<ls.size(); j++){
				// 只保留支持的菜单类型
				if(ls.get(j).get("type").equals("1000")|| ls.get(j).get("type").equals("1100") || ls.get(j).get("type").equals("1300") 
						|| ls.get(j).get("type").equals("1900")|| ls.get(j).get("type").equals("1600")  ||
						   ls.get(j).get("type").equals("1501")  ||
						   ls.get(j).get("type").equals("1502")  ||
						   ls.get(j).get("type").equals("1503")  ||
						   ls.get(j).get("type").equals("1504")  ||
						   ls.get(j).get("type").equals("1700")  ||
						   ls.get(j).get("type").equals("1800")  ||
						   ls.get(j).get("type").equals("1200")  ||
						   ls.get(j).get("type").equals("2000")  ||
						   ls.get(j).get("type").equals("2700")  ||
						   ls.get(j).get("type").equals("2300")   ||
						   ls.get(j).get("type").equals("2400")  ||
						   ls.get(j).get("type").equals("2200")  ||
						   ls.get(j).get("type").equals("ecp")  ||
						   ls.get(j).get("type").equals("189mail")
				){
					profiles.add(ls.get(j));
				}

			}
			// Cache.MENU_LIST is emptied and refilled with just unit, name and type per kept
			// entry, so fields outside these three are not carried over.
			Cache.MENU_LIST.clear();
			for(int k=0;k<profiles.size();k++){
				Map<String,String> ma = new HashMap<String,String>();
				ma.put("unit", profiles.get(k).get("unit"));
				ma.put("name", profiles.get(k).get("name"));
				ma.put("type", profiles.get(k).get("type"));
				Cache.MENU_LIST.add(ma);
			}

			Map<String,String> map = SharedPreferenceHelper.getParams(activity, "NMA_SETTING");
			// 部分版本处理活动页参数
			if(getVerCode().equals("_GD") || getVerCode().equals("_JT")){
				String mineActivityStateValue = (String) map.get(Constants.MINE_DOING_STATE_VALUE);
				if(StringHelper.isNotBlank(Cache.MINE_ACTIVITY_URL)){
					String currentTime = TimeHelper.getCurrentTime();
					if(StringHelper.isNotBlank(Cache.MINE_ACTIVITY_START_TIME) && StringHelper.isNotBlank(Cache.MINE_ACTIVITY_END_TIME)) {
						if(currentTime.compareTo(Cache.MINE_ACTIVITY_START_TIME) > 0 && currentTime.compareTo(Cache.MINE_ACTIVITY_END_TIME) < 0) {
							if(StringHelper.isNotBlank(mineActivityStateValue) && mineActivityStateValue.equals(Cache.MINE_ACTIVITY_URL+"&"+Cache.MINE_ACTIVITY_START_TIME)) {
								Cache.MINE_ACTIVITY_STATE = false;
							} else {
								Cache.MINE_ACTIVITY_STATE = true;
							}
							map.put(Constants.MINE_ACTIVITY_URL,Cache.MINE_ACTIVITY_URL);
							map.put(Constants.MINE_ACTIVITY_START_TIME,Cache.MINE_ACTIVITY_START_TIME);
							map.put(Constants.MINE_ACTIVITY_END_TIME,Cache.MINE_ACTIVITY_END_TIME);
						} else{
							Cache.MINE_ACTIVITY_URL = "";
							map.put(Constants.MINE_ACTIVITY_URL,Cache.MINE_ACTIVITY_URL);
							map.put(Constants.MINE_ACTIVITY_START_TIME,"");
							map.put(Constants.MINE_ACTIVITY_END_TIME,"");
							map.put(Constants.MINE_DOING_STATE_VALUE,"");
						}
					}
				}
			}
			//取出新闻上次刷新时间
			Cache.NEWS_LAST_REFRESH_TIME = (map.get(Constants.NEWS_LAST_REFRESH_TIME)!=null?map.get(Constants.NEWS_LAST_REFRESH_TIME):"");

			//取出配置的图片
			List<Map<String,String>> pageList = resInfo.getList("PICTURE_SET");
			// Each entry overwrites the Cache id and URL, so the last non-empty entry wins. The
			// old URL is re-read from map on each pass, so a second entry is compared with the
			// first. When the URL changed, the new timing and count are saved and NmaService is
			// started with code -10.
			if (pageList!=null && pageList.size()>0){
				for (int i=0; i<pageList.size(); i++){
					Map<String,String> pageMap = pageList.get(i);
					//取出旧值
					String oldPageID = map.get("LOGIN_START_PAGE_ID");
					String oldPageURL = map.get("LOGIN_START_PAGE_URL");	//旧图片地址
					if (pageMap!=null && pageMap.size()>0){
						Cache.LOGIN_START_PAGE_ID = pageMap.get("PICTURE_ID");
						Cache.LOGIN_START_PAGE_URL = pageMap.get("PIC_URL");
						// 服务器图片地址与本地不同时，保存新配置并通知服务下载
						if (StringHelper.isBlank(oldPageURL) || !oldPageURL.equals(Cache.LOGIN_START_PAGE_URL)) {
							String startPageTime = pageMap.get("START_TIME");
							String endPageTime = pageMap.get("END_TIME");
							String usefulPageTime = pageMap.get("TIMES");
							map.put("LOGIN_START_PAGE_ID",Cache.LOGIN_START_PAGE_ID);
							map.put("LOGIN_START_PAGE_URL",Cache.LOGIN_START_PAGE_URL);
							map.put("LOGIN_START_PAGE_START_TIME",startPageTime);
							map.put("LOGIN_START_PAGE_END_TIME",endPageTime);
							map.put("LOGIN_START_PAGE_USEFUL_COUNT",usefulPageTime);
							if(StringHelper.isNotBlank(Cache.LOGIN_START_PAGE_URL)) {
								Intent intent = new Intent(this, NmaService.class);
								intent.putExtra("code", -10);
								startService(intent);
							}
						}
					}
				}
			} else {
				// With no start pages configured on the server, a cached one is forgotten: its
				// five keys are blanked and its image directory deleted.
				if(StringHelper.isNotBlank(Cache.LOGIN_START_PAGE_ID)) {
					map.put("LOGIN_START_PAGE_ID","");
					map.put("LOGIN_START_PAGE_URL","");
					map.put("LOGIN_START_PAGE_START_TIME","");
					map.put("LOGIN_START_PAGE_END_TIME","");
					map.put("LOGIN_START_PAGE_USEFUL_COUNT","");
					FileHelper.deleteDir(new File(FileHelper.LOGIN_START_PAGE));
				}
			}
			
			// Everything cached above is written back to NMA_SETTING in one save, so a later
			// launch can read it without logging in.
			map.put("login_name", Cache.USER_ACCOUNT);
			map.put("login_pwd", Cache.USER_PWD);
			map.put("sid", Cache.SID);
			map.put(Constants.USER_NAME, Cache.USER_NAME);
			map.put(Constants.USER_PHONE, Cache.USER_PHONE);
			map.put(Constants.ECP_USER_PHONE, Cache.ECP_USER_PHONE);
			map.put(Constants.ECP_ORG_PHONE, Cache.ECP_ORG_PHONE);
			map.put(Constants.ECP_ORG_OR_USER, Cache.ECP_ORG_OR_USER);
			map.put(Constants.FULL_ORG_NAME, Cache.FULL_ORG_NAME);
			map.put(Constants.ECP_TOKEN, Cache.ECP_TOKEN);
			map.put(Constants.OA_URL, Cache.OA_URL);
			map.put(Constants.UNREAD_URL, Cache.UNREAD_URL);
			map.put(Constants.ATTACHMENT_DOWNLOAD_ADDRESS, Cache.ATTACHMENT_DOWNLOAD_ADDRESS);
			map.put(Constants.ATTACHMENT_UPLOAD_ADDRESS, Cache.ATTACHMENT_UPLOAD_ADDRESS);
			map.put(Constants.DYNAMIC_ATTACHMENT_UPLOAD_ADDRESS,Cache.DYNAMIC_ATTACHMENT_UPLOAD_ADDRESS);
			map.put(Constants.ATTACHMENT_DELETE_ADDRESS, Cache.ATTACHMENT_DELETE_ADDRESS);
			map.put(Constants.DOCUMENT_DOWNLOAD_ADDRESS, Cache.DOCUMENT_DOWNLOAD_ADDRESS);
			map.put(Constants.DOCUMENT_UPLOAD_ADDRESS, Cache.DOCUMENT_UPLOAD_ADDRESS);
			map.put(Constants.PHOTO_DOWNLOAD_ADDRESS, Cache.PHOTO_DOWNLOAD_ADDRESS);
			map.put(Constants.PHOTO_UPLOAD_ADDRESS, Cache.PHOTO_UPLOAD_ADDRESS);
			map.put(Constants.DOC_CONTENT_DOWNLOAD_ADDRESS, Cache.DOC_CONTENT_DOWNLOAD_ADDRESS);
			map.put(Constants.ORG_ID, Cache.ORG_ID);
			map.put(Constants.ORG_DISPLAY_NAME, Cache.ORG_DISPLAY_NAME);	// 用于桌面首页展示的公司名称
			map.put(Constants.ORG_DEFAULT_LOGO, Cache.ORG_DEFAULT_LOGO);	// 是否使用默认logo
			map.put(Constants.ORG_LOGO_URL, Cache.ORG_LOGO_URL);
			map.put(Constants.ORG_BG_URL, Cache.ORG_BG_URL);
			map.put("sessionId", Cache.SESSION_ID);
			map.put(Constants.SMS_RIGHT, Cache.IS_HAVE_SMS_RIGHT);
			map.put(Constants.IS_HAVE_RELATIVEORG, Cache.IS_HAVE_RELATIVEORG);
			map.put(Constants.ADDRESS_PC_URL, Cache.ADDRESS_PC_URL);
			map.put("cust_service_online", Cache.CUST_SERVICE_ONLINE);
			map.put(Constants.HELP_URL, Cache.HELP_URL);
			map.put(Constants.CALENDAR_LIST, JsonHelper.listToJsonMap(Cache.calendarList));
			map.put(Constants.MENUS_RIGHT, JsonHelper.listToJson(Cache.MENUS_RIGHT));
			map.put(Constants.MENU_LIST, JsonHelper.listToJson(Cache.MENU_LIST));
			map.put("LOGIN_USER_ID_WEI_PAI", Cache.LOGIN_USER_ID_WEI_PAI);			// 微派
			SharedPreferenceHelper.saveParams(activity, "NMA_SETTING", map);
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure is rethrown with one message, so doInBackground treats it as a failed
			// login.
			throw new Exception("缓存初始化参数出错!");
		}
	}
	
	/*
	 * 初始化企业自定义参数
	 */
	private void initCustomConfig(){
		// The background image takes precedence over the logo. Loading into mLoginBtn with no
		// callback only prepares the image. When neither URL is set, FileHelper.deleteDir is run
		// on getFilesDir().
		if(StringHelper.isNotBlank(Cache.ORG_BG_URL)){
			mOrgBgUrl = Cache.ORG_BG_URL;
			//加载图片
			AsyncImageLoader.getInstance().loadLocalDrawable(mOrgBgUrl,mLoginBtn,null,true);
		}else if(StringHelper.isNotBlank(Cache.ORG_LOGO_URL)){
			mOrgLogoUrl = Cache.ORG_LOGO_URL;
			//加载图片
			AsyncImageLoader.getInstance().loadLocalDrawable(mOrgLogoUrl,mLoginBtn,null,true);
		}else{
			FileHelper.deleteDir(getFilesDir());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is examined, so the update screen and the password screen share these
		// branches. Codes 1000 and 1003, leaving without updating or without changing the
		// password, quit when mIsForceUpd is true and otherwise continue to the main screen.
		switch(resultCode) {
		case 1000:
			//中止下载退出
			if(mIsForceUpd){
				quit();
			}else{
				//非强制登陆
				if(!mIfBackgroundLogin){
					progressDialog = CustomProgressDialog.horizontalShow(this, 
				    		"", "正在登录,请稍候...",true);
				}
				toMain();
			}
			break;
		case 1003:
			//中止修改初始密码退出
			if(mIsForceUpd){
				quit();
			}else{
				//非强制登陆
				if(!mIfBackgroundLogin){
					progressDialog = CustomProgressDialog.horizontalShow(this, 
				    		"", "正在登录,请稍候...",true);
				}
				toMain();
			}
			break;
		// The child screen has already started the main page, so this one only closes.
		case 1001:
			//启动主页
			finish();
			break;
		case 1002:
			try {
				// Missing extras throw here and are caught, and the screen still closes
				// afterwards.
				String msg = data.getExtras().getString("message");
				if(StringHelper.isBlank(msg)){
					msg = "当前网速慢，请稍后再试！";
				}
				showToast(activity, msg, Constants.TOAST_TYPE.ALERT, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
			break;
		// 0 and -1 are the platform's RESULT_CANCELED and RESULT_OK.
		case 0:
			quit();
			break;
		// -1 arrives after a successful initial-password change. The old password is cleared so
		// the user signs in again with the new one.
		case -1:
			//重登录
			final AlertDialog dialog = new AlertDialog(activity);
			dialog.setTitle("提示").setIcon(R.drawable.common_tips)
			.setLeftBtnText("重新登录")
			.setMsg("您已经成功修改了初始密码，请重新登录!")
			.isCancelable(false).isCancelableOnTouchOutside(false)
			.setLeftBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPasswordET.setText("");
					dialog.dismiss();
				}
			});
			break;
		default:
			break;
		}
	}
	
	/**
	 * @category 启动主页面
	 */
	private void toMain(){
	    // Finishing here removes the login screen from the back stack, so back from MainActivity
	    // does not return to it.
	    intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish(); 
	}
	
	/**
	 * Adds a key made of "sid_" plus the current SID, then writes every entry as a string into the
	 * named preferences file, committing synchronously.
	 */
	private void savemenu(Map map,String cacheKey){
		map.put("sid" + "_"+Cache.SID, Cache.SID);
		if (map != null && !map.isEmpty()) {
			SharedPreferences settings = getSharedPreferences(cacheKey, Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				edit.putString(e.getKey().toString(), e.getValue().toString());
			}
			edit.commit();
		}
	}
	
	// 双击退出函数
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press sets isExit, shows a hint and, unless a task was already scheduled,
		// schedules the reset 2 s later. A second press while isExit is true calls quit(false).
		// Returning false does not consume the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (isExit == false) {
				isExit = true; // 准备退出
				showToast(activity, "再按一次退出!", Constants.TOAST_TYPE.INFO, 0);
				if (!hasTask) {
					tExit.schedule(task, 2000);
				}
			} else {
				quit(false);
			}

		}
		return false;
	}

	
	Timer tExit = new Timer();
	/**
	 * The single task instance used by onKeyDown: it re-arms the exit hint by clearing isExit and
	 * records in hasTask that the task has run.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			isExit = false; // 取消退出
			hasTask = true;
		}
	};
	
	/**
	 * 首次登陆 引导页面
	 */
	private void startGuide(){
		// Creating the detector turns on paging, because onTouchEvent forwards events only while
		// it is non-null. The skip button sets it back to null.
		mGestureDetector = new GestureDetector(this);
		final FrameLayout sysGuideLL = (FrameLayout)this.findViewById(R.id.sys_guide);
		mStartIV.setVisibility(View.GONE);
		sysGuideLL.setVisibility(View.VISIBLE);
		mGuideIV=(ImageView)this.findViewById(R.id.guide);
		skipImageButton=(ImageButton) findViewById(R.id.guide_slip);
		skipImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving the current version code stops the guide next launch. If auto-login was
				// deferred, it now runs in foreground mode so progress and errors are visible.
				sysGuideLL.setVisibility(View.GONE);
				Map<String, String> map = new HashMap<String, String>();
				map.put(Constants.APP_VERSION_CODE, getVersion());
				SharedPreferenceHelper.saveParams(activity, "NMA_SETTING", map);
				mGestureDetector=null;
				mFormLL.setVisibility(View.VISIBLE);
				if(mIsLogin){
					mIfBackgroundLogin = false;	//false前台启动，true后台启动
					doUserAuth();
					mIsLogin = false;
				}
			}
		});
		setGuide();
	}

	/*
	 * 切换图片
	 */
	private void setGuide(){
		// Loads the page at mGuidePicCurrent, so callers update the index first.
		mGuideBitmap = readBitMap(GUIDE_RES[mGuidePicCurrent]);
		mGuideIV.setImageBitmap(mGuideBitmap);
	}
	/*
	 * 以最省内存的方式读取本地资源的图片
	 */
	  public Bitmap readBitMap(int resId){
		// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. The purgeable flags let the
		// decoder share the input and release pixel memory.
		BitmapFactory.Options opt = new BitmapFactory.Options();
	    opt.inPreferredConfig = Bitmap.Config.RGB_565;
	    opt.inPurgeable = true;
	    opt.inInputShareable = true;
	    //获取资源图片
	    InputStream is = getResources().openRawResource(resId);
	    return BitmapFactory.decodeStream(is,null,opt);
	  }

	  
	  /**
	 * 读取启动页图片
	 * 1、本地启动页图片目录不存在则创建并返回null
	 * 2、图片存在且当前时间在有效期内则加载并缩放到屏幕大小，超过结束时间则删除图片
	 * 3、剩余次数大于0时减1并保存
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Drawable readStartPage(String url){
	  	Bitmap bitmap = null;
		BitmapDrawable bd = null;
	  	// A count of -1 means unlimited uses, and any positive count means uses remain. The file
	  	// name is the MD5 of the URL plus ".jpg", so a changed URL points to a different file.
	  	if (StringHelper.isNotBlank(url) && (Cache.LOGIN_START_PAGE_USEFUL_COUNT > 0 || Cache.LOGIN_START_PAGE_USEFUL_COUNT == -1)) {
	  		String mFileName = new MD5Utils().getMD5ofStr(url) + ".jpg";
	  		File dir = new File(FileHelper.LOGIN_START_PAGE);
	  		if(!dir.exists()) {
	  			dir.mkdirs();
	  			return null;
	  		} else {
	  			File deFile = new File(FileHelper.LOGIN_START_PAGE + mFileName);
	  			if(deFile.exists()) {
	  				String currentTime = TimeHelper.getCurrentTime();
	  				if(StringHelper.isNotBlank(Cache.LOGIN_START_PAGE_START_TIME) && StringHelper.isNotBlank(Cache.LOGIN_START_PAGE_END_TIME)) {
	  					// Both bounds are exclusive string comparisons. Before the start it
	  					// returns null but keeps the file. After the end it deletes the file.
	  					if(currentTime.compareTo(Cache.LOGIN_START_PAGE_START_TIME)>0 && currentTime.compareTo(Cache.LOGIN_START_PAGE_END_TIME)<0) {
	  						InputStream is;
	  		  				Bitmap bm = null;
	  						try {
	  							is = FileHelper.loadFileNew(FileHelper.LOGIN_START_PAGE + mFileName);
	  							BitmapFactory.Options opts = new BitmapFactory.Options();
	  			  				opts.inJustDecodeBounds = true; 
	  			  				opts.inSampleSize = AsyncImageLoader.computeSampleSize(opts, -1, 128*128);    
	  			  				opts.inJustDecodeBounds = false; 
	  							bm = BitmapFactory.decodeStream(is, null, opts);
	  						} catch (Exception e) {
	  							e.printStackTrace();
	  						}
	  						if(bm!=null) {
	  							// The image is stretched to the full screen width and height,
	  							// ignoring its aspect ratio.
	  							bitmap = Bitmap.createScaledBitmap(bm, AndroidHelper.getEqumentWidth(activity), AndroidHelper.getEqumentHeight(activity), false);
	  						} else {
	  							return null;
	  						}
	  						// 判断是否需要减少次数
	  						if(Cache.LOGIN_START_PAGE_USEFUL_COUNT > 0) {
	  							Cache.LOGIN_START_PAGE_USEFUL_COUNT = Cache.LOGIN_START_PAGE_USEFUL_COUNT - 1;
	  							Map map = SharedPreferenceHelper.getParams(activity, "NMA_SETTING");
	  							map.put("LOGIN_START_PAGE_USEFUL_COUNT", Cache.LOGIN_START_PAGE_USEFUL_COUNT);
	  							SharedPreferenceHelper.saveParams(activity, "NMA_SETTING", map);
	  						}
	  					}else if(currentTime.compareTo(Cache.LOGIN_START_PAGE_END_TIME)>0){
	  						deFile.delete();
	  					}
	  				}

	  			} 
	  		}
	  	}
		if (bitmap!=null){
			bd = new BitmapDrawable(bitmap);
		}
		return bd;
	}  

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if(mGestureDetector!=null){
			// A horizontal move of more than 60 px is a page turn. A left swipe advances until the
			// last index. Reaching it, for example 1 to 2 with three pages, reveals the skip
			// button.
			if(e1.getX()-e2.getX()>60){//left
				if(mGuidePicCurrent != GUIDE_RES.length-1){
					mGuidePicCurrent = mGuidePicCurrent + 1;
					if(mGuidePicCurrent < GUIDE_RES.length-1){
						setGuide();
					}else{
						setGuide();
						skipImageButton.setVisibility(View.VISIBLE);
					}
				}
			}else if(e2.getX()-e1.getX()>60){//right
				// A right swipe steps back and hides the skip button again, so skipping is only
				// offered on the last page.
				if(mGuidePicCurrent != 0){
					mGuidePicCurrent = mGuidePicCurrent - 1;
					skipImageButton.setVisibility(View.GONE);
					setGuide();
				}
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches reach the detector only while the guide is active, and exceptions from it are
		// swallowed.
		try {
			if(mGestureDetector!=null){
				return mGestureDetector.onTouchEvent(event);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * The remaining callbacks are required by GestureDetector.OnGestureListener; only onFling does
	 * work here.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
