// Stand-in for GSYVideoPlayer's PlayerFactory: keeps the player manager class the app selects.
// The stand-in player always plays through android.media.MediaPlayer, so the class is only kept.
package com.shuyu.gsyvideoplayer.player;

public class PlayerFactory {
    private static Class<?> sPlayManager;

    public static void setPlayManager(Class<?> playManager) {
        sPlayManager = playManager;
    }
}
