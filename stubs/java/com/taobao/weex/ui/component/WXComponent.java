// Stand-in for the Weex SDK's WXComponent: a native component of a page. The host (or a test)
// creates it, calls createView() to make its host view through initComponentHostView, and applies
// attributes with updateProperties (setProperty first, then the @WXComponentProp setter). Events the
// component fires are kept in firedEvents.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXAttr;
import com.taobao.weex.dom.WXEvent;
import com.taobao.weex.dom.WXStyle;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.utils.WXUtils;

import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public abstract class WXComponent<T extends View> {
    /** Events fired by this component, in order: (type, params). */
    public final List<Map.Entry<String, Map<String, Object>>> firedEvents = new ArrayList<>();

    private final WXSDKInstance mInstance;
    private BasicComponentData mBasicComponentData;
    private T mHost;

    /**
     * parent is dropped here, so this stub keeps no parent link as Weex's components do.
     */
    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        mInstance = instance;
        mBasicComponentData = basicComponentData;
    }

    /**
     * isLazy is ignored in this stub, unlike Weex, where it marks the component for lazy creation.
     */
    public WXComponent(WXSDKInstance instance, WXVContainer parent, boolean isLazy, BasicComponentData basicComponentData) {
        this(instance, parent, basicComponentData);
    }

    /**
     * type is ignored in this stub, unlike Weex, where it sets the component's kind.
     */
    public WXComponent(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        this(instance, parent, basicComponentData);
    }

    protected abstract T initComponentHostView(Context context);

    /** Makes the host view once, as the host does after creating the component. */
    public void createView() {
        if (mHost == null) {
            mHost = initComponentHostView(getContext());
        }
    }

    public T getHostView() {
        return mHost;
    }

    public Context getContext() {
        return mInstance == null ? null : mInstance.getContext();
    }

    public WXSDKInstance getInstance() {
        return mInstance;
    }

    public BasicComponentData getBasicComponentData() {
        return mBasicComponentData;
    }

    public WXAttr getAttrs() {
        return mBasicComponentData.getAttrs();
    }

    public WXStyle getStyles() {
        return mBasicComponentData.getStyles();
    }

    public WXEvent getEvents() {
        return mBasicComponentData.getEvents();
    }

    public boolean containsEvent(String type) {
        return mBasicComponentData != null && getEvents().contains(type);
    }

    /**
     * Only records the event; Weex's fireEvent delivers it to the page over the JavaScript bridge.
     */
    public void fireEvent(String type, Map<String, Object> params) {
        firedEvents.add(new AbstractMap.SimpleImmutableEntry<>(type, params));
    }

    public void readyToRender() {
    }

    /** Takes over the data of the component copied from. */
    public void refreshData(WXComponent component) {
        if (component != null && component.getBasicComponentData() != null) {
            mBasicComponentData = component.getBasicComponentData();
        }
    }

    /** Returns true when the key was handled; the base handles none. */
    protected boolean setProperty(String key, Object param) {
        return false;
    }

    public void updateProperties(Map<String, Object> props) {
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            if (!setProperty(entry.getKey(), entry.getValue())) {
                invokePropSetter(entry.getKey(), entry.getValue());
            }
        }
    }

    private void invokePropSetter(String key, Object value) {
        for (Method method : getClass().getMethods()) {
            WXComponentProp prop = method.getAnnotation(WXComponentProp.class);
            if (prop == null || !prop.name().equals(key) || method.getParameterTypes().length != 1) {
                continue;
            }
            try {
                method.invoke(this, convert(value, method.getParameterTypes()[0]));
            } catch (Exception e) {
                Log.e("WXComponent", "prop " + key + " failed", e);
            }
            return;
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == String.class) {
            return WXUtils.getString(value, null);
        } else if (type == boolean.class || type == Boolean.class) {
            return WXUtils.getBoolean(value, type == boolean.class ? Boolean.FALSE : null);
        } else if (type == int.class || type == Integer.class) {
            return WXUtils.getInteger(value, type == int.class ? 0 : null);
        } else if (type == float.class || type == Float.class) {
            if (value instanceof Number) {
                return ((Number) value).floatValue();
            }
            try {
                return Float.parseFloat(String.valueOf(value).trim().replaceAll("(px|wx)$", ""));
            } catch (NumberFormatException e) {
                return type == float.class ? 0f : null;
            }
        }
        return value;
    }

    public void destroy() {
        if (mHost != null && mHost.getParent() instanceof ViewGroup) {
            ((ViewGroup) mHost.getParent()).removeView(mHost);
        }
    }

    public void onActivityCreate() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
    }
}
