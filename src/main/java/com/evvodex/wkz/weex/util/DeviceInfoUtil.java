/*
 * Holds two static helpers: one names a process by pid, trying three sources in turn and stopping
 * at the first that answers, and one opens the system installer for an APK through a FileProvider
 * content uri with a read grant.
 */
package com.evvodex.wkz.weex.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;

public class DeviceInfoUtil {

    /**
     * The running-process list first; then, for this process, Application.getProcessName() (API
     * 28+); then /proc/&lt;pid&gt;/cmdline. Null when none of them knows the pid.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The running-process list can be null, hence the check before looping over it.
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        // Application.getProcessName only knows the current process, so it is tried only when pid
        // is this process's own.
        if (pid == android.os.Process.myPid() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            if (name != null && name.length() > 0) {
                return name;
            }
        }
        // cmdline holds the process arguments separated by NUL bytes, and the first argument is
        // the process name.
        try (FileInputStream in = new FileInputStream("/proc/" + pid + "/cmdline")) {
            byte[] buffer = new byte[256];
            int len = in.read(buffer);
            int end = 0;
            // Stops at the first NUL or at the end of the bytes read; e.g. seven name bytes then a
            // NUL give end 7, and when read returns -1 end stays 0 and the result is null.
            while (end < len && buffer[end] != 0) {
                end++;
            }
            // Only the first 256 bytes are read, so a longer name comes back cut short.
            return end > 0 ? new String(buffer, 0, end).trim() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void installApk(Context context, File apkFile) {
        // getUriForFile throws IllegalArgumentException unless a provider with this authority is
        // declared and covers the file's directory.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content uri; NEW_TASK is needed because the
        // context may be a receiver's rather than an activity's.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
