/*
 * Resolves a component path against the Weex bundle URL. Paths starting with sdcard: or http pass
 * through unchanged, root: paths become empty, and other paths are rebuilt from the bundle URL's
 * segments.
 */
package com.evvodex.wkz.weex.component;

import com.taobao.weex.WXSDKInstance;

public class ComponentUtil {
    public static final String PREFIX_SDCARD = "sdcard:";
    public static final String TAG_URL = "url";
    public static final String TAG_AUTOPLAY = "autoPlay";

    /**
     * 配置相对路径
     */
    public static String getRelativeUrl(String path, WXSDKInstance instance) {
        String relUrl = "";
        if (path.startsWith(PREFIX_SDCARD)) {
            relUrl = path;
        } else if (path.startsWith("http")) {
            relUrl = path;
        } else if (path.startsWith("root:")) {  //weex中根路径
            relUrl = "";
        } else {
            if (path.startsWith("./")) {
                path = path.substring(2);
            }
            String rootUrl = instance.getBundleUrl();
            String[] origins = path.split("\\.\\.\\/");
            String[] rootPaths = rootUrl.split("\\/");
            // Each ../ adds one split piece, so one fewer bundle segment is kept. For example,
            // bundle a/b/c.js with ../x.png keeps only a/ and gives a/x.png.
            for (int i = 0; i < rootPaths.length - origins.length; i++) {
                relUrl += rootPaths[i] + "/";
            }
            relUrl += origins[origins.length - 1];
        }

        return relUrl;
    }

}
