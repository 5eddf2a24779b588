/*
 * Reads fixed build facts of the device from android.os.Build and asks the package manager whether
 * another app is installed.
 */
package com.evvodex.wkz.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object DeviceUtils {
    val product: String
        get() = Build.PRODUCT

    val phoneModel: String
        get() = Build.MODEL

    val systemVersion: String
        get() = Build.VERSION.RELEASE

    /**
     * Whether the package is installed (on Android 11+ it must also be visible to this app).
     */
    fun checkInstall(context: Context, pkg: String): Boolean = try {
        // Flags 0 asks for no extra package details; only whether the lookup throws matters.
        context.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
