/*
 * Stand-in for the XinGe (Tencent) push SDK's XGPushConfig: the SDK's settings. There is no push
 * service here; the debug switch is only kept.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

    private static boolean debug;

    private XGPushConfig() {
    }

    public static void enableDebug(Context context, boolean enable) {
        debug = enable;
    }
}
