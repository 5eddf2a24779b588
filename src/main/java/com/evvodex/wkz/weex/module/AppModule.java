/*
 * Exposes the app's native features to pages as one module: every method runs on the UI thread and
 * hands its arguments, plus mWXSDKInstance where the call takes it, to a static AppModuleLogic
 * method, so the behaviour itself lives there. Results reach the page only through the JSCallback
 * argument, when there is one. Only recordVoice does work of its own, turning loose map values
 * into numbers before calling VoiceRecordUtil.
 */
package com.evvodex.wkz.weex.module;

import androidx.fragment.app.FragmentActivity;

import com.evvodex.wkz.weex.medialoader.pcmmp3.VoiceRecordUtil;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.Map;

/**
 * The "AppModule" module seen by pages. Each method hands its arguments, with this page's
 * instance, to AppModuleLogic (or VoiceRecordUtil for recordVoice).
 */
public class AppModule extends WXModule {

    @JSMethod(uiThread = true)
    public void weexLog(String str) {
        // Only the string is passed on, without the page's instance.
        AppModuleLogic.weexLog(str);
    }

    @JSMethod(uiThread = true)
    public void getSafeArea(JSCallback callback) {
        // The safe area comes back only through the callback, never as a return value.
        AppModuleLogic.getSafeArea(mWXSDKInstance, callback);
    }

    @JSMethod(uiThread = true)
    public void openPage(String page, Map<String, Object> data) {
        AppModuleLogic.openPage(mWXSDKInstance, page, data);
    }

    @JSMethod(uiThread = true)
    public void toBack(Map<String, Object> data) {
        AppModuleLogic.toBack(mWXSDKInstance, data);
    }

    @JSMethod(uiThread = true)
    public void phoneCall(Map<String, Object> data) {
        AppModuleLogic.phoneCall(mWXSDKInstance, data);
    }

    @JSMethod(uiThread = true)
    public void sendSms(Map<String, Object> data) {
        AppModuleLogic.sendSms(mWXSDKInstance, data);
    }

    @JSMethod(uiThread = true)
    public void startWaitting(String content) {
        // startWaitting and stopWaitting are called as a pair by name from pages; the spelling is
        // part of the page-facing name.
        AppModuleLogic.startWaitting(mWXSDKInstance, content);
    }

    @JSMethod(uiThread = true)
    public void stopWaitting() {
        AppModuleLogic.stopWaitting(mWXSDKInstance);
    }

    @JSMethod(uiThread = true)
    public void setKeyValue(String key, Map<String, Object> value) {
        // The value is a map, passed on unchanged; getKeyValue later answers through its callback.
        AppModuleLogic.setKeyValue(mWXSDKInstance, key, value);
    }

    @JSMethod(uiThread = true)
    public void getKeyValue(String key, JSCallback callback) {
        AppModuleLogic.getKeyValue(mWXSDKInstance, key, callback);
    }

    @JSMethod(uiThread = true)
    public void pickDate(Map<String, Object> data, JSCallback callback) {
        // The picker calls below all answer through callback; the keys in their data maps are read
        // by AppModuleLogic, not here.
        AppModuleLogic.pickDate(mWXSDKInstance, data, callback);
    }

    @JSMethod(uiThread = true)
    public void pickList(Map<String, Object> data, JSCallback callback) {
        AppModuleLogic.pickList(mWXSDKInstance, data, callback);
    }

    @JSMethod(uiThread = true)
    public void pickImage(Map<String, Object> data, JSCallback callback) {
        // WXPickersModule.pickImage forwards to this same AppModuleLogic method, so both modules
        // pick images alike.
        AppModuleLogic.pickImage(mWXSDKInstance, data, callback);
    }

    @JSMethod(uiThread = true)
    public void pickVideo(Map<String, Object> data, JSCallback callback) {
        AppModuleLogic.pickVideo(mWXSDKInstance, data, callback);
    }

    @JSMethod(uiThread = true)
    public void pickAudio(Map<String, Object> data, JSCallback callback) {
        AppModuleLogic.pickAudio(mWXSDKInstance, data, callback);
    }

