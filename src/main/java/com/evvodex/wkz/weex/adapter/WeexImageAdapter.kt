/*
 * Loads Weex image urls into ImageViews through Glide and reports success or failure to the
 * strategy's image listener. Because Glide's into() must be called on the main thread, the load is
 * run there, directly or by posting.
 */
package com.evvodex.wkz.weex.adapter

import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.taobao.weex.adapter.IWXImgLoaderAdapter
import com.taobao.weex.common.WXImageStrategy
import com.taobao.weex.dom.WXImageQuality

/**
 * Loads remote images with Glide on the UI thread. The strategy's listener hears of the result
 * after the drawable is on the view, so it can read the image size from it.
 */
class WeexImageAdapter : IWXImgLoaderAdapter {

    override fun setImage(url: String?, view: ImageView?, quality: WXImageQuality?, strategy: WXImageStrategy?) {
        // Without a view there is nothing to load into, and the listener is not called.
        if (view == null) return
        val load = Runnable {
            if (url.isNullOrEmpty()) {
                // Clears any image an earlier url left on this view; no listener call follows.
                view.setImageDrawable(null)
                return@Runnable
            }
            // At its own size: the listener reports the drawable's size as the image's natural size.
            Glide.with(view).load(url).override(Target.SIZE_ORIGINAL).into(object : DrawableImageViewTarget(view) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    super.onResourceReady(resource, transition)
                    // The listener gets the url, the view and the success flag; the last argument
                    // is always null here.
                    strategy?.imageListener?.onImageFinish(url, view, true, null)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    strategy?.imageListener?.onImageFinish(url, view, false, null)
                }
            })
        }
        // On the main thread the load starts at once; from any other thread it is posted and runs
        // later, after this method has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            load.run()
        } else {
            Handler(Looper.getMainLooper()).post(load)
        }
    }
}
