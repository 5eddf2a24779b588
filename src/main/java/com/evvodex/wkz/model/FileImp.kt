package com.evvodex.wkz.model

/**
 * Implementers return a full local file path, as Music does for its cache.
 */
interface FileImp {
    /**
     * file path
     */
    fun path():String
}
