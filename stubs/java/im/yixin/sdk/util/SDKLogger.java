/*
 * Stand-in for the Yixin share SDK's SDKLogger: the SDK's log switch, only kept here.
 */
package im.yixin.sdk.util;

public class SDKLogger {

    private static boolean openInfoLogger;

    private SDKLogger() {
    }

    public static void setOpenInfoLogger(boolean open) {
        openInfoLogger = open;
    }
}
