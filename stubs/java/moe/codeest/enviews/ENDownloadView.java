// Stand-in for the ENViews library's ENDownloadView: a loading view drawn as a ring with a turning
// arc while shown; reset() puts the arc back to its start.
package moe.codeest.enviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ENDownloadView extends View {
    private static final float STEP = 12f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float angle;

    public ENDownloadView(Context context) {
        this(context, null);
    }

    public ENDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void reset() {
        angle = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 20f);
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setAlpha(80);
        canvas.drawOval(oval, paint);
        paint.setAlpha(255);
        canvas.drawArc(oval, angle - 90f, 90f, false, paint);
        // Turns whenever visible, with no start(), while ENViews' ENDownloadView animates only
        // after start() is called.
        if (getVisibility() == VISIBLE) {
            angle = (angle + STEP) % 360f;
            postInvalidateOnAnimation();
        }
    }
}
