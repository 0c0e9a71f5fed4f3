// Stands in for the native media engine's player callbacks (see VideoPlayer).
package android.slkmedia.mediaplayer;

/**
 * Events of a VideoPlayer, all delivered on the player's worker thread.
 */
public interface VideoPlayerListener {
    void onPrepared();

    /**
     * what is VideoPlayer.ERROR_CONNECT_FAIL when a source cannot be read; extra is its index.
     */
    void onError(int what, int extra);

    /**
     * what is VideoPlayer.INFO_SOURCE_CHANGED when the position moves into another source; extra
     * is the new source index.
     */
    void onInfo(int what, int extra);

    void onCompletion();

    void onVideoSizeChanged(int width, int height);

    void onSeekComplete();
}
