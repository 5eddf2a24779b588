/*
 * Ties GSY playback to this list's window attachment: detaching pauses and releases the manager's
 * players, and reattaching resumes.
 */
package com.evvodex.wkz.widget

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

import com.shuyu.gsyvideoplayer.GSYVideoManager

class VideoRecyclerView:RecyclerView {

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        GSYVideoManager.onPause()
        // Releasing as well as pausing frees the players when the list leaves the window.
        GSYVideoManager.releaseAllVideos()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        GSYVideoManager.onResume()
    }
}
