/*
 * Stand-in for the XinGe push SDK's XGPushRegisterResult: the outcome of a device registration.
 * The app reads nothing from it, so it carries nothing.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
