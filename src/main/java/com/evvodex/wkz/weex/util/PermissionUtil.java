/*
 * Checks and requests single runtime permissions from an Activity or a Fragment, asking the system
 * only when the permission is not already granted. The REQ_CODE constants are values to pass as
 * reqCode, so the permission-result callback can tell the requests apart.
 */
package com.evvodex.wkz.weex.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class PermissionUtil {
    public static final int REQ_CODE = 1;
    public static final int REQ_CODE_CAMERA = 2;
    public static final int REQ_CODE_RECORD_AUDIO = 3;
    public static final int REQ_CODE_ACCESS_COARSE_LOCATION = 4;
    public static final int REQ_CODE_ACCESS_FINE_LOCATION = 5;
    public static final int REQ_CODE_READ_EXTERNAL_STORAGE = 6;
    public static final int REQ_CODE_WRITE_EXTERNAL_STORAGE = 7;
    public static final int REQ_CODE_REQUEST_INSTALL_PACKAGES = 8;

    public static boolean isGranted(Context context, @NonNull String permission) {
        // A null context counts as granted, so request with a null Activity returns without
        // asking.
        return (context == null)
                ? true
                : ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void request(Activity activity, int reqCode, @NonNull String permission) {
        if (isGranted(activity, permission)) return;
        ActivityCompat.requestPermissions(activity, new String[]{permission}, reqCode);
    }

    public static void request(Fragment fragment, int reqCode, @NonNull String permission) {
        // The fragment's activity is used only for the check, while the request goes through the
        // fragment so that its own result callback gets the code. For a detached fragment,
        // getActivity is null, the check reports granted, and nothing is requested.
        if (isGranted(fragment.getActivity(), permission)) return;
        fragment.requestPermissions(new String[]{permission}, reqCode);
    }
}
