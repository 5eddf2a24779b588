package com.evvodex.wkz.model

/**
 * code 0 means the option succeeded.
 */
data class OptionResult(
        val code: Int,
        val message: String?
)
