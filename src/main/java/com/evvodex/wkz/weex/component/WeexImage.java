/*
 * Weex image component backed by a GIF-capable image view. A src ending in .gif is fetched with
 * Glide as an animated GIF and resolved against a stored domain when it is relative. Any other src
 * is rewritten by the instance, then either decoded locally or handed to the instance's image
 * loader adapter. Both paths report a load event with success and natural width and height.
 * Property updates push border radii onto the view, and the JS save method exports the host view
 * as an image after checking permission, view and src. mSrc holds the last accepted source and is
 * what save checks.
 */
package com.evvodex.wkz.weex.component;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.evvodex.wkz.weex.util.KeyStore;
import com.evvodex.wkz.weex.util.WXViewToImageUtil;
import com.evvodex.wkz.weex.view.WeexImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.annotation.Component;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXImageSharpen;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.ui.ComponentCreator;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.view.border.BorderDrawable;
import com.taobao.weex.utils.ImageDrawable;
import com.taobao.weex.utils.ImgURIUtil;
import com.taobao.weex.utils.SingleFunctionParser;
import com.taobao.weex.utils.WXDomUtils;
import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

@Component(lazyload = false)
public class WeexImage extends WXComponent<GifImageView> {

  /**
   * Maps each argument of a blur(...) style to an integer, falling back to 0 when it does not
   * parse.
   */
  private static SingleFunctionParser.FlatMapper<Integer> BLUR_RADIUS_MAPPER =
      new SingleFunctionParser.FlatMapper<Integer>() {
        @Override
        public Integer map(String raw) {
          return WXUtils.getInteger(raw, 0);
        }
      };

  /**
   * Last accepted source; on the GIF path it holds the resolved absolute URL. When null or empty,
   * save reports that the src is missing.
   */
  private String mSrc;
  public static final String ERRORDESC = "errorDesc";
  public static final String SUCCEED = "success";

  /**
   * Set when the host view is created; save refuses to run while it is still null.
   */
  public WeexImageView mHostView = null;
  public WeexImage(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
    super(instance, parent, basicComponentData);
  }

  @Deprecated
  public WeexImage(WXSDKInstance instance, WXVContainer parent, String instanceId, boolean lazy, BasicComponentData basicComponentData) {
    this(instance, parent, basicComponentData);
  }