    @JSMethod(uiThread = true)
    public void uploadFiles(Map<String, Object> data, JSCallback callback) {
        AppModuleLogic.uploadFiles(mWXSDKInstance, data, callback);
    }

    @JSMethod(uiThread = true)
    public void requestLocation(JSCallback callback) {
        AppModuleLogic.requestLocation(mWXSDKInstance, callback);
    }

    @JSMethod(uiThread = true)
    public void setStatusBarColor(Map<String, Object> data) {
        AppModuleLogic.setStatusBarColor(mWXSDKInstance, data);
    }

    @JSMethod(uiThread = true)
    public void setInterceptBack() {
        // Takes no arguments; only the page's instance is handed on.
        AppModuleLogic.setInterceptBack(mWXSDKInstance);
    }

    @JSMethod(uiThread = true)
    public void versionUpgrade(Map<String, Object> map) {
        // Per UpgradeBroadcastReceiver, the download id is kept under "upgrade_downloadId", and
        // that receiver installs the APK once this download completes.
        AppModuleLogic.versionUpgrade(mWXSDKInstance, map);
    }

    @JSMethod(uiThread = true)
    public void socialShare(Map<String, Object> data, JSCallback callback) {
        AppModuleLogic.socialShare(mWXSDKInstance, data, callback);
    }

    @JSMethod(uiThread = true)
    public void socialAuth(Map<String, Object> data, JSCallback callback) {
        AppModuleLogic.socialAuth(mWXSDKInstance, data, callback);
    }

    @JSMethod(uiThread = true)
    public void fireGlobalEvent(String name, Map<String, Object> data) {
        // name and data pass through unchanged.
        AppModuleLogic.fireGlobalEvent(mWXSDKInstance, name, data);
    }

    @JSMethod(uiThread = true)
    public void qrCodeScan(Map<String, Object> data, JSCallback callback) {
        AppModuleLogic.qrCodeScan(mWXSDKInstance, data, callback);
    }

    @JSMethod(uiThread = true)
    public void uploadShortVideo(Map<String, Object> data, JSCallback callback) {
        AppModuleLogic.uploadShortVideo(mWXSDKInstance, data, callback);
    }

    @JSMethod(uiThread = true)
    public void getCachePath(JSCallback callback) {
        // Unlike the other calls it passes no instance, so AppModuleLogic.getCachePath gets only
        // the callback.
        AppModuleLogic.getCachePath(callback);
    }

    @JSMethod(uiThread = true)
    public void takeShortVideo(JSCallback callback) {
        AppModuleLogic.takeShortVideo(mWXSDKInstance, callback);
    }

    @JSMethod(uiThread = true)
    public void pay(Map<String, Object> data, JSCallback callback) {
        AppModuleLogic.pay(mWXSDKInstance, data, callback);
    }

    /**
     * @param params limit: longest recording in seconds (as pickVideo's maxTime; the result's time
     *               is in seconds too), quality: VoiceRecord quality. Absent or 0 leaves the
     *               recorder's defaults.
     */
    @JSMethod(uiThread = true)
    public void recordVoice(Map<String, Object> params, JSCallback callback) {
        // Recording needs a FragmentActivity; from any other context the call does nothing and the
        // callback is never invoked.
        if (mWXSDKInstance.getContext() instanceof FragmentActivity) {
            // A value that fails to parse also leaves 0 here, since the exception is swallowed.
            long limit = 0;
            try {
                // Parsed as a double so "15" and "15.5" both work, then turned into ms: e.g. 15.5
                // gives 15500, and the cast drops any fraction of a ms.
                limit = (long) (Double.parseDouble(AppModuleLogic.getMapValue(params, "limit", "0")) * 1000);
            } catch (Exception e) {
            }
            int quality = 0;
            try {
                // A fractional quality is cut by the cast, e.g. 2.7 gives 2.
                quality = (int) Double.parseDouble(AppModuleLogic.getMapValue(params, "quality", "0"));
            } catch (Exception e) {
            }
            VoiceRecordUtil.toRecordVoice((FragmentActivity) mWXSDKInstance.getContext(), limit, quality, callback);
        }
    }
}
