/*
 * Builds the JSON header sent with API requests and reads the stored access token. The lazy header
 * holds the fixed device and install fields, and createHeader copies it on each call with fresh
 * coordinates from LocationHelper.
 */
package com.evvodex.wkz.model.apiAbout

import com.evvodex.wkz.helper.LocationHelper
import com.evvodex.wkz.helper.UserInfoHelper
import com.evvodex.wkz.model.ApiHeader
import com.evvodex.wkz.model.toStringNotNull
import com.evvodex.wkz.utils.DeviceUtils
import com.evvodex.wkz.weex.application.WeexApplication
import com.evvodex.wkz.weex.util.KeyStore
import com.google.gson.Gson

/**
 * Tag that HttpLog puts into each response log line.
 */
const val TAG_HTTP = "http_info"

/**
 * Copies the cached header with the current last location, or empty strings when none is known,
 * and returns it as JSON.
 */
fun createHeader(): String = run {
    val location = LocationHelper.lastLocation
    // copy leaves the cached header untouched, so every call starts from the same device fields.
    val httpHeader = header.copy(
        longitude = location?.longitude?.toStringNotNull() ?: "",
        latitude = location?.latitude?.toStringNotNull() ?: ""
    )
    Gson().toJson(httpHeader)
}

/**
 * Built once on first access, so later device or uuid changes are not picked up; createHeader
 * replaces its coordinates.
 */
val header: ApiHeader by lazy {
    val location = LocationHelper.lastLocation
    val product = DeviceUtils.product
    val phoneModel = DeviceUtils.phoneModel
    val systemVersion = DeviceUtils.systemVersion
    val longitude = location?.longitude?.toStringNotNull() ?: ""
    val latitude = location?.latitude?.toStringNotNull() ?: ""
    val customUUID = UserInfoHelper.customUUID
    ApiHeader(
        mobiletype = "Android",
        mobilemodel = phoneModel,
        mobileotherinfo = product,
        mobileos = systemVersion,
        appversion = "1.1.0",
        longitude = longitude,
        latitude = latitude,
        clientid = customUUID
    )
}

fun getToken(): String {
    // Reads access_token from KeyStore, with an empty string passed as the default.
    return KeyStore.getInstance(WeexApplication.application!!).get<String>("access_token", "")
}
