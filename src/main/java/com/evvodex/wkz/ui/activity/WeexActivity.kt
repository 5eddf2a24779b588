/*
 * Hosts a Weex page in a full-screen activity and bridges it to native services: location
 * tracking, image cropping, Alipay payment, install-permission prompts and media selection.
 * onCreate builds the page URL from intent extras and the stored domain, shows a waiting layout
 * unless the page is cached, and renders it through a fresh WXSDKInstance. The render listener
 * callbacks swap the result into the weex_content frame, or an error layout on failure. Lifecycle
 * events and activity and permission results are forwarded to the Weex instance and to helper
 * utilities. State such as cropImagePath, map and isForce is stored before launching another
 * activity and read back in onActivityResult.
 */
package com.evvodex.wkz.ui.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.alipay.sdk.app.EnvUtils
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.evvodex.wkz.R
import com.evvodex.wkz.alipaypay.AlipayUtil
import com.evvodex.wkz.constants.FROM_SD
import com.evvodex.wkz.helper.LocationHelper
import com.evvodex.wkz.utils.DeviceUtils
import com.evvodex.wkz.utils.Eyes
import com.evvodex.wkz.weex.application.WeexApplication
import com.evvodex.wkz.weex.dialog.ConfirmDialog
import com.evvodex.wkz.weex.dialog.WaitingDialog
import com.evvodex.wkz.weex.medialoader.SelectMediaUtil
import com.evvodex.wkz.weex.medialoader.pcmmp3.VoiceRecordUtil
import com.evvodex.wkz.weex.medialoader.video.VideoSelectUtil
import com.evvodex.wkz.weex.module.AppModuleLogic
import com.evvodex.wkz.weex.util.KeyStore
import com.evvodex.wkz.weex.util.MTAStatService
import com.evvodex.wkz.weex.util.cache.FileCache
import com.google.gson.Gson
import com.google.zxing.integration.android.IntentIntegrator
import com.taobao.weex.IWXRenderListener
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.bridge.JSCallback
import com.taobao.weex.common.WXRenderStrategy
import com.taobao.weex.utils.WXLogUtils

import java.io.File

import org.xutils.common.util.LogUtil

class WeexActivity : AppCompatActivity(), IWXRenderListener, AMapLocationListener {
    override fun onRefreshSuccess(instance: WXSDKInstance?, width: Int, height: Int) {
    }

    /**
     * Each non-null fix is handed to LocationHelper; null updates are ignored.
     */
    override fun onLocationChanged(aMapLocation: AMapLocation?) {
        aMapLocation?.let {
            LocationHelper.saveLocation(aMapLocation)
        }
    }

    /**
     * High-accuracy, continuous updates every 5000 ms, with address resolution requested.
     */
    private fun initLocationOption(): AMapLocationClientOption {
        return AMapLocationClientOption().apply {
            locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            isOnceLocation = false
            interval = 5000
            isNeedAddress = true
        }
    }

    /**
     * Created on first use, which is the startLocation call in onCreate, with this activity as its
     * listener.
     */
    private val mLocationClient: AMapLocationClient by lazy() {
        AMapLocationClient(applicationContext).apply {
            setLocationListener(this@WeexActivity)
            setLocationOption(initLocationOption())
        }
    }

    /**
     * Stopping first means a repeated call restarts tracking with the same option rather than
     * stacking starts.
     */
    private fun startLocation() {
        mLocationClient.stopLocation()
        mLocationClient.startLocation()
    }

    companion object {
        const val MAIN_PAGE = "index.js"
        const val LOGIN_PAGE = "account/login.js"
        const val REQUEST_BACK_PAGE = 100
        const val REQUEST_CROP = 101
        const val TO_BACK_PAGE = "toBackPage"
        const val ONLY_REFRESH_DATA = "onlyRefreshData"
        var PERMISSION_REQ_CODE_INSTALL_PACKAGES = 100
        var GET_UNKNOWN_APP_SOURCES = 102
        const val PAGE = "page"
        const val DATA = "data"
    }

