package com.evvodex.wkz.model

/**
 * The uploaded video's id with the upload auth and address it is sent with.
 */
data class PreAndFreshData(
        val videoId: String?,
        val uploadAuth: String?,
        val uploadAddress: String?
)
