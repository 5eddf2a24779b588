/*
 * Reports app start and page begin/end events to the Tencent MTA StatService and logs success or
 * failure under the tag MTA. onResume and onPause normalize the URL in the same way before calling
 * trackBeginPage or trackEndPage, so both events get the same page name for the same input.
 * Exceptions are caught and logged, not propagated.
 */
package com.evvodex.wkz.weex.util;

import android.content.Context;

import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatService;

public class MTAStatService {
    public static void startStatService(Context context) {
        try {
            StatService.startStatService(context, "YOUR_MTA_APP_KEY", "3.4.7");
            Logger.d("MTA", "MTA初始化成功");
        } catch (MtaSDkException e) {
            e.printStackTrace();
            Logger.e("MTA", "MTA初始化失败");
        }
    }

    public static void onResume(Context context, String url) {
        try {
            if (url != null && url.length() > 0) {
                url = url.endsWith(".js") ? url.substring(0, url.length() - 3) : url;
                url = (url.startsWith("http://") || url.startsWith("https://")) && url.indexOf("?") != -1 ? url.substring(0, url.indexOf("?")) : url;
                StatService.trackBeginPage(context, url);
                Logger.d("MTA", "页面访问开始:" + url);
            } else {
                Logger.d("MTA", "页面访问开始:路径空");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("MTA", "页面访问开始错误");
        }
    }

    public static void onPause(Context context, String url) {
        try {
            if (url != null && url.length() > 0) {
                url = url.endsWith(".js") ? url.substring(0, url.length() - 3) : url;
                url = (url.startsWith("http://") || url.startsWith("https://")) && url.indexOf("?") != -1 ? url.substring(0, url.indexOf("?")) : url;
                StatService.trackEndPage(context, url);
                Logger.d("MTA", "页面访问结束:" + url);
            } else {
                Logger.d("MTA", "页面访问结束:路径空");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("MTA", "页面访问结束错误");
        }
    }
}
