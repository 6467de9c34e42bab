/*
 * Builds the "mine" tab: on creation it fills the header with the organisation name and logo, then
 * shows the cached user's name, signature, department and avatar, and makes this activity the
 * click listener of every menu row. The info and news rows are started through the parent activity
 * with request codes 1001 and 1002, and their answers come back through onTabActivityResult, which
 * updates the signature or avatar or clears the news badge. Unread state lives in Cache.NEWS_COUNT
 * and in two static badge buttons that other classes also touch. A "com.bribetor.REFRESH_NEW_VIEW"
 * broadcast, registered in initLayout, re-reads that count through refreshUnreadView.
 */
package com.bribetor.androidnma.activitypl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.mine.AttachManageActivity;
import com.bribetor.androidnma.activitypl.mine.ChangePasswordActivity;
import com.bribetor.androidnma.activitypl.mine.CloudBackupActivity;
import com.bribetor.androidnma.activitypl.mine.FeedbackActivity;
import com.bribetor.androidnma.activitypl.mine.MineDoingActivity;
import com.bribetor.androidnma.activitypl.mine.MineNewsActivity;
import com.bribetor.androidnma.activitypl.mine.PersonInfoActivity;
import com.bribetor.androidnma.activitypl.mine.SettingActivity;
import com.bribetor.components.AlertDialog;
import com.bribetor.util.AsyncImageLoader;
import com.bribetor.util.AsyncImageLoader.ImageCallback;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.FileHelper;
import com.bribetor.util.SharedPreferenceHelper;
import com.bribetor.util.TimeHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MineActivity extends BaseActivity implements OnClickListener,OnTabActivityResultListener {

	/**
	 * Static so other classes can reach the news badge without holding this activity; initLayout
	 * reassigns it, so it points at the view of the latest instance to run that method.
	 */
	public static ImageButton mMineNewsMsgIB;
	public static ImageButton mMineDoingMsgIB;
	private TextView mTopTitleTV;
	private ImageView mOrgLogoIV;


	private LinearLayout mMineInforLL,mMineNewsLL,mCloudBackUpLL,mFeedBackLL,mSettingLL,mServiceOnlineLL,mActivityLL,mDownLoadCenterLL;
	private LinearLayout mChangePwdLL;
	private LinearLayout mSwitchUser;

	/**
	 * fileBasePath and fileName together give the local avatar path, built in initLayout and read
	 * again when the info screen reports a new icon.
	 */
	private String fileBasePath;
	private String fileName;
	
	private ImageView mUserIconIV;
	private TextView mUserNameTV;
	private TextView mUserSignTV;
	private TextView mUserDeptTV;

	/**
	 * Kept in a field so the same instance is registered; it redraws the news badge only for the
	 * refresh action, which is also the only action it is registered for.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.bribetor.REFRESH_NEW_VIEW"))
				refreshUnreadView();
		}
	};
	
	/**
	 * requestWindowFeature has to run before setContentView, or the platform throws; header setup
	 * then comes before initLayout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mine);
		// The inherited activity field is the Context used below for intents, the dialog and
		// finish.
		activity = this;
		
		mTopTitleTV = (TextView)findViewById(R.id.top_title);
		mTopTitleTV.setText(Cache.ORG_DISPLAY_NAME);
		mOrgLogoIV = (ImageView)findViewById(R.id.org_logo_iv);
		// The tag records which image this view should show; the callback applies a late-loaded
		// drawable only while the tag still names the default logo.
		mOrgLogoIV.setTag(Cache.ORG_DEFAULT_LOGO);
		Drawable drawable = AsyncImageLoader.getInstance().loadLocalDrawable(Cache.ORG_DEFAULT_LOGO, mOrgLogoIV, new ImageCallback(){
			@Override
			public void imageLoaded(Drawable imageDrawable, View imageView, String imageUrl) {
				if(imageDrawable != null  && imageView != null){
					if(mOrgLogoIV.getTag().equals(Cache.ORG_DEFAULT_LOGO))
						((ImageView)imageView).setImageDrawable(imageDrawable);
				}
			}
		},true);
		// A drawable returned directly by the loader is applied now; otherwise the callback
		// applies whatever arrives later.
		if(drawable != null){
			mOrgLogoIV.setImageDrawable(drawable);
		}

		initLayout();
		
	}
	
	/**
	 * Registers the refresh receiver before binding views, then fills the badge, user text and
	 * avatar from Cache and attaches the row listeners.
	 */
	private void initLayout(){
		this.registerBoradcastReceiver();

		mainTopOptBtn = (Button) findViewById(R.id.top_opt_bt);
		Button mainTopSearchBtn = (Button) findViewById(R.id.top_search_bt);
		mainTopOptBtn.setVisibility(View.GONE);
		mainTopSearchBtn.setVisibility(View.GONE);
		
		mMineInforLL = (LinearLayout)findViewById(R.id.mine_user_infor_ll);
		mMineNewsLL = (LinearLayout)findViewById(R.id.mine_news_ll);
		mCloudBackUpLL = (LinearLayout)findViewById(R.id.mine_cloud_backup_ll);
		mFeedBackLL = (LinearLayout)findViewById(R.id.mine_feedback_ll);
		mDownLoadCenterLL = (LinearLayout)findViewById(R.id.mine_download_center_ll);
		mSettingLL = (LinearLayout)findViewById(R.id.mine_setting_ll);
		mChangePwdLL = (LinearLayout)findViewById(R.id.mine_change_password_ll);
		mSwitchUser = (LinearLayout)findViewById(R.id.mine_switch_user_ll);
		mActivityLL = (LinearLayout) findViewById(R.id.mine_activity_ll);
		
		mUserIconIV = (ImageView)findViewById(R.id.mine_user_icon_iv);
		mUserNameTV = (TextView)findViewById(R.id.mine_user_name_tv);
		mUserSignTV = (TextView)findViewById(R.id.mine_user_sign_tv);
		mUserDeptTV = (TextView)findViewById(R.id.mine_user_dept_tv);

		mMineNewsMsgIB = (ImageButton) findViewById(R.id.mine_news_message_ib);
		mMineDoingMsgIB = (ImageButton) findViewById(R.id.mine_activity_message_ib);
		
		// Raw 0 and 4 are View.VISIBLE and View.INVISIBLE: the badge shows only when NEWS_COUNT is
		// exactly 1, and INVISIBLE keeps its space in the layout.
		if(Cache.NEWS_COUNT==1)
			mMineNewsMsgIB.setVisibility(0);
		else
			mMineNewsMsgIB.setVisibility(4);
		
		if(getVerCode().equals("_GD")||getVerCode().equals("_JT"))
		{
			mActivityLL.setVisibility(View.VISIBLE);
			mActivityLL.setVisibility(View.GONE);
		}
		else
			mActivityLL.setVisibility(View.GONE);
		
		mUserNameTV.setText(Cache.USER_NAME);
		mUserSignTV.setText(Cache.SIGNATURE);
		mUserDeptTV.setText(Cache.DEPTS);
		
		fileBasePath = FileHelper.HEADER_PATH;
		// The avatar file is named after the session id, e.g. SID "u42" gives "u42.png" under
		// HEADER_PATH.
		fileName = Cache.SID + ".png";
		
		//创建头像目录
		File destDir = new File(fileBasePath);
		// mkdirs also creates missing parent folders; its boolean result is not checked.
		if (!destDir.exists()) {
			destDir.mkdirs();
		}

		//本地如果有头像，则直接载入本地头像
		File deFile = new File(fileBasePath + fileName);
		// A local file takes priority over the server copy; with neither a file nor a download
		// address the view keeps its layout background.
		if(deFile.exists()){
			Drawable d = Drawable.createFromStream(FileHelper.loadFileNew(fileBasePath + fileName), "src");
			mUserIconIV.setBackgroundDrawable(d);
		//本地没头像，则取服务器头像
		}else if(!TextUtils.isEmpty(Cache.PHOTO_DOWNLOAD_ADDRESS)){
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
			asyncImageLoader.loadDrawableLocaleFile(Cache.PHOTO_DOWNLOAD_ADDRESS, mUserIconIV, false, new ImageCallback() {
				@Override
				public void imageLoaded(Drawable imageDrawable, View imageView, String imageUrl) {
					// A failed download falls back to the bundled default person icon instead of
					// leaving the view blank.
					if(imageDrawable != null){
						imageView.setBackgroundDrawable(imageDrawable);
					}else{
						imageView.setBackgroundResource(R.drawable.mine_person_infor_icon);
					}
				}
			},3);
		}
		
		mMineInforLL.setOnClickListener(this);
		mMineNewsLL.setOnClickListener(this);
		mCloudBackUpLL.setOnClickListener(this);
		mFeedBackLL.setOnClickListener(this);
		mDownLoadCenterLL.setOnClickListener(this);
		mSettingLL.setOnClickListener(this);
		mChangePwdLL.setOnClickListener(this);
		mSwitchUser.setOnClickListener(this);
		mActivityLL.setOnClickListener(this);

	}
	
	/**
	 * Each row builds a fresh Intent in the inherited intent field. The info and news rows start
	 * through getParent() with codes 1001 and 1002, the codes handled in onTabActivityResult; the
	 * other rows start without asking for a result.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.mine_user_infor_ll:
			this.intent = new Intent();
			this.intent.setClass(activity, PersonInfoActivity.class);
			this.startActivityForResult(intent);
			this.getParent().startActivityForResult(this.intent, 1001);
			break;
		case R.id.mine_news_ll:
			this.intent = new Intent();
			this.intent.setClass(activity, MineNewsActivity.class);
			this.getParent().startActivityForResult(this.intent, 1002);
			break;
		case R.id.mine_cloud_backup_ll:
			this.intent = new Intent();
			this.intent.setClass(activity, CloudBackupActivity.class);
			this.startActivity(this.intent);
			break;
		case R.id.mine_feedback_ll:
			this.intent = new Intent();
			this.intent.setClass(activity, FeedbackActivity.class);
			this.startActivity(this.intent);
			break;
		case R.id.mine_download_center_ll:
			this.intent = new Intent();
			this.intent.setClass(activity, AttachManageActivity.class);
			this.startActivity(this.intent);
			break;
		case R.id.mine_setting_ll:
			this.intent = new Intent();
			this.intent.setClass(activity, SettingActivity.class);
			this.startActivity(this.intent);
			break;
		case R.id.mine_change_password_ll:
			this.intent = new Intent();
			this.intent.setClass(activity, ChangePasswordActivity.class);
			this.startActivity(intent);
			break;
		case R.id.mine_switch_user_ll:
			switchUser();
			break;
		default:
			break;
		}
	}
	
	private void startActivityForResult(Intent intent) {
		
	}

	/**
	 * Nothing changes until the left button confirms; the right button only closes the dialog.
	 */
	private void switchUser() {
		final AlertDialog dialog = new AlertDialog(activity);
		dialog.setTitle("提示").setMsg("您确定要切换用户吗？")
		.setLeftBtnText("确定")
		.setRightBtnText("取消")
		.setLeftBtnListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A failed delete of the handwritten-sign folder is only logged, so switching
				// still goes ahead.
				try {
					File signDirDelete = new File(FileHelper.SIGN_PATH);
					if (signDirDelete.exists()) {
						FileHelper.deleteDir(signDirDelete);
					}
				} catch (Exception e) {
					Log.i("com.bribetor.androidnma.activitypl", "手写签批文件夹删除失败");
				}
				// User data is cleared before LoginActivity starts with the extra ifSwitch set to
				// true, and this activity is finished.
				clearUserCache();
				intent = new Intent(activity, LoginActivity.class);
				intent.putExtra("ifSwitch", true);
				startActivity(intent);
				activity.finish();
				dialog.dismiss();
			}
		})
		.setRightBtnListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		}); 
	}

	/**
	 * Starts MineDoingActivity through the parent with code 1003, whose result hides the doing
	 * badge.
	 */
	@SuppressWarnings("unused")
	private void gotoActivity(){
		this.intent = new Intent();
		this.intent.setClass(this, MineDoingActivity.class);
		this.getParent().startActivityForResult(this.intent,1003);
	}

	/**
	 * Only RESULT_OK results are handled; any other result code leaves the screen untouched.
	 */
	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1001:
				if(data != null){
					// The extras carry flags for what changed: the new signature text comes from
					// "user_sign", and a new icon is reread from the same local avatar path used
					// at startup.
					Bundle b = data.getExtras();
					boolean isSignModify = b.getBoolean("mIsSignModify");
					boolean isIconModify =b.getBoolean("mIsIconModify");
					if(isSignModify){
						String mSign = b.getString("user_sign");  
						mUserSignTV.setText(mSign);
					}
					if(isIconModify){
						Drawable d = Drawable.createFromStream(FileHelper.loadFileNew(fileBasePath+ fileName), "src");
						mUserIconIV.setBackgroundDrawable(d);
					}
				}
				break;
			case 1002:
				// 0 is View.VISIBLE; the main screen's badge is hidden together with this one.
				if(mMineNewsMsgIB.getVisibility()==0)
				{
					mMineNewsMsgIB.setVisibility(View.INVISIBLE);
					MainActivity.mMainMineMsgIB.setVisibility(View.INVISIBLE);
				}
				// Reading news resets the count and records the current time in Cache and in the
				// "NMA_SETTING" preferences under NEWS_LAST_REFRESH_TIME, so the time is kept
				// after the process ends.
				Cache.NEWS_COUNT=0;
				
				String currentTime=TimeHelper.getCurrentTime();
				Cache.NEWS_LAST_REFRESH_TIME = currentTime;
			    Map<String,String> map=new HashMap<String,String>();
				map.put(Constants.NEWS_LAST_REFRESH_TIME,currentTime);
				SharedPreferenceHelper.saveParams(activity, "NMA_SETTING", map);
				break;
			case 1003:	
				
				// Only the badges change here; no counter is reset.
				if(mMineDoingMsgIB.getVisibility()==0)
				{
					mMineDoingMsgIB.setVisibility(View.INVISIBLE);
					MainActivity.mMainMineMsgIB.setVisibility(View.INVISIBLE);
				}
				
				break;

			}
		}

	}
	/**
	 * Called from the broadcast receiver; re-finds the badge if the static field is null, then
	 * applies the same rule as initLayout, visible only when NEWS_COUNT equals 1.
	 */
	public void refreshUnreadView() {
		if (mMineNewsMsgIB == null) {
			mMineNewsMsgIB = (ImageButton) this.findViewById(R.id.mine_news_message_ib);
		}
		if (Cache.NEWS_COUNT==1) {
			mMineNewsMsgIB.setVisibility(View.VISIBLE);
			mMineNewsMsgIB.invalidate();
		} else {
			mMineNewsMsgIB.setVisibility(View.INVISIBLE);
			mMineNewsMsgIB.invalidate();
		}
	}


	/**
	 * Called from initLayout, once per run of that method.
	 */
	public void registerBoradcastReceiver(){
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.bribetor.REFRESH_NEW_VIEW");
		//注册广播        
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
}
