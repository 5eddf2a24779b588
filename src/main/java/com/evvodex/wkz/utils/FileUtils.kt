/*
 * Extracts a video's first frame into the app cache, so callers get a plain image file path
 * instead of a bitmap.
 */
package com.evvodex.wkz.utils

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

import com.evvodex.wkz.weex.application.WeexApplication

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FileUtils {
    /**
     * Saves the video's first frame as a JPEG under cacheDir/frame and returns its path, or null
     * when no frame can be read. Runs on the IO dispatcher.
     */
    suspend fun getFirstFrame(videoPath: String): String? = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoPath)
            val frame = retriever.getFrameAtTime(0) ?: return@withContext null
            // The file name is the hash of the video path, so the same path always maps to the
            // same file and a later call overwrites it.
            val file = File(WeexApplication.application!!.cacheDir, "frame" + File.separator + "${videoPath.hashCode()}.jpg")
            // Creates the frame directory on first use, since FileOutputStream cannot create
            // missing parent directories.
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            // Runs on every path, including the early null return, so the retriever's native
            // resources are always freed.
            retriever.release()
        }
    }
}
