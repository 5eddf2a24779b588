/*
 * Provides static wrappers over android.util.Log at five levels, plus a plain System.out printer.
 * Each level has two forms: one takes the tag directly, and the other uses the simple name of the
 * object's runtime class, with an empty tag for null.
 */
package com.evvodex.wkz.weex.util;

import android.util.Log;

public class Logger {
    public static final boolean DEBUG = true;

    public static void i(String tagStr, String msg) {
        Log.i(tagStr, msg);
    }

    public static void d(String tagStr, String msg) {
        Log.d(tagStr, msg);
    }

    public static void w(String tagStr, String msg) {
        Log.w(tagStr, msg);
    }

    public static void e(String tagStr, String msg) {
        Log.e(tagStr, msg);
    }

    public static void v(String tagStr, String msg) {
        Log.v(tagStr, msg);
    }

    /**
     * Passing this from a MainActivity instance tags the line MainActivity; an anonymous class has
     * an empty simple name, so its tag is empty too.
     */
    public static void i(Object object, String msg) {
        Log.i(object == null ? "" : object.getClass().getSimpleName(), msg);
    }

    public static void d(Object object, String msg) {
        Log.d(object == null ? "" : object.getClass().getSimpleName(), msg);
    }

    public static void w(Object object, String msg) {
        Log.w(object == null ? "" : object.getClass().getSimpleName(), msg);
    }

    public static void e(Object object, String msg) {
        Log.e(object == null ? "" : object.getClass().getSimpleName(), msg);
    }

    public static void v(Object object, String msg) {
        Log.v(object == null ? "" : object.getClass().getSimpleName(), msg);
    }

    public static void out(String msg) {
        System.out.println(msg);
    }
}
