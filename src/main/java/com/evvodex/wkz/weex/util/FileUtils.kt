/*
 * Reads every external-storage video row from the media store into VideoItem objects and returns
 * them sorted by VideoItem's own ordering.
 */
package com.evvodex.wkz.weex.util

import android.provider.MediaStore
import com.evvodex.wkz.model.VideoItem
import com.evvodex.wkz.weex.application.WeexApplication

object FileUtils {
    fun getVideos(): MutableList<VideoItem> {
        val videos = mutableListOf<VideoItem>()
        val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

        // Throws if WeexApplication.application has not been set before this call.
        val resolver = WeexApplication.application!!.contentResolver
        val cols = arrayOf(
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED
        )
        val cursor = resolver.query(uri, cols, null, null, null)
        // A null cursor or zero rows both give an empty list, and only the non-null cursor needs
        // closing.
        if (cursor == null) {
            return videos
        } else if (cursor.count == 0) {
            cursor.close()
            return videos
        }
        while (cursor.moveToNext()) {
            // Indexes are looked up by column name, so their order need not match cols.
            val pathIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA)
            val path = cursor.getString(pathIndex)
            val nameIndex = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)
            val name = cursor.getString(nameIndex)
            val dateIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)
            val dateAdded = cursor.getString(dateIndex)
            val durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION)
            val duration = cursor.getLong(durationIndex)
            // The third VideoItem field is always null here.
            videos.add(VideoItem(path, name, null, dateAdded, duration))
        }
        cursor.close()
        // Sorting needs VideoItem to be Comparable, so the order is whatever its compareTo
        // defines.
        videos.sort()

        return videos
    }

}
