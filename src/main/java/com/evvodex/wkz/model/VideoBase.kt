/*
 * Summary of one video: id, title, cover address, duration and status, all nullable.
 */
package com.evvodex.wkz.model

data class VideoBase(
        val videoId: String?,
        val title: String?,
        val coverURL: String?,
        val duration: String?,
        val status: String?
)
