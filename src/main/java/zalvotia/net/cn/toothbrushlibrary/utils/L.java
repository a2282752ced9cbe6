/*
 * Thin static wrappers that pass the tag and message straight to android.util.Log at error and
 * info level.
 */
package zalvotia.net.cn.toothbrushlibrary.utils;

import android.util.Log;

/**
 * Log shortcuts used across the SDK.
 */
public class L {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
