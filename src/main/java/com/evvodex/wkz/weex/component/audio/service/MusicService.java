/*
 * Plays one audio URL through a MediaPlayer held in a static field, so every MusicService instance
 * shares it, and reports playback state as AudioEvent posts on the default EventBus. setUrl
 * prepares the player asynchronously. play installs the listeners, and the prepared listener then
 * starts playback, posts position info and starts a Timer. The Timer fires every 500 ms on its own
 * thread and sends message 1 to the handler, which posts the current position and duration. The
 * completion and error listeners cancel that Timer.
 */
package com.evvodex.wkz.weex.component.audio.service;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.evvodex.wkz.weex.component.audio.event.AudioEvent;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.util.LogUtil;

public class MusicService {
    public static MediaPlayer mPlayer;
    public static MusicService service;
    public String url;
    public Timer timer;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the service, so the
     * Timer thread's messages make sendPlayInfo run on that thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                sendPlayInfo();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Creates the instance lazily on the first call. release and stop never clear it, so isRun
     * stays true once this has been called.
     */
    public static MusicService getService() {
        if (service == null)
            service = new MusicService();
        return service;
    }

    public static boolean isRun() {
        return service != null;
    }

    /**
     * Sets url to an empty string, where stop sets it to null. A later play then passes its null
     * check, setUrl returns on the empty text, and only the event is posted.
     */
    public void release() {
        url = "";
        cancelTimer();
        if (mPlayer != null) {
            try {
                mPlayer.stop();
                mPlayer.release();
            } finally {
                mPlayer = null;
            }
        }
    }

    public void setUrl(final String url, final boolean autoPlay) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        this.url = url;
        try {
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
                mPlayer.setDataSource(url);
                mPlayer.prepareAsync();
                // The player is still preparing here. play only installs the listeners, and the
                // prepared listener does the real start.
                if (autoPlay) {
                    play();
                }
            } else if (mPlayer.isPlaying()) {
                mPlayer.stop();
                new Handler().postDelayed(() -> {
                    try {
                        mPlayer.reset();
                        mPlayer.setDataSource(url);
                        mPlayer.prepareAsync();
                        if (autoPlay) {
                            play();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 1000);
            } else {
                // A paused or idle player is released and replaced rather than reset.
                mPlayer.release();
                mPlayer = new MediaPlayer();
                mPlayer.reset();
                mPlayer.setDataSource(url);
                mPlayer.prepareAsync();
                if (autoPlay) {
                    play();
                }
            }
        } catch (IOException e) {
            LogUtil.e("audio_ " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void play() {
        if (url == null) //没有设置地址
            return;
        // With no player, the stored url is prepared without autoPlay. The setListener call below
        // still lets the prepared callback start playback.
        if (mPlayer == null) {
            setUrl(url, false);
        } else if (!mPlayer.isPlaying()) {
            mPlayer.start();
        }
        setListener();
        EventBus.getDefault().post(new AudioEvent(1));
    }


    public void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    /**
     * url is cleared only when a player existed.
     */
    public void stop() {
        cancelTimer();
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.seekTo(0);
            mPlayer.release();
            mPlayer = null;
            url = null;
        }
    }

    /**
     * Seeks in milliseconds and then starts playback, even if the player was paused.
     */
    public void seek(int seek) {
        if (mPlayer != null) {
            mPlayer.seekTo(seek);
            mPlayer.start();
        }

    }

    public boolean isPlay() {
        if (mPlayer != null) {
            return mPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Applies the same gain to the left and right channels.
     */
    public void volume(float volume) {
        if (mPlayer != null) {
            mPlayer.setVolume(volume, volume);
        }
    }

    public void setLoop(boolean loop) {
        if (mPlayer != null) {
            mPlayer.setLooping(loop);
        }
    }

    public void setListener() {
        if (mPlayer != null) {
            mPlayer.setOnPreparedListener(mediaPlayer -> {
                LogUtil.d("MusicService  setOnPreparedListener " + mediaPlayer.getDuration());
                mediaPlayer.start();
                sendPlayInfo();
                startTimer();
                EventBus.getDefault().post(new AudioEvent(0));
            });
            mPlayer.setOnCompletionListener(mediaPlayer -> {
                EventBus.getDefault().post(new AudioEvent(3));
                cancelTimer();
            });
            mPlayer.setOnErrorListener((mediaPlayer, what, extra) -> {
                LogUtil.d("MusicService  setOnErrorListener " + what + "  " + extra);
                // Only this what/extra pair is consumed without an event. Returning false on other
                // errors makes MediaPlayer also call the completion listener, so an error posts
                // code 4 and then code 3.
                if (what == -38 && extra == 0) {
                    return true;
                } else {
                    EventBus.getDefault().post(new AudioEvent(4));
                    cancelTimer();
                    return false;
                }

            });
            mPlayer.setOnSeekCompleteListener(mediaPlayer -> {
                LogUtil.d("MusicService  setOnSeekCompleteListener ");
                EventBus.getDefault().post(new AudioEvent(5));
            });
            mPlayer.setOnBufferingUpdateListener((mediaPlayer, i) -> {
                LogUtil.d("MusicService  setOnBufferingUpdateListener ");
                EventBus.getDefault().post(new AudioEvent(6));
            });
        }
    }

    /**
     * Posts code 2 with the position and duration. If the player throws, it posts 0 for both
     * values.
     */
    private void sendPlayInfo() {
        if (mPlayer != null) {
            try {
                EventBus.getDefault().post(new AudioEvent(mPlayer.getCurrentPosition(), mPlayer.getDuration(), 2));
            } catch (Exception e) {
                EventBus.getDefault().post(new AudioEvent(0, 0, 2));
                LogUtil.e("audio_ " + e.getMessage());
                e.printStackTrace();
            }

        }
    }

    public void cancelTimer() {
        LogUtil.d("audio_ " + "cancelTimer ");
        if (timer != null) {
            timer.cancel();
        }
        // A cancelled Timer cannot be rescheduled, so startTimer() always builds a new one.
        timer = null;
    }

    public void startTimer() {
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        // The first tick runs immediately and then every 500 ms, which gives about two position
        // events per second.
        timer.schedule(task, 0, 500);
    }

}
