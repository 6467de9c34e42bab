/*
 * Stand-in for the Yixin share SDK's StringUtil, whose blank test the app borrows: a string is
 * blank when it is null, empty or only whitespace.
 */
package im.yixin.sdk.util;

public class StringUtil {

    private StringUtil() {
    }

    public static boolean isNotBlank(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
