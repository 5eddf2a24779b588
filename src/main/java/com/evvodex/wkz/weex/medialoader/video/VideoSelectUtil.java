/*
 * Lets a Weex JS caller pick or record one video, then returns its path, size, duration,
 * dimensions and a JPEG thumbnail through a stored JSCallback. toPickVideo stores the request in
 * static fields that every later step reads. It then walks a permission chain that resumes from
 * toRequestPermissionsResult after each grant. Gallery picks (jsType 0) finish in toSelectVideo's
 * selector callback. Recordings start an activity whose result must be forwarded to
 * onActivityResult. Both paths read metadata on ThreadPool with getVideoFileMessage, reject
 * anything that is not MP4, and invoke the callback on the UI thread with null on failure. Because
 * the state is static, a new request overwrites the callback and limits of one still pending.
 */
package com.evvodex.wkz.weex.medialoader.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.evvodex.wkz.ui.activity.ShortVideoRecorderActivity;
import com.evvodex.wkz.ui.activity.WeexActivity;
import com.evvodex.wkz.weex.dialog.WaitingDialog;
import com.evvodex.wkz.weex.medialoader.SelectMediaUtil;
import com.evvodex.wkz.weex.util.PermissionUtil;
import com.evvodex.wkz.weex.util.ThreadPool;
import com.taobao.weex.bridge.JSCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xutils.common.util.LogUtil;

public class VideoSelectUtil {

    /**
     * Callback of the latest request. It is invoked once per finished pick or recording, but not
     * when a permission is denied.
     */
    public static JSCallback jsCallback;
    /**
     * Limits passed on to the selector and the recorder. Values of 0 or below leave the recorder
     * extras unset.
     */
    private static long maxTimeLength = 0, maxFileLength = 0;
    private static int videoWidth = 0, videoHeight = 0;

    public static final String RECORDER_VIDEO_SAVE_PATH = "FireAdmin/recorderVideo/";//视频保存地址
    /**
     * Result codes for startActivityForResult. onActivityResult ignores every other code.
     */
    public static final int RECORDER_VIDEO_REQUEST_CODE = 65, SELECT_VIDEO_REQUEST_CODE = 66;
    /**
     * Added to a per-permission offset (2 camera, 3 audio, 7 storage) to form the request code,
     * e.g. 0x100 + 2 = 258. The result handler subtracts it back out.
     */
    public static final int PERMISSION_REQ_CODE_DIFFERENCE = 0x100;

    private static int jsType;//判断是相册还是相机

    /**
     * 视频选择的入口
     *
     * @param activity
     * @param jsType       0=>调用的相册 其他是录制视频
     * @param recordMaxSec 录制的最长时间
     */
    public static void toPickVideo(FragmentActivity activity, int jsType, long recordMaxSec, long recordMaxSize, int videoWidth, int videoHeight, JSCallback callback) {
        // Kept in statics so the permission chain, which resumes from a separate result callback,
        // still sees the request.
        VideoSelectUtil.jsType = jsType;
        jsCallback = callback;
        maxTimeLength = recordMaxSec;
        maxFileLength = recordMaxSize;
        VideoSelectUtil.videoWidth = videoWidth;
        VideoSelectUtil.videoHeight = videoHeight;
        toRequestRecorderVideoPermission(activity);
    }

    /**
     * 打开录像
     *
     * @param activity
     */
    public static void toRecorderVideo(Activity activity) {
        Intent intent = new Intent(activity, ShortVideoRecorderActivity.class);
        // The recorder is told to save under the external storage root plus the relative path
        // above.
        File file = new File(Environment.getExternalStorageDirectory(), RECORDER_VIDEO_SAVE_PATH);
        intent.putExtra("VIDEO_SAVE_PATH", file.getAbsolutePath());

        if (maxTimeLength > 0)
            intent.putExtra("LIMITED_TIME_LENGTH", maxTimeLength);
        if (maxFileLength > 0)
            intent.putExtra("LIMITED_FILE_LENGTH", maxFileLength);
        if (videoWidth > 0)
            intent.putExtra("VIDEO_WIDTH", videoWidth);
        if (videoHeight > 0)
            intent.putExtra("VIDEO_HEIGHT", videoHeight);

        activity.startActivityForResult(intent, RECORDER_VIDEO_REQUEST_CODE);
    }

