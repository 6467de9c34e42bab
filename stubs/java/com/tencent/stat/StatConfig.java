/*
 * Stand-in for the Tencent MTA stat SDK's StatConfig: the SDK's settings. Nothing is reported
 * from here; each setting is only kept.
 */
package com.tencent.stat;

import android.content.Context;

public class StatConfig {

    private static boolean debugEnable;
    private static boolean nativeCrashReport;
    private static StatReportStrategy sendStrategy;
    private static int sendPeriodMinutes;
    private static int maxSendRetryCount;

    private StatConfig() {
    }

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }

    public static void initNativeCrashReport(Context context, String tombstonesDir) {
        nativeCrashReport = true;
    }

    public static void setStatSendStrategy(StatReportStrategy strategy) {
        sendStrategy = strategy;
    }

    public static void setSendPeriodMinutes(int minutes) {
        sendPeriodMinutes = minutes;
    }

    public static void setMaxSendRetryCount(int count) {
        maxSendRetryCount = count;
    }
}
