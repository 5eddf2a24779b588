/*
 * Wraps three ShortVideoRecorderActivity actions in runtime-permission checks: opening the camera
 * needs CAMERA, starting recording needs RECORD_AUDIO, and initLoader needs both external storage
 * permissions. Each wrapper runs its action directly when already granted, or requests the
 * permissions under its own request code. onRequestPermissionsResult routes that code back to the
 * matching action. Only the audio path reports a refusal, splitting never-ask from a plain denial.
 */
package com.evvodex.wkz.ui.activity

import androidx.core.app.ActivityCompat

import permissions.dispatcher.PermissionUtils

private const val REQUEST_OPENCAMERA = 2
private val PERMISSION_OPENCAMERA = arrayOf("android.permission.CAMERA")

fun ShortVideoRecorderActivity.openCameraWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_OPENCAMERA)) {
        openCamera()
    } else {
        // Unlike the debug screen, no rationale step comes first; the system prompt is shown
        // directly.
        ActivityCompat.requestPermissions(this, PERMISSION_OPENCAMERA, REQUEST_OPENCAMERA)
    }
}

private const val REQUEST_TOSTARTRECORDER = 3
private val PERMISSION_TOSTARTRECORDER = arrayOf("android.permission.RECORD_AUDIO")

fun ShortVideoRecorderActivity.toStartRecorderWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_TOSTARTRECORDER)) {
        toStartRecorder()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_TOSTARTRECORDER, REQUEST_TOSTARTRECORDER)
    }
}

private const val REQUEST_INITLOADER = 1

private val PERMISSION_INITLOADER = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")

fun ShortVideoRecorderActivity.initLoaderWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_INITLOADER)) {
        initLoader()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_INITLOADER, REQUEST_INITLOADER)
    }
}

fun ShortVideoRecorderActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_OPENCAMERA -> {
            // A refused camera request is dropped silently, with no callback to the activity.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openCamera()
            }
        }
        REQUEST_TOSTARTRECORDER -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                toStartRecorder()
            } else {
                // If the system offers no rationale right after a refusal, the user picked
                // never-ask, so audioRecorderNeverAsk handles it.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_TOSTARTRECORDER)) {
                    audioRecorderNeverAsk()
                } else {
                    audioRecorderDenied()
                }
            }
        }
        REQUEST_INITLOADER -> {
            // verifyPermissions needs every result granted, so refusing either storage permission
            // leaves initLoader unrun.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                initLoader()
            }
        }
    }
}
