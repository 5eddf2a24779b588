/*
 * Pairs an UpLoadFileCompleteData payload with message and status, which override BaseResult's and
 * are also passed to its constructor.
 */
package com.evvodex.wkz.model

data class UpLoadFileCompleteResult(
    val data: UpLoadFileCompleteData,
    override val message: String,
    override val status: Int
) : BaseResult(status, message)
