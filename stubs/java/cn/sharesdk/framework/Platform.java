// Stand-in for ShareSDK's Platform: a share/login platform by name. No client app of any platform
// is installed here, so a login (showUser) or share reports onError("client not installed") to the
// listener, on the main thread; never a user.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

public class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    /** No client app is installed, so there is no single sign-on to turn on or off. */
    public void SSOSetting(boolean disable) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void removeAccount(boolean removeCookie) {
        db.clear();
    }

    public void showUser(String account) {
        notInstalled(listener, ACTION_USER_INFOR);
    }

    /**
     * The params are never read in this stub, while ShareSDK's share sends their content to the
     * platform.
     */
    public void share(ShareParams params) {
        notInstalled(listener, ACTION_SHARE);
    }

    private void notInstalled(final PlatformActionListener listener, final int action) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(Platform.this, action, new Throwable("client not installed"));
            }
        });
    }

    public static class ShareParams {
    }
}
