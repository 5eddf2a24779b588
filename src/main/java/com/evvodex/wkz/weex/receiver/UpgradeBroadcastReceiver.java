/*
 * Reacts to DownloadManager completion broadcasts: it matches the broadcast's id against the one
 * kept in KeyStore, queries that download's status and local file, and hands a finished APK to
 * DeviceInfoUtil.installApk. Every failed check returns quietly, leaving the broadcast without
 * effect.
 */
package com.evvodex.wkz.weex.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evvodex.wkz.weex.util.DeviceInfoUtil;
import com.evvodex.wkz.weex.util.KeyStore;

import java.io.File;

/**
 * Installs the upgrade APK when the system download whose id AppModuleLogic.versionUpgrade kept
 * under "upgrade_downloadId" completes. Other downloads are ignored.
 */
public class UpgradeBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        // -1 when the extra is missing; such a broadcast then matches only if "-1" was stored.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Stored as a String ("" + downloadId).
        String upgradeId = KeyStore.getInstance(context).get("upgrade_downloadId", "");
        // TextUtils.equals compares by content and also tolerates a null from the store.
        if (!TextUtils.equals(upgradeId, String.valueOf(downloadId))) {
            return;
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The filter limits the query to this one download, so at most one row comes back.
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        // Without a cursor there is no status or file to read.
        if (cursor == null) {
            return;
        }
        try {
            // The same broadcast comes for a failed download, which has no file to install.
            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    == DownloadManager.STATUS_SUCCESSFUL) {
                // The stored value is a uri; only its path part becomes the File handed to
                // installApk.
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (localUri != null) {
                    DeviceInfoUtil.installApk(context, new File(Uri.parse(localUri).getPath()));
                }
            }
        } finally {
            // Closed in finally so the cursor is released even when installApk throws.
            cursor.close();
        }
    }
}
