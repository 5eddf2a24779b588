/*
 * Subclasses the library's SlidingUpPanelLayout without changes, passing each constructor straight
 * through.
 */
package com.evvodex.wkz.weex.medialoader.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The sliding panel of the umano library under this package's name; PanelState and
 * PanelSlideListener are the library's nested types, reached through this name.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    /**
     * The constructor used when a layout file names this class and it is inflated from XML.
     */
    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
