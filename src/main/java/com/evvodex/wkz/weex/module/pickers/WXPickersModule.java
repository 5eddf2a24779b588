/*
 * Gives pages a second module name for picking images; params and callback go unchanged to
 * AppModuleLogic.pickImage with this page's instance.
 */
package com.evvodex.wkz.weex.module.pickers;

import com.evvodex.wkz.weex.module.AppModuleLogic;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.Map;

/**
 * 照片选择: the "picker" module. Picks images the same way as AppModule.pickImage.
 */
public class WXPickersModule extends WXModule {

    @JSMethod(uiThread = true)
    public void pickImage(Map<String, Object> params, JSCallback callback) {
        AppModuleLogic.pickImage(mWXSDKInstance, params, callback);
    }
}
