/*
 * Shows picked video files as cells, each with a thumbnail and a duration label. Every bind()
 * resizes its cell to a third of the display width. It then loads the thumbnail from the file's
 * DATA through GlideUtils, falling back to a gray default image, and formats DURATION with an
 * mm:ss pattern.
 */
package com.evvodex.wkz.ui.adapter

import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.evvodex.wkz.R
import com.evvodex.wkz.utils.DateUtils
import com.evvodex.wkz.utils.GlideUtils
import com.evvodex.wkz.weex.medialoader.bean.MediaFile

import java.text.SimpleDateFormat

class ShortVideoSelectedAdapter(
    override val context: Context,
    override val click: ((MediaFile) -> Unit)?
) :
    BaseAdapter<MediaFile>(context, click) {

    /**
     * Because the value is lazy, it is read once, on the first bind, and is not recomputed after a
     * later display change.
     */
    private val width: Int by lazy {
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.width
    }

    /**
     * On a 1080-pixel-wide display, width / 3 makes each cell 360 pixels tall. The layout params
     * are replaced on every bind, so recycled views always get this size.
     */
    override fun bind(bean: MediaFile, position: Int, item: View) {
        // Square-ish cells: three items per screen width
        item.layoutParams = ConstraintLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, width / 3
        )

        GlideUtils.loadNormalImage(
            item.context,
            bean.DATA,
            R.mipmap.ic_default_video_gray,
            item.findViewById<ImageView>(R.id.videoIv)
        )

        // The mm:ss pattern has no hour field, so only minutes and seconds appear.
        item.findViewById<TextView>(R.id.durationTv).text =
            DateUtils.getTimeCustom(bean.DURATION, SimpleDateFormat("mm:ss"))
    }

    override fun getLayoutId(): Int {
        return R.layout.item_short_video
    }
}
