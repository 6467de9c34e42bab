/*
 * Stand-in for the XinGe push SDK's XGPushManager: registering this device with the push service under an
 * account, so that messages sent to that account reach it. There is no push service here; the account is only
 * kept. Messages are handed to the app by com.tencent.android.tpush.service.XGPushService.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {

    private static String account;

    private XGPushManager() {
    }

    public static void registerPush(Context context, String account) {
        XGPushManager.account = account;
    }
}
