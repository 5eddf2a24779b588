// Stand-in for ShareSDK's ShareSDK entry: hands out a Platform stand-in by name.
package cn.sharesdk.framework;

public class ShareSDK {
    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
