// Stand-in for ShareSDK's ShareContentCustomizeCallback: lets the app change the share parameters
// per platform before a share goes out (none goes out with the stand-in).
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
