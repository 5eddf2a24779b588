/*
 * Runs the marquee for as long as the view is shown. TextView only scrolls a marquee while it is
 * focused or selected, so isFocused always answers true. The init block sets the single-line
 * marquee mode that every constructor needs.
 */
package com.evvodex.wkz.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * A one-line text view whose text scrolls (marquee) without needing focus.
 */
class ScrollingTextView : AppCompatTextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        setSingleLine(true)
        ellipsize = TextUtils.TruncateAt.MARQUEE
        // -1 repeats forever; the text only scrolls when it is wider than the view.
        marqueeRepeatLimit = -1
    }

    override fun isFocused(): Boolean = true
}
