// Stand-in for the Weex SDK's WXAttr: a component's attributes as the page gave them, with the
// image readings the image component uses.
package com.taobao.weex.dom;

import com.taobao.weex.common.WXImageSharpen;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WXAttr extends HashMap<String, Object> {

    public WXAttr(Map<String, Object> attrs) {
        if (attrs != null) {
            putAll(attrs);
        }
    }

    public String getImageSrc() {
        Object src = get("src");
        return src == null ? null : src.toString();
    }

    /** "sharpen" attribute: "sharpen" asks for sharpening; anything else does not. */
    public WXImageSharpen getImageSharpen() {
        Object sharpen = get("sharpen");
        return "sharpen".equals(sharpen) ? WXImageSharpen.SHARPEN : WXImageSharpen.UNSHARPEN;
    }

    /** "imageQuality" attribute (low, normal, high, original); AUTO when unset or unknown. */
    public WXImageQuality getImageQuality() {
        Object quality = get("imageQuality");
        if (quality != null) {
            try {
                return WXImageQuality.valueOf(quality.toString().trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return WXImageQuality.AUTO;
    }
}
