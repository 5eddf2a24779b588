/*
 * Pairs a PreAndFreshData payload with message and status; unlike UpLoadFileCompleteResult, it
 * does not extend BaseResult.
 */
package com.evvodex.wkz.model

data class UpVideoPreResult(
    val data: PreAndFreshData,
    val message: String,
    val status: Int
)
