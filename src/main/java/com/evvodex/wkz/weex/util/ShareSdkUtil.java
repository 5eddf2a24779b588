/*
 * Wraps ShareSDK for two flows: showing the one-key share panel with a title, text, image and
 * link, and starting a QQ or WeChat login that fetches the user's profile. Both flows report back
 * through the PlatformActionListener the caller passes in.
 */
package com.evvodex.wkz.weex.util;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.evvodex.wkz.R;

public class ShareSdkUtil {
    public static void showShare(Context context, String shareTitle, String shareContent, String shareImageUrl, String shareUrl, String shareDialogTitle, PlatformActionListener platformActionListener) {
        final OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle(shareTitle);
        oks.setTitleUrl(shareUrl);       // title标题的超链接
        oks.setText(shareContent); //正文
        oks.setImageUrl(shareImageUrl);
        oks.setUrl(shareUrl);
        oks.setComment("");
        // The site name comes from the app_name string resource, and shareUrl fills the title
        // link, the share link and the site link.
        oks.setSite(context.getString(R.string.app_name));
        oks.setSiteUrl(shareUrl);
        // The dialog title and the listener are set only when non-null; otherwise the OnekeyShare
        // settings are left unset.
        if (shareDialogTitle != null) oks.setPlatform(shareDialogTitle);
        if (platformActionListener != null) oks.setCallback(platformActionListener);
        // The customize callback is empty, so every platform gets the same share parameters.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
            }
        });
        oks.show(context);
    }

    public static void thirdPartyLogin(Context context, int loginType, boolean isSSO, PlatformActionListener platformActionListener) {
        // Only 2 (QQ) and 3 (WeChat) are accepted; any other code reports onError with a null
        // platform and action 0, then returns without starting a login.
        if (loginType != 2 && loginType != 3) {
            if (platformActionListener != null)
                platformActionListener.onError(null, 0, new RuntimeException("无法识别的登录类型"));
            return;
        }
        Platform plat = ShareSDK.getPlatform(loginType == 2 ? QQ.NAME : Wechat.NAME);

        plat.SSOSetting(isSSO);
        // The listener is attached before removeAccount and showUser, so the profile result or
        // error from showUser reaches it.
        plat.setPlatformActionListener(platformActionListener);
        // 删除已有授权，使授权页面重新弹出
        plat.removeAccount(true);
        // 获取用户信息
        plat.showUser(null);
    }
}
