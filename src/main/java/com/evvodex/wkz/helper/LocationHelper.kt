/*
 * One shared slot for the newest location fix; it is volatile, so a fix saved on one thread is
 * seen by readers on other threads.
 */
package com.evvodex.wkz.helper

import com.amap.api.location.AMapLocation

/**
 * Keeps the latest location fix; request headers and the page's location request read it.
 */
object LocationHelper {
    @Volatile
    var lastLocation: AMapLocation? = null

    fun saveLocation(location: AMapLocation) {
        lastLocation = location
    }
}
