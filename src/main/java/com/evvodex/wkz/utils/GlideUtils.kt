/*
 * Wraps Glide to load an image into an ImageView, with one drawable used as both the placeholder
 * and the error image.
 */
package com.evvodex.wkz.utils

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

object GlideUtils {
    /**
     * Loads url (a local path or address) into view, showing placeholder while loading and on failure.
     */
    fun loadNormalImage(context: Context, url: String?, view: ImageView, placeholder: Int) {
        Glide.with(context)
            .load(url)
            .apply(RequestOptions().placeholder(placeholder).error(placeholder))
            .into(view)
    }

    /**
     * Same load with the last two arguments swapped, so callers may pass the placeholder before or
     * after the view.
     */
    fun loadNormalImage(context: Context, url: String?, placeholder: Int, view: ImageView) {
        loadNormalImage(context, url, view, placeholder)
    }
}
