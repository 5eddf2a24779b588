/*
 * Wraps a WeexWebViewReset as a Weex component. It maps the src, value, show-loading and
 * autoHeight attributes onto page loads and view settings, and sends page lifecycle and error
 * callbacks back as Weex events, but only for events the template has registered. The web view is
 * built in the constructor, so it exists before initComponentHostView attaches listeners and
 * returns its view. When a page finishes, and on each later progress of 100, it measures the
 * content height, scales it to a 750-wide design and fires contentheight. Every new src or value
 * load resets isFinish.
 */
package com.evvodex.wkz.weex.component;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.evvodex.wkz.weex.view.WeexWebViewReset;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.Component;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.view.IWebView;
import com.taobao.weex.utils.WXUtils;

import java.util.HashMap;
import java.util.Map;

import org.xutils.common.util.LogUtil;

@Component(lazyload = false)
public class WeexWebReset extends WXComponent {
    private static final String TAG = "WeexWebReset";

    /**
     * Action strings matched exactly and case-sensitively by setAction; any other string is
     * ignored.
     */
    public static final String GO_BACK = "goBack";
    public static final String GO_FORWARD = "goForward";
    public static final String RELOAD = "reload";


    /**
     * 当前webView是否已经加载完成
     */
    public boolean isFinish = false;

    /**
     * 自动高度
     */
    public boolean autoHeight = true;

    /**
     * Both constructors create the web view so that mWebView is non-null when the framework later
     * calls initComponentHostView.
     */
    public WeexWebReset(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
        createWebView();
    }

    public WeexWebReset(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        createWebView();
    }

    protected WeexWebViewReset mWebView;

    /**
     * Runs from the superclass constructor chain, so an override here executes before any subclass
     * field initializers have run.
     */
    protected void createWebView() {
        mWebView = new WeexWebViewReset(getContext());
    }

    @Override
    protected View initComponentHostView(@NonNull Context context) {
        LogUtil.d("WeexWebReset   initComponentHostView");
        // Load errors go through fireEventWeb, which fires "error" only when the template listens
        // for it.
        mWebView.setOnErrorListener(this::fireEventWeb);
        mWebView.setOnPageListener(new OnPageListener() {

            @Override
            public void onReceivedTitle(String title) {
                LogUtil.d("WeexWebReset   onReceivedTitle");
                // Checking the registered events skips building and sending a payload nobody
                // listens for.
                if (getBasicComponentData().getEvents().contains("receivedtitle")) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("title", title);
                    fireEvent("receivedtitle", params);
                }
            }

            @Override
            public void onPageStart(String url) {
                LogUtil.d("WeexWebReset   onPageStart");
                if (getBasicComponentData().getEvents().contains("pagestart")) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("url", url);
                    fireEvent("pagestart", params);
                }
            }

            @Override
            public void onPageFinish(String url, boolean canGoBack, boolean canGoForward) {
                LogUtil.d("WeexWebReset   onPageFinish");
                if (getBasicComponentData().getEvents().contains("pagefinish")) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("url", url);
                    params.put("canGoBack", canGoBack);
                    params.put("canGoForward", canGoForward);
                    fireEvent("pagefinish", params);
                }
                // Set before measuring so that later progress callbacks at 100 are also allowed to
                // remeasure.
                isFinish = true;
                updateWebViewHeight();
            }

