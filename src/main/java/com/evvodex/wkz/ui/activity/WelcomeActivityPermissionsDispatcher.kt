/*
 * Gates WelcomeActivity.necessaryPermission behind five location, storage and phone-state
 * permissions. It runs at once when all are held; otherwise it asks through a rationale request or
 * the system dialog, and the dialog's answer comes back through onRequestPermissionsResult keyed
 * by REQUEST_NECESSARYPERMISSION.
 */
package com.evvodex.wkz.ui.activity

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

internal const val REQUEST_NECESSARYPERMISSION = 4

internal val PERMISSION_NECESSARYPERMISSION = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)

internal fun WelcomeActivity.necessaryPermissionWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_NECESSARYPERMISSION)) {
        necessaryPermission()
    } else {
        // The rationale path goes through requestPermissionAgain, with a request object whose
        // proceed reuses this same array and code.
        if (PermissionUtils.shouldShowRequestPermissionRationale(this,  *PERMISSION_NECESSARYPERMISSION)) {
            requestPermissionAgain(WelcomeActivityNecessaryPermissionPermissionRequest(this))
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_NECESSARYPERMISSION, REQUEST_NECESSARYPERMISSION)
        }
    }
}

internal fun WelcomeActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_NECESSARYPERMISSION -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                necessaryPermission()
            } else {
                // No rationale after a refusal is read as "never ask again", so a different alert
                // is shown.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_NECESSARYPERMISSION)) {
                    alertAfterNeverAsk()
                } else {
                    alertAfterDenied()
                }
            }
        }
    }
}
