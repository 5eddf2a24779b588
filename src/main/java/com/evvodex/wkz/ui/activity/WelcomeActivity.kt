/*
 * Start screen that seeds DOMAIN_NAME and then runs the PermissionsDispatcher flow for location,
 * storage and phone state. Only a full grant reaches WeexActivity; a denial or a never-ask answer
 * shows a toast and closes the screen without opening the main page.
 */
package com.evvodex.wkz.ui.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.evvodex.wkz.R
import com.evvodex.wkz.weex.util.KeyStore

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * Launcher. Stores the server address when none is stored yet, asks for the permissions the app
 * needs and then opens the main page. The annotated methods are called by the checked-in
 * WelcomeActivityPermissionsDispatcher and must stay non-private.
 */
@RuntimePermissions
class WelcomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        val keyStore = KeyStore.getInstance(this)
        val domainName: String? = keyStore.get("DOMAIN_NAME", "")
        // An empty value is replaced as well, so a blank entry never stays stored.
        if (domainName.isNullOrEmpty()) {
            keyStore.put("DOMAIN_NAME", getString(R.string.domain_name))
        }
        // Calls necessaryPermission directly if all five permissions are already held. Otherwise
        // it requests them, going through requestPermissionAgain when a rationale is due.
        necessaryPermissionWithPermissionCheck()
    }

    @NeedsPermission(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE
    )
    fun necessaryPermission() {
        val intent = Intent(this, WeexActivity::class.java)
        intent.putExtra("tag_launch", true)
        startActivity(intent)
        // Finishing here removes the welcome screen from the back stack, so pressing back on the
        // main page does not return to it.
        finish()
    }

    @OnShowRationale(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE
    )
    fun requestPermissionAgain(request: PermissionRequest) {
        // Requests the permissions again at once, without showing an explanation.
        request.proceed()
    }

    @OnPermissionDenied(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE
    )
    fun alertAfterDenied() {
        Toast.makeText(this, "权限被拒绝，无法使用", Toast.LENGTH_LONG).show()
        // Closes the screen, so the main page never opens when any permission is refused.
        finish()
    }

    @OnNeverAskAgain(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE
    )
    fun alertAfterNeverAsk() {
        Toast.makeText(this, "权限被拒绝且不再询问，请在设置中开启", Toast.LENGTH_LONG).show()
        finish()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result to the dispatcher, which picks necessaryPermission, alertAfterDenied
        // or alertAfterNeverAsk.
        onRequestPermissionsResult(requestCode, grantResults)
    }
}
