/*
 * Static logic behind a Weex module, letting script pages drive the hosting WeexActivity: page
 * navigation, dialogs and pickers, key-value storage, media selection and upload, status bar
 * styling, app upgrade, sharing, third-party login and QR scanning. Almost every entry point first
 * checks that the instance's context is a WeexActivity and otherwise does nothing, so calls from
 * other hosts are ignored. Results go back through the JSCallback, usually as a Map, and are often
 * built with Gson so numbers reach the script as doubles. Two flows span several calls. openPage
 * and toBack both send results that onActivityResult reads, and the static qRCodeScanCallback
 * field links qrCodeScan to that same onActivityResult.
 */
package com.evvodex.wkz.weex.module;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.lifecycle.ViewModelProviders;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alibaba.sdk.android.push.CommonCallback;
import com.amap.api.location.AMapLocation;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.evvodex.wkz.R;
import com.evvodex.wkz.constants.ConstantsKt;
import com.evvodex.wkz.helper.LocationHelper;
import com.evvodex.wkz.manager.DownManager;
import com.evvodex.wkz.ui.activity.ShortVideoRecorderActivity;
import com.evvodex.wkz.ui.activity.WebActivity;
import com.evvodex.wkz.ui.activity.WeexActivity;
import com.evvodex.wkz.utils.StatusBarUtils;
import com.evvodex.wkz.viewModel.UpLoadFileViewModel;
import com.evvodex.wkz.viewModel.VideoUpLoadViewModel;
import com.evvodex.wkz.weex.dialog.ConfirmDialog;
import com.evvodex.wkz.weex.dialog.DownProgressDialog;
import com.evvodex.wkz.weex.medialoader.SelectMediaUtil;
import com.evvodex.wkz.weex.medialoader.video.VideoSelectUtil;
import com.evvodex.wkz.weex.receiver.UpgradeBroadcastReceiver;
import com.evvodex.wkz.weex.util.DeviceInfoUtil;
import com.evvodex.wkz.weex.util.KeyStore;
import com.evvodex.wkz.weex.util.Logger;
import com.evvodex.wkz.weex.util.ShareSdkUtil;
import com.evvodex.wkz.weex.util.StatusBarUtil;
import com.evvodex.wkz.weex.util.ThreadPool;
import com.evvodex.wkz.weex.zxing.ZxingActivity;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.xutils.common.util.LogUtil;

/**
 * Holds only static methods and static state, so every WeexActivity in the process shares the scan
 * callback and the static fields below.
 */
public class AppModuleLogic {
    /**
     * Set by qrCodeScan and read by onActivityResult when the scan request code comes back.
     * Because it is static, a second scan started before the first returns replaces the earlier
     * callback.
     */
    public static JSCallback qRCodeScanCallback;

    /**
     * Writes to logcat under the fixed tag "weex_" at debug level, so script messages can be
     * filtered apart from native logs.
     */
    public static void weexLog(String str) {
        Log.d("weex_", str);
    }

    /**
     * Reports the insets the page must leave clear. Top is the status bar height in pixels from
     * StatusBarUtils, and bottom is always 0. If the host is not a WeexActivity, the callback is
     * never invoked.
     */
    public static void getSafeArea(WXSDKInstance instance, JSCallback callback) {
        if (instance.getContext() instanceof WeexActivity) {
            Map<String, Object> mapInfo = new HashMap<>();
            int top = StatusBarUtils.INSTANCE.getStatusBarHeight(instance.getContext());
            LogUtil.d("statusHeight " + top);
            mapInfo.put("top", top);
            mapInfo.put("bottom", 0);
            callback.invoke(mapInfo);
        }
    }

    //打开页面
    public static void openPage(WXSDKInstance instance, String page, Map<String, Object> data) {
        // A null or empty page name ends the call before any context check.
        if (TextUtils.isEmpty(page)) {
            return;
        }
        Context context = instance.getContext();
        if (context instanceof WeexActivity) {
            Activity activity = (Activity) context;

            // getMapValue turns each value into its string form, so "operate" and "toSys" compare
            // as strings. A boolean true from script becomes "true".
            String operate = getMapValue(data, "operate", null);
            String toSys = getMapValue(data, "toSys", null);
            if (TextUtils.equals(toSys, "true") && page != null && (page.startsWith("http://") || page.startsWith("https://"))) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(page);
                Log.d("demoApp", "page = " + page + "      content_url = " + content_url);
                intent.setData(content_url);
                activity.startActivity(intent);
            } else if (TextUtils.equals(operate, "main")) {
                Intent intent = new Intent(activity, WeexActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("page", page);
                if (data != null) {
                    // The whole options map, operate included, is sent on as a JSON string under
                    // "data" for the new page to read.
                    intent.putExtra("data", new Gson().toJson(data));
                }
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
            } else if (TextUtils.equals(operate, "web")) {
                // Web pages get only the target string, under "web_tag". The data map is not
                // forwarded.
                Intent intent = new Intent(activity, WebActivity.class);
                intent.putExtra("web_tag", page);
                activity.startActivity(intent);
            } else {
                // Default path: stacks a new WeexActivity and waits for its result under
                // REQUEST_BACK_PAGE. That result is what onActivityResult uses to refresh or
                // unwind pages, and what toBack sends.
                Intent intent = new Intent(activity, WeexActivity.class);
                intent.putExtra("page", page);
                if (data != null) {
                    intent.putExtra("data", new Gson().toJson(data));
                }
                activity.startActivityForResult(intent, WeexActivity.REQUEST_BACK_PAGE);
                // The fade animation must be set right after the start call so it applies to this
                // transition.
                activity.overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
            }
        }
    }

    //返回页面
    public static void toBack(WXSDKInstance instance, Map<String, Object> data) {
        Context context = instance.getContext();
        if (context instanceof WeexActivity) {
            Activity activity = (Activity) context;
            // A result carrying data is sent only when the map names a "toBackPage".
            // onActivityResult in the caller then compares that name with its own default page to
            // decide whether to stop there or keep unwinding.
            if (data != null && getMapValue(data, "toBackPage", null) != null) {
                Intent intent = new Intent();
                intent.putExtra("data", new Gson().toJson(data));
                activity.setResult(Activity.RESULT_OK, intent);
            } else {
                // With no target page the caller gets RESULT_CANCELED and no intent. Its
                // onActivityResult reads the intent, so this path depends on the intent it
                // receives.
                activity.setResult(Activity.RESULT_CANCELED);
            }
            // setResult has to come before finish, because the result is delivered when the
            // activity finishes.
            activity.finish();
            activity.overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
        }
    }

