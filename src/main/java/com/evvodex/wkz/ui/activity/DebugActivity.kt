/*
 * Debug screen that lists the device model, product, Android release, app version name and code,
 * stored server address and install UUID. onCreate starts the PermissionsDispatcher flow. The
 * rationale, denial and never-ask handlers, together with the result forwarding in
 * onRequestPermissionsResult, complete that flow.
 */
package com.evvodex.wkz.ui.activity

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat

import com.evvodex.wkz.R
import com.evvodex.wkz.helper.UserInfoHelper
import com.evvodex.wkz.weex.util.KeyStore

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * Debug screen: shows the device and app facts once the phone-state permission is granted. The
 * annotated methods are called by the checked-in DebugActivityPermissionsDispatcher and must stay
 * non-private.
 */
@RuntimePermissions
class DebugActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)
        // Runs afterReadStatus at once when READ_PHONE_STATE is already granted. Otherwise the
        // dispatcher asks for it, going through showRationale when a rationale is due.
        afterReadStatusWithPermissionCheck()
    }

    @NeedsPermission(Manifest.permission.READ_PHONE_STATE)
    fun afterReadStatus() {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // The empty string is the default passed when DOMAIN_NAME is not set.
        val domainName: String? = KeyStore.getInstance(this).get("DOMAIN_NAME", "")
        val info = StringBuilder()
            .append("机型：").append(Build.MODEL).append('\n')
            .append("产品：").append(Build.PRODUCT).append('\n')
            .append("系统版本：Android ").append(Build.VERSION.RELEASE).append('\n')
            .append("应用版本：").append(packageInfo.versionName)
            .append(" (").append(PackageInfoCompat.getLongVersionCode(packageInfo)).append(")\n")
            .append("服务器地址：").append(domainName).append('\n')
            .append("UUID：").append(UserInfoHelper.customUUID)
        findViewById<TextView>(R.id.debug_info).text = info
    }

    @OnShowRationale(Manifest.permission.READ_PHONE_STATE)
    fun showRationale(request: PermissionRequest) {
        // Asks again straight away instead of first showing an explanation.
        request.proceed()
    }

    @OnPermissionDenied(Manifest.permission.READ_PHONE_STATE)
    fun permissionDenied() {
        Toast.makeText(this, "未授予读取手机状态权限，无法显示调试信息", Toast.LENGTH_LONG).show()
    }

    @OnNeverAskAgain(Manifest.permission.READ_PHONE_STATE)
    fun permissionNeverAsk() {
        Toast.makeText(this, "读取手机状态权限被拒绝且不再询问，请在设置中开启", Toast.LENGTH_LONG).show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the dispatcher, which calls afterReadStatus, permissionDenied or
        // permissionNeverAsk for the request code.
        onRequestPermissionsResult(requestCode, grantResults)
    }
}
