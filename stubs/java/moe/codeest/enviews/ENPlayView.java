// Stand-in for the ENViews library's ENPlayView: a play/pause button drawn as a triangle while
// paused and two bars while playing; the new shape grows in over the set duration.
package moe.codeest.enviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class ENPlayView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int duration = 1200;
    private boolean playing;
    private float scale = 1f;

    public ENPlayView(Context context) {
        this(context, null);
    }

    public ENPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void play() {
        setPlaying(true);
    }

    public void pause() {
        setPlaying(false);
    }

    private void setPlaying(boolean playing) {
        if (this.playing == playing) return;
        this.playing = playing;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scale = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The new shape scales up from nothing, where ENViews' ENPlayView morphs one shape into
        // the other over the duration.
        float size = Math.min(getWidth(), getHeight()) / 2f * scale;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (playing) {
            canvas.drawRect(cx - size / 2, cy - size / 2, cx - size / 6, cy + size / 2, paint);
            canvas.drawRect(cx + size / 6, cy - size / 2, cx + size / 2, cy + size / 2, paint);
        } else {
            path.reset();
            path.moveTo(cx - size / 3, cy - size / 2);
            path.lineTo(cx + size / 2, cy);
            path.lineTo(cx - size / 3, cy + size / 2);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
