/*
 * Response wrapper: a message, a status code and nullable music data.
 */
package com.evvodex.wkz.model

data class MusicResult(
        val data: MusicData?,
        val message: String,
        val status: Int
)
