/*
 * Runs a voice recording for a Weex page. toRecordVoice keeps the time limit, quality and JS
 * callback in static fields, then asks for the audio and storage permissions one at a time before
 * opening VoiceRecordActivity. The host activity must forward its permission and activity results
 * here, since each grant re-runs the check and onActivityResult answers the stored callback. Only
 * one request is tracked at a time, and a later call replaces the stored values.
 */
package com.evvodex.wkz.weex.medialoader.pcmmp3;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.evvodex.wkz.ui.activity.WeexActivity;
import com.evvodex.wkz.weex.util.PermissionUtil;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.Map;

public class VoiceRecordUtil {

  /**
   * Matches the recording activity's result in onActivityResult; the permission requests use codes
   * 3 (audio) and 7 (storage), which toRequestPermissionsResult uses to word its message.
   */
  public static final int RECORDER_VOICE_REQUEST_CODE = 67;
  private static long maxTimeLength;
  private static int voiceQuality;
  public static JSCallback jsCallback = null;

  public static void toRecordVoice(FragmentActivity activity,
                                               long limitTime,int quality,
                                               JSCallback callback) {
    maxTimeLength = limitTime;
    voiceQuality = quality;
    jsCallback = callback;
    toRequestRecordVoicePermission(activity);
  }

  /**
   * 校验录音权限
   */
  public static void toRequestRecordVoicePermission(FragmentActivity activity) {
    if (!PermissionUtil
            .isGranted(activity, Manifest.permission.RECORD_AUDIO)) {
      PermissionUtil.request(activity,
              3,
              Manifest.permission.RECORD_AUDIO);
    } else if (!PermissionUtil.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      PermissionUtil.request(activity,
              7,
              Manifest.permission.WRITE_EXTERNAL_STORAGE);
    } else {
      //进行录音操作
      Intent intent = new Intent(activity, VoiceRecordActivity.class);
      // Zero or negative limits and qualities are left out of the intent rather than passed on.
      if (maxTimeLength > 0) {
        intent.putExtra("LIMITED_TIME_LENGTH", maxTimeLength);
      }
      if (voiceQuality > 0) {
        intent.putExtra("VOICE_QUALITY", voiceQuality);
      }

      activity.startActivityForResult(intent, RECORDER_VOICE_REQUEST_CODE);
    }
  }



  public static void toRequestPermissionsResult(FragmentActivity activity,
                                                int requestCode,
                                                String permissions[], int[] grantResults) {
    // Only the first result is read, since each request asks for one permission. On grant, the
    // check runs again and asks for the next permission or starts recording. A request cancelled
    // with no results counts as a denial.
    if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
      String str = "获取权限失败";
      if (requestCode == 3) {
        str = "获取录音权限失败";
      } else if (requestCode == 7) {
        str = "获取存储权限失败";
      }
      str += ",请赋予权限！";
      if (activity instanceof WeexActivity) {
        ((WeexActivity) activity).showToast(str);
      } else {
        Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
      }
    } else {
      toRequestRecordVoicePermission(activity);
    }
  }

  public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (requestCode == RECORDER_VOICE_REQUEST_CODE) {
      Map mediaData = new HashMap();
      if (resultCode == Activity.RESULT_OK && data != null) {
        String path = data.getStringExtra("path");
        //文件大小
        long size = data.getLongExtra("size", 0);
        //录音时长
        long time = data.getLongExtra("time", 0) / 1000;//毫秒转成秒

        mediaData.clear();
        mediaData.put("path", "file://" + path);
        Map other = new HashMap();
        other.put("size", size);
        other.put("time", time);//录音时长
        mediaData.put("info", other);
      } else {
        // A cancelled or empty result sends null to the page.
        mediaData = null;
      }
      // jsCallback stays set afterwards, so a later result with this request code reaches the same
      // callback.
      if (jsCallback != null) {
        jsCallback.invoke(mediaData);
      }
    }
  }
}
