// Stand-in for the Alibaba push SDK's PushServiceFactory: keeps the context given to init and
// hands out the one CloudPushService stand-in.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {
    private static Context sContext;
    private static final CloudPushService sService = new CloudPushService();

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static CloudPushService getCloudPushService() {
        return sService;
    }
}
