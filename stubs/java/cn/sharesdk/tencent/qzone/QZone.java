// Stand-in for ShareSDK's QZone platform class: only its NAME, the platform's name.
package cn.sharesdk.tencent.qzone;

public class QZone {
    public static final String NAME = "QZone";
}
