/*
 * Response wrapper: a message, a status code and nullable Data.
 */
package com.evvodex.wkz.model

data class VideoInfo(
        val data: Data?,
        val message: String,
        val status: Int
)
