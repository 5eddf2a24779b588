/*
 * Registers the notification channel that "push" notifications are posted to on Android 8 and
 * later.
 */
package com.evvodex.wkz.widget

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import com.evvodex.wkz.R

object NotificationChannelCustom {
    /**
     * Creates the "push" notification channel, named after the app, on Android 8 and later.
     */
    fun registerChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel that already exists is allowed: "push" keeps its importance and
            // settings, and only its name is updated.
            val channel = NotificationChannel("push", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            manager.createNotificationChannel(channel)
        }
    }
}
