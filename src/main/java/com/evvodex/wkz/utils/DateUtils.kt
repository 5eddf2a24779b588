/*
 * Turns a millisecond duration into clock-style text by formatting it as an instant counted from
 * the epoch, read in UTC.
 */
package com.evvodex.wkz.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

object DateUtils {
    /**
     * Formats a duration in ms with the given pattern, e.g. 75000 with "mm:ss" gives "01:15". The
     * format is set to UTC so no time-zone offset is added; a negative duration counts as 0.
     */
    fun getTimeCustom(timeMs: Long, format: SimpleDateFormat): String {
        // Sets the zone on the caller's own format object, so that object stays in UTC after this
        // call returns.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(timeMs.coerceAtLeast(0)))
    }
}
