// Stand-in for Tencent MTA's StatService: sends no statistics anywhere. It logs page begin and end
// with android.util.Log and keeps them, in order, as "begin:<page>" / "end:<page>" in PAGES for
// tests to read.
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatService {
    private static final String TAG = "StatService";

    public static final List<String> PAGES = Collections.synchronizedList(new ArrayList<String>());

    public static void startStatService(Context context, String appKey, String sdkVersion) throws MtaSDkException {
        // Starts nothing and never throws, while MTA's startStatService starts its reporting and
        // throws when that fails.
        Log.d(TAG, "start " + appKey + " " + sdkVersion);
    }

    public static void trackBeginPage(Context context, String page) {
        Log.d(TAG, "begin " + page);
        PAGES.add("begin:" + page);
    }

    public static void trackEndPage(Context context, String page) {
        Log.d(TAG, "end " + page);
        PAGES.add("end:" + page);
    }
}
