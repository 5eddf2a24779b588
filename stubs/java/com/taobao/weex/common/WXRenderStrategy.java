// Stand-in for the Weex SDK's WXRenderStrategy: how a page is rendered (the stand-in renders one way).
package com.taobao.weex.common;

public enum WXRenderStrategy {
    APPEND_ASYNC,
    APPEND_ONCE
}
