/*
 * Groups a play info list, a request id and a video base, each of which may be null.
 */
package com.evvodex.wkz.model

data class Data(
    val playInfoList: List<PlayInfo>?,
    val requestId: String?,
    val videoBase: VideoBase?
)
