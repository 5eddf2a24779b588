/*
 * Keeps a weak link to its WeexImage component and starts animated drawables on request. When any
 * corner radius is set, it draws its content through a rounded-rectangle clip.
 */
package com.evvodex.wkz.weex.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import com.evvodex.wkz.weex.component.WeexImage
import pl.droidsonroids.gif.GifImageView
import java.lang.ref.WeakReference

/**
 * Host view of the image component: a GifImageView that starts gif drawables and clips its content
 * to the component's rounded corners.
 */
class WeexImageView(context: Context) : GifImageView(context) {

    /**
     * Weak, so the view doesn't keep a discarded component alive.
     */
    private var component: WeakReference<WeexImage>? = null

    /** 8 values, an x and a y radius for each corner from top-left clockwise. */
    private var borderRadius: FloatArray? = null
    private val clipPath = Path()
    private val clipRect = RectF()

    fun holdComponent(c: WeexImage) {
        component = WeakReference(c)
    }

    fun setImageDrawable(d: Drawable?, isGif: Boolean) {
        setImageDrawable(d)
        // Only drawables flagged as gif are started; other Animatable drawables stay as they were
        // set.
        if (isGif && d is Animatable) {
            d.start()
        }
    }

    fun setBorderRadius(r: FloatArray) {
        borderRadius = r
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val radii = borderRadius
        // A short or all-zero array skips the clip and the path work.
        if (radii == null || radii.size < 8 || radii.all { it <= 0f }) {
            super.onDraw(canvas)
            return
        }
        // The path and the rect are reused for every frame, so drawing allocates nothing.
        clipPath.reset()
        clipRect.set(0f, 0f, width.toFloat(), height.toFloat())
        clipPath.addRoundRect(clipRect, radii, Path.Direction.CW)
        // Restoring to the saved count keeps the clip off anything drawn after onDraw.
        val count = canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restoreToCount(count)
    }
}
