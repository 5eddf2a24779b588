/*
 * A pending READ_PHONE_STATE request that DebugActivity's rationale handler either continues or
 * abandons.
 */
package com.evvodex.wkz.ui.activity

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest

internal class DebugActivityAfterReadStatusPermissionRequest(target: DebugActivity) :
    PermissionRequest {
    /**
     * Held weakly so a pending request does not keep a closed activity alive; once the activity is
     * gone, proceed and cancel do nothing.
     */
    private val weakTarget: WeakReference<DebugActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        // Asks the system again, using the request code that onRequestPermissionsResult routes
        // back to the dispatcher.
        ActivityCompat.requestPermissions(
            target,
            PERMISSION_AFTERREADSTATUS,
            REQUEST_AFTERREADSTATUS
        )
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        // Abandoning the request is reported in the same way as a denial.
        target.permissionDenied()
    }
}
