/*
 * Stand-in for the XinGe push SDK's push service, which receives a message from the push server and hands it to
 * the app as a broadcast to the receiver it declares for the SDK's PUSH_MESSAGE action (an XGPushBaseReceiver,
 * which passes it to onTextMessage). There is no push server here: deliver is called by whoever stands for it.
 * As the system does for a receiver the manifest declares, each delivery goes to a new instance of it.
 */
package com.tencent.android.tpush.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public final class XGPushService {

    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";

    private XGPushService() {
    }

    /** Delivers a pass-through message (title, content and the custom-content JSON string) to the app's receiver. */
    public static void deliver(Context context, String title, String content, String customContent) {
        Intent intent = new Intent(ACTION_PUSH_MESSAGE).setPackage(context.getPackageName());
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("custom_content", customContent);
        for (ResolveInfo r : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(context, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
