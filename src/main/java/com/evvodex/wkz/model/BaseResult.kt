package com.evvodex.wkz.model

/**
 * Properties are open so subclasses can override status and message; the fields here are transient, so
 * Gson reads a subclass's own fields of those names.
 */
open class BaseResult(
    @Transient open val status: Int,
    @Transient open val message: String,
)
