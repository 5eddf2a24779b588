/*
 * Predicate that is true for videos missing a videoId or cawnewsuid, so initData drops them.
 */
package com.evvodex.wkz.ui.adapter

import com.evvodex.wkz.model.ShortVideo

/**
 * 过滤条件
 * */
internal object VideoListAdapterInitDataFilter : (ShortVideo) -> Boolean {
    override fun invoke(video: ShortVideo): Boolean =
            video.videoId.isNullOrEmpty() || video.cawnewsuid.isNullOrEmpty()
}
