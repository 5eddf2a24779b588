/*
 * Pairs a FileResultData payload with a message string and an integer status code.
 */
package com.evvodex.wkz.model

data class UpFileResult(
    val data: FileResultData,
    val message: String,
    val status: Int
)
