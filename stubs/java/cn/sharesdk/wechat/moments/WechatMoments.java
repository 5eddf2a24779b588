// Stand-in for ShareSDK's WechatMoments platform class: only its NAME, the platform's name.
package cn.sharesdk.wechat.moments;

public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
