package com.zalnera.ppysdk;

/**
 * Player events of PPYVideoView. They come on the player's own thread, not the UI thread.
 */
public interface PPYVideoViewListener {
    void onPrepared();

    /**
     * what: 210 network read failure, 302 cannot connect to or read a source (extra is its index).
     */
    void onError(int what, int extra);

    /**
     * what: 401/402 buffering start/end, 403 render start, 601 connected, 602 download start,
     * 603 first key frame, 2000 playback moved to another source (extra is its index).
     */
    void onInfo(int what, int extra);

    void onCompletion();

    void onVideoSizeChanged(int width, int height);

    void onBufferingUpdate(int percent);

    void OnSeekComplete();
}
