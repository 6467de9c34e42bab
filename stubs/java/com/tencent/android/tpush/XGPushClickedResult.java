/*
 * Stand-in for the XinGe push SDK's XGPushClickedResult: a click on a notification of the SDK.
 * The app reads nothing from it, so it carries nothing.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {
}
