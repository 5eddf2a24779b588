/*
 * Asks the system media scanner to index one file, passing a MIME type guessed from the file's
 * extension.
 */
package com.evvodex.wkz.weex.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.lang.ref.WeakReference;

public class FreshSystemAlbumUtils {

    /**
     * Has the media scanner index the file so it shows in the gallery. Nothing happens once the
     * context is gone.
     */
    public static void refreshLocalAlbum(WeakReference<? extends Context> contextRef, File file) {
        Context context = contextRef.get();
        if (context == null || file == null) {
            return;
        }
        String name = file.getName();
        // Takes the text after the last dot, lower-cased: "IMG_1.JPG" gives "jpg", and a name
        // without a dot gives the whole name.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // The scan outlives the caller, so it is bound to the application context rather than to
        // the referenced one.
        MediaScannerConnection.scanFile(context.getApplicationContext(),
                new String[]{file.getAbsolutePath()}, new String[]{mimeType}, null);
    }
}
