/*
 * Registers the device with the push service under the given account, passing the application
 * context.
 */
package com.bribetor.util;

import android.content.Context;

import com.tencent.android.tpush.XGPushManager;

/**
 * 信鸽推送: 以用户账号 (SID) 注册本机, 服务器按账号推送消息
 */
public class XinGeHelper {

	public static void registerPushBindAccount(Context context, String account) {
		XGPushManager.registerPush(context.getApplicationContext(), account);
	}
}
