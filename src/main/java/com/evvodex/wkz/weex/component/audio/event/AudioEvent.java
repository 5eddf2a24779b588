/*
 * Carries one MusicService state change to its subscribers; WXMusicModule copies all three fields
 * into a map for the page.
 */
package com.evvodex.wkz.weex.component.audio.event;

/**
 * EventBus event posted by MusicService. state: 0 prepared and started, 1 play requested,
 * 2 progress (position and duration in ms), 3 completed, 4 error, 5 seek done, 6 buffering.
 */
public class AudioEvent {
    public int state;
    public int position;
    public int duration;

    /**
     * For states without timing; position and duration stay 0.
     */
    public AudioEvent(int state) {
        this.state = state;
    }

    public AudioEvent(int position, int duration, int state) {
        this.position = position;
        this.duration = duration;
        this.state = state;
    }
}
