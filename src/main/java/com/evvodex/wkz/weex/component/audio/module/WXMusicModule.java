/*
 * Lets a page control playback through calls that each go to MusicService.getService(), and hear
 * player events back through EventBus. Both setUrl and setListener register this module on the
 * default EventBus, so events flow once either has been called; release() unregisters it and drops
 * the callback. Events arrive on the main thread and each becomes one map handed to the callback.
 */
package com.evvodex.wkz.weex.component.audio.module;

import com.evvodex.wkz.weex.component.audio.event.AudioEvent;
import com.evvodex.wkz.weex.component.audio.service.MusicService;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 音频播放器: the "audio" module. Drives the shared MusicService player and forwards its
 * AudioEvents to the callback given in setListener, as {state, position, duration}.
 */
public class WXMusicModule extends WXModule {
    private JSCallback listener;

    @JSMethod(uiThread = true)
    public void setUrl(String url, boolean autoPlay) {
        // Registers before the url is set, so events the new source raises can reach onAudioEvent.
        register();
        MusicService.getService().setUrl(url, autoPlay);
    }

    @JSMethod(uiThread = true)
    public void play() {
        MusicService.getService().play();
    }

    @JSMethod(uiThread = true)
    public void pause() {
        MusicService.getService().pause();
    }

    @JSMethod(uiThread = true)
    public void stop() {
        MusicService.getService().stop();
    }

    @JSMethod(uiThread = true)
    public void seek(int ms) {
        MusicService.getService().seek(ms);
    }

    @JSMethod(uiThread = true)
    public void volume(float volume) {
        MusicService.getService().volume(volume);
    }

    @JSMethod(uiThread = true)
    public void setLoop(boolean loop) {
        MusicService.getService().setLoop(loop);
    }

    @JSMethod(uiThread = true)
    public void isPlay(JSCallback callback) {
        // Answers through the callback rather than a return value, passing on whatever isPlay()
        // gives.
        callback.invoke(MusicService.getService().isPlay());
    }

    @JSMethod(uiThread = true)
    public void release() {
        MusicService.getService().release();
        // Dropped first, so no event delivered before unregistering reaches the old callback.
        listener = null;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * The callback is kept and called for every AudioEvent until release().
     */
    @JSMethod(uiThread = true)
    public void setListener(JSCallback callback) {
        listener = callback;
        register();
    }

    private void register() {
        // EventBus throws when the same subscriber registers twice; this check lets setUrl and
        // setListener both be called any number of times.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAudioEvent(AudioEvent e) {
        // Events that come after release() or before setListener are dropped, even though setUrl
        // alone registers the module.
        if (listener != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("state", e.state);
            map.put("position", e.position);
            map.put("duration", e.duration);
            listener.invoke(map);
        }
    }
}
