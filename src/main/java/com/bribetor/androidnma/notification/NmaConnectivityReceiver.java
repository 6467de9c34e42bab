/*
 * Relays connectivity changes inside the app by checking the active network. When a connected
 * network is found and the app or the login screen is running, it sends the app's own
 * network-connected broadcast. When there is no active network and the app is running, it shows a
 * custom toast and sends the network-unavailable broadcast. The toast uses the common_toast
 * layout, with a background picked by toast type.
 */
package com.bribetor.androidnma.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.androidnma.activitypl.LoginActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Constants;
import com.bribetor.util.LogUtils;

/**
 * 
 * @className NmaConnectivityReceiver
 * @description 网络状态监听
 */
public class NmaConnectivityReceiver extends BroadcastReceiver {
	private static final String LOGTAG = LogUtils
			.makeLogTag(NmaConnectivityReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// A null active network is treated as disconnected; a network that exists but is not
		// connected sends nothing.
		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			}
			if (info.isConnected()) {
				Log.i(LOGTAG, "Network connected");
				Intent i = null;
				// The login screen's static flag also allows this broadcast, while the
				// disconnected branch checks isAppRunning alone.
				if (AndroidHelper.isAppRunning(context) || LoginActivity.mIfRunning) {
					i = new Intent("com.bribetor.nma.action.NETWORK_CONNECTED");
					context.sendBroadcast(i);
				}
			}
		} else {
			Log.e(LOGTAG, "Network unavailable");
			if (AndroidHelper.isAppRunning(context)) {
				showToast(context, "网络连接已断开", Constants.TOAST_TYPE.ALERT,Toast.LENGTH_SHORT);
				Intent i=new Intent("com.bribetor.nma.action.NETWORK_UNAVAILABLE");
				context.sendBroadcast(i);
			}
		}
	}
	
	/**
	 * 
	 * @description 客户端自定义Toast
	 * @param mContext
	 * @param msg
	 * @param toastType
	 * @param lastTime
	 */
	public void showToast(Context mContext,String msg,Constants.TOAST_TYPE toastType,int lastTime){
		// Both handled types map to the same drawable here.
		int resId=-1;
		if(toastType==Constants.TOAST_TYPE.ALERT){
			resId=R.drawable.common_blue_btn_normal;
		}else if(toastType==Constants.TOAST_TYPE.INFO){
			resId=R.drawable.common_blue_btn_normal;
		}
		// The view is inflated with no parent and replaces the toast's default view; lastTime goes
		// straight to setDuration, so callers pass Toast.LENGTH_SHORT or LENGTH_LONG.
		View v = View.inflate(mContext , R.layout.common_toast, null);
		// 自定义的Toast
		Toast mToast = new Toast(mContext );
		mToast.setView(v);
		// 背景图片
		LinearLayout toast_ll = (LinearLayout) v.findViewById(R.id.common_toast_ll);
		toast_ll.setBackgroundResource(resId);
		TextView tip_tv = (TextView) v.findViewById(R.id.common_toast_tv);
		tip_tv.setText(msg);
		mToast.setDuration(lastTime);
		mToast.show();
	}
}
