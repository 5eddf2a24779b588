// Stand-in for ShareSDK's QQ platform class: only its NAME, the platform's name.
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
