/*
 * A Glide BitmapTransformation that turns an image into a circle. transform draws the centred
 * square of the source through a BitmapShader as a circle, then strokes the border just inside its
 * edge. updateDiskCacheKey, equals and hashCode all use the id, width and colour, so Glide caches
 * each border separately and reuses results for equal transforms.
 */
package com.evvodex.wkz.widget

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader

import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import java.security.MessageDigest

/**
 * Crops the image to a centred circle with a border; borderWidth is in dp.
 */
class GlideCircleTransform(private val borderWidth: Int, private val borderColor: Int) : BitmapTransformation() {

    companion object {
        private const val ID = "com.evvodex.wkz.widget.GlideCircleTransform"
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // The circle's diameter is the shorter side, so a 400x300 source gives 300.
        val size = minOf(toTransform.width, toTransform.height)
        val result = pool.get(size, size, Bitmap.Config.ARGB_8888)
        // The corners outside the circle must stay transparent, so alpha is switched on for the
        // pooled bitmap.
        result.setHasAlpha(true)

        val shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // Centres the square crop on the source.
        shader.setLocalMatrix(Matrix().apply {
            setTranslate(-(toTransform.width - size) / 2f, -(toTransform.height - size) / 2f)
        })
        val radius = size / 2f
        val canvas = Canvas(result)
        canvas.drawCircle(radius, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader })

        // Uses the system display density, not the app's resources: 2 dp at density 2 is 4 px.
        val borderPx = borderWidth * Resources.getSystem().displayMetrics.density
        if (borderPx > 0) {
            val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                color = borderColor
                strokeWidth = borderPx
            }
            // A stroke is centred on its path, so radius minus half the width keeps it inside the
            // bitmap: at radius 150 and 4 px, the border spans 146 to 150.
            canvas.drawCircle(radius, radius, radius - borderPx / 2f, borderPaint)
        }
        // Detaches the canvas so it keeps no reference to a bitmap Glide may later reuse.
        canvas.setBitmap(null)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("$ID.$borderWidth.$borderColor".toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean =
        other is GlideCircleTransform && other.borderWidth == borderWidth && other.borderColor == borderColor

    override fun hashCode(): Int = (ID.hashCode() * 31 + borderWidth) * 31 + borderColor
}
