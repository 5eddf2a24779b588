/*
 * Turns the page's loosely typed maps into ShortVideo objects, and refreshes an existing
 * ShortVideo from a newer copy.
 */
package com.evvodex.wkz.model

/**
 * Copies every reassignable field of other into this video in place; videoId and cawnewsuid stay.
 */
fun ShortVideo.copyBy(other: ShortVideo) {
    // Writes field by field into the same object, so anything already holding it sees the new
    // values.
    newstitle = other.newstitle
    thumbnail = other.thumbnail
    playURL = other.playURL
    isLiked = other.isLiked
    isSaved = other.isSaved
    commentCount = other.commentCount
    pariseCount = other.pariseCount
    favoritCount = other.favoritCount
    upDate = other.upDate
    author = other.author
}

/**
 * Maps the page's "items" to videos; each map's keys are the ShortVideo field names, and "author"
 * holds a map keyed by the FireMan field names. A missing id becomes "", so the adapter's filter
 * drops that row. Numbers may arrive as numbers or strings.
 */
fun List<Map<String, Any>>.convertToFireVideoList(): MutableList<ShortVideo> = map { item ->
    val author = item["author"] as? Map<*, *>
    // If the value under author is not a map, author is null: id and name then go through
    // toStringNotNull, while comeFrom, profile and account stay null. isLiked and isSaved are true
    // only when the text reads "true" in any letter case. Counts go through toIntOrZero, where 5.9
    // gives 5 because toInt drops the fraction.
    ShortVideo(
        videoId = item["videoId"].toStringNotNull(),
        cawnewsuid = item["cawnewsuid"].toStringNotNull(),
        newstitle = item["newstitle"].toStringNotNull(),
        thumbnail = item["thumbnail"].toStringNotNull(),
        playURL = item["playURL"].toStringNotNull(),
        isLiked = item["isLiked"].toStringNotNull().toBoolean(),
        isSaved = item["isSaved"].toStringNotNull().toBoolean(),
        commentCount = item["commentCount"].toIntOrZero(),
        pariseCount = item["pariseCount"].toIntOrZero(),
        favoritCount = item["favoritCount"].toIntOrZero(),
        upDate = item["upDate"].toStringNotNull(),
        author = FireMan(
            id = author?.get("id").toStringNotNull(),
            name = author?.get("name").toStringNotNull(),
            comeFrom = author?.get("comeFrom")?.toString(),
            profile = author?.get("profile")?.toString(),
            account = author?.get("account")?.toString()
        )
    )
}.toMutableList()

// 5, 5.0 and "5" all give 5; anything else gives 0.
private fun Any?.toIntOrZero(): Int = toStringNotNull().toDoubleOrNull()?.toInt() ?: 0
