// Stand-in for the Weex SDK's WXImageSharpen: whether an image component asks for sharpening.
package com.taobao.weex.common;

public enum WXImageSharpen {
    UNSHARPEN,
    SHARPEN
}
