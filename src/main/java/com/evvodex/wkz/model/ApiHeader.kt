/*
 * Groups device details, app version, coordinates and a client id as plain strings in one
 * immutable value.
 */
package com.evvodex.wkz.model

data class ApiHeader(
    val mobiletype: String,
    val mobilemodel: String,
    val mobileotherinfo: String,
    val mobileos: String,
    val appversion: String,
    val longitude: String,
    val latitude: String,
    val clientid: String,
)