    /**
     * When true, a back key press is sent to the page as a "toBack" global event instead of
     * leaving the activity; an exception resets it to false.
     */
    var interceptBack = false
    var mWXSDKInstance: WXSDKInstance? = null
    var weexView: View? = null
    var weexContentLayout: FrameLayout? = null
    var waitingDialog: WaitingDialog? = null
    /**
     * Relative page path appended to the domain; getUrl overwrites it, and the stat service uses
     * it as the page name.
     */
    var defaultPage: String? = MAIN_PAGE
    /**
     * Set on key down and cleared on key up, so only a back press whose down event reached this
     * activity is intercepted.
     */
    private var keyDown = false
    var pageUrl = ""
    /**
     * Output file of the last crop request, read back when REQUEST_CROP returns.
     */
    var cropImagePath = ""
    var broadcastReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weex)
        Eyes.transparencyBar(this)
        Eyes.setLightStatusBar(this, true)

        MTAStatService.startStatService(this)
        initView()
        initLogic()

        //start location
        startLocation()
        // Puts the Alipay SDK into its sandbox environment after the page and location setup have
        // started.
        EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX)
    }

    private fun initView() {
        weexContentLayout = findViewById<View>(R.id.weex_content) as FrameLayout
        waitingDialog = WaitingDialog(this)
    }

    /**
     * Also reached from the retry view in a placeholder layout, so it can run more than once and
     * rebuilds the Weex instance each time.
     */
    private fun initLogic() {
        refreshToken()
        val url = getUrl()
        if (url != null) {
            // The waiting layout is shown only when FileCache has no copy of the page; a cached
            // page renders without it.
            if (!FileCache.getInstance().hasFileCache(url)) {
                setContentWeexView(R.layout.activity_weex_waitting)
            }
            weexByUrl(url, pageData)
            pageUrl = url

        }
    }

    /**
     * Copies access_token from the stored "tokenInfo" JSON into its own key; if the JSON lacks
     * that field, the stored value is the text "null".
     */
    private fun refreshToken() {
        val tokenInfoJson = KeyStore.getInstance(this).get("tokenInfo", "")
        if (tokenInfoJson != null && tokenInfoJson.isNotEmpty()) {
            val tokenInfo = Gson().fromJson(tokenInfoJson, Map::class.java)
            val accessToken = tokenInfo?.get("access_token")
            KeyStore.getInstance(this).put("access_token", accessToken.toString())
        }
    }


    private val isLaunchFirst: Boolean
        get() = intent.getBooleanExtra("tag_launch", false)

    /**
     * Page choice: a first launch always uses the child page; otherwise the PAGE extra, then the
     * current defaultPage, then the child page. The domain is joined with exactly one slash, so
     * "abc" and "abc/" both give "abc/dist/app/index.js".
     */
    private fun getUrl(): String? {
        defaultPage = (if (isLaunchFirst) {
            getTheChildPage()
        } else {
            var thePage = intent.getStringExtra(PAGE)
            if (thePage == null) {
                thePage = defaultPage
            }
            if (thePage == null) {
                thePage = getTheChildPage()
            }
            thePage
        })
        val theDomainName: String = KeyStore.getInstance(this).get("DOMAIN_NAME", "")
        return if (theDomainName.endsWith("/")) theDomainName + "dist/app/" + defaultPage else "$theDomainName/dist/app/" + defaultPage
    }

    /**
     * A missing or empty DATA extra, or the literal text "null", yields an empty map; otherwise
     * the JSON is parsed into a HashMap.
     */
    val pageData: HashMap<*, *>
        get() {
            val dataJson = intent.getStringExtra(DATA)
            if (dataJson != null && dataJson.isNotEmpty() && !TextUtils.equals(dataJson,
                    "null")) {
                return Gson().fromJson(dataJson, HashMap::class.java)
            }
            return HashMap<Any, Any>()
        }

    private fun initWeex() {
        mWXSDKInstance = WXSDKInstance(this)
        mWXSDKInstance?.registerRenderListener(this)
    }

    /**
     * The options map is serialized to JSON and passed as the render's init data; the app name is
     * used as the page name and the render appends asynchronously.
     */
    fun weexByUrl(url: String, options: HashMap<*, *>) {
        val data = Gson().toJson(options)
        initWeex()
        var url = url
        // With FROM_SD set, the URL is treated as a local path and given a file scheme.
        if (FROM_SD) {
            url = "file://$url"
        }
        Log.d("pageUrl", url)
        mWXSDKInstance?.renderByUrl(resources
                .getString(R.string.app_name), url, HashMap<String, Any>(), data,
                WXRenderStrategy.APPEND_ASYNC)
    }

    /**
     * Placeholder layouts may contain a weex_no_data view; clicking it retries the whole load
     * through initLogic.
     */
    private fun setContentWeexView(layoutId: Int) {
        val view = View.inflate(this, layoutId, null)
        setContentWeexView(view)
        val refreshHtml = findViewById<View>(R.id.weex_no_data)
        refreshHtml?.setOnClickListener { initLogic() }
    }

    /**
     * Fades out the current child, then replaces it with the new view at full size and fades that
     * in.
     */
    private fun setContentWeexView(view: View) {
        if (findViewById<FrameLayout>(R.id.weex_content)!!.childCount > 0) {
            val animAlphaOut = AnimationUtils.loadAnimation(this, R.anim.anim_alpha_out)
            findViewById<FrameLayout>(R.id.weex_content)!!.getChildAt(0).startAnimation(animAlphaOut)
        }
        findViewById<FrameLayout>(R.id.weex_content)!!.removeAllViews()
        findViewById<FrameLayout>(R.id.weex_content)!!.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val animAlphaIn = AnimationUtils.loadAnimation(this, R.anim.anim_alpha_in)
        view.startAnimation(animAlphaIn)
    }

    /**
     * Only keeps the root view; it is attached to the frame later, in onRenderSuccess.
     */
    override fun onViewCreated(instance: WXSDKInstance?, view: View?) {
        weexView = view
    }

    /**
     * Replaces the waiting placeholder with the view kept by onViewCreated.
     */
    override fun onRenderSuccess(instance: WXSDKInstance?, width: Int, height: Int) {
        WXLogUtils.d("renderEx Success")
        findViewById<FrameLayout>(R.id.weex_content)!!.removeAllViews()
        findViewById<FrameLayout>(R.id.weex_content)!!.addView(weexView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Shows the error layout, whose retry view reloads the page, and disables back interception so
     * the back key can leave again.
     */
    override fun onException(instance: WXSDKInstance?, errCode: String?, msg: String?) {
        WXLogUtils.d("renderEx errCode = $errCode  msg = $msg")
        interceptBack = false
        setContentWeexView(R.layout.activity_weex_error)
    }

    override fun onResume() {
        super.onResume()
        // Registers this as the application's current activity each time it returns to the
        // foreground.
        WeexApplication.activity = this
        defaultPage?.let {
            MTAStatService.onResume(this@WeexActivity, defaultPage!!)
        }
        if (mWXSDKInstance != null) {
            mWXSDKInstance?.onActivityResume()
        }
    }

    override fun onPause() {
        super.onPause()
        defaultPage?.let {
            MTAStatService.onPause(this@WeexActivity, defaultPage!!)
        }
        if (mWXSDKInstance != null) {
            mWXSDKInstance?.onActivityPause()
        }
    }

    override fun onStop() {
        super.onStop()
        if (mWXSDKInstance != null) {
            mWXSDKInstance?.onActivityStop()
        }
    }

    /**
     * The receiver is unregistered only if one was assigned; the location client is released last.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mWXSDKInstance != null) {
            mWXSDKInstance?.onActivityDestroy()
        }
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver)
        }
        // Stops locating and releases the client, which holds this activity as its listener.
        mLocationClient.onDestroy()
    }

    /**
     * Consumes the event only when interception fired; otherwise the default handling runs, which
     * for back normally finishes the activity.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyDown && keyCode == KeyEvent.KEYCODE_BACK) {
            if (exitPage()) {
                keyDown = false
                return true
            }
        }
        keyDown = false
        return super.onKeyUp(keyCode, event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        keyDown = true
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Returns true when the page took over the back action, so the caller must not also run the
     * default behavior.
     */
    private fun exitPage(): Boolean {
        keyDown = false
        if (interceptBack && mWXSDKInstance != null) {
            mWXSDKInstance?.fireGlobalEventCallback("toBack", HashMap<String, Any>())
            return true
        }
        return false
    }

    var toast: Toast? = null

    /**
     * Cancels the previous toast so a new message replaces it rather than queueing; the new one is
     * built on the UI thread, so callers on other threads, such as the payment callback, may use
     * it.
     */
    fun showToast(msg: String) {
        if (toast != null) {
            toast!!.cancel()
        }
        runOnUiThread {
            toast = Toast.makeText(this@WeexActivity, msg, Toast.LENGTH_LONG)
            toast!!.show()
        }
    }

    /**
     * Launches the system crop action on imgPath. Type 1 fixes a 1:1 aspect, type 2 16:9, and any
     * other value sets no aspect. The result is written to a new file in the external cache
     * crop_image folder, named by the current time in milliseconds.
     */
    fun openCrop(imgPath: String, type: Int) {
        val intent = Intent("com.android.camera.action.CROP") //打开系统自带的裁剪图片的intent
        // From API 24 the source is shared as a content URI through this package's ".fileprovider"
        // authority, with read and write grants added below.
        if (Build.VERSION.SDK_INT >= 24) {
            intent.setDataAndType(FileProvider.getUriForFile(this,
                  this.packageName + ".fileprovider",
                  File(imgPath)), "image/*")
        } else {
            intent.setDataAndType(Uri.fromFile(File(imgPath)), "image/*")
        }

        intent.putExtra("crop", "true")
        intent.putExtra("return-data", false)

        val cameraPath = externalCacheDir!!.absolutePath + "/crop_image"
        val fileDir = File(cameraPath)
        if (!fileDir.exists()) {
            fileDir.mkdirs()
        }

        val filename = "${System.currentTimeMillis()}.jpg"
        val resultImage = File(fileDir, filename)
        if (!resultImage.exists()) {
            resultImage.createNewFile()
        }

        var imageUri: Uri? = null
        // On API 24 and above the output target is a new MediaStore image row pointing at the
        // cache file, not a file URI.
        if (Build.VERSION.SDK_INT >= 24) {
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DATA, resultImage.absolutePath)
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, resultImage.name)
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } else {
            imageUri = Uri.fromFile(resultImage)
        }
        cropImagePath = resultImage.absolutePath

        when (type) {
            1 -> {
                intent.putExtra("aspectX", 1)
                intent.putExtra("aspectY", 1)
            }
            2 -> {
                intent.putExtra("aspectX", 16)
                intent.putExtra("aspectY", 9)
            }
        }
        intent.putExtra("scale", true)
        //是否去除面部检测
        intent.putExtra("noFaceDetection", true)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(intent, REQUEST_CROP)
    }

    /**
     * Reports results to the page as a map of type and success. Nothing is reported when "type" is
     * missing, or when the Alipay param map has no "alipayAppOrder".
     */
    fun pay(map: Map<String, Any>, callback: JSCallback) {
        val paytype = map["type"]
        if (paytype != null) {
            when (paytype) {
                "wxpay" -> {
                }
                "alipay" -> {
                    // Either the release or the RC Alipay package is enough; if neither is
                    // installed, a notice is shown and failure is reported when it is dismissed.
                    if (!(DeviceUtils.checkInstall(this, "com.eg.android.AlipayGphone") ||
                                    DeviceUtils.checkInstall(this, "com.eg.android.AlipayGphoneRC"))) {
                        val confirmDialog = ConfirmDialog(this, "请安装最新版本的支付宝客户端，否则无法使用支付宝支付。", false, DialogInterface.OnClickListener { _, _ -> callback.invoke(Gson().fromJson("{\"type\":\"alipay\",\"success\":false}", Map::class.java)) })
                        confirmDialog.show()
                    } else {
                        val param: Map<String, String> = map["param"] as Map<String, String>
                        param.let {
                            val param1: String? = param["alipayAppOrder"]
                            if (param1 != null) {
                                AlipayUtil.alipayPay(this as Activity, param1, object : AlipayUtil.AlipayUtilCallBack {
                                    // Status 9000 is success, 8000 pending and 0 failure, each
                                    // with a toast; success is reported only for 9000, so pending
                                    // counts as false.
                                    override fun payResultStatus(resultStatus: Int) {
                                        if (resultStatus == 9000) {
                                            showToast("支付成功")
                                        }
                                        if (resultStatus == 0) {
                                            showToast("支付失败")
                                        }
                                        if (resultStatus == 8000) {
                                            showToast("支付待确认")
                                        }
                                        callback.invoke(Gson().fromJson("{\"type\":\"alipay\",\"success\":" + (resultStatus == 9000) + "}", Map::class.java))
                                    }
                                })
                            }
                        }
                    }
                }
                else -> {
                    showToast("未知支付方式")
                    callback.invoke(Gson().fromJson("{\"type\":\"unknown\",\"success\":false}", Map::class.java))
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtil.d("onActivityResult weexActivity requestCode = $requestCode  resultCode = $resultCode")
        // Return from the unknown-sources settings screen. If permission is now granted, the
        // upgrade runs with the saved map; if not, a forced upgrade asks again and an optional one
        // is abandoned. This path returns before any other handling.
        if (requestCode == GET_UNKNOWN_APP_SOURCES) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (packageManager.canRequestPackageInstalls()) {
                    AppModuleLogic.versionUpgrade(mWXSDKInstance, map)
                } else {
                    if (isForce) {
                        requestInstallPackagesPermissions(map, isForce)
                    } else {
                        showToast("获取安装应用权限失败，升级终止！")
                    }
                }
            }
            return
        }

        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            AppModuleLogic.onActivityResult(this, requestCode, resultCode, data)
        }
        if (requestCode == REQUEST_BACK_PAGE && resultCode == Activity.RESULT_OK && data != null) {
            AppModuleLogic.onActivityResult(this, requestCode, resultCode, data)
        }
        // The cropped file is wrapped as a one-item "select_result" list and handed to
        // SelectMediaUtil as if it came from its media request, whatever the result code.
        if (requestCode == REQUEST_CROP) {
            val intent = Intent()
            val list = ArrayList<String>()
            list.add(cropImagePath)
            LogUtil.d("uploadImg exist = ${File(cropImagePath).exists()}   $cropImagePath")
            intent.putStringArrayListExtra("select_result", list)
            SelectMediaUtil.onActivityResult(this, SelectMediaUtil.RECORDER_SELECTMEDIA_REQUEST_CODE, resultCode, intent)
        }
        // Every result is also passed unfiltered to all three media helpers.
        SelectMediaUtil.onActivityResult(this, requestCode, resultCode, data)
        VideoSelectUtil.onActivityResult(this, requestCode, resultCode, data)
        VoiceRecordUtil.onActivityResult(this, requestCode, resultCode, data)
    }

    /**
     * Saved by requestInstallPackagesPermissions so onActivityResult can resume the upgrade after
     * the settings screen.
     */
    var map: Map<String, Any>? = null
    var isForce = false

    /**
     * Returns true only when a prompt was shown, which happens on API 26+ when installs are not
     * yet allowed; false means the caller can go ahead, either because installs are allowed or the
     * API is older.
     */
    fun requestInstallPackagesPermissions(map: Map<String, Any>?, isForce: Boolean): Boolean {
        this.map = map
        this.isForce = isForce
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val canInstall = packageManager.canRequestPackageInstalls()
            //安装未知来源权限，开启
            if (canInstall) {
                return false
            } else {
                //若不允许安装外部应用则跳转到设置安装外部应用列表界面并打开开关
                val confirmDialog = ConfirmDialog(this, "升级新版本，请赋予安装应用权限！", false,"去设置", if(isForce) "退出" else "暂不升级", DialogInterface.OnClickListener { di, i ->
                    if (i == 1) {
                        // Opens this app's own unknown-sources settings page, and the result comes
                        // back as GET_UNKNOWN_APP_SOURCES. Any other button finishes the activity
                        // for a forced upgrade and only closes the dialog otherwise.
                        val packageURI = Uri.parse("package:$packageName")
                        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
                        startActivityForResult(intent, GET_UNKNOWN_APP_SOURCES)
                    } else {
                        if(isForce){
                            finish()
                        }
                    }
                })
                confirmDialog.show()
                return true
            }
        }
        return false
    }

    /**
     * Codes are routed by range, testing SelectMediaUtil's threshold first, then
     * VideoSelectUtil's; any code below both goes to VoiceRecordUtil.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode >= SelectMediaUtil.PERMISSION_REQ_CODE_DIFFERENCE) {
            SelectMediaUtil.toRequestPermissionsResult(this, requestCode, permissions, grantResults)
        } else if (requestCode >= VideoSelectUtil.PERMISSION_REQ_CODE_DIFFERENCE) {
            VideoSelectUtil.toRequestPermissionsResult(this, requestCode, permissions, grantResults)
        } else {
            VoiceRecordUtil.toRequestPermissionsResult(this, requestCode, permissions, grantResults)
        }
    }


    /**
     * Always returns the main page, so a first launch ignores any PAGE extra.
     */
    private fun getTheChildPage():String {
        return MAIN_PAGE
    }

}