  @NonNull
  @Override
  protected GifImageView initComponentHostView(@NonNull Context context) {
    // The field and the returned view are the same object, and holdComponent gives the view a
    // reference back to this component.
    GifImageView imageView = mHostView = new WeexImageView(context);
    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    // setCropToPadding exists only from API 16, hence the version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      imageView.setCropToPadding(true);
    }
    ((WeexImageView) imageView).holdComponent(this);
    return imageView;
  }

  @Override
  protected boolean setProperty(String key, Object param) {
    // These keys are handled before the base class. A null src, resizeMode or resize is ignored
    // but still reported as handled, and imageQuality and filter are accepted with no effect.
    switch (key) {
      case "src":
        String src = WXUtils.getString(param, null);
        if (src != null) {
          setSrc(src);
        }
        return true;
      case "resizeMode":
        String resizeMode = WXUtils.getString(param, null);
        if (resizeMode != null) {
          setResizeMode(resizeMode);
        }
        return true;
      case "resize":
        String resize = WXUtils.getString(param, null);
        if (resize != null) {
          setResize(resize);
        }
        return true;
      case "imageQuality":
        return true;
      case "filter":
        return true;
    }
    return super.setProperty(key, param);
  }

  @Override
  public void refreshData(WXComponent copyFrom) {
    super.refreshData(copyFrom);
    // Only a refresh from another WeexImage reapplies src from the attributes.
    if(copyFrom instanceof WeexImage) {
      setSrc(getBasicComponentData().getAttrs().getImageSrc());
    }
  }

  @WXComponentProp(name = "resizeMode")
  public void setResizeMode(String resizeMode) {
    getHostView().setScaleType(getResizeMode(resizeMode));
  }

  private ImageView.ScaleType
  getResizeMode(String resizeMode) {
    // An empty or unrecognised mode falls back to FIT_XY, so it behaves the same as stretch.
    ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;
    if (TextUtils.isEmpty(resizeMode))
      return scaleType;
    switch (resizeMode) {
      case "stretch":
        scaleType = ImageView.ScaleType.FIT_XY;
        break;
      case "cover":
        scaleType = ImageView.ScaleType.CENTER_CROP;
        break;
      case "contain":
        scaleType = ImageView.ScaleType.FIT_CENTER;
        break;
    }
    return scaleType;
  }
  @WXComponentProp(name = "resize")
  public void setResize(String resize) {
    // Uses the same mapping as resizeMode, so whichever of the two props is applied last decides
    // the scale type.
    getHostView().setScaleType(getResizeMode(resize));
  }

  private void setLocalSrc(Uri uri) {
    // Draws a local-scheme URI synchronously; if no drawable is found, the current image stays.
    Drawable res = ImgURIUtil.getDrawableFromLoaclSrc(getContext(), uri);
    if (res != null) {
      ImageView imageView = getHostView();
      if (imageView != null) {
        imageView.setImageDrawable(res);
      }
    }
  }


  @WXComponentProp(name = "src")
  public void setSrc(String src) {
    Log.d("gifTest setSrc", "src = " + src);
  // An empty or null src returns early, keeping the previous image and mSrc.
  if (src == null || src.equals(""))
      return;
    mSrc = src;
    // Only a literal .gif suffix takes the Glide path; a URL such as a.gif?v=1 goes through
    // rewriteUri and the adapter instead.
    if (mSrc.endsWith(".gif")) {
      setGifSrc(mSrc);
    } else {
      Uri originalUri = Uri.parse(src);
      Uri rewrittenUri = getInstance().rewriteUri(originalUri, "image");
      // GIF sources skip rewriteUri. For other sources, a rewritten local scheme is drawn directly
      // and any other scheme goes to the loader adapter.
      if ("local".equals(rewrittenUri.getScheme())) {
        setLocalSrc(rewrittenUri);
      } else {
        setRemoteSrc(rewrittenUri);
      }
    }
  }

  @WXComponentProp(name = "gif")
  public void setGifSrc(String src) {
    Log.d("gifTest setGifSrc", "src = " + src);
    if (src == null || src.equals(""))
      return;
    // Absolute http URLs are used as-is. Anything else gets the KeyStore DOMAIN_NAME prefix with
    // exactly one slash between: domain cdn plus img/a.gif gives cdn/img/a.gif. With no stored
    // domain the result is / plus src.
    if (src.startsWith("http") || src.startsWith("https"))
      mSrc = src;
    else {
      String domainName = KeyStore.getInstance(this.getContext()).get("DOMAIN_NAME", "");
      if (domainName.endsWith("/")) {
        mSrc = domainName + src;
      } else {
        mSrc = domainName + "/" + src;
      }
    }
    WXSDKInstance instance = getInstance();
    WeexImageView imageView = (WeexImageView) this.getHostView();
    // Without a host view nothing loads and no load event fires, even though mSrc is already
    // updated.
    if (imageView != null) {
      // DiskCacheStrategy.RESOURCE makes Glide cache the decoded resource on disk rather than the
      // source data.
      Glide.with(instance.getContext()).asGif().load(mSrc).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(new SimpleTarget<GifDrawable>() {
        @Override
        public void onResourceReady(@NonNull GifDrawable resource, @Nullable Transition<? super GifDrawable> transition) {
          // The animation is started before the drawable is handed to the view. Success is then
          // reported with intrinsic size only if the view's current drawable is a Glide
          // GifDrawable; otherwise failure is reported.
          resource.start();
          imageView.setImageDrawable(resource, true);
          Drawable drawable = imageView.getDrawable();
          if (imageView != null && drawable != null && drawable instanceof GifDrawable) {
            srcLoadResult(true, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
          } else {
            srcLoadResult(false, 0, 0);
          }
        }
        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
          super.onLoadFailed(errorDrawable);
          // A failed GIF load still fires load, with success false and a zero size.
          srcLoadResult(false, 0, 0);
        }
      });

    }
  }

  /**
   * Fires load with success and a size map of naturalWidth and naturalHeight, without first
   * checking that a load listener is registered.
   */
  private void srcLoadResult(boolean loadSuccess, int width, int height) {
    Map<String, Object> params = new HashMap<>();
    Map<String,Integer> size = new HashMap<>(2);
    size.put("naturalWidth",width);
    size.put("naturalHeight",height);
    params.put(SUCCEED, loadSuccess);
    params.put("size", size);
    fireEvent("load", params);
  }
  private void setRemoteSrc(Uri imageUri) {
    imageUri.getPath();
    if (imageUri == null)
      return;

    WXImageStrategy wxImageStrategy = new WXImageStrategy();
    // Clipping is always on, sharpening follows the sharpen attribute, and blur is clamped to
    // 0..10, so a parsed radius of 25 becomes 10 and -3 becomes 0.
    wxImageStrategy.isClipping = true;
    wxImageStrategy.isSharpen = getAttrs().getImageSharpen() == WXImageSharpen.SHARPEN;
    wxImageStrategy.blurRadius = Math.min(10, Math.max(0,parseBlurRadius(getStyles().getBlur())));
    wxImageStrategy.setImageListener(new WXImageStrategy.ImageListener() {
      @Override
      public void onImageFinish(String url, ImageView imageView, boolean result, Map extra) {
        // Returns early when the component data is gone or no load listener is registered, so no
        // size is computed for nobody.
        if (getBasicComponentData() == null || !getEvents().contains("load")) {
          return;
        }

        Map<String, Object> params = new HashMap<>();
        Map<String,Integer> size = new HashMap<>(2);
        // ImageDrawable and BitmapDrawable report bitmap dimensions, the android-gif-drawable
        // GifDrawable reports intrinsic size, and other drawables report 0x0. With no drawable the
        // size map stays empty.
        if (imageView.getDrawable() == null) {
          //do nothing
        } else if (imageView.getDrawable() instanceof ImageDrawable) {
          size.put("naturalWidth", ((ImageDrawable) imageView.getDrawable()).getBitmapWidth());
          size.put("naturalHeight", ((ImageDrawable) imageView.getDrawable()).getBitmapHeight());
        } else if (imageView.getDrawable() instanceof BitmapDrawable){
          size.put("naturalWidth", ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());
          size.put("naturalHeight", ((BitmapDrawable) imageView.getDrawable()).getBitmap().getHeight());
        } else if (imageView.getDrawable() instanceof pl.droidsonroids.gif.GifDrawable) {
          size.put("naturalWidth", ((pl.droidsonroids.gif.GifDrawable) imageView.getDrawable()).getIntrinsicWidth());
          size.put("naturalHeight", ((pl.droidsonroids.gif.GifDrawable) imageView.getDrawable()).getIntrinsicHeight());
        } else if (imageView.getDrawable() != null) {
          size.put("naturalWidth", 0);
          size.put("naturalHeight", 0);
        }
        if (getBasicComponentData() != null && containsEvent("load")) {
          params.put(SUCCEED, result);
          params.put("size", size);
          fireEvent("load", params);
        }
      }
    });

    String placeholder = null;
    // The lower-case placeholder attribute wins over placeHolder when both are present.
    if (getAttrs().containsKey("placeholder")) {
      placeholder = (String) getAttrs().get("placeholder");
    } else if (getAttrs().containsKey("placeHolder")) {
      placeholder = (String) getAttrs().get("placeHolder");
    }

    if (placeholder != null) {
      Uri uri = Uri.parse(placeholder);
      // The placeholder is rewritten like the src before being passed to the strategy as a string.
      uri = getInstance().rewriteUri(uri, "image");
      wxImageStrategy.placeHolder = uri.toString();
    }

    IWXImgLoaderAdapter imgLoaderAdapter = getInstance().getImgLoaderAdapter();
    // Without an image loader adapter the remote image is never requested, and no load event
    // fires.
    if (imgLoaderAdapter != null) {
      imgLoaderAdapter.setImage(
          imageUri.toString(),
          getHostView(),
          getAttrs().getImageQuality(),
          wxImageStrategy
      );
    }
  }

  /**
   * Returns the first argument of a blur function in the style, or 0 when the style is null, fails
   * to parse or has no arguments; blur(5) gives 5.
   */
  private int parseBlurRadius(@Nullable String wxStyleBlur) {
    if (wxStyleBlur == null) {
      return 0;
    } else {
      SingleFunctionParser<Integer> parser = new SingleFunctionParser<>(wxStyleBlur, BLUR_RADIUS_MAPPER);
      List<Integer> matcher;
      try {
        matcher = parser.parse("blur");
      } catch (Exception expected) {
        return 0;
      }
      if (matcher != null && !matcher.isEmpty()) {
        return matcher.get(0);
      } else {
        return 0;
      }
    }
  }

  @Override
  public void updateProperties(Map<String, Object> props) {
    super.updateProperties(props);

    // Radii come from the border drawable measured over the content box, or all eight are zero. An
    // ImageDrawable already shown is updated only when its radii differ.
    if (getHostView() instanceof WeexImageView) {
      WeexImageView view = (WeexImageView) getHostView();
      float[] borderRadius;
      BorderDrawable bd = WXViewUtils.getBorderDrawable(getHostView());
      if (bd != null) {
        borderRadius = bd.getBorderRadius(new RectF(0, 0, WXDomUtils.getContentWidth(this),
            WXDomUtils.getContentHeight(this)));
      } else {
        borderRadius = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
        //Default to have no radii.
      }
      view.setBorderRadius(borderRadius);

      if (view.getDrawable() instanceof ImageDrawable) {
        ImageDrawable imageDrawable = (ImageDrawable) view.getDrawable();
        if (!Arrays.equals(imageDrawable.getCornerRadii(), borderRadius)) {
          imageDrawable.setCornerRadii(borderRadius);
        }
      }

      // Reached only when the host is a WeexImageView, after its radii have been applied.
      readyToRender();
    }
  }
  @JSMethod(uiThread = false)
  public void save(final JSCallback saveStatusCallback) {
    Context context = getContext();
    int permissionStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
      if (saveStatusCallback != null) {
        Map<String, Object> options = new HashMap<>();
        options.put(SUCCEED,false);
        options.put(ERRORDESC, "Permission denied: android.permission.WRITE_EXTERNAL_STORAGE");
        saveStatusCallback.invoke(options);
      }
      return;
    } else if(mHostView == null) {
      if (saveStatusCallback != null) {
        Map<String, Object> options = new HashMap<>();
        options.put(SUCCEED,false);
        options.put(ERRORDESC, "Image component not initialized");
        saveStatusCallback.invoke(options);
      }
      return;
    } else if(mSrc == null || mSrc.equals("")) {
      if (saveStatusCallback != null) {
        Map<String, Object> options = new HashMap<>();
        options.put(SUCCEED,false);
        options.put(ERRORDESC, "Image does not have the correct src");
        saveStatusCallback.invoke(options);
      }
      return;
    }
    // Renders mHostView through WXViewToImageUtil with the arguments 0 and 0xFFF8F8F8. The
    // callback gets success true, or false with the util's error text; the saved path is not
    // passed back to JS.
    WXViewToImageUtil.generateImage(mHostView, 0, 0xFFF8F8F8, new WXViewToImageUtil.OnImageSavedCallback() {
      @Override
      public void onSaveSucceed(String path) {
        if(saveStatusCallback != null) {
          Map<String, Object> options = new HashMap<>();
          options.put(SUCCEED,true);
          saveStatusCallback.invoke(options);
        }
      }

      @Override
      public void onSaveFailed(String errorDesc) {
        if(saveStatusCallback != null) {
          Map<String, Object> options = new HashMap<>();
          options.put(SUCCEED,false);
          options.put(ERRORDESC, errorDesc);
          saveStatusCallback.invoke(options);
        }
      }
    });

  }
  public static class Creator implements ComponentCreator {
    /**
     * Always builds through the non-deprecated constructor.
     */
    public WXComponent createInstance(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) throws IllegalAccessException, InvocationTargetException, InstantiationException {
      return new WeexImage(instance, parent, basicComponentData);
    }
  }
}
