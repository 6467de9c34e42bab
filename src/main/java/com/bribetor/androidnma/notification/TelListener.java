/*
 * Shows a floating caller card over other apps when an incoming number matches a record in the
 * local contact database. The card is removed when the call goes idle or off-hook, or after
 * fifteen seconds. One instance from getInstance opens the database and prepares the window layout
 * params once. onCallStateChanged adds or removes the CallingTipView, and the handler does the
 * timed removal. The view field is non-null only while a card is on screen.
 */
package com.bribetor.androidnma.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import com.bribetor.androidnma.activitypl.NmaApplication;
import com.bribetor.androidnma.db.ContactDbHelper;
import com.bribetor.components.CallingTipView;
import com.bribetor.util.Constants;

import java.util.Map;

/**
 * 电话监听<br/>
 * 该监听为单例模式
 *
 */
@SuppressWarnings("deprecation")
public class TelListener extends PhoneStateListener{
	
	private static TelListener telListener;
	private WindowManager winManager;
	private CallingTipView view;
	private WindowManager.LayoutParams params;
	private Context mContext;
	private ContactDbHelper dbHelper;
	
	/**
	 * 构造方法
	 * @param context
	 */
	public TelListener(Context context){
		this.mContext = context;
		init();
	}
	
	/**
	 * 获取TelListener的实例
	 * @param context
	 * @return telListener 返回TelListener的本地实例
	 */
	public static TelListener getInstance(Context context){
		if(telListener == null){
			telListener = new TelListener(context);
		}
		return telListener;
	}
	
	/**
	 * 初始化
	 */
	private void init(){
		if(dbHelper == null){
			dbHelper = new ContactDbHelper(mContext);
			if(!dbHelper.bIfDBOpen()){//避免重复打开
				dbHelper.open();
			}
		}
		if(winManager == null){
			winManager = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		}
		if(params == null){
			params = ((NmaApplication)mContext.getApplicationContext()).getWindowParams();
			// The layout values are set once, on the first init. Later calls reuse the same params
			// object.
			// Apps may not use 2002 (TYPE_PHONE) from Android 8.0 on; the overlay type stands in there.
			params.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : 2002;
			params.format = 1;
			params.flags = 40;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.alpha = 80;
			params.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
			// With TOP gravity, y is an offset from the top, so half the screen height puts the
			// card's top edge at mid-screen; winManager is assigned above, which getEqumentHeight
			// needs.
			params.y = getEqumentHeight()/2;//设置Y的初始值为屏幕中间
		}
	}
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
	        switch (state) {
	        //电话空闲
			case TelephonyManager.CALL_STATE_IDLE :
			// Idle and off-hook share this branch: the clear broadcast is sent every time, but the
			// view is removed only if one is showing, and it is reset so the next ring can show a
			// card.
			case TelephonyManager.CALL_STATE_OFFHOOK :
				try{
					mContext.sendBroadcast(new Intent("com.bribetor.nma.action.CLEAR_LISTENER"));
					if(winManager != null && view != null){
						winManager.removeView(view);
						view = null;
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING :
			try{
					// view == null stops a repeated ringing callback from adding a second card
					// while one is shown.
					if(!TextUtils.isEmpty(incomingNumber) && view == null){
						//获取到本地通讯录数据库中对应人员信息
						Map user = dbHelper.getUnitDeptStaff(incomingNumber);
						//当无法获取用户信息时不弹出
						if(user==null || user.isEmpty()){
							return;
						}
						Log.d("nma_log",user+".........来电");
						//如果没有设置来电提醒，则默认来电提醒
						if(getInitParams().get(Constants.SCREEN_POPUP) == null){
							view = new CallingTipView(mContext,user);
							winManager.addView(view, params);
							// Removes the card if the call stays ringing for 15 seconds; if it is
							// already gone, the handler's null check leaves only the broadcast.
							handler.sendEmptyMessageDelayed(-1, 15*1000);//15秒后清除
						}else if(!TextUtils.isEmpty((CharSequence) getInitParams().get(Constants.SCREEN_POPUP)) && getInitParams().get(Constants.SCREEN_POPUP).equals("1")){
							view = new CallingTipView(mContext,user);
							winManager.addView(view, params);
							handler.sendEmptyMessageDelayed(-1, 15*1000);//15秒后清除
						}
					}else{
						Log.d("nma_log", "无法获取来电号码");
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				break;
	        }
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the listener, so
	 * removal runs there.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
				if(msg.what == -1){
					mContext.sendBroadcast(new Intent("com.bribetor.nma.action.CLEAR_LISTENER"));
					if(winManager != null && view != null){
						winManager.removeView(view);
						view = null;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 获取设备屏幕的高度
	 * @return
	 */
	private int getEqumentHeight(){
		DisplayMetrics dm = new DisplayMetrics();
		Display display = winManager.getDefaultDisplay();
		display.getMetrics(dm);
		int height = dm.heightPixels;
		return height;
	}
	
	/**
	 * 获取设置信息
	 * @return settings Map的键值对数据
	 */
	protected Map getInitParams(){
		// Settings are read again on each call, so the latest popup choice applies.
		SharedPreferences settings = mContext.getSharedPreferences("NMA_SETTING", Context.MODE_PRIVATE);
		return settings.getAll();
	}
}
