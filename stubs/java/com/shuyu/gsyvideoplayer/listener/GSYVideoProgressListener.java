// Stand-in for GSYVideoPlayer's GSYVideoProgressListener: told the play progress (percent), the
// buffered percent, the position and the duration (ms) while a video plays.
package com.shuyu.gsyvideoplayer.listener;

public interface GSYVideoProgressListener {
    void onProgress(int progress, int secProgress, int currentPosition, int duration);
}
