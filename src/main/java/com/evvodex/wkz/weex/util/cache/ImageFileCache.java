/*
 * Gives one shared entry point for showing a local image file in an ImageView through Glide.
 */
package com.evvodex.wkz.weex.util.cache;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Loads local image files into (possibly recycled) image views through Glide, which caches the
 * decoded thumbnails and drops an earlier load still pending on the same view.
 */
public class ImageFileCache {

    private static ImageFileCache instance;

    public static synchronized ImageFileCache getInstance() {
        if (instance == null) {
            instance = new ImageFileCache();
        }
        return instance;
    }

    /**
     * The third argument is unused (callers pass null).
     */
    public void loadImageToImageViewMultiplex(ImageView imageView, String path, Object unused) {
        // Glide.with(imageView) ties the request to the lifecycle of the view's host. centerCrop
        // fills the view and cuts off the overflowing sides.
        Glide.with(imageView).load(new File(path)).centerCrop().into(imageView);
    }
}
