// Stand-in for the Weex SDK's WXSDKEngine: keeps the init config and the registered modules and
// components in static maps (it runs no JavaScript).
package com.taobao.weex;

import android.app.Application;

import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class WXSDKEngine {
    private static boolean sInitialized;
    private static InitConfig sConfig;
    private static final Map<String, Class<? extends WXModule>> MODULES = new HashMap<>();
    private static final Map<String, Class<? extends WXComponent>> COMPONENTS = new HashMap<>();

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void initialize(Application application, InitConfig config) {
        sConfig = config;
        sInitialized = true;
    }

    /**
     * Weex's registerModule returns whether registration worked and can throw WXException; here it
     * returns nothing and a later class under the same name replaces the earlier one.
     */
    public static void registerModule(String moduleName, Class<? extends WXModule> moduleClass) {
        MODULES.put(moduleName, moduleClass);
    }

    public static void registerComponent(String type, Class<? extends WXComponent> componentClass) {
        COMPONENTS.put(type, componentClass);
    }

    /** Stand-in only: the module class a page names, so a host or test can create it. */
    public static Class<? extends WXModule> getModuleClass(String moduleName) {
        return MODULES.get(moduleName);
    }

    /** Stand-in only: the component class a page names, so a host or test can create it. */
    public static Class<? extends WXComponent> getComponentClass(String type) {
        return COMPONENTS.get(type);
    }

    static InitConfig getInitConfig() {
        return sConfig;
    }
}
