/*
 * Sets how an activity's status bar looks: one call makes the bar transparent with the layout
 * reaching under it, the other picks dark or light icons, and the two can be combined on the same
 * activity.
 */
package com.evvodex.wkz.utils

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager

import androidx.core.view.WindowCompat

/**
 * Status bar look. Java callers use Eyes.INSTANCE.
 */
object Eyes {
    /**
     * Transparent status bar with the content drawn under it.
     */
    fun transparencyBar(activity: Activity) {
        val window = activity.window
        // A translucent flag would lay its own scrim over the bar and stop statusBarColor from
        // applying, so it is cleared and the window is told to draw the bar background itself.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // ORs the layout flags onto the current visibility, so bits already set there are kept.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
    }

    /**
     * dark = true gives dark status bar icons and text (for a light background).
     */
    fun setLightStatusBar(activity: Activity, dark: Boolean) {
        val window = activity.window
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = dark
    }
}
