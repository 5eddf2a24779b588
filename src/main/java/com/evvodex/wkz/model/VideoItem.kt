/*
 * One device video with its path, name, thumbnail, added date and duration.
 */
package com.evvodex.wkz.model

/**
 * Sorts newest first by dateAdded (seconds, as MediaStore gives it); an unreadable date counts as 0.
 */
data class VideoItem(
        val path: String?,
        val name: String?,
        val thumbnail: String?,
        val dateAdded: String?,
        val duration: Long
) : Comparable<VideoItem> {
    /**
     * other is compared first, which reverses the order: dates 200 and 100 put the item with 200
     * first.
     */
    override fun compareTo(other: VideoItem): Int =
            (other.dateAdded?.toLongOrNull() ?: 0L).compareTo(dateAdded?.toLongOrNull() ?: 0L)
}
