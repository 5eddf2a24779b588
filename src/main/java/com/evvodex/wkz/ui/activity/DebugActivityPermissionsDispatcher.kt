/*
 * Gates afterReadStatus on the READ_PHONE_STATE permission for DebugActivity: the check function
 * runs it at once when already granted, otherwise shows a rationale or asks the system with
 * request code 0, and onRequestPermissionsResult runs it on a grant or reports never-ask or a
 * denial.
 */
package com.evvodex.wkz.ui.activity

import androidx.core.app.ActivityCompat

import permissions.dispatcher.PermissionUtils

internal const val REQUEST_AFTERREADSTATUS = 0

internal val PERMISSION_AFTERREADSTATUS = arrayOf("android.permission.READ_PHONE_STATE")

fun DebugActivity.afterReadStatusWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_AFTERREADSTATUS)) {
        afterReadStatus()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_AFTERREADSTATUS)) {
            showRationale(DebugActivityAfterReadStatusPermissionRequest(this))
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_AFTERREADSTATUS, REQUEST_AFTERREADSTATUS)
        }
    }
}

fun DebugActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_AFTERREADSTATUS -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                afterReadStatus()
            } else {
                // After a refusal, no rationale to offer means the user chose not to be asked
                // again, so permissionNeverAsk is called instead of permissionDenied.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_AFTERREADSTATUS)) {
                    permissionNeverAsk()
                } else {
                    permissionDenied()
                }
            }
        }
    }
}
