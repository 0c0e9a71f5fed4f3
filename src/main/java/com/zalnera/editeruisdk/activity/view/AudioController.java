/*
 * Plays one AudioInfo clip through a MediaPlayer and reports progress to a listener, sending
 * playback back to the clip start once it passes the clip end. setAudioInfo releases any current
 * player and prepares a new one synchronously. start, pause, stop and setVolume act only once
 * mIsAudioPrepare is set. While playing, a handler polls the position every 200 ms using message
 * 1, which start posts and pause, stop and release remove. Start and end positions are multiplied
 * by 1000 before reaching MediaPlayer, so AudioInfo holds them in seconds while progress is in
 * milliseconds.
 */
package com.zalnera.editeruisdk.activity.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalnera.editersdk.AudioInfo;

public final class AudioController {

    private Context mAppContext;
    private AudioInfo mAudioInfo;
    private MediaPlayer mMediaPlayer = null;
    private boolean mIsAudioPrepare = false;
    private boolean mIsAudioSetSource = false;
    /**
     * Created with the looper of the thread that constructs the controller, so the poll and the
     * listener callbacks run on that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1 && mAudioInfo != null) {
                try {
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        int progress = mMediaPlayer.getCurrentPosition();
                        // Example with end_pos 12: positions up to 12000 ms are reported and the
                        // poll re-posts itself. Past that, the player seeks back to start_pos and
                        // onComplete fires, and no further poll is posted. A poll that finds the
                        // player stopped also ends without re-posting.
                        if (progress <= mAudioInfo.getEnd_pos() * 1000) {
                            if (mPlayProgressListener != null) {
                                mPlayProgressListener.progress(progress);
                            }
                            mHandler.sendEmptyMessageDelayed(1, 200);
                        } else {
                            audio_seek(mAudioInfo.getStart_pos());
                            if (mPlayProgressListener != null) {
                                mPlayProgressListener.onComplete();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Returning false lets the handler's own handleMessage run too, and that method is
            // empty here.
            return false;
        }
    });
    onPlayProgressListener mPlayProgressListener;

    public void setOnPlayProgressListener(onPlayProgressListener listener) {
        mPlayProgressListener = listener;
    }

    public interface onPlayProgressListener {
        public void progress(int progress);

        public void onComplete();
    }

    public AudioController(Context appContext) {
        // Only the application context is kept, so the controller holds no Activity.
        mAppContext = appContext.getApplicationContext();
    }

    public void setAudioInfo(AudioInfo audioinfo) {
        if (audioinfo == null) {
            Log.d("AudioController", this + " set audioinfo = null");
        } else {
            Log.d("AudioController", this + " set audioinfo =" + audioinfo.getAudio_path());
        }
        // Because the info is stored before restarting, passing null just releases the player;
        // play_impl does nothing without info.
        this.mAudioInfo = audioinfo;
        restart();
    }

    public void setVolume(final int percent) {
        // Percent maps linearly to MediaPlayer's 0 to 1 gain on both channels, for example 50
        // gives 0.5. Calls before preparation are ignored.
        if (mIsAudioPrepare) {
            if (mMediaPlayer != null) {
                Log.d("AudioController", this + " setvolume percent=" + percent);
                try {
                    mMediaPlayer.setVolume(percent / 100f, percent / 100f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stops playback and the poll, then frees the player only if one was prepared. The flag is
     * cleared first, so later start, stop and setVolume calls skip the player.
     */
    public void release() {
        stop();
        mHandler.removeMessages(1);
        if (mIsAudioPrepare) {
            Log.d("AudioController", this + " release");
            mIsAudioPrepare = false;
            try {
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void restart() {
        release();
        play_impl();
    }

    private void play_impl() {
        if (mAudioInfo != null && !mIsAudioPrepare) {
            Log.d("AudioController", this + " play prepare");
            try {
                mIsAudioPrepare = true;
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(mAppContext, Uri.parse(mAudioInfo.getAudio_path()));
                // prepare blocks the calling thread until the data source is ready to play.
                mMediaPlayer.prepare();
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        start();
                        mMediaPlayer.seekTo(mAudioInfo.getStart_pos() * 1000);
                    }
                });
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void start() {
        try {
            if (mIsAudioPrepare && mMediaPlayer != null) {
                Log.d("AudioController", this + " start");
                mMediaPlayer.start();
                // Starts the progress poll; each tick re-posts itself for as long as playback
                // continues.
                mHandler.sendEmptyMessageDelayed(1, 200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            if (mIsAudioPrepare && mMediaPlayer != null) {
                Log.d("AudioController", this + " stop");
                mMediaPlayer.stop();
                mHandler.removeMessages(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void pause() {
        try {
            if (mIsAudioPrepare && mMediaPlayer != null) {
                Log.d("AudioController", this + " pause");
                mMediaPlayer.pause();
                mHandler.removeMessages(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void audio_seek(int seekpos) {
        try {
            if (mMediaPlayer != null) {
                // seekpos is in seconds, for example 7 seeks to 7000 ms. Only a player is
                // required, not the prepared flag.
                mMediaPlayer.seekTo(seekpos * 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
