package com.evvodex.wkz.model

/**
 * One playable stream of a video.
 */
data class PlayInfo(
        val playURL: String?,
        val definition: String?,
        val duration: String?,
        val format: String?,
        val size: Long?
)