    /**
     * Opens the dialer with the number filled in through ACTION_DIAL; it does not place the call
     * itself. A missing data map or a missing "phone" entry does nothing.
     */
    public static void phoneCall(WXSDKInstance instance, Map<String, Object> data) {
        Context context = instance.getContext();
        if (context instanceof WeexActivity) {
            Activity activity = (Activity) context;
            if (data != null) {
                String phoneNo = getMapValue(data, "phone", null);
                if (phoneNo != null) {
                    Intent intentPhone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNo));
                    intentPhone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intentPhone);
                }
            }
        }
    }

    /**
     * Opens the messaging app addressed to "phone" through an smsto: URI, with "body" prefilled
     * under the sms_body extra. The body defaults to an empty string. No message is sent without
     * the user.
     */
    public static void sendSms(WXSDKInstance instance, Map<String, Object> data) {
        Context context = instance.getContext();
        if (context instanceof WeexActivity) {
            Activity activity = (Activity) context;
            if (data != null) {
                String phoneNo = getMapValue(data, "phone", null);
                if (phoneNo != null) {
                    String body = getMapValue(data, "body", "");
                    Intent intentPhone = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNo));
                    intentPhone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentPhone.putExtra("sms_body", body);
                    activity.startActivity(intentPhone);
                }
            }
        }
    }

    /**
     * Shows the activity's shared waiting dialog with the given text. stopWaitting dismisses the
     * same instance, so a pair of calls controls one dialog per activity.
     */
    public static void startWaitting(WXSDKInstance instance, String content) {
        Context context = instance.getContext();
        if (context instanceof WeexActivity) {
            WeexActivity activity = (WeexActivity) context;
            if (activity.getWaitingDialog() != null) {
                activity.getWaitingDialog().show(content);
            }
        }
    }

    /**
     * Hides the dialog opened by startWaitting. The null check means activities without a waiting
     * dialog ignore both calls.
     */
    public static void stopWaitting(WXSDKInstance instance) {
        Context context = instance.getContext();
        if (context instanceof WeexActivity) {
            WeexActivity activity = (WeexActivity) context;
            if (activity.getWaitingDialog() != null) {
                activity.getWaitingDialog().dismiss();
            }
        }
    }

    /**
     * Persists a map as JSON under key through KeyStore, and clears the key when the map is null
     * or empty. A null or empty key does nothing. The key "tokenInfo" also drives push-account
     * binding below.
     */
    public static void setKeyValue(WXSDKInstance instance, String key, Map<String, Object> value) {
        Log.d("AppModuleLogic", "  main  key = " + key);
        if (value != null) {
            for (String k : value.keySet()) {
                Log.d("AppModuleLogic", "    key = " + k);
            }
        }
        Context context = instance.getContext();
        if (context instanceof WeexActivity && key != null && key.length() > 0) {
            Gson gson = new Gson();
            // Non-empty maps are stored as a JSON string. getKeyValue later parses that string
            // back into a Map.
            if (value != null && value.size() > 0) {
                String strValue = gson.toJson(value);
                KeyStore.getInstance(instance.getContext()).put(key, strValue);
            } else {
                // Clearing is done by storing null. Clearing "tokenInfo" also clears
                // "access_token", so a logout wipes both entries.
                KeyStore.getInstance(instance.getContext()).put(key, null);
                if (key.equals("tokenInfo")) {
                    KeyStore.getInstance(instance.getContext()).put("access_token", null);
                }
            }
            // Binding runs after storage for both setting and clearing. For example, {"<account
            // field>":"123"} binds account "123" and returns, while an empty map or a blank
            // account falls through to unbind.
            if (TextUtils.equals(key, "tokenInfo")) {
                if (value != null && value.size() > 0) {
                    // The account field name comes from ConstantsKt.getMEMACCNO(). The cast
                    // assumes that entry is a String when present.
                    final String mobileno = (String) value.get(ConstantsKt.getMEMACCNO());
                    if (mobileno != null && !mobileno.isEmpty()) {
                        PushServiceFactory.getCloudPushService().bindAccount(mobileno, new CommonCallback() {
                            @Override
                            public void onSuccess(String response) {
                                Logger.d("BindAccount", "KeyValue bind account(" + mobileno + ") success");
                            }

                            @Override
                            public void onFailed(String errorCode, String errorMessage) {
                                Logger.d("BindAccount", "KeyValue bind account(" + mobileno + ")  failed -- errorcode:" + errorCode
                                        + " -- errorMessage:" + errorMessage);
                            }
                        });
                        // Returning here skips the unbind below, so each tokenInfo call either
                        // binds or unbinds, never both.
                        return;
                    }
                }
                //没有账号，则解除绑定
                PushServiceFactory.getCloudPushService().unbindAccount(new CommonCallback() {
                    @Override
                    public void onSuccess(String response) {
                        Logger.d("BindAccount", "KeyValue unbind account success");
                    }

                    @Override
                    public void onFailed(String errorCode, String errorMessage) {
                        Logger.d("BindAccount", "KeyValue unbind account "
                                + " failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
                    }
                });
            }
        }
    }

    //读取本地键值
    public static void getKeyValue(WXSDKInstance instance, String key, JSCallback callback) {
        // With no callback nothing is read. Every other path invokes the callback exactly once.
        if (callback != null) {
            Context context = instance.getContext();
            if (context instanceof WeexActivity) {
                String strValue = KeyStore.getInstance(instance.getContext()).get(key, null);
                // A missing, null or whitespace-only value is reported as null, the same as a key
                // that was never set.
                if (strValue == null || strValue.trim().isEmpty()) {
                    callback.invoke(null);
                } else {
                    try {
                        Gson gson = new Gson();
                        // Values written by setKeyValue are JSON objects and come back as a Map,
                        // with nested objects as maps and numbers as doubles.
                        Map<String, Object> map = gson.fromJson(strValue, Map.class);
                        callback.invoke(map);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Stored text that is not a JSON object is sent back as the raw string, so
                        // the callback can receive either a Map or a String.
                        callback.invoke(strValue);
                    }
                }
            } else {
                callback.invoke(null);
            }
        }
    }

    /**
     * Shows a date picker, a time picker or both, and sends the chosen moment as {"date": epoch
     * millis}. dateType is "date" by default, "time" or "dateAndTime"; any other value shows
     * nothing and never calls back.
     */
    public static void pickDate(WXSDKInstance instance, Map<String, Object> data, JSCallback callback) {
        Context context = instance.getContext();
        if (context instanceof WeexActivity) {
            if (callback == null) {
                return;
            }
            WeexActivity activity = (WeexActivity) instance.getContext();
            String dateType = getMapValue(data, "dateType", "date");
            // "date" is the starting moment in epoch milliseconds as a string. It defaults to now,
            // and text that does not parse also leaves time at now.
            String date = getMapValue(data, "date", System.currentTimeMillis() + "");
            long time = System.currentTimeMillis();
            try {
                time = Long.parseLong(date);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Calendar calendar = Calendar.getInstance();
            // One Calendar holds the working value for both dialogs. The date callback writes
            // year, month and day into it, and the time callback then adds hour and minute on top,
            // keeping the seconds from the start time.
            calendar.setTime(new Date(time));
            DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // The month from DatePicker is zero-based, the same as Calendar.MONTH, so it
                    // is stored without adjustment.
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For "dateAndTime" the time dialog is opened only after a date is
                            // picked, starting from the Calendar's current hour and minute. The
                            // callback fires once, after both choices.
                            if (TextUtils.equals(dateType, "dateAndTime")) {
                                TimePickerDialog timePickerDialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                        calendar.set(Calendar.MINUTE, minute);
                                        String strDateTime = calendar.getTime().getTime() + "";
                                        Gson gson = new Gson();
                                        // Building the reply from JSON text makes Gson read the
                                        // millis as a double. For example, 1700000000000 reaches
                                        // the script as 1.7E12 in number form rather than as a
                                        // long.
                                        Map<String, Object> map = gson.fromJson("{\"date\":" + strDateTime + "}", Map.class);
                                        callback.invoke(map);
                                    }
                                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                                timePickerDialog.show();
                            } else {
                                String strDateTime = calendar.getTime().getTime() + "";
                                Gson gson = new Gson();
                                Map<String, Object> map = gson.fromJson("{\"date\":" + strDateTime + "}", Map.class);
                                callback.invoke(map);
                            }
                        }
                    });
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // The time-only dialog is always built but shown only for "time". Its listener writes
            // hour and minute onto the start date, which stays unchanged.
            TimePickerDialog timePickerDialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    String strDateTime = calendar.getTime().getTime() + "";
                    Gson gson = new Gson();
                    Map<String, Object> map = gson.fromJson("{\"date\":" + strDateTime + "}", Map.class);
                    callback.invoke(map);
                }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

            // Cancelling either dialog leaves the callback uninvoked, so the script receives no
            // reply on dismissal.
            if (TextUtils.equals(dateType, "date") || TextUtils.equals(dateType, "dateAndTime")) {
                datePickerDialog.show();
            }
            if (TextUtils.equals(dateType, "time")) {
                timePickerDialog.show();
            }
        }
    }

    //选择列表
    public static void pickList(WXSDKInstance instance, Map<String, Object> data, final JSCallback callback) {
        Context context = instance.getContext();
        if (context instanceof WeexActivity) {
            if (callback == null) {
                return;
            }
            // "list" must read as a JSON array of strings, for example ["A","B"]. A missing entry
            // gives "[]", which shows an empty list.
            String listStr = getMapValue(data, "list", "[]");
            String[] listData = null;
            try {
                Gson gson = new Gson();
                listData = gson.fromJson(listStr, String[].class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (listData != null) {
                final int listDataLength = listData.length;
                AlertDialog.Builder listDialog = new AlertDialog.Builder(instance.getContext());
                // Picking an entry returns its zero-based position as {"index": n}. Gson makes n a
                // double, so the script gets 0.0, 1.0 and so on.
                listDialog.setItems(listData, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int index = which;
                        // The index is clamped into 0..length-1 as a guard. For a two-item list, a
                        // which of 5 would be reported as 1.
                        if (index < 0) {
                            index = 0;
                        }
                        if (index > listDataLength - 1) {
                            index = listDataLength - 1;
                        }
                        Gson gson = new Gson();
                        Map<String, Object> map = gson.fromJson("{\"index\":" + index + "}", Map.class);
                        callback.invoke(map);
                    }
                }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Gson gson = new Gson();
                        Map<String, Object> map = gson.fromJson("{\"index\":-1}", Map.class);
                        callback.invoke(map);
                    }
                }).create().show();
                // Returning here skips the fallback below, so a shown dialog is the only source of
                // the reply.
                return;
            }
        }
        // Reached when the list text is not a valid string array: reports {"index": -1} straight
        // away.
        Gson gson = new Gson();
        Map<String, Object> map = gson.fromJson("{\"index\":-1}", Map.class);
        callback.invoke(map);
    }

    //选择照片
    public static void pickImage(WXSDKInstance instance, Map<String, Object> data, JSCallback callback) {
        Context context = instance.getContext();
        if (context instanceof WeexActivity) {
            WeexActivity activity = (WeexActivity) instance.getContext();
            // maxCount caps how many images can be picked. Text that does not parse falls back to
            // 1, which also turns on the single-image crop handling below.
            String maxCount = getMapValue(data, "maxCount", "1");
            String typeStr = getMapValue(data, "type", null);
            int tmpCount = 1;
            try {
                tmpCount = Integer.parseInt(maxCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final int count = tmpCount;
            // Mode 0 of SelectMediaUtil is used for images. The callback receives absolute file
            // paths, or null or empty when nothing was picked.
            SelectMediaUtil.toStartSelect(activity, 0, count, true, new SelectMediaUtil.SelectMediaUtilCallBack() {
                @Override
                public void callBack(ArrayList<String> paths) {
                    Map<String, Object> map = new HashMap<>();
                    if (paths != null && paths.size() > 0) {
                        // Cropping is considered only for a single pick with a "type" given. "0",
                        // "1" and "2" each open the activity's crop screen in that mode and return
                        // without calling back here. Any other type string falls through to the
                        // plain result.
                        if (count == 1 && typeStr != null) {
                            String path = paths.get(0);
                            // A path equal to the activity's crop image path is passed straight to
                            // the result instead of being sent to the cropper again.
                            if (!TextUtils.equals(activity.getCropImagePath(), path)) {
                                //裁切头像
                                if (TextUtils.equals(typeStr, "0")) {
                                    activity.openCrop(paths.get(0), 0);
                                    return;
                                } else if (TextUtils.equals(typeStr, "1")) {
                                    activity.openCrop(paths.get(0), 1);
                                    return;
                                } else if (TextUtils.equals(typeStr, "2")) {
                                    activity.openCrop(paths.get(0), 2);
                                    return;
                                }
                            }
                        }
                        ArrayList<String> result = new ArrayList<>();
                        for (int i = 0; i < paths.size(); i++) {
                            result.add("file://" + paths.get(i));
                        }
                        map.put("path", result);
                    }
                    // An empty map with no "path" key is the reply when nothing was selected.
                    callback.invoke(map);
                }
            });
        }
    }

    public static void pickVideo(WXSDKInstance instance, Map<String, Object> data, JSCallback callback) {
        Context context = instance.getContext();
        if (context instanceof WeexActivity) {
            WeexActivity activity = (WeexActivity) instance.getContext();
            // maxTime is given in seconds and converted to milliseconds. For example, "15" becomes
            // 15000. Text that does not parse leaves 0.
            String maxTimeStr = getMapValue(data, "maxTime", "0");
            long maxTime = 0;
            try {
                maxTime = Long.parseLong(maxTimeStr);
                maxTime *= 1000;
            } catch (Exception e) {
            }
            // maxSize, width and height pass through unchanged, and each falls back to 0 when
            // missing or not numeric. The code does not show what 0 means to VideoSelectUtil.
            String maxSizeStr = getMapValue(data, "maxSize", "0");
            long maxSize = 0;
            try {
                maxSize = Long.parseLong(maxSizeStr);
            } catch (Exception e) {
            }
            String widthStr = getMapValue(data, "width", "0");
            int width = 0;
            try {
                width = Integer.parseInt(widthStr);
            } catch (Exception e) {
            }
            String heightStr = getMapValue(data, "height", "0");
            int height = 0;
            try {
                height = Integer.parseInt(heightStr);
            } catch (Exception e) {
            }
            //跳转到选择视频页面
            VideoSelectUtil.toPickVideo(activity, 0, maxTime, maxSize, width, height, callback);
        }
    }

    public static void pickAudio(WXSDKInstance instance, Map<String, Object> data, JSCallback callback) {
        Context context = instance.getContext();
        if (context instanceof WeexActivity) {
            WeexActivity activity = (WeexActivity) instance.getContext();
            // Mode 2 with a count of 1 selects one audio file. Only the first returned path is
            // used.
            SelectMediaUtil.toStartSelect(activity, 2, 1, true, new SelectMediaUtil.SelectMediaUtilCallBack() {
                @Override
                public void callBack(ArrayList<String> paths) {
                    String path = null;
                    if (paths != null && paths.size() > 0) {
                        path = paths.get(0);
                    }
                    final String finalPath = path;
                    // File checks and the blocking MediaPlayer.prepare run on the pool thread so
                    // the UI thread stays free. The reply is then passed back to the UI thread
                    // through runOnUiThread.
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, Object> dataMap = null;
                            try {
                                if (finalPath != null) {
                                    File file = new File(finalPath);
                                    if (file.exists()) {
                                        long fileSize = file.length();
                                        long audioLength = 0;
                                        // getDuration returns milliseconds. If the file cannot be
                                        // prepared, "time" stays 0 but the path and size are still
                                        // returned. The player is not released on that failing
                                        // path.
                                        try {
                                            MediaPlayer player = new MediaPlayer();
                                            player.setDataSource(finalPath);
                                            player.prepare();
                                            audioLength = player.getDuration();
                                            player.release();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        dataMap = new HashMap<>();
                                        Map<String, Object> map = new HashMap<>();
                                        dataMap.put("path", "file://" + finalPath);
                                        map.put("size", fileSize);
                                        map.put("time", audioLength);
                                        dataMap.put("info", map);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            final Map<String, Object> finalDataMap = dataMap;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.invoke(finalDataMap);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    //上传文件
    public static void uploadFiles(WXSDKInstance instance, Map<String, Object> data, JSCallback callback) {
        Context context = instance.getContext();
        if (context instanceof WeexActivity) {
            WeexActivity activity = (WeexActivity) instance.getContext();
            // type defaults to 3, and unparsable text keeps 3. Only values 1 to 3 get past the
            // check below, and only 3 starts a transfer here.
            String typeStr = getMapValue(data, "type", null);
            int type = 3;
            if (typeStr != null) {
                try {
                    type = Integer.parseInt(typeStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            List<String> path = null;
            // "path" must read as a JSON array of path strings. A single bare string fails to
            // parse, leaves path null and so reports failure.
            String pathStr = getMapValue(data, "path", null);
            if (pathStr != null) {
                try {
                    Gson gson = new Gson();
                    path = gson.fromJson(pathStr, List.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (path != null && path.size() != 0 && type >= 1 && type <= 3) {
                // The ViewModel is scoped to the activity, so repeated uploads from one page share
                // it. setJsCallback replaces any earlier callback, so only the latest caller hears
                // progress or results.
                UpLoadFileViewModel upLoadFileViewModel = ViewModelProviders.of(activity).get(UpLoadFileViewModel.class);
                upLoadFileViewModel.setJsCallback(callback);
                if (type == 3) {
                    //上传图片
                    upLoadFileViewModel.uploadImg(path, 0);
                }
            } else {
                // Missing paths, an empty list or a type outside 1 to 3 are reported as {"result":
                // false} when a callback is present.
                if (callback != null) {
                    Gson gson = new Gson();
                    callback.invoke(gson.fromJson("{\"result\":false}", Map.class));
                }
            }
        }
    }

    //定位信息
    public static double latitude = 0;
    public static double longitude = 0;
    private static long locationTime = 0;
    private static boolean locationThreadState = false;

    /**
     * Reports the most recent fix held by LocationHelper and does not start a new request. With no
     * fix yet, both latitude and longitude are sent as null.
     */
    public static void requestLocation(WXSDKInstance instance, JSCallback callback) {
        Context context = instance.getContext();
        if (context instanceof WeexActivity) {
            AMapLocation location = LocationHelper.INSTANCE.getLastLocation();
            Map<String, Object> result = new HashMap<>();
            result.put("latitude", location == null ? null : location.getLatitude());
            result.put("longitude", location == null ? null : location.getLongitude());
            callback.invoke(result);
        }
    }

    /**
     * Accepts hex colors written as "#RRGGBB", "0xRRGGBB" or "AARRGGBB". For example, "#FF0000" is
     * stripped to "FF0000", read as 0xFF0000, made opaque as 0xFFFF0000, and cast to the int
     * -65536.
     */
    public static void setStatusBarColor(WXSDKInstance instance, Map<String, Object> data) {
        Context context = instance.getContext();
        if (context instanceof WeexActivity) {
            WeexActivity activity = (WeexActivity) instance.getContext();
            String color = getMapValue(data, "color", null);
            if (color != null) {
                color = color.replaceAll("0x", "").replaceAll("0X", "").replaceAll("#", "");
                long mColor = Long.parseLong(color, 16);
                // Six digits means no alpha was given, so full opacity is forced. Eight digits
                // keep their own alpha; for example, "80FF0000" stays half transparent.
                if (color.length() == 6) mColor |= 0xFF000000L; // RRGGBB is opaque
                StatusBarUtil.setStatusBarColor(activity, (int) mColor);
            }
        }
    }

    /**
     * Turns on the activity's back-press interception. Nothing in this method ever sets the flag
     * back to false.
     */
    public static void setInterceptBack(WXSDKInstance instance) {
        if (instance.getContext() instanceof WeexActivity) {
            ((WeexActivity) instance.getContext()).setInterceptBack(true);
        }
    }

    /**
     * @param map 包含： downUrl versionName isForce
     */
    public static void versionUpgrade(WXSDKInstance instance, Map<String, Object> map) {
        // Every step runs inside one try block, so any failure during setup or download start is
        // only logged and the page gets no reply.
        try {
            if (instance.getContext() instanceof WeexActivity) {
                Context context = instance.getContext();
                WeexActivity weexActivity = (WeexActivity) instance.getContext();
                String downUrl = getMapValue(map, "downUrl", "");
                String versionName = getMapValue(map, "versionName", "new");
                // isForce is true only for the exact string "true". Any other value takes the
                // background download path.
                boolean isForce = TextUtils.equals("true", getMapValue(map, "isForce", "false"));
                versionName = getVersionName(versionName);
                // The file name is built from the English app name and the normalized version. For
                // example, versionName "v2.1" gives "<app_name_en>_v_2.1.apk".
                final String apkName = context.getResources().getString(R.string.app_name_en) + "_v_" + versionName + ".apk";
                // When the activity reports that install permission has to be requested first, the
                // upgrade stops here, and the map and force flag go to that request.
                if (weexActivity.requestInstallPackagesPermissions(map, isForce)) {
                    return;
                }
                // This directory matches the subpath given to DownloadManager below, so both
                // branches save under the same folder.
                File rootFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "BerrySchool/upgradeApk");
                if (!rootFile.exists()) {
                    rootFile.mkdirs();
                }
                // A forced upgrade blocks the user with a progress dialog and downloads through
                // DownManager. Success installs and finishes the activity. Failure offers a retry,
                // and declining the retry exits the process.
                if (isForce) {
                    //启动下载对话框
                    ConfirmDialog dialog = new ConfirmDialog(weexActivity, "下载失败，是否重试", false, "重试", "取消");
                    final DownProgressDialog progressDialog = new DownProgressDialog(weexActivity);
                    File file = new File(rootFile, apkName);
                    // These three lambdas are reused unchanged by every retry, so each attempt
                    // updates the same progress dialog and writes to the same file.
                    Function1 update = new Function1<Integer, Unit>() {
                        @Override
                        public Unit invoke(Integer progress) {
                            progressDialog.setProgress(progress);
                            return null;
                        }
                    };
                    Function1 done = new Function1<String, Unit>() {
                        @Override
                        public Unit invoke(String url) {
                            // done receives the saved file path, hands it to the package installer
                            // and closes this page.
                            DeviceInfoUtil.installApk(weexActivity, new File(url));
                            weexActivity.finish();
                            return null;
                        }
                    };
                    Function0 fail = new Function0() {
                        @Override
                        public Object invoke() {
                            weexActivity.showToast(weexActivity.getString(R.string.notification_version_check_downfail));
                            progressDialog.dismiss();
                            dialog.show();
                            return null;
                        }
                    };
                    // Button index 1 is taken as retry: the progress is reset to 0 and the
                    // download restarts. Any other index calls System.exit, ending the app because
                    // the upgrade is mandatory.
                    dialog.setClickListener((di, i) -> {
                        di.dismiss();
                        if (i == 1) {
                            progressDialog.setProgress(0);
                            progressDialog.show();
                            DownManager.INSTANCE.startDownFile(downUrl, file, update, done, fail);
                        } else {
                            System.exit(0);
                        }
                    });
                    progressDialog.show();
                    DownManager.INSTANCE.startDownFile(downUrl, file, update, done, fail);
                } else {
                    //开启下载广播
                    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    // Any earlier receiver is unregistered before a new one is set, so repeated
                    // upgrade calls never leave two completion receivers listening.
                    if (weexActivity.getBroadcastReceiver() != null) {
                        weexActivity.unregisterReceiver(weexActivity.getBroadcastReceiver());
                    }
                    weexActivity.setBroadcastReceiver(new UpgradeBroadcastReceiver());
                    weexActivity.registerReceiver(weexActivity.getBroadcastReceiver(), filter);
                    weexActivity.showToast(weexActivity.getString(R.string.notification_version_check_down));
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri uri = Uri.parse(downUrl);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    String title = context.getResources().getString(R.string.app_name) + "_v_" + versionName;
                    request.setTitle(title);
                    request.setDescription(title);
                    // The system download manager saves into the app's own external Downloads
                    // folder under the same subpath as rootFile. The completion notification stays
                    // visible after the download finishes.
                    request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "BerrySchool/upgradeApk/" + apkName);
                    request.setMimeType("application/vnd.android.package-archive");
                    long downloadId = downloadManager.enqueue(request);
                    // The enqueued download id is saved as a string under "upgrade_downloadId", so
                    // a later completion broadcast can be matched to this request.
                    KeyStore.getInstance(weexActivity).put("upgrade_downloadId", "" + downloadId);
                }
            }
        } catch (Exception e) {
            Log.e("error", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the digits of version and joins them with dots, one digit per part. For example,
     * "v2.3.1" gives "2.3.1", but "1.10" gives "1.1.0". Input with no digits comes back unchanged,
     * and null comes back as null.
     */
    private static String getVersionName(String version) {
        String newVersion = "";
        if (version != null && !"".equals(version)) {
            for (int i = 0; i < version.length(); i++) {
                if (version.charAt(i) >= '0' && version.charAt(i) <= '9') {
                    newVersion += version.charAt(i) + ".";
                }
            }
        }
        // The trailing dot added after the last digit is removed. For example, "2.3.1." becomes
        // "2.3.1".
        return newVersion.length() > 0 ? newVersion.substring(0, newVersion.length() - 1) : version;
    }

    public static void socialShare(WXSDKInstance instance, Map<String, Object> data, JSCallback callback) {
        Context context = instance.getContext();
        if (data != null && context instanceof WeexActivity) {
            String title = getMapValue(data, "title", "");
            String content = getMapValue(data, "content", "");
            String image = getMapValue(data, "image", "");
            String url = getMapValue(data, "url", "");
            String typeStr = getMapValue(data, "type", "");
            System.out.println(new Gson().toJson(data));

            String platform = null;
            // type codes map 2 to QQ.NAME, 3 to QZone.NAME, 4 to Wechat.NAME and 5 to
            // WechatMoments.NAME. An empty, non-numeric or other value leaves platform null, and
            // ShareSdkUtil decides what that means.
            if (typeStr != null) {
                try {
                    int type = Integer.parseInt(typeStr);
                    if (type == 2) {
                        platform = QQ.NAME;
                    } else if (type == 3) {
                        platform = QZone.NAME;
                    } else if (type == 4) {
                        platform = Wechat.NAME;
                    } else if (type == 5) {
                        platform = WechatMoments.NAME;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // new Handler() binds to the calling thread's Looper. The listener posts here, so the
            // callback runs on that thread however the share SDK delivers its events. msg.what
            // carries the state and msg.obj the platform name.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // The platform name is turned back into the same numeric codes used in the
                    // request. An unknown platform reports type 0.
                    String s = (String) msg.obj;
                    int type = 0;
                    if (TextUtils.equals(QQ.NAME, s)) {
                        type = 2;
                    }
                    if (TextUtils.equals(QZone.NAME, s)) {
                        type = 3;
                    }
                    if (TextUtils.equals(Wechat.NAME, s)) {
                        type = 4;
                    }
                    if (TextUtils.equals(WechatMoments.NAME, s)) {
                        type = 5;
                    }
                    // Reply shape: {"type": t, "state": s}, where state 1 is success, -1 is error
                    // and 0 is cancel. For example, a completed share to Wechat.NAME gives
                    // {"type":4,"state":1}, with both numbers as doubles.
                    callback.invoke(new Gson().fromJson("{\"type\":" + type + ",\"state\":" + msg.what + "}", Map.class));
                }
            };
            ShareSdkUtil.showShare(instance.getContext(), title, content, image, url, platform, new PlatformActionListener() {
                @Override
                public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                    handler.sendMessage(handler.obtainMessage(1, platform.getName()));
                }

                @Override
                public void onError(Platform platform, int i, Throwable throwable) {
                    handler.sendMessage(handler.obtainMessage(-1, platform.getName()));
                }

                @Override
                public void onCancel(Platform platform, int i) {
                    handler.sendMessage(handler.obtainMessage(0, platform.getName()));
                }
            });
        }
    }

    public static void socialAuth(WXSDKInstance instance, Map<String, Object> data, JSCallback callback) {
        Context context = instance.getContext();
        if (data != null && context instanceof WeexActivity) {
            WeexActivity activity = (WeexActivity) instance.getContext();
            // type defaults to "3" and sso to "true". Boolean.parseBoolean cannot throw and reads
            // anything other than "true" (in any case) as false. A non-numeric type throws first,
            // leaving type 0 and sso false.
            String typeStr = getMapValue(data, "type", "3");
            String ssoStr = getMapValue(data, "sso", "true");
            int type = 0;
            boolean sso = false;
            if (typeStr != null) {
                try {
                    type = Integer.parseInt(typeStr);
                    sso = Boolean.parseBoolean(ssoStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // One map is created per call and filled in by whichever listener method runs. It
            // always carries the requested type plus result: 0 for success, 1 for error, 2 for
            // cancel.
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("type", type);
            ShareSdkUtil.thirdPartyLogin(activity, type, sso, new PlatformActionListener() {
                @Override
                public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                    resultMap.put("result", 0);
                    // On success, the user id, name and icon are read from the platform's stored
                    // account data before replying.
                    resultMap.put("uid", platform.getDb().getUserId());
                    resultMap.put("nickname", platform.getDb().getUserName());
                    resultMap.put("avatar", platform.getDb().getUserIcon());
                    // The reply is moved onto the UI thread because the login listener may be
                    // called from another thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.invoke(resultMap);
                        }
                    });
                }

                @Override
                public void onError(Platform platform, int i, Throwable throwable) {
                    resultMap.put("result", 1);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.invoke(resultMap);
                        }
                    });
                }

                @Override
                public void onCancel(Platform platform, int i) {
                    resultMap.put("result", 2);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.invoke(resultMap);
                        }
                    });
                }
            });
        }
    }

    /**
     * Forwards name and data to the instance's global event callback, which the page listens to by
     * event name. A null instance is ignored.
     */
    public static void fireGlobalEvent(WXSDKInstance instance, String name, Map<String, Object> data) {
        if (instance != null) {
            instance.fireGlobalEventCallback(name, data);
        }
    }

    public static void qrCodeScan(WXSDKInstance instance, Map<String, Object> data, JSCallback callback) {
        if (instance != null && instance.getContext() instanceof WeexActivity) {
            String showAlbumStr = getMapValue(data, "showAlbum", "false");
            // The album option is passed through a static field on ZxingActivity, so it must be
            // set before the scan starts, and it applies to the next scan from any page.
            ZxingActivity.showAlbum = TextUtils.equals(showAlbumStr, "true");
            qRCodeScanCallback = callback;
            WeexActivity context = (WeexActivity) instance.getContext();
            // IntentIntegrator starts the scan with the custom capture activity. The result comes
            // back through onActivityResult under IntentIntegrator.REQUEST_CODE, where the saved
            // callback is answered.
            IntentIntegrator integrator = new IntentIntegrator(context);
            integrator.setCaptureActivity(ZxingActivity.class);
            integrator.initiateScan();
        }
    }

    /**
     * Returns the value's toString(), or defaultValue when the map is null, the key is missing, or
     * the string form is empty. An empty string therefore never reaches callers that give a
     * default.
     */
    public static String getMapValue(Map map, String key, String defaultValue) {
        if (map != null) {
            Object obj = map.get(key);
            if (obj != null && obj.toString().length() > 0) {
                return obj.toString();
            }
        }
        return defaultValue;
    }

    /**
     * Recompresses fileIn as a JPEG of roughly size KB into fileOut. It returns false without
     * writing when fileIn exists and is already under size KB, so false can mean either "not
     * needed" or an I/O failure.
     */
    public static boolean compressImage(File fileIn, File fileOut, int size) {
        try {
            if (!fileOut.getParentFile().exists()) {
                fileOut.getParentFile().mkdirs();
            }
            if (fileIn.exists() && fileIn.length() < size * 1024) {
                return false;
            }
            // The first decode reads only the dimensions (inJustDecodeBounds). The flag must be
            // reset to false before the second decode, or that decode returns no bitmap.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;//只解析图片边沿，获取宽高
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            BitmapFactory.decodeFile(fileIn.getAbsolutePath(), options);
            options.inJustDecodeBounds = false;
            // 计算缩放比
            int bytesPerPixel;
            // With RGB_565 fixed above, this always picks 2 bytes per pixel. The other branches
            // matter only if the config is changed.
            if (options.inPreferredConfig == Bitmap.Config.ALPHA_8) {
                bytesPerPixel = 1;
            } else if (options.inPreferredConfig == Bitmap.Config.ARGB_4444
                    || options.inPreferredConfig == Bitmap.Config.RGB_565) {
                bytesPerPixel = 2;
            } else {
                bytesPerPixel = 4;
            }
            // targetWidth = sqrt(size·10·1024 / bytesPerPixel · width/height). For size 100 on a
            // 4000×3000 image: 100·10·1024/2 = 512000, times 4/3 is about 682667, and its square
            // root is about 826.
            int targetWidth = (int) Math.sqrt(size * 10f * 1024f / bytesPerPixel * options.outWidth / options.outHeight);
            // Continuing the example, 4000/826 = 4, plus 1 gives inSampleSize 5. The +1 keeps the
            // sample at 1 or more even when the image is narrower than the target. The decoder
            // applies powers of two, so 5 acts as 4.
            options.inSampleSize = options.outWidth / targetWidth + 1;
            Logger.d("compressImage", "图片压缩: 缩放比列" + options.inSampleSize + "; 压缩前文件大小：" + (fileIn.length() / 1024) + "KB");
            // 重新读入图片，读取缩放后的bitmap，注意这次要把options.inJustDecodeBounds 设为 false
            Bitmap tmp = BitmapFactory.decodeFile(fileIn.getAbsolutePath(), options);
            OutputStream opStream = new BufferedOutputStream(new FileOutputStream(fileOut));
            // JPEG quality 75 is fixed. The output size depends on the downsampling above.
            tmp.compress(Bitmap.CompressFormat.JPEG, 75, opStream);
            opStream.flush();
            // The stream is closed only on the success path. An exception from compress leaves it
            // open.
            opStream.close();

            Logger.d("compressImage", "图片压缩: 压缩结束，文件大小：" + (fileOut.length() / 1024) + "KB");

            // 释放Bitmap
            if (tmp != null) {
                tmp.recycle();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //按宽度压缩图片
    public static boolean compressImageNew(File fileIn, File fileOut, int size) {
        // Scales fileIn to at most size pixels wide and saves it as a JPEG at quality 88. Returns
        // false when fileIn is missing or writing fails.
        try {
            if (!fileOut.getParentFile().exists()) {
                fileOut.getParentFile().mkdirs();
            }

            if (!fileIn.exists()) {
                return false;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;//只解析图片边沿，获取宽高
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            BitmapFactory.decodeFile(fileIn.getAbsolutePath(), options);
            options.inJustDecodeBounds = false;
            int be = 0;
            // Coarse downsampling is applied only above twice the target width, which keeps
            // quality for the exact resize below. For example, width 4000 with size 720: 4000 >
            // 1440, and be = 4000/1440 + 1 = 3, which the decoder applies as 2.
            if (options.outWidth > 2 * size) {
                // 计算缩放比
                be = options.outWidth / (2 * size) + 1;
                options.inSampleSize = be;
            }
            // 重新读入图片，读取缩放后的bitmap，注意这次要把options.inJustDecodeBounds 设为 false
            Bitmap tmp = BitmapFactory.decodeFile(fileIn.getAbsolutePath(), options);
            // A Matrix scale then brings the width down to exactly size while keeping the aspect
            // ratio. From a decoded 2000-pixel width, scaleWidth is 720/2000 = 0.36.
            if (tmp.getWidth() > size) {
                Matrix matrix = new Matrix();
                float scaleWidth = (float) size / tmp.getWidth();
                matrix.postScale(scaleWidth, scaleWidth);
                Bitmap bitmap = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), matrix, true);
                // createBitmap may return the same bitmap when no change is needed. The source is
                // recycled only when a new one was made, so the bitmap written below is never
                // recycled first.
                if (bitmap != tmp && tmp != null) {
                    tmp.recycle();
                    tmp = bitmap;
                }
            }
            OutputStream opStream = new BufferedOutputStream(new FileOutputStream(fileOut));
            tmp.compress(Bitmap.CompressFormat.JPEG, 88, opStream);
            opStream.flush();
            opStream.close();

            Logger.d("compressImage", "图片压缩: 压缩结束，文件大小：" + (fileOut.length() / 1024) + "KB");
            // 释放Bitmap
            if (tmp != null) {
                tmp.recycle();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //接收activity resule结果
    public static void onActivityResult(WeexActivity activity, int requestCode, int resultCode, Intent intent) {
        // A result from a page opened through openPage. The returned "data" JSON decides whether
        // this page is the one to return to, or whether the result should be passed further down
        // the stack.
        if (WeexActivity.REQUEST_BACK_PAGE == requestCode) {
            String data = intent.getStringExtra("data");
            if (data != null) {
                Map map = null;
                try {
                    // Blank text or the literal "null" becomes an empty map, and unparsable JSON
                    // does too, so the lookups below always run on a map.
                    if (data == null || data.trim().length() == 0 || TextUtils.equals(data, "null")) {
                        map = new HashMap<>();
                    } else {
                        Gson gson = new Gson();
                        map = gson.fromJson(data, Map.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    map = new HashMap<>();
                }
                String toBackPage = AppModuleLogic.getMapValue(map, "toBackPage", null);
                String onlyRefreshData = AppModuleLogic.getMapValue(map, "onlyRefreshData", null);
                // "param" is used only when Gson parsed it as a nested object (LinkedTreeMap). Any
                // other form is replaced by an empty map.
                Map<String, Object> param = map.get("param") != null && map.get("param") instanceof LinkedTreeMap ?
                        (Map<String, Object>) map.get("param") : new HashMap<>();
                // This page is the target when its default page equals toBackPage. Its current
                // page data is merged with param, and matching keys are overwritten by param.
                if (toBackPage != null && TextUtils.equals(toBackPage, activity.getDefaultPage())) {
                    //按顺序返回页面打开
                    Map<String, Object> mapData = (Map<String, Object>) (Map) activity.getPageData();
                    mapData.putAll(param);
                    // With onlyRefreshData "true", the running instance is refreshed with the
                    // merged data. Otherwise the page is rendered again from its URL with that
                    // data.
                    if (TextUtils.equals("true", onlyRefreshData)) {
                        //只刷新数据，不重新打开页面
                        activity.getMWXSDKInstance().refreshInstance(mapData);
                    } else {
                        //重新打开页面
                        try {
                            activity.weexByUrl(activity.getPageUrl(), (HashMap) mapData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    //直接返回到toBackPage页面,
                    // 判断现在是否为第一次打开的页面
                    ActivityManager activityManager = null;
                    // Not the target: the result is forwarded by finishing this page with the same
                    // intent, and this repeats page by page until the target is reached. If this
                    // is the last activity in its task, finishing would leave the app, so a fresh
                    // root page is opened instead.
                    boolean isStartNewOne = false;
                    try {
                        activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
                        // getRunningTasks(1) describes the current task. An empty list, one
                        // activity or fewer, or a SecurityException are all treated as "last
                        // page".
                        if (runningTaskInfos.isEmpty() || runningTaskInfos.get(0).numActivities <= 1) {
                            //说明只有当前页面一个任务
                            isStartNewOne = true;
                        }
                    } catch (SecurityException e) {
                        e.printStackTrace();
                        isStartNewOne = true;
                    }
                    if (isStartNewOne) {
                        openNewTaskPage(activity);
                    } else {
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                        activity.overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
                    }
                }
            }
        }
        // The scan reply is sent only when a callback was saved by qrCodeScan. Content that parses
        // as a JSON object is sent as a map, and anything else as the raw string.
        if (qRCodeScanCallback != null && IntentIntegrator.REQUEST_CODE == requestCode) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null && scanResult.getContents() != null) {
                Map<String, Object> tmpMap = new HashMap<>();
                tmpMap.put("result", 0);
                try {
                    Gson gson = new Gson();
                    tmpMap.put("content", gson.fromJson(scanResult.getContents(), Map.class));
                } catch (Exception e) {
                    tmpMap.put("content", scanResult.getContents());
                }
                // Reply shape: {"result": 0, "content": …} on success. A cancelled scan or empty
                // content gives {"result": -1}.
                qRCodeScanCallback.invoke(tmpMap);
            } else {
                Gson gson = new Gson();
                Map<String, Object> tmpMap = gson.fromJson("{\"result\":-1}", Map.class);
                qRCodeScanCallback.invoke(tmpMap);
            }
        }
    }

    //以新任务打开页面
    private static void openNewTaskPage(Activity activity) {
        // Starts a plain WeexActivity, with no page extra, as the root of a cleared task, then
        // finishes the current one. The user lands on the default page instead of leaving the app.
        Intent intent = new Intent(activity, WeexActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
    }

    //上传小视频
    public static void uploadShortVideo(WXSDKInstance instance, Map<String, Object> data, JSCallback callback) {
        String path = AppModuleLogic.getMapValue(data, "path", "");
        String desc = AppModuleLogic.getMapValue(data, "title", "");
        String name = "";
        String[] names = path.split("/");
        if (names.length > 0) {
            name = names[names.length - 1];
        }
        Context context = instance.getContext();
        if (context instanceof WeexActivity) {
            // Like uploadFiles, the ViewModel is scoped to the activity, and setJsCallback
            // replaces any earlier callback before the upload starts.
            VideoUpLoadViewModel upLoadViewModel = ViewModelProviders.of((WeexActivity) context).get(VideoUpLoadViewModel.class);
            upLoadViewModel.setJsCallback(callback);
            upLoadViewModel.startUpLoadVideo(instance.getContext(), name, desc, path);
        }
    }

    //获取js缓存路径
    public static void getCachePath(JSCallback callback) {
        String cacheDir = ConstantsKt.getJS_CACHE_DIR();
        callback.invoke(new StringBuffer().
                append("file://").append(cacheDir).append(File.separator));
    }

    //录制短视频
    public static void takeShortVideo(WXSDKInstance instance, JSCallback callback) {
        // Only starts the recorder screen from the instance's context. The callback is not stored
        // or invoked here.
        instance.getContext().startActivity(new Intent(instance.getContext(), ShortVideoRecorderActivity.class));
    }

    //支付
    public static void pay(WXSDKInstance instance, Map<String, Object> data, JSCallback callback) {
        ((WeexActivity) instance.getContext()).pay(data, callback);
    }
}
