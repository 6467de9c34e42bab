/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent: nothing is reported from here; the debug
 * switch is only kept.
 */
package com.umeng.analytics;

public class MobclickAgent {

    private static boolean debugMode;

    private MobclickAgent() {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }
}
