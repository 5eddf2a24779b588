/*
 * A bare started service with no binding and no work of its own.
 */
package com.evvodex.wkz.weex.component.audio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started while MusicService plays, so the process runs as a service process and the music is
 * kept alive in the background.
 */
public class BackService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Tells the system not to restart the service by itself if the process is killed.
        return START_NOT_STICKY;
    }
}
