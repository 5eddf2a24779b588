// Stand-in for the Weex SDK's WXSDKInstance: fetches a page bundle through the http adapter from the
// engine's InitConfig and hands a plain root view to the render listener; it runs no JavaScript.
// It records global events, refreshed data and lifecycle calls for tests to read.
package com.taobao.weex;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.common.WXRequest;
import com.taobao.weex.common.WXResponse;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WXSDKInstance {
    /** Global events fired to the page, in order: (name, params). */
    public final List<Map.Entry<String, Map<String, Object>>> globalEvents = new ArrayList<>();
    /** Lifecycle calls in order: "resume", "pause", "stop", "destroy". */
    public final List<String> lifecycle = new ArrayList<>();
    /** The json data given to renderByUrl. */
    public String initData;
    /** The data given to the last refreshInstance. */
    public Map<String, Object> refreshData;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IWXRenderListener mRenderListener;
    private String mBundleUrl;
    private boolean mDestroyed;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        mRenderListener = listener;
    }

    public Context getContext() {
        return mContext;
    }

    public String getBundleUrl() {
        return mBundleUrl;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public IWXImgLoaderAdapter getImgLoaderAdapter() {
        InitConfig config = WXSDKEngine.getInitConfig();
        return config == null ? null : config.getImgAdapter();
    }

    public void renderByUrl(final String pageName, String url, Map<String, Object> options,
                            String jsonInitData, WXRenderStrategy flag) {
        mBundleUrl = url;
        initData = jsonInitData;
        InitConfig config = WXSDKEngine.getInitConfig();
        IWXHttpAdapter adapter = config == null ? null : config.getHttpAdapter();
        if (adapter == null) {
            WXResponse response = new WXResponse();
            response.statusCode = "-1";
            response.errorMsg = "no http adapter";
            finishRender(pageName, response);
            return;
        }
        WXRequest request = new WXRequest();
        request.url = url;
        request.method = "GET";
        request.paramMap = new HashMap<>();
        adapter.sendRequest(request, new IWXHttpAdapter.OnHttpListener() {
            @Override
            public void onHttpStart() {
            }

            @Override
            public void onHeadersReceived(int statusCode, Map<String, List<String>> headers) {
            }

            @Override
            public void onHttpUploadProgress(int uploadProgress) {
            }

            @Override
            public void onHttpResponseProgress(int loadedLength) {
            }

            @Override
            public void onHttpFinish(WXResponse response) {
                finishRender(pageName, response);
            }
        });
    }

    private void finishRender(final String pageName, final WXResponse response) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed || mRenderListener == null) {
                    return;
                }
                String bundle = null;
                if (response.originalData != null) {
                    bundle = new String(response.originalData, StandardCharsets.UTF_8);
                } else if (response.data != null) {
                    bundle = response.data;
                }
                // Only the bundle's first line is shown, or pageName when that line is blank; Weex
                // would run the bundle as JavaScript and build the view tree from it.
                if ("200".equals(response.statusCode) && bundle != null && !bundle.isEmpty()) {
                    String firstLine = bundle.split("\n", 2)[0].trim();
                    FrameLayout root = new FrameLayout(mContext);
                    TextView text = new TextView(mContext);
                    text.setText(firstLine.isEmpty() ? pageName : firstLine);
                    root.addView(text);
                    mRenderListener.onViewCreated(WXSDKInstance.this, root);
                    DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
                    // Reports the full display size rather than the measured size of the rendered
                    // page.
                    mRenderListener.onRenderSuccess(WXSDKInstance.this, dm.widthPixels, dm.heightPixels);
                } else {
                    String errCode = response.errorCode != null ? response.errorCode : response.statusCode;
                    mRenderListener.onException(WXSDKInstance.this, errCode, response.errorMsg);
                }
            }
        });
    }

    /** Resolves a relative uri against the bundle url; an absolute uri stays as it is. */
    public Uri rewriteUri(Uri uri, String type) {
        if (uri.isAbsolute() || mBundleUrl == null) {
            return uri;
        }
        try {
            return Uri.parse(URI.create(mBundleUrl).resolve(uri.toString()).toString());
        } catch (IllegalArgumentException e) {
            return uri;
        }
    }

    public void refreshInstance(Map<String, Object> data) {
        refreshData = data;
        if (mRenderListener != null && !mDestroyed) {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            // Fires at once with the display size; no data reaches a page in this stub.
            mRenderListener.onRefreshSuccess(this, dm.widthPixels, dm.heightPixels);
        }
    }

    /**
     * Only records the event; Weex sends it on to the page's JavaScript.
     */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        globalEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, params));
    }

    public void onActivityResume() {
        lifecycle.add("resume");
    }

    public void onActivityPause() {
        lifecycle.add("pause");
    }

    public void onActivityStop() {
        lifecycle.add("stop");
    }

    public void onActivityDestroy() {
        lifecycle.add("destroy");
        // Later renders and refreshes are dropped once this is set; Weex's onActivityDestroy also
        // tears the whole instance down.
        mDestroyed = true;
    }
}
