/*
 * Starts the media picker activity after checking storage, camera and audio permissions one at a
 * time, keeping the request in static fields between calls. toStartSelect or toStartSelectVideo
 * record the request and call toRequestPermission. That method asks for the first permission still
 * missing; the host must pass the answer to toRequestPermissionsResult, which calls
 * toRequestPermission again after each grant until goStartSelect launches SelectMediaActivity. The
 * host must also pass its onActivityResult here so the picked paths reach the stored callback.
 */
package com.evvodex.wkz.weex.medialoader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.evvodex.wkz.ui.activity.WeexActivity;
import com.evvodex.wkz.weex.medialoader.video.VideoSelectUtil;
import com.evvodex.wkz.weex.util.PermissionUtil;

import java.util.ArrayList;

public class SelectMediaUtil {
    public static final int RECORDER_SELECTMEDIA_REQUEST_CODE = 68;
    /**
     * Request codes are this offset plus a small code (6 read storage, 7 write storage, 2 camera,
     * 3 record audio); the result handler subtracts the offset to tell which one was answered.
     */
    public static final int PERMISSION_REQ_CODE_DIFFERENCE = 0x1000;//请求权限requestCode和回调的requestCode值差

    /**
     * The static fields keep the request alive across the permission round trips; each new start
     * overwrites the previous one.
     */
    public static FragmentActivity activityStatic;
    public static SelectMediaUtilCallBack callBackStatic;
    public static int typeStatic;
    public static int countStatic = 1;
    public static boolean isShowCameraStatic;

    /**
     * Only toStartSelectVideo assigns these limits; toStartSelect leaves them unchanged.
     */
    public static long maxTimeVideo;//最大视频长度
    public static long maxSizeVideo;//最大视频字节
    public static int widthVideo;//最大视频宽
    public static int heightVideo;//最大视频高

    /**
     * Same as the full overload, with the camera option off, so no camera or audio permission is
     * asked for.
     */
    public static void toStartSelect(FragmentActivity activity, int types, int selectCount, SelectMediaUtilCallBack callBack) {
        toStartSelect(activity, types, selectCount, false, callBack);
    }

    public static void toStartSelect(FragmentActivity activity, int types, int selectCount, boolean isShowCamera, SelectMediaUtilCallBack callBack) {
        activityStatic = activity;
        callBackStatic = callBack;
        typeStatic = types;
        countStatic = selectCount;
        isShowCameraStatic = isShowCamera;

        toRequestPermission(activity);
    }

    /**
     * 特殊情况只用于类型为视频
     */
    public static void toStartSelectVideo(FragmentActivity activity,
                                          long maxVideoLength, long maxVideoMb, int maxVideoWidth, int maxVideoHeight,
                                          SelectMediaUtilCallBack callBack) {
        // Always a single video, with the camera option on, so camera and then audio permission
        // may be requested.
        activityStatic = activity;
        callBackStatic = callBack;
        typeStatic = LocalMediaLoader.TYPE_VIDEO;
        countStatic = 1;
        isShowCameraStatic = true;

        maxTimeVideo = maxVideoLength;
        maxSizeVideo = maxVideoMb;
        widthVideo = maxVideoWidth;
        heightVideo = maxVideoHeight;

        toRequestPermission(activity);
    }

    private static void goStartSelect() {
        // Clamps the count to 1..99: for example 0 becomes 1, 150 becomes 99 and 5 stays 5.
        countStatic = countStatic <= 1 ? 1 : ((countStatic < 99) ? countStatic : 99);
        // Any type other than audio or video falls back to image.
        if (typeStatic != LocalMediaLoader.TYPE_AUDIO
                && typeStatic != LocalMediaLoader.TYPE_VIDEO) {
            typeStatic = LocalMediaLoader.TYPE_IMAGE;
        }

        Intent intent = new Intent(activityStatic, SelectMediaActivity.class);
        intent.putExtra("EXTRA_MEDIA_TYPE", typeStatic);
        intent.putExtra("EXTRA_SELECT_COUNT", countStatic);
        intent.putExtra("EXTRA_SHOW_CAMERA", isShowCameraStatic);

        if (typeStatic == LocalMediaLoader.TYPE_VIDEO) {
            //视频时长、大小、尺寸限制
            if (maxTimeVideo > 0) {
                intent.putExtra("LIMITED_TIME_LENGTH", maxTimeVideo);
            }
            if (maxSizeVideo > 0) {
                intent.putExtra("LIMITED_FILE_LENGTH", maxSizeVideo);
            }
            if (widthVideo > 0) {
                intent.putExtra("VIDEO_WIDTH", widthVideo);
            }
            if (heightVideo > 0) {
                intent.putExtra("VIDEO_HEIGHT", heightVideo);
            }

            // Video uses VideoSelectUtil's request code, so onActivityResult below, which only
            // checks RECORDER_SELECTMEDIA_REQUEST_CODE, does not pass this result on.
            activityStatic.startActivityForResult(intent, VideoSelectUtil.SELECT_VIDEO_REQUEST_CODE);
        } else {
            activityStatic.startActivityForResult(intent, RECORDER_SELECTMEDIA_REQUEST_CODE);
        }
    }

