// Stand-in for the Weex SDK's WXDomUtils: a component's content box size (its host view less padding).
package com.taobao.weex.utils;

import android.view.View;

import com.taobao.weex.ui.component.WXComponent;

@SuppressWarnings("rawtypes")
public class WXDomUtils {
    public static float getContentWidth(WXComponent component) {
        View view = component.getHostView();
        // Weex instead takes the layout width less padding and border.
        return view == null ? 0 : Math.max(0, view.getWidth() - view.getPaddingLeft() - view.getPaddingRight());
    }

    public static float getContentHeight(WXComponent component) {
        View view = component.getHostView();
        return view == null ? 0 : Math.max(0, view.getHeight() - view.getPaddingTop() - view.getPaddingBottom());
    }
}
