/*
 * Looks up the status bar height from the platform's own dimension resource, found by name.
 */
package com.evvodex.wkz.utils

import android.content.Context

/**
 * Java callers use StatusBarUtils.INSTANCE.
 */
object StatusBarUtils {
    /**
     * The status bar height in px, or 0 when the system gives none.
     */
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 for an unknown resource name, which is why only a positive id is
        // read.
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
