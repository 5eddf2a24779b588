/*
 * Shows a loading indicator that cannot be cancelled, over a transparent window, with an optional
 * tint; the indicator animates in on show and out on dismiss.
 */
package com.evvodex.wkz.weex.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater

import com.evvodex.wkz.R
import com.wang.avi.AVLoadingIndicatorView

class LoadingDialog(context: Context, val color: Int = Color.WHITE) : Dialog(context, R.style.LoadingDialog) {

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)
        // White counts as the default, so only other colors retint the indicator and white keeps
        // the layout's own color.
        if (color != Color.WHITE) {
            val avi: AVLoadingIndicatorView = view.findViewById(R.id.avi)
            avi.setIndicatorColor(color)
        }
        setContentView(view)
        setCancelable(false)
        val window = window
        if (null != window)
        window.setBackgroundDrawableResource(android.R.color.transparent)
        // Back finishes the host Activity when the context is one; returning false passes the key
        // on to the dialog, which setCancelable(false) keeps from cancelling.
        setOnKeyListener { _, keyCode, event ->
            if (event.keyCode == KeyEvent.KEYCODE_BACK && context is Activity) context.finish()
            false
        }
    }

    override fun show() {
        super.show()
        (findViewById(R.id.avi) as AVLoadingIndicatorView).smoothToShow()
    }

    /**
     * Starts the hide animation, but super.dismiss follows at once without waiting for it.
     */
    override fun dismiss() {
        (findViewById(R.id.avi) as AVLoadingIndicatorView).smoothToHide()
        super.dismiss()
    }
}
