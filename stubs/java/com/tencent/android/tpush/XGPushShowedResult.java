/*
 * Stand-in for the XinGe push SDK's XGPushShowedResult: a notification the SDK has shown, with
 * its custom-content JSON string. The stand-in receiver never shows notifications, so nothing
 * here makes one.
 */
package com.tencent.android.tpush;

public class XGPushShowedResult {

    private final String customContent;

    XGPushShowedResult(String customContent) {
        this.customContent = customContent;
    }

    public String getCustomContent() {
        return customContent;
    }
}