    /**
     * 录制视频时 申请权限
     */
    public static void toRequestRecorderVideoPermission(FragmentActivity activity) {
        // Asks for at most one missing permission per call, in the order camera, audio, storage;
        // camera and audio are skipped for gallery picks. Once all are held, it opens the selector
        // or the recorder.
        if (!PermissionUtil.isGranted(activity, "android.permission.CAMERA") && jsType != 0) {
            PermissionUtil.request(activity, PERMISSION_REQ_CODE_DIFFERENCE + 2, "android.permission.CAMERA");
        } else if (!PermissionUtil.isGranted(activity, "android.permission.RECORD_AUDIO") && jsType != 0) {
            PermissionUtil.request(activity, PERMISSION_REQ_CODE_DIFFERENCE + 3, "android.permission.RECORD_AUDIO");
        } else if (!PermissionUtil.isGranted(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            PermissionUtil.request(activity, PERMISSION_REQ_CODE_DIFFERENCE + 7, "android.permission.WRITE_EXTERNAL_STORAGE");
        } else {
            if (jsType == 0) {
                toSelectVideo(activity);
            } else
                toRecorderVideo(activity);
        }
    }

    public static void toRequestPermissionsResult(FragmentActivity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Recovers the per-permission offset so the denial message can name the permission.
        int sub = requestCode - PERMISSION_REQ_CODE_DIFFERENCE;
        // Each request carries a single permission, so only the first result is read. A denial,
        // or a request cancelled with no results, shows a toast and ends the chain without
        // invoking jsCallback.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            toRequestRecorderVideoPermission(activity);
        } else {
            String msg = "获取权限失败";
            if (sub == 2) {
                msg = "获取相机录像权限失败";
            } else if (sub == 3) {
                msg = "获取录音权限失败";
            } else if (sub == 7) {
                msg = "获取存储权限失败";
            }

            msg += ",请赋予权限！";
            if (activity instanceof WeexActivity)
                ((WeexActivity) activity).showToast(msg);
            else
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * On failure this returns a one-element array holding an error string, or -2 when reading the
     * file fails. On success it returns six elements: size in bytes, duration in seconds, width,
     * height, MIME type and frame bitmap. Callers treat any length other than 6 as failure.
     */
    public static Object[] getVideoFileMessage(String videoPath) {
        if (videoPath == null || videoPath.length() <= 0) {
            return new Object[]{"地址为空"};
        }
        File file = new File(videoPath);
        if (!file.exists()) {
            return new Object[]{"文件不存在"};
        }
        // 得到视频文件大小
        long size = file.length();
        if (size <= 0) {
            return new Object[]{"文件为空"};
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long time = 0;
        int width = 0, height = 0, rotation = 0;
        String mimeType = null;
        Bitmap thumbBitmap = null;
        try {
            retriever.setDataSource(videoPath);

            // Each field is parsed on its own, so a missing or non-numeric value leaves just that
            // field at 0 or null.
            try {
                time = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            thumbBitmap = retriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
            // Only failures outside the per-field blocks reach here, such as setDataSource
            // rejecting the path.
            return new Object[]{-2};
        } finally {
            // Released in finally, so the retriever is freed on the early return too.
            try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
        }


        // For 90 or 270 degree rotation, width and height are swapped so they match the displayed
        // frame. A 1920x1080 clip at 90 is reported as 1080 wide and 1920 high. Duration is
        // converted from milliseconds to whole seconds, e.g. 65400 becomes 65.
        if (rotation == 90 || rotation == 270) {
            return new Object[]{size, time / 1000, height, width, mimeType, thumbBitmap};
        } else {
            return new Object[]{size, time / 1000, width, height, mimeType, thumbBitmap};
        }
    }

    public static void toSelectVideo(FragmentActivity activity) {
        // Only the first selected path is used. A null or empty list leaves path null, which
        // getVideoFileMessage turns into an error array, so the callback gets null.
        SelectMediaUtil.toStartSelectVideo(activity, maxTimeLength, maxFileLength, videoWidth, videoHeight, list -> {
            // 选择的视频路径
            String path = null;
            if (list != null && list.size() > 0) {
                path = list.get(0);
            }

            WaitingDialog dialog = new WaitingDialog(activity);
            dialog.show("正在处理，请稍候...");
            // An effectively final copy, so the nested lambdas can capture it.
            String selectedPath = path;
            // Metadata and frame extraction run off the UI thread. The dialog, toast and callback
            // are then handled back on the UI thread.
            ThreadPool.execute(() -> {
                //得到选择的视频信息和缩略图
                final Object[] videoFileMessage = getVideoFileMessage(selectedPath);
                activity.runOnUiThread(() -> {
                    Map<String, Object> map = new HashMap<>();
                    map.clear();
                    if (videoFileMessage == null || videoFileMessage.length != 6) {
                        map = null;
                    } else {

                        // The MIME type is lowercased before comparing, so VIDEO/MP4 also passes.
                        if (videoFileMessage[4] == null || !TextUtils.equals("video/mp4", videoFileMessage[4].toString().toLowerCase())) {
                            if (activity instanceof WeexActivity)
                                ((WeexActivity) activity).showToast("仅支持MP4格式");
                            else
                                Toast.makeText(activity, "仅支持MP4格式", Toast.LENGTH_LONG).show();
                            map = null;
                        } else {
                            map.put("path", selectedPath);
                            Map<String, Object> info = new HashMap<>();
                            info.put("size", videoFileMessage[0]);
                            info.put("time", videoFileMessage[1]);
                            info.put("width", videoFileMessage[2]);
                            info.put("height", videoFileMessage[3]);

                            String imgPath = selectedPath;
                            // For gallery picks the thumbnail is written into the recorder
                            // directory under the video's file name, e.g. .../DCIM/a.mp4 gives
                            // .../FireAdmin/recorderVideo/a.mp4.jpg. Otherwise it is written next
                            // to the video.
                            if (jsType == 0) {
                                //相册选择的视频，缩略图保存到本地视频目录
                                File storagePath = new File(Environment.getExternalStorageDirectory(), RECORDER_VIDEO_SAVE_PATH);
                                File file = new File(selectedPath);
                                File destFile = new File(storagePath.getAbsolutePath(), file.getName());
                                imgPath = destFile.getPath();
                            }

                            String imgName = saveBitmapToPath((Bitmap) videoFileMessage[5], imgPath);
                            info.put("thumb", "file://" + imgName);
                            map.put("info", info);
                        }
                    }

                    // The dialog is dismissed before the callback on every path, including
                    // failures.
                    dialog.dismiss();
                    jsCallback.invoke(map);
                });
            });
        });
    }

    /**
     * The whole body runs on ThreadPool, and codes other than the two video codes never invoke the
     * callback. A cancelled or failed result leaves videoFileMessage null, so the callback
     * receives null.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Map<String, Object> map = new HashMap<>();
        ThreadPool.execute(() -> {
            if (requestCode == SELECT_VIDEO_REQUEST_CODE || requestCode == RECORDER_VIDEO_REQUEST_CODE) {
                Object[] videoFileMessage = null;
                String path = null;
                if (requestCode == SELECT_VIDEO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                    // The selector returns paths in the "select_result" string list, and only the
                    // first is used.
                    ArrayList<String> list = data.getStringArrayListExtra("select_result");
                    if (list.size() > 0) {
                        path = list.get(0);
                    }
                    videoFileMessage = getVideoFileMessage(path);
                }
                if (requestCode == RECORDER_VIDEO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                    // The recorder's result URI is read as a plain file path.
                    path = data.getData().getPath();
                    videoFileMessage = getVideoFileMessage(path);
                }
                map.clear();
                // An empty map marks failure here and is turned into null when the callback is
                // invoked.
                if (videoFileMessage == null || videoFileMessage.length != 6) {
                    map.clear();
                } else if (videoFileMessage[4] == null || !TextUtils.equals("video/mp4", videoFileMessage[4].toString().toLowerCase())) {
                    // Toast 只能在主线程显示
                    activity.runOnUiThread(() -> {
                        if (activity instanceof WeexActivity)
                            ((WeexActivity) activity).showToast("仅支持MP4格式");
                        else
                            Toast.makeText(activity, "仅支持MP4格式", Toast.LENGTH_LONG).show();
                    });
                    map.clear();
                } else {
                    //视频信息
                    Map<String, Object> info = new HashMap<String, Object>();
                    info.put("size", videoFileMessage[0]);
                    info.put("time", videoFileMessage[1]);
                    info.put("width", videoFileMessage[2]);
                    info.put("height", videoFileMessage[3]);

                    String imgName = saveBitmapToPath((Bitmap) videoFileMessage[5], path);
                    map.put("path", "file://" + path);
                    LogUtil.d("pickVideo  path = " + path);
                    info.put("thumb", "file://" + imgName);
                    map.put("info", info);
                }
                activity.runOnUiThread(() -> jsCallback.invoke(map.isEmpty() ? null : map));
            }
        });
    }

    /**
     * 保存视频截图，返回图片路径
     */
    public static String saveBitmapToPath(Bitmap bitmap, String path) {
        // The thumbnail name is the given path plus ".jpg", e.g. a.mp4 gives a.mp4.jpg. The name
        // is returned even when there is no bitmap, so no file may exist there.
        String name = path + ".jpg";
        if (bitmap == null) {
            return name;
        }
        File file = new File(name);
        // An existing thumbnail is deleted before rewriting; otherwise the parent directories are
        // created.
        if (file.exists()) {
            file.delete();
        } else {
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // JPEG at quality 60. Write failures are only logged, and the stream is closed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (out != null) out.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return name;
    }

    /**
     * Guesses a MIME type from the file name's extension using the JDK's file name map. The result
     * can be null for extensions it does not know.
     */
    public static String getFileType(String path) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        return fileNameMap.getContentTypeFor(path);
    }
}
