/*
 * Wraps a PreAndFreshData payload with a response message and integer status.
 */
package com.evvodex.wkz.model

data class FreshUploadFileInfoResult(
        val data: PreAndFreshData,
        val message: String,
        val status: Int
)
