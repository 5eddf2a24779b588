/*
 * Turns any value into a string, returning an empty string for null.
 */
package com.evvodex.wkz.model

fun Any?.toStringNotNull(): String = if (this == null || this is String && this.isEmpty()) "" else this.toString()
