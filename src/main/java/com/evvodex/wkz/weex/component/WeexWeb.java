/*
 * Weex web component wrapping a WeexWebViewReset: src loads a rewritten URL, value loads an HTML
 * string, and page callbacks become Weex events when a listener is registered. After each page
 * finish, and on later progress reaching 100, it measures the rendered content height and fires
 * contentheight in 750-wide units. isFinish is cleared on every new load and set on finish, gating
 * the progress-based re-measure. The web view is created in the constructor, so
 * initComponentHostView only wires listeners and returns its view.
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

@Component(lazyload = false)
public class WeexWeb extends WXComponent {

  public static final String GO_BACK = "goBack";
  public static final String GO_FORWARD = "goForward";
  public static final String RELOAD = "reload";
  protected WeexWebViewReset mWebView;
  /**
   * Set by onPageFinish and cleared by setUrl and setValue; a progress of 100 triggers a height
   * refresh only while it is true.
   */
  public boolean isFinish = false;

  public WeexWeb(WXSDKInstance instance, BasicComponentData basicComponentData, WXVContainer parent, boolean lazy) {
    super(instance, parent, lazy, basicComponentData);
    // Must run here because initComponentHostView dereferences mWebView without creating it.
    createWebView();
  }

  @Deprecated
  public WeexWeb(WXSDKInstance instance, BasicComponentData basicComponentData, WXVContainer parent, String instanceId, boolean lazy) {
    this(instance, basicComponentData, parent, lazy);
  }

  protected void createWebView() {
    mWebView = new WeexWebViewReset(getContext());
  }

  @NonNull
  @Override
  protected View initComponentHostView(@NonNull Context context) {
    mWebView.setOnErrorListener(new IWebView.OnErrorListener() {
      @Override
      public void onError(String error, Object code) {
        // Goes to the private two-argument fireEvent, which wraps the error as an error event
        // rather than firing the error string as its own event name.
        fireEvent(error, code);
      }
    });
    mWebView.setOnPageListener(new OnPageListener() {
      @Override
      public void onReceivedTitle(String title) {
        // Like the other page callbacks, this fires only when the matching event is registered, so
        // unused events cost nothing.
        if (getEvents().contains("receivedtitle")) {
          Map<String, Object> params = new HashMap<>();
          params.put("title", title);
          fireEvent("receivedtitle", params);
        }
      }

      @Override
      public void onPageStart(String url) {
        if (getEvents().contains("pagestart")) {
          Map<String, Object> params = new HashMap<>();
          params.put(ComponentUtil.TAG_URL, url);
          fireEvent("pagestart", params);
        }
      }

      @Override
      public void onPageFinish(String url, boolean canGoBack, boolean canGoForward) {
        if (getEvents().contains("pagefinish")) {
          Map<String, Object> params = new HashMap<>();
          params.put(ComponentUtil.TAG_URL, url);
          params.put("canGoBack", canGoBack);
          params.put("canGoForward", canGoForward);
          fireEvent("pagefinish", params);
        }

        // Marked finished before measuring, so progress callbacks that reach 100 afterwards
        // re-measure as well.
        isFinish = true;
        updateWebHeight();
      }

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        if (isFinish && newProgress == 100)
        {
          updateWebHeight();
        }
      }
    });
    return mWebView.getView();
  }

  public void updateWebHeight() {
    // Measures 100 ms later so layout has settled. Content height 1000 at scale 1 on a
    // 1080-pixel-wide screen gives 1000*750/1080, about 694.4. Any exception leaves the height at
    // 0, and then no event fires.
    mWebView.getWebView().postDelayed(new Runnable() {
      @Override
      public void run() {
        float htmlHeight = 0;
        try {
          DisplayMetrics dm = mWebView.getWebView().getResources().getDisplayMetrics();
          // content height converted to 750-wide weex units
          htmlHeight = mWebView.getWebView().getContentHeight()*mWebView.getWebView().getScale()*(750f/dm.widthPixels);
        } catch (Exception e) {
        }
        if (htmlHeight > 0) {
          try {
            Map<String, Object> params = new HashMap<>();
            params.put("height", htmlHeight);
            fireEvent("contentheight", params);
          } catch (Exception e) {
          }
        }
      }
    }, 100);
  }

  @Override
  public void destroy() {
    super.destroy();
    // The web view is destroyed after the base component's teardown.
    getWebView().destroy();
  }

  @Override
  protected boolean setProperty(String key, Object param) {
    // A null show-loading or src value is ignored but still reported as handled, so the base class
    // never sees these keys.
    switch (key) {
      case "show-loading":
        Boolean showLoading = WXUtils.getBoolean(param, null);
        if (showLoading != null) {
          setShowLoading(showLoading);
        }
        return true;
      case "src":
        String url = WXUtils.getString(param, null);
        if (url != null) {
          setUrl(url);
        }
        return true;
    }
    return super.setProperty(key, param);
  }

  /*------------------------------------- component props ---------------------------------------*/
  @WXComponentProp(name = "show-loading")
  public void setShowLoading(boolean showLoading) {
    getWebView().setShowLoading(showLoading);
  }

  @WXComponentProp(name = "src")
  public void setUrl(String url) {
    // Ignored when the URL is empty or before the host view exists. Otherwise isFinish is cleared
    // and the URL is rewritten for the web type before loading.
    if(TextUtils.isEmpty(url) || getHostView() == null){
      return;
    }

      if (!TextUtils.isEmpty(url)) {
        isFinish = false;
        url = getInstance().rewriteUri(Uri.parse(url), "web").toString();
        loadUrl(url);
      }

  }

  @WXComponentProp(name = "value")
  public void setValue(String content) {
    if (TextUtils.isEmpty(content) || getHostView() == null){
      return;
    }
    // Clearing isFinish stops progress callbacks from the new load from re-measuring before its
    // page finishes.
    isFinish = false;
    // Content wrapped exactly in html tags loads as-is. Anything else goes into a body whose style
    // zeroes margins and scales images to full width. Both load with a null base URL.
    if (content.startsWith("<html>") && content.endsWith("</html>")){
      mWebView.getWebView().loadDataWithBaseURL(null, content, "text/html; charset=UTF-8", null, null);
    }else {
      final String sArticleTpl = "<html><head><style type='text/css'> "
          + "*{margin: 0;padding: 0;-webkit-text-size-adjust: 100%;}"
          + " img{max-width: 100%;width: 100%;height: auto;}"
          + "</style></head><body>";
      String theHtml = sArticleTpl + content + "</body></html>";
      mWebView.getWebView().loadDataWithBaseURL(null, theHtml, "text/html; charset=UTF-8", null, null);
    }
  }

  /**
   * Accepts only goBack, goForward or reload; any other or empty string is ignored.
   */
  public void setAction(String action) {
    if (!TextUtils.isEmpty(action)) {
      if (action.equals(GO_BACK)) {
        goBack();
      } else if (action.equals(GO_FORWARD)) {
        goForward();
      } else if (action.equals(RELOAD)) {
        reload();
      }
    }
  }

  /**
   * Reports the given action as type and code as errorMsg inside an error event, only when an
   * error listener is registered.
   */
  private void fireEvent(String action, Object code) {
    if (getEvents().contains("error")) {
      Map<String, Object> params = new HashMap<>();
      params.put("type", action);
      params.put("errorMsg", code);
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

  private IWebView getWebView() {
    return mWebView;
  }

  /**
   * Empty defaults for each page callback, so the anonymous listener overrides only what it uses.
   */
  public static class OnPageListener extends WeexWebReset.OnPageListener {

    @Override
    public void onReceivedTitle(String title) {
    }

    @Override
    public void onPageStart(String url) {

    }

    @Override
    public void onPageFinish(String url, boolean canGoBack, boolean canGoForward) {

    }

    public void onProgressChanged(WebView view, int newProgress) {
    }
  }
}
