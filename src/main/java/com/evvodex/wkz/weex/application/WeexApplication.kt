/*
 * Sets up each app process at start. It stores the instance in a static field, then checks the
 * process name: only when it matches the package name does it set up xUtils, the video player
 * factory, FFmpeg helpers and the Weex engine with its custom modules and components. Every
 * process registers the cloud push channel. That registration finishes asynchronously, and its
 * success callback binds the stored account number to push.
 */
package com.evvodex.wkz.weex.application

import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.util.Log

import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.evvodex.wkz.anno.LogAsp
import com.evvodex.wkz.constants.MEMACCNO
import com.evvodex.wkz.ui.activity.WeexActivity
import com.evvodex.wkz.weex.adapter.InterceptWXHttpAdapter
import com.evvodex.wkz.weex.adapter.WeexImageAdapter
import com.evvodex.wkz.weex.component.WeexImage
import com.evvodex.wkz.weex.component.WeexWebReset
import com.evvodex.wkz.weex.component.audio.module.WXMusicModule
import com.evvodex.wkz.weex.component.zvideo.component.WXPVideo
import com.evvodex.wkz.weex.module.AppModule
import com.evvodex.wkz.weex.module.AppModuleLogic
import com.evvodex.wkz.weex.module.pickers.WXPickersModule
import com.evvodex.wkz.weex.util.DeviceInfoUtil
import com.evvodex.wkz.weex.util.KeyStore
import com.evvodex.wkz.weex.view.VideoListView
import com.evvodex.wkz.widget.NotificationChannelCustom
import com.google.gson.Gson
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.taobao.weex.InitConfig
import com.taobao.weex.WXSDKEngine

import iknow.android.utils.BaseUtils

import io.microshow.rxffmpeg.RxFFmpegInvoke

import nl.bravobit.ffmpeg.FFmpeg

import org.xutils.common.util.LogUtil
import org.xutils.x

import tv.danmaku.ijk.media.exo2.Exo2PlayerManager

/**
 * @property application WeexApplication
 * @property activity WeexActivity
 * @method onCreate
 * @method initWeex
 * @method initCloudChannel 
 * @see BaseUtils
 */
class WeexApplication : Application() {
    override fun onCreate() { 
        super.onCreate()
        // Assigned before the process check, so application is non-null in every process once
        // onCreate has run; activity is not set anywhere in this class.
        application = this
        // Compares the name looked up for the current pid with the package name; when they differ
        // only push is set up, and the media and Weex setup is skipped.
        if (TextUtils.equals(DeviceInfoUtil.getProcessName(applicationContext, android.os.Process.myPid()), this.packageName)) { 
            x.Ext.init(this)
            x.Ext.setDebug(false)
            // Sets which player manager later players use, so it runs before any player is
            // created.
            PlayerFactory.setPlayManager(Exo2PlayerManager::class.java)
            BaseUtils.init(this)
            initFFmpegBinary(this)//初始化FFmpeg
            RxFFmpegInvoke.getInstance().setDebug(false)
            initWeex()
            initCloudChannel(this)
        } else { 
            initCloudChannel(this)
        }

    }
    //初始化FFmpeg
    private fun initFFmpegBinary(context: Context) { 
        val ffmpeg = FFmpeg.getInstance(context)
        if (!ffmpeg.isSupported) {
            // ffmpeg is not supported
            Log.e("ZApplication", "Android cup arch not supported!")
        }
    }

    companion object {

        @JvmStatic
        var application: WeexApplication? = null

        var activity: WeexActivity? = null
    }

    /**
     * 初始化WeEx引擎
     */
    @LogAsp
    private fun initWeex() {

        // Guard keeps a repeat call from initialising the engine again and registering the modules
        // and components twice.
        if (WXSDKEngine.isInitialized()) return;
        //for register adapters
        val initConfig = InitConfig.Builder()
                .setImgAdapter(WeexImageAdapter())
                .setHttpAdapter(InterceptWXHttpAdapter())
                .build()
        // Registrations run only after initialize; an exception from any call is just printed and
        // skips every registration after it.
        try {
            WXSDKEngine.initialize(this, initConfig)
            WXSDKEngine.registerModule("AppModule", AppModule::class.java)
            //照片选择
            WXSDKEngine.registerModule("picker", WXPickersModule::class.java)
            // 音频播放器
            WXSDKEngine.registerModule("audio", WXMusicModule::class.java)
            //自定义组件--重写图片加载机组件
            WXSDKEngine.registerComponent("img", WeexImage::class.java)
            // Both tag names map to the same component, so pages using either tag get the custom
            // image loading.
            WXSDKEngine.registerComponent("image", WeexImage::class.java)

            WXSDKEngine.registerComponent("appweb", WeexWebReset::class.java)

            WXSDKEngine.registerComponent("videolist", VideoListView::class.java)
            WXSDKEngine.registerComponent("zvideo", WXPVideo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 初始化云通道
     * @param applicationContext Context
     */
    private fun initCloudChannel(applicationContext: Context) {
        // 初始化移动推送通道
        PushServiceFactory.init(applicationContext)
        // Channel is registered after PushServiceFactory.init and before the push service is
        // fetched and registered.
        NotificationChannelCustom.registerChannel(this)
        val pushService = PushServiceFactory.getCloudPushService()
        //注册状态监听
        pushService.register(applicationContext, object : CommonCallback {
            override fun onSuccess(response: String) {
                LogUtil.d("Init  init cloudchannel success")
                //获取用户信息
                val tokenValue = KeyStore.getInstance(applicationContext).get<String?>("tokenInfo", null)
                // A null or empty token means no stored user, so binding is skipped.
                if (null != tokenValue)
                    if (tokenValue.length > 0) {
                        //json字符串转换成Map
                        val gson = Gson()
                        val tokenMap = gson.fromJson(tokenValue, Map::class.java)

                        //绑定账号
                        val mobileNumber = AppModuleLogic.getMapValue(tokenMap, MEMACCNO, "")
                        if (mobileNumber != null && mobileNumber.length > 0)
                            pushService.bindAccount(mobileNumber, object : CommonCallback {
                                override fun onSuccess(response: String) {
                                    LogUtil.d("BindAccount  Application bind account($mobileNumber) success")
                                }

                                // Bind failure is only logged; nothing retries it.
                                override fun onFailed(errorCode: String, errorMessage: String) {
                                    LogUtil.d("BindAccount  Application bind account($mobileNumber)  failed -- errorcode:$errorCode -- errorMessage:$errorMessage")
                                }
                            })
                    }
            }

            // Registration failure is only logged, so no account is bound during this launch.
            override fun onFailed(errorCode: String, errorMessage: String) {
                LogUtil.d("Init  init cloudchannel failed -- errorcode:$errorCode -- errorMessage:$errorMessage")
            }
        })
    }
}
