// Stand-in for zhusx core LogUtil: error logging with a debug switch.
package com.zhusx.core.debug;

import android.util.Log;

public class LogUtil {
    public static boolean DEBUG = false;

    public static void e(String msg) {
        Log.e("LogUtil", String.valueOf(msg));
    }
}
