/*
 * Nullable list of Music entries with a separate total count.
 */
package com.evvodex.wkz.model

data class MusicData(
        val list: List<Music>?,
        val total: Int
)
