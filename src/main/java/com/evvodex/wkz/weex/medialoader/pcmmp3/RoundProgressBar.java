/*
 * Draws a circular progress ring entirely in code, with no XML attributes: a full circle in
 * circleColor and, over it, an arc in circleProgressColor whose sweep is progress over max of 360
 * degrees. Each setter stores its value and calls postInvalidate, and onDraw reads every field
 * afresh on each pass.
 */
package com.evvodex.wkz.weex.medialoader.pcmmp3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A ring with a progress arc drawn clockwise from 12 o'clock. The setters may be called from any
 * thread (they redraw through postInvalidate).
 */
public class RoundProgressBar extends View {

    /**
     * Reused across draws so onDraw allocates nothing; only stroke width and color are changed on
     * it per pass.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private long max = 100;
    private long progress = 0;
    private int circleColor = 0xffe1e1e1;
    private int circleProgressColor = 0xfffad50c;
    private float roundWidth = 5;

    public RoundProgressBar(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setMax(long max) {
        this.max = max;
        postInvalidate();
    }

    public void setProgress(long progress) {
        this.progress = progress;
        postInvalidate();
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
        postInvalidate();
    }

    public void setCircleProgressColor(int circleProgressColor) {
        this.circleProgressColor = circleProgressColor;
        postInvalidate();
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Half the stroke is taken off because the stroke is centred on the circle; e.g. a 100 by
        // 80 view with width 5 gives radius 40 - 2.5 = 37.5, so the ring stays inside the view.
        float radius = Math.min(centerX, centerY) - roundWidth / 2;
        // A view too small for its stroke draws nothing at all.
        if (radius <= 0) {
            return;
        }
        oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        paint.setStrokeWidth(roundWidth);

        paint.setColor(circleColor);
        canvas.drawCircle(centerX, centerY, radius, paint);

        if (max > 0 && progress > 0) {
            // Progress above max is capped to a full ring; e.g. progress 30 of max 120 sweeps 360
            // * 30 / 120 = 90 degrees.
            float sweep = 360f * Math.min(progress, max) / max;
            paint.setColor(circleProgressColor);
            // -90 moves the start from 3 o'clock, where 0 degrees points, up to 12 o'clock.
            canvas.drawArc(oval, -90, sweep, false, paint);
        }
    }
}
