// Stand-in for the Weex SDK's WXModule: base of native modules; the host (or a test) sets the
// instance the module serves before calling its methods.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

/**
 * Holds only the instance; Weex's WXModule also has activity lifecycle and result hooks.
 */
public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
