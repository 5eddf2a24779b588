/*
 * Shows long toasts one at a time by holding on to the last one shown.
 */
package com.evvodex.wkz.utils

import android.content.Context
import android.widget.Toast

object ToastUtils {
    private var toast: Toast? = null

    /**
     * The previous toast is cancelled so messages replace each other instead of queuing.
     */
    fun showToast(context: Context, msg: String) {
        toast?.cancel()
        // The application context keeps the held toast from holding on to an activity.
        toast = Toast.makeText(context.applicationContext, msg, Toast.LENGTH_LONG)
        toast?.show()
    }
}
