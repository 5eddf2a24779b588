// Stand-in for the Alibaba push SDK's CloudPushService: registers the device under an id kept in
// the SharedPreferences "push_stand_in" (a UUID made on first use) and remembers the bound
// account (getAccount() reads it). It talks to no push server; results arrive on the main thread.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class CloudPushService {
    private String account;

    public void register(Context context, final CommonCallback callback) {
        SharedPreferences preferences = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
        String deviceId = preferences.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", deviceId).apply();
        }
        // onFailed is never called in this stub, while the real service reports a failed
        // registration through it.
        succeed(callback, deviceId);
    }

    public void bindAccount(String account, CommonCallback callback) {
        this.account = account;
        succeed(callback, account);
    }

    public void unbindAccount(CommonCallback callback) {
        account = null;
        succeed(callback, "");
    }

    /** The account bound now, or null. */
    public String getAccount() {
        return account;
    }

    private void succeed(final CommonCallback callback, final String response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(response);
            }
        });
    }
}
