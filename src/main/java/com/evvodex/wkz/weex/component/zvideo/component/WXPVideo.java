/*
 * Backs the zvideo component with a SampleVideo host view: two props set the source and autoplay,
 * and the activity lifecycle pauses, resumes and releases the player. mUrl and mAutoPlay are kept
 * so that the props, arriving in either order, still start playback once both are present. All
 * player calls go through getHostView() and are skipped when it is null.
 */
package com.evvodex.wkz.weex.component.zvideo.component;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evvodex.wkz.weex.component.ComponentUtil;
import com.evvodex.wkz.widget.SampleVideo;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

/**
 * The "zvideo" component: a SampleVideo player. url is resolved against the page's bundle URL;
 * with autoPlay true, playback starts as soon as both are set, in either order.
 */
public class WXPVideo extends WXComponent<SampleVideo> {
    private String mUrl;
    private boolean mAutoPlay = false;

    public WXPVideo(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @NonNull
    @Override
    protected SampleVideo initComponentHostView(@NonNull Context context) {
        return new SampleVideo(context);
    }

    @WXComponentProp(name = ComponentUtil.TAG_URL)
    public void setUrl(String url) {
        // An empty url or a missing host view is ignored, leaving mUrl and the player's earlier
        // source as they were.
        if (TextUtils.isEmpty(url) || getHostView() == null) {
            return;
        }
        mUrl = ComponentUtil.getRelativeUrl(url, getInstance());
        getHostView().setUp(mUrl, true, "");
        // E.g. autoPlay true arriving first with no url: setAutoPlay only stores the flag, and
        // this branch then starts playback.
        if (mAutoPlay) {
            getHostView().startPlayLogic();
        }
    }

    @WXComponentProp(name = ComponentUtil.TAG_AUTOPLAY)
    public void setAutoPlay(boolean autoPlay) {
        // Starts only on a change to true; a url set later starts by itself.
        boolean start = autoPlay && !mAutoPlay && mUrl != null && getHostView() != null;
        // Stored only after start is computed, because the check compares against the old value;
        // storing it first would make a change to true look like no change.
        mAutoPlay = autoPlay;
        if (start) {
            getHostView().startPlayLogic();
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        if (getHostView() != null) {
            getHostView().onVideoResume();
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        if (getHostView() != null) {
            getHostView().onVideoPause();
        }
    }

    @Override
    public void destroy() {
        // Released before super.destroy(), while the host view can still be reached through
        // getHostView().
        if (getHostView() != null) {
            getHostView().release();
        }
        super.destroy();
    }
}
