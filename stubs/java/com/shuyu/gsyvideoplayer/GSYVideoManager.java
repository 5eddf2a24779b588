// Stand-in for GSYVideoPlayer's GSYVideoManager: keeps the players that hold a MediaPlayer and
// pauses, resumes or releases them. A player starting to play releases the others first, so, as
// with the library's shared manager, one video plays at a time.
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

import java.util.ArrayList;
import java.util.List;

public class GSYVideoManager {
    private static final List<GSYBaseVideoPlayer> sPlayers = new ArrayList<>();

    public static void add(GSYBaseVideoPlayer player) {
        if (!sPlayers.contains(player)) sPlayers.add(player);
    }

    public static void remove(GSYBaseVideoPlayer player) {
        sPlayers.remove(player);
    }

    public static void onPause() {
        for (GSYBaseVideoPlayer player : new ArrayList<>(sPlayers)) player.onVideoPause();
    }

    public static void onResume() {
        for (GSYBaseVideoPlayer player : new ArrayList<>(sPlayers)) player.onVideoResume();
    }

    public static void releaseAllVideos() {
        for (GSYBaseVideoPlayer player : new ArrayList<>(sPlayers)) player.release();
    }
}
