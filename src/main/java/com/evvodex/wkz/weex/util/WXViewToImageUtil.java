/*
 * Renders a view into a JPEG file and reports either the saved path or an error message. The work
 * hops threads in order. A main-looper post reads the view's size and draws it. A ThreadPool task
 * then writes the bitmap and starts a media scan, and a second post delivers the outcome. The
 * bitmap is handed from the drawing step to the writing step and recycled there.
 */
package com.evvodex.wkz.weex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Draws a view into a bitmap and saves it as a JPEG in the public Pictures folder, where the media
 * scanner picks it up for the gallery.
 */
public class WXViewToImageUtil {

    /**
     * width 0 keeps the view's width; another width scales the view to it, keeping the aspect
     * ratio. bgColor fills behind the view. The view is drawn on the UI thread, the file written
     * on a pool thread, and the callback runs on the UI thread.
     */
    public static void generateImage(final View view, final int width, final int bgColor,
                                     final OnImageSavedCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The size is read and the view drawn on the UI thread even when the caller is on another
        // thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int viewWidth = view.getWidth();
                int viewHeight = view.getHeight();
                // A view that has not been laid out yet has size 0, so it fails here before any
                // bitmap is allocated.
                if (viewWidth <= 0 || viewHeight <= 0) {
                    callback.onSaveFailed("Image is empty");
                    return;
                }
                int imageWidth = width > 0 ? width : viewWidth;
                float scale = (float) imageWidth / viewWidth;
                // For a 720x1280 view and width 360, scale is 0.5 and the image is 360x640. The
                // floor of 1 keeps createBitmap from getting a zero height, as with a 1000x1 view
                // at width 100.
                int imageHeight = Math.max(1, Math.round(viewHeight * scale));
                final Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(bgColor);
                // The view draws in its own coordinates, and this scale maps them onto the image
                // size.
                canvas.scale(scale, scale);
                view.draw(canvas);

                ThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        // The timestamp gives each save a new name, so an earlier image is only
                        // overwritten by a save in the same millisecond.
                        final File file = new File(dir, "wx_image_" + System.currentTimeMillis() + ".jpg");
                        String error = null;
                        try {
                            // The result of mkdirs is not checked; a missing folder shows up as
                            // the FileOutputStream failure below.
                            dir.mkdirs();
                            try (FileOutputStream out = new FileOutputStream(file)) {
                                // compress returns false instead of throwing when it cannot
                                // encode, so that case needs its own message.
                                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                                    error = "Failed to compress the image";
                                }
                            }
                        } catch (Exception e) {
                            error = "Failed to save the image: " + e.getMessage();
                        }
                        // Recycled after both success and failure, once compress no longer needs
                        // the pixels.
                        bitmap.recycle();
                        if (error == null) {
                            // The scan is started on the pool thread with the application context,
                            // and the callback does not wait for it to finish.
                            MediaScannerConnection.scanFile(view.getContext().getApplicationContext(),
                                    new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
                        }
                        final String err = error;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    callback.onSaveSucceed(file.getAbsolutePath());
                                } else {
                                    callback.onSaveFailed(err);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    public interface OnImageSavedCallback {
        void onSaveSucceed(String path);

        void onSaveFailed(String err);
    }
}