            @Override
            public void onProgressChanged(WebView webView, int progress) {
                LogUtil.d("WeexWebReset   onProgressChanged");
                // Progress before the first onPageFinish is ignored; once isFinish is true, every
                // report of 100 triggers another height update.
                if (isFinish && progress == 100) {
                    updateWebViewHeight();
                }
            }
        });
        // The wrapper's view, not the raw WebView, becomes the component's host view.
        return mWebView.getView();
    }


    @Override
    public void destroy() {
        super.destroy();
        getWebView().destroy();
    }

    @Override
    protected boolean setProperty(String key, Object param) {
        // Both handled keys return true even when the value can't be converted, so super never
        // processes them; all other keys fall through to super.
        switch (key) {
            case "src":
                String url = WXUtils.getString(param, null);
                if (url != null) {
                    setUrl(url);
                }
                return true;

            case "show-loading":
                Boolean showLoading = WXUtils.getBoolean(param, null);
                if (showLoading != null) {
                    setShowLoading(showLoading);
                }
                return true;

        }
        return super.setProperty(key, param);
    }

    @WXComponentProp(name = "show-loading")
    public void setShowLoading(boolean showLoading) {
        getWebView().setShowLoading(showLoading);
    }

    @WXComponentProp(name = "src")
    public void setUrl(String url) {

        // Before initComponentHostView has produced a host view, the url is dropped rather than
        // kept for later.
        if (TextUtils.isEmpty(url) || getHostView() == null) {
            return;
        }

        if (!TextUtils.isEmpty(url)) {
            isFinish = false;
            // The instance's URI rewriting is applied with the "web" type before the url reaches
            // the view.
            url = getInstance().rewriteUri(Uri.parse(url), "web").toString();
            loadUrl(url);
        }

    }

    @WXComponentProp(name = "value")
    public void setValue(String value) {
        LogUtil.d("WeexWebReset   setValue");
        if (TextUtils.isEmpty(value) || getHostView() == null) {
            return;
        }
        isFinish = false;
        String data;
        // Input that is already a whole html document is loaded unchanged; anything else is
        // wrapped in a page with a device-width, non-zoomable viewport, zeroed margins and images
        // stretched to full width.
        if (value.startsWith("<html>") && value.endsWith("</html>")) {
            data = value;
            mWebView.getWebView().loadDataWithBaseURL(null, data, "text/html; charset=UTF-8", null, null);
        } else {
            data = "<html>" +
                    "<head>" +
                    "<meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no'>" +
                    "<style type='text/css'> " +
                    "*{margin: 0;padding: 0;-webkit-text-size-adjust: 100%;} " +
                    "img{max-width: 100%;width: 100%;height: auto;}" +
                    "</style>" +
                    "</head>" +
                    "<body>" + value + "</body></html>";
            mWebView.getWebView().loadDataWithBaseURL(null, data, "text/html; charset=UTF-8", null, null);
        }
    }

    /**
     * Only affects later calls to updateWebViewHeight; a measurement already posted does not check
     * this flag again.
     */
    @WXComponentProp(name = "autoHeight")
    public void autoHeight(boolean autoHeight) {
        this.autoHeight = autoHeight;
    }

    /**
     * Not bound to an attribute; the caller passes one of the GO_BACK, GO_FORWARD or RELOAD
     * strings.
     */
    public void setAction(String action) {
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (action.equals(GO_BACK))
            goBack();
        else if (action.equals(GO_FORWARD)) {
            goForward();
        } else if (action.equals(RELOAD))
            reload();

    }


    /**
     * Called by the view with an error type and message, which are forwarded unchanged in the
     * event payload.
     */
    private void fireEventWeb(String type, Object errorMsg) {
        if (getBasicComponentData().getEvents().contains("error")) {
            Map<String, Object> params = new HashMap<>();
            params.put("type", type);
            params.put("errorMsg", errorMsg);
            fireEvent("error", params);
        }
    }

    private void loadUrl(String url) {
        getWebView().loadUrl(url);
    }

    private void reload() {
        getWebView().reload();
    }

    private void goForward() {
        getWebView().goForward();
    }


    private void goBack() {
        getWebView().goBack();
    }

    /**
     * Returns the same view object, typed as IWebView for the navigation and settings calls.
     */
    private IWebView getWebView() {
        return mWebView;
    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
        // Measures again once the activity is created, in case content was already laid out.
        updateWebViewHeight();
    }

    /**
     * 更新webview高度
     */
    public void updateWebViewHeight() {
        // Measurement is asynchronous; nothing is returned, and the result arrives as a
        // contentheight event.
        LogUtil.d("WeexWebReset   updateWebViewHeight  autoHeight = " + autoHeight);
        if (!autoHeight) {
            return;
        }

        WebView webView = mWebView.getWebView();
        // The measurement runs on the WebView's message queue after 100 ms, reading the content
        // height at that moment.
        webView.postDelayed(() -> {
            try {
                //        将像素px按750宽的设计稿换算
                DisplayMetrics dm = webView.getResources().getDisplayMetrics();

                float width = dm.widthPixels;
                // Content height times the view's scale gives the height in screen pixels.
                float val = webView.getContentHeight() * webView.getScale();

//        以设计稿的宽指定为准
                float ratio = 750 / width;

//        转换后的最终高度
                float height = val * ratio;

                LogUtil.d("WeexWebReset   updateWebViewHeight   height = " + height);
                Map<String, Object> params = new HashMap<>();
                // A zero height, meaning no content has been measured yet, produces no event.
                if (0 == height) {
                    return;
                }

                params.put("height", height);
                fireEvent("contentheight", params);
            } catch (Exception e) {
                // Any failure during measurement is only logged, and no event is fired.
                LogUtil.d("WeexWebReset   updateWebViewHeight   Exception = " + e.getMessage());
            }
        }, 100);
    }

    /**
     * No-op adapter for IWebView.OnPageListener, so callers override only the callbacks they need,
     * including onProgressChanged.
     */
    public static class OnPageListener implements IWebView.OnPageListener {
        @Override
        public void onReceivedTitle(String title) {
        }

        @Override
        public void onPageStart(String url) {

        }

        @Override
        public void onPageFinish(String url, boolean canGoBack, boolean canGoForward) {
        }

        public void onProgressChanged(WebView webView, int progress) {
        }
    }


}
