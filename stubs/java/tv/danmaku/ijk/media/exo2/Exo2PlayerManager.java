// Stand-in for gsyVideoPlayer-exo2's Exo2PlayerManager: a marker class handed to
// PlayerFactory.setPlayManager; it does no playing itself here.
package tv.danmaku.ijk.media.exo2;

/**
 * Empty class extending nothing, unlike the library's Exo2PlayerManager, which extends
 * BasePlayerManager.
 */
public class Exo2PlayerManager {
}
