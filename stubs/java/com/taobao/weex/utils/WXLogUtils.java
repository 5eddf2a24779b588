// Stand-in for the Weex SDK's WXLogUtils: debug logging to logcat.
package com.taobao.weex.utils;

import android.util.Log;

public class WXLogUtils {
    public static void d(String msg) {
        Log.d("weex", msg);
    }
}
