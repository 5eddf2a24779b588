/*
 * Holds a short video's two ids, title, links, like and save flags, counters, date and author;
 * every field except the two ids is mutable.
 */
package com.evvodex.wkz.model

data class ShortVideo(
    val videoId:String,
    val cawnewsuid:String,
    var newstitle:String,
    var thumbnail:String,
    var playURL:String,
    var isLiked:Boolean,
    var isSaved:Boolean,
    var commentCount:Int,
    var pariseCount:Int,
    var favoritCount:Int,
    var upDate:String,
    var author: FireMan
)
