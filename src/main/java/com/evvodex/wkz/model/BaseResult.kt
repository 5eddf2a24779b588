package com.evvodex.wkz.model

/**
 * Properties are open so subclasses can override status and message.
 */
open class BaseResult(
    open val status: Int,
    open val message: String,
)
