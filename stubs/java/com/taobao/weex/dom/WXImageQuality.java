// Stand-in for the Weex SDK's WXImageQuality: the quality an image component asks its loader for.
package com.taobao.weex.dom;

public enum WXImageQuality {
    LOW,
    NORMAL,
    HIGH,
    ORIGINAL,
    AUTO
}