    public static void toRequestPermission(FragmentActivity activity) {

        // Only one permission is requested per call; each grant comes back through
        // toRequestPermissionsResult and re-enters here for the next missing one.
        if (!PermissionUtil.isGranted(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionUtil.request(activity, PERMISSION_REQ_CODE_DIFFERENCE + 6, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        } else if (!PermissionUtil.isGranted(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionUtil.request(activity, PERMISSION_REQ_CODE_DIFFERENCE + 7, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else if (isShowCameraStatic) {
            // Video with the camera option needs both camera and audio permissions: camera is
            // asked for first and audio on the next pass.
            if ((typeStatic == LocalMediaLoader.TYPE_IMAGE || typeStatic == LocalMediaLoader.TYPE_VIDEO)
                    && !PermissionUtil.isGranted(activity, android.Manifest.permission.CAMERA)) {
                PermissionUtil.request(activity, PERMISSION_REQ_CODE_DIFFERENCE + 2, android.Manifest.permission.CAMERA);
            } else if ((typeStatic == LocalMediaLoader.TYPE_AUDIO || typeStatic == LocalMediaLoader.TYPE_VIDEO)
                    && !PermissionUtil.isGranted(activity, android.Manifest.permission.RECORD_AUDIO)) {
                PermissionUtil.request(activity, PERMISSION_REQ_CODE_DIFFERENCE + 3, android.Manifest.permission.RECORD_AUDIO);
            } else {
                goStartSelect();//所需权限已获取，继续选择
            }
        } else {
            // Without the camera option only the storage permissions are needed.
            goStartSelect();//无需相机权限，继续选择
        }

    }

    /**
     * 处理权限请求结果
     */
    public static void toRequestPermissionsResult(FragmentActivity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        // For example, requestCode 0x1000 + 2 gives 2, the camera request.
        int reqCode = requestCode - PERMISSION_REQ_CODE_DIFFERENCE;

        // A denial, or a request cancelled with no results, only shows a message; the flow stops
        // and selection is not started.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            String toastStr = "获取权限失败";
            // Read and write storage share one message.
            if (reqCode == 6 || reqCode == 7) {
                toastStr = "获取存储读写权限失败";
            } else if (reqCode == 2) {
                toastStr = "获取相机使用权限失败";
            } else if (reqCode == 3) {
                toastStr = "获取录音权限失败";
            }
            toastStr += ",请赋予权限！";

            // A WeexActivity shows the message through its own toast method; any other activity
            // uses a short Toast.
            if (activity instanceof WeexActivity) {
                ((WeexActivity) activity).showToast(toastStr);
            } else {
                Toast.makeText(activity, toastStr, Toast.LENGTH_SHORT).show();
            }
        } else {
            // A grant re-runs the checks, which either asks for the next missing permission or
            // starts the picker.
            toRequestPermission(activity);
        }
    }


    public interface SelectMediaUtilCallBack {
        void callBack(ArrayList<String> result);
    }

    /**
     * Only picker results with code 68 reach the callback; a cancelled pick or missing data passes
     * null.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == RECORDER_SELECTMEDIA_REQUEST_CODE && callBackStatic != null) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                callBackStatic.callBack(data.getStringArrayListExtra("select_result"));
            } else {
                callBackStatic.callBack(null);
            }
        }
    }
}
