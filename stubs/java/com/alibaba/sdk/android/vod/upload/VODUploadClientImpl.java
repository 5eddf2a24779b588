// Stand-in for the Aliyun VOD upload SDK's VODUploadClientImpl: uploads the queued files one after
// another over HTTP. For each file it calls onUploadStarted (where the app sets the auth and
// address), then PUTs the file's bytes (Content-Type application/octet-stream) on a background
// thread to the upload address, taken as the plain URL the app's server gave, with the upload
// auth as the "Authorization" header. Then onUploadProgress (at least once) and onUploadSucceed on
// a 2xx answer, onUploadTokenExpired on 401/403 (resumeWithAuth retries the file with the new
// auth), onUploadFailed otherwise. Every callback runs on the main thread, in that order.
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class VODUploadClientImpl implements VODUploadClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<UploadFileInfo> files = new ArrayList<>();
    private VODUploadCallback callback;
    private int current;

    public VODUploadClientImpl(Context context) {
    }

    @Override
    public void init(VODUploadCallback callback) {
        this.callback = callback;
    }

    /** The title goes to the app's server with its create call; only the path is needed here. */
    @Override
    public void addFile(String filePath, VodInfo vodInfo) {
        files.add(new UploadFileInfo(filePath));
    }

    @Override
    public void start() {
        startFile();
    }

    @Override
    public void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress) {
        info.setUploadAuth(uploadAuth);
        info.setUploadAddress(uploadAddress);
    }

    @Override
    public void resumeWithAuth(String uploadAuth) {
        UploadFileInfo info = files.get(current);
        info.setUploadAuth(uploadAuth);
        upload(info);
    }

    private void startFile() {
        if (current >= files.size()) return;
        final UploadFileInfo info = files.get(current);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onUploadStarted(info);
                upload(info);
            }
        });
    }

    private void nextFile() {
        current++;
        startFile();
    }

    private void upload(final UploadFileInfo info) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (info.getUploadAddress() == null) {
                    failed(info, "NoAddress", "no upload address set for " + info.getFilePath());
                    return;
                }
                try {
                    File file = new File(info.getFilePath());
                    long total = file.length();
                    // The address and auth are used as given here, while the VOD SDK decodes both
                    // (Base64-encoded JSON) and uploads to OSS with the credentials inside them.
                    HttpURLConnection connection = (HttpURLConnection) new URL(info.getUploadAddress()).openConnection();
                    connection.setRequestMethod("PUT");
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(total);
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    if (info.getUploadAuth() != null) {
                        connection.setRequestProperty("Authorization", info.getUploadAuth());
                    }
                    try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                        byte[] buffer = new byte[64 * 1024];
                        long sent = 0;
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                            sent += n;
                            progress(info, sent, total);
                        }
                        if (total == 0) progress(info, 0, 0);
                    }
                    int code = connection.getResponseCode();
                    String message = connection.getResponseMessage();
                    connection.disconnect();
                    if (code >= 200 && code < 300) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onUploadSucceed(info);
                                nextFile();
                            }
                        });
                    } else if (code == 401 || code == 403) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onUploadTokenExpired();
                            }
                        });
                    } else {
                        failed(info, String.valueOf(code), message == null ? "" : message);
                    }
                } catch (Exception e) {
                    // Any error fails the file at once and moves on to the next, while the VOD SDK
                    // retries network errors and reports them through onUploadRetry and
                    // onUploadRetryResume, which nothing here calls.
                    failed(info, e.getClass().getSimpleName(), String.valueOf(e.getMessage()));
                }
            }
        }).start();
    }

    private void progress(final UploadFileInfo info, final long uploaded, final long total) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onUploadProgress(info, uploaded, total);
            }
        });
    }

    private void failed(final UploadFileInfo info, final String code, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onUploadFailed(info, code, message);
                nextFile();
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
