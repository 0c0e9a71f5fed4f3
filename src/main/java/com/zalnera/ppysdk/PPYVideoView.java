package com.zalnera.ppysdk;

import android.content.Context;
import android.slkmedia.mediaplayer.MediaSource;
import android.slkmedia.mediaplayer.VideoPlayer;
import android.slkmedia.mediaplayer.VideoPlayerListener;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The player view (live_player_videoview). initialize() makes a native player, which does all the
 * playback; its events are passed on to the PPYVideoViewListener on the player's thread.
 * Positions and the duration are ms on the whole timeline of sources.
 */
public class PPYVideoView extends FrameLayout {
    private VideoPlayer mPlayer;
    private volatile PPYVideoViewListener mListener;

    private final VideoPlayerListener mPlayerListener = new VideoPlayerListener() {
        @Override
        public void onPrepared() {
            PPYVideoViewListener l = mListener;
            if (l != null) {
                l.onPrepared();
            }
        }

        @Override
        public void onError(int what, int extra) {
            PPYVideoViewListener l = mListener;
            if (l != null) {
                l.onError(what, extra);
            }
        }

        @Override
        public void onInfo(int what, int extra) {
            PPYVideoViewListener l = mListener;
            if (l != null) {
                l.onInfo(what, extra);
            }
        }

        @Override
        public void onCompletion() {
            PPYVideoViewListener l = mListener;
            if (l != null) {
                l.onCompletion();
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            PPYVideoViewListener l = mListener;
            if (l != null) {
                l.onVideoSizeChanged(width, height);
            }
        }

        @Override
        public void onSeekComplete() {
            PPYVideoViewListener l = mListener;
            if (l != null) {
                l.OnSeekComplete();
            }
        }
    };

    public PPYVideoView(Context context) {
        super(context);
    }

    public PPYVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes a new player, releasing the previous one; call it before anything else.
     */
    public void initialize() {
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new VideoPlayer();
        mPlayer.setListener(mPlayerListener);
    }

    public void setListener(PPYVideoViewListener listener) {
        mListener = listener;
    }

    /**
     * type is the source kind for the engine (e.g. 3 for a file or VOD URL).
     */
    public void setDataSource(String url, int type) {
        mPlayer.setDataSource(url, type);
    }

    /**
     * Plays the sources' ranges one after another as one timeline (type 6).
     */
    public void setMultiDataSource(MediaSource[] sources, int type) {
        mPlayer.setMultiDataSource(sources, type);
    }

    public void prepareAsync() {
        mPlayer.prepareAsync();
    }

    public void start() {
        mPlayer.start();
    }

    public void pause() {
        mPlayer.pause();
    }

    /**
     * blackDisplay would clear the picture; nothing is drawn here. Like release, it may come
     * before initialize (VideoSplitActivity releases before its first prepare), and then does
     * nothing.
     */
    public void stop(boolean blackDisplay) {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    public void seekTo(int ms) {
        mPlayer.seekTo(ms);
    }

    /**
     * Jumps to the start of source index.
     */
    public void seekToSource(int index) {
        mPlayer.seekToSource(index);
    }

    public int getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mPlayer.getDuration();
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public void setPlayRate(float rate) {
        mPlayer.setPlayRate(rate);
    }

    /**
     * 0..1
     */
    public void setVolume(float volume) {
        mPlayer.setVolume(volume);
    }

    public void setFilter(int filterIndex, String filterDir) {
        mPlayer.setFilter(filterIndex, filterDir);
    }

    public void setVideoScalingMode(int mode) {
        mPlayer.setVideoScalingMode(mode);
    }
}
