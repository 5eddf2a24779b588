// Stand-in for the Weex SDK's BorderDrawable: a transparent view background carrying one corner
// radius, which it reports for each corner.
package com.taobao.weex.ui.view.border;

import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;

import java.util.Arrays;

public class BorderDrawable extends ColorDrawable {
    private final float radius;

    public BorderDrawable(float radius) {
        this.radius = radius;
    }

    /** Eight values, an x and a y radius per corner. */
    public float[] getBorderRadius(RectF borderBox) {
        // Ignores borderBox, which Weex uses to fit each corner's radius.
        float[] radii = new float[8];
        Arrays.fill(radii, radius);
        return radii;
    }
}
