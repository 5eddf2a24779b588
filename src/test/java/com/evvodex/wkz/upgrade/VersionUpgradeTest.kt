/*
 * Exercises AppModule.versionUpgrade on a WeexActivity whose domain is a StandInServer. A forced
 * upgrade is downloaded by the app with a progress dialog. A non-forced one goes to the shadow
 * DownloadManager and is installed when a completion broadcast names the id stored as
 * upgrade_downloadId. Both paths first check the shadow install-packages permission: if it is
 * refused, the app shows a dialog and starts the unknown-sources settings screen for a result, and
 * that result decides whether to ask again, stop or go on. Each test instance starts its own
 * server, activity and module, and the server is stopped after each test.
 */
package com.evvodex.wkz.upgrade

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import com.evvodex.wkz.R
import com.evvodex.wkz.TestSupport
import com.evvodex.wkz.ui.activity.WeexActivity
import com.evvodex.wkz.weex.receiver.UpgradeBroadcastReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast
import stubserver.StandInServer
import java.io.File

/** The page's versionUpgrade downloads the new apk (forced: with progress; else: system download) and installs it. */
@RunWith(RobolectricTestRunner::class)
class VersionUpgradeTest {
    /**
     * Fields initialize in order, so the server is running before the activity is built with its
     * URL.
     */
    private val server = StandInServer().start()
    private val weex: WeexActivity = TestSupport.weexActivity(domain = server.url()).get()
    private val module = TestSupport.appModule(weex)
    /**
     * The bytes run 0, 1, ... 127, -128, ... because toByte wraps, so a copy that is cut short or
     * reordered fails the byte comparison.
     */
    private val apk = ByteArray(5000) { it.toByte() }
    /**
     * A getter, so each use reads the shadow of the DownloadManager the activity gets at that
     * moment.
     */
    private val downloads get() = shadowOf(weex.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
    /**
     * Apks are saved here under names built from the version name: v1.2.3 gives wkz_v_1.2.3.apk.
     */
    private val upgradeDir get() = File(weex.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "BerrySchool/upgradeApk")

    init {  // FileProvider keeps its roots in a static cache, and each test here has new storage dirs.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After fun stop() = server.stop()

    /**
     * Sets what canRequestPackageInstalls reports to the app.
     */
    private fun allowInstall(allowed: Boolean) = shadowOf(TestSupport.app.packageManager).setCanRequestPackageInstalls(allowed)

    /**
     * The name is appended to the server's files/ path, and the server answers 404 until a test
     * writes that file into server.filesDir().
     */
    private fun upgrade(force: Boolean, version: String = "v1.2.3", name: String = "new.apk") =
        module.versionUpgrade(mapOf("downUrl" to server.url() + "files/" + name, "versionName" to version, "isForce" to force))

    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun click(dialog: AlertDialog, button: Int) {
        // idle() lets the work posted by the button handler run before the next assertion.
        dialog.getButton(button).performClick()
        TestSupport.idle()
    }

    /** The install intent the app started for [file]. */
    private fun assertInstalls(file: File) {
        // nextStartedActivity removes the intent it returns, so later checks see only newer
        // intents.
        val install = shadowOf(TestSupport.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The data must be a content URI from the app's FileProvider authority for exactly this
        // file.
        assertEquals(FileProvider.getUriForFile(weex, "com.evvodex.wkz.fileprovider", file), install.data)
        // Without this flag the installer could not read the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(apk.toList(), file.readBytes().toList())
    }

    @Test
    fun forcedUpgradeDownloadsWithProgressInstallsAndCloses() {
        allowInstall(true)
        File(server.filesDir(), "new.apk").writeBytes(apk)
        // isForce is a Boolean here and the String "true" in the retry test; both are treated as
        // forced.
        upgrade(force = true)
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        // The activity finishes once the install is started, so waiting for that also waits for
        // the download to end.
        assertTrue(TestSupport.idleUntil { weex.isFinishing })
        // The dialog can still be read after completion, and both the text and the bar show 100.
        assertEquals("100%", dialog.findViewById<TextView>(R.id.down_progress_text)!!.text.toString())
        assertEquals(100, dialog.findViewById<ProgressBar>(R.id.down_progress)!!.progress)
        assertInstalls(File(upgradeDir, "wkz_v_1.2.3.apk"))
    }

    @Test
    fun failedForcedDownloadToastsAndRetryDownloadsAgain() {
        allowInstall(true)
        // The server down (the request throws), then a file not served yet (404).
        lateinit var retry: AlertDialog
        // Each pass replaces retry with that pass's dialog; only the last one is clicked
        // afterwards.
        for (url in listOf("http://127.0.0.1:1/files/new.apk", server.url() + "files/new.apk")) {
            ShadowToast.reset()
            module.versionUpgrade(mapOf("downUrl" to url, "versionName" to "v1.2.3", "isForce" to "true"))
            // The toasts are reset at the start of each pass, so this wait sees this request's
            // failure and not the previous one.
            assertTrue(TestSupport.idleUntil { ShadowToast.getTextOfLatestToast() == "下载失败" })
            retry = latestDialog()
            assertTrue(retry.isShowing)
            assertEquals("下载失败，是否重试", shadowOf(retry).message)
        }
        assertFalse(weex.isFinishing)
        assertNull(shadowOf(TestSupport.app).nextStartedActivity)
        // The file is written only now, so the retry is the first request the server can serve.
        File(server.filesDir(), "new.apk").writeBytes(apk)
        click(retry, DialogInterface.BUTTON_POSITIVE)
        assertFalse(retry.isShowing)
        assertTrue(TestSupport.idleUntil { weex.isFinishing })
        // Two requests reached the server, the 404 and the retry; the port-1 attempt never
        // arrived.
        assertEquals(2, server.received("/files/new.apk").size)
        assertInstalls(File(upgradeDir, "wkz_v_1.2.3.apk"))
    }

    @Test
    fun installPermissionDialogAndSettingsResult() {
        allowInstall(false)
        // Forced: refused in the settings asks again; "退出" closes the screen.
        upgrade(force = true)
        val ask = latestDialog()
        assertEquals("升级新版本，请赋予安装应用权限！", shadowOf(ask).message)
        assertEquals("退出", ask.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        // The positive button opens the unknown-sources settings for a result instead of starting
        // a download.
        click(ask, DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(weex).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        // The settings screen is aimed at this app's own package.
        assertEquals(Uri.parse("package:com.evvodex.wkz"), settings.intent.data)
        assertEquals(WeexActivity.GET_UNKNOWN_APP_SOURCES, settings.requestCode)
        // On a forced upgrade, a canceled result brings up a new permission dialog instead of
        // finishing.
        shadowOf(weex).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        val again = latestDialog()
        // !== shows this is a new dialog object, not the first one shown again.
        assertTrue(again !== ask && again.isShowing)
        assertFalse(weex.isFinishing)
        click(again, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(weex.isFinishing)
        // No download request reached the server along this path.
        assertTrue(server.received("/files/").isEmpty())
    }

    @Test
    fun notForcedPermissionRefusedStopsAndAllowedGoesOn() {
        allowInstall(false)
        upgrade(force = false)
        val ask = latestDialog()
        // The non-forced dialog's negative button has a different label from the forced one.
        assertEquals("暂不升级", ask.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        click(ask, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(weex.isFinishing)
        // requestCount counts the requests given to DownloadManager; refusing enqueues none.
        assertEquals(0, downloads.requestCount)
        upgrade(force = false)
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(weex).nextStartedActivityForResult
        // On a non-forced upgrade, a canceled result gives a toast and no download.
        shadowOf(weex).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals("获取安装应用权限失败，升级终止！", ShadowToast.getTextOfLatestToast())
        assertEquals(0, downloads.requestCount)
        // Installs are allowed before the OK result is delivered for the same request, and that
        // result enqueues exactly one download.
        allowInstall(true)
        shadowOf(weex).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertEquals(1, downloads.requestCount)
        // A non-forced upgrade leaves the activity running.
        assertFalse(weex.isFinishing)
    }

    /** No version name (the default "new" has no digits) names the download after the default. */
    @Test
    fun versionNameWithoutDigits() {
        allowInstall(true)
        module.versionUpgrade(mapOf("downUrl" to server.url() + "files/new.apk", "isForce" to "false"))
        // The id is stored in the key store as a string, so it is read back with toLong().
        val request = downloads.getRequest(TestSupport.keyStore().get("upgrade_downloadId", "").toLong())
        val shadow = Shadow.extract<ShadowDownloadManager.ShadowRequest>(request)
        // The download title uses the WKZ_v_ prefix, and the file name uses the lowercase wkz_v_
        // prefix.
        assertEquals("WKZ_v_new", shadow.title)
        assertEquals(File(upgradeDir, "wkz_v_new.apk").path, shadow.destination.path)
    }

    @Test
    fun notForcedEnqueuesASystemDownloadAndInstallsOnlyItsCompletion() {
        allowInstall(true)
        // The first call, for old.apk, gets id - 1 and is replaced by the second call, whose id is
        // stored.
        upgrade(force = false, version = "ver 3.10b", name = "old.apk")
        upgrade(force = false, version = "ver 3.10b")
        assertEquals("正在下载新版本", ShadowToast.getTextOfLatestToast())
        val id = TestSupport.keyStore().get("upgrade_downloadId", "").toLong()
        val request = downloads.getRequest(id)
        val shadow = Shadow.extract<ShadowDownloadManager.ShadowRequest>(request)
        assertEquals(Uri.parse(server.url() + "files/new.apk"), shadow.uri)
        // The digits of "ver 3.10b" are 3, 1 and 0, joined with dots into 3.1.0.
        assertEquals("WKZ_v_3.1.0", shadow.title)
        val file = File(upgradeDir, "wkz_v_3.1.0.apk")
        assertEquals(file.path, shadow.destination.path)
        // One receiver is registered (the first call's was unregistered).
        val receivers = shadowOf(TestSupport.app).registeredReceivers.map { it.broadcastReceiver }
        // Of the registered receivers, only one is an UpgradeBroadcastReceiver, and it is the
        // activity's.
        assertEquals(listOf(weex.broadcastReceiver), receivers.filterIsInstance<UpgradeBroadcastReceiver>())
        // Each broadcast is followed by idle(), so the receiver has run before the next assertion.
        fun complete(downloadId: Long) {
            TestSupport.app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId))
            TestSupport.idle()
        }
        // The shadow DownloadManager writes nothing, so the test puts the bytes at the destination
        // itself.
        file.writeBytes(apk)  // what the system downloader wrote
        complete(id)  // still running
        // Both requests are marked successful only now, so the completion sent just before was
        // ignored because of its status.
        for (done in listOf(id - 1, id)) Shadow.extract<ShadowDownloadManager.ShadowRequest>(downloads.getRequest(done)).status = DownloadManager.STATUS_SUCCESSFUL
        complete(id - 1)  // the earlier download, no longer the upgrade
        // An id the app never enqueued is ignored as well.
        complete(id + 7)
        // None of the broadcasts so far started an install.
        assertNull(shadowOf(TestSupport.app).nextStartedActivity)
        complete(id)
        assertInstalls(file)
        // The matching completion starts exactly one install intent.
        assertNull(shadowOf(TestSupport.app).nextStartedActivity)
    }
}
