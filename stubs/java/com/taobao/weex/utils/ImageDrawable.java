// Stand-in for the Weex SDK's ImageDrawable: a bitmap drawable with per-corner radii (8 values, an x
// and a y radius per corner) that it clips to when drawn.
package com.taobao.weex.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

public class ImageDrawable extends BitmapDrawable {
    private float[] cornerRadii;

    public ImageDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public int getBitmapWidth() {
        return getBitmap() == null ? 0 : getBitmap().getWidth();
    }

    public int getBitmapHeight() {
        return getBitmap() == null ? 0 : getBitmap().getHeight();
    }

    public float[] getCornerRadii() {
        return cornerRadii;
    }

    public void setCornerRadii(float[] radii) {
        cornerRadii = radii;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (cornerRadii == null) {
            super.draw(canvas);
            return;
        }
        Path clip = new Path();
        clip.addRoundRect(new RectF(getBounds()), cornerRadii, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clip);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }
}
