/*
 * Reads the screen size in pixels from the context's resource display metrics, so width and height
 * swap when the orientation changes.
 */
package com.evvodex.wkz.weex.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

    /**
     * {width, height} of the screen in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
