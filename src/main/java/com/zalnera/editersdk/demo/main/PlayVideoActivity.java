/*
 * Plays the URL passed in the "playUrl" intent extra in a PPYVideoView, with a play button, a seek
 * bar and a cover image shown until the first key frame. onCreate wires the views, extracts the
 * cover on a worker thread, registers the player listener and starts a 200 ms position poll one
 * second later. Playback begins only on a tap: togglePlay calls start_play, which sets the source
 * and prepares it off the main thread, and onPrepared then starts the stream and sizes the seek
 * bar. Three flags share the state. mIsPlayStart marks a source that is set and not stopped,
 * mIsAlreadyPlay marks a stream that is prepared and not completed, and mIsPlay tells playing from
 * paused. onPause and onResume stop and re-prepare the stream, and onDestroy ends the poll and
 * releases the view.
 */
package com.zalnera.editersdk.demo.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.slkmedia.mediaprocesser.MediaProcesserUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnera.editersdk.demo.CommonUtils;
import com.zalnera.editersdk.demo.R;
import com.zalnera.editeruisdk.activity.view.MyProgressView;
import com.zalnera.ppysdk.PPYVideoView;
import com.zalnera.ppysdk.PPYVideoViewListener;

public class PlayVideoActivity extends Activity
{
    private String TAG = "PlayVideoActivity";

    PPYVideoView mVideoView;
    String mPlayUrl;

    Handler mHandler = new Handler();
    boolean mIsPlay = true;
    private boolean mIsExiting = false;
    /**
     * Created with the activity on the main thread. The cover result and the position poll are
     * posted here.
     */
    Handler mHandle = new Handler();
    /**
     * Set true in onPrepared and false in onCompletion. It decides whether togglePlay pauses and
     * resumes the stream or restarts it.
     */
    private boolean mIsAlreadyPlay = false;
    /**
     * Guards start_play and stop_play, so each acts once per start/stop cycle.
     */
    private boolean mIsPlayStart = false;
    /**
     * Set on the first key frame, after which a late cover must not hide the video.
     */
    private boolean mGotFirstFrame = false;
    private Button button_play;
    private int mVideoWidth;
    private int mVideoHeight;

    ImageButton lsq_closeButton;
    private TextView lsq_publish;
    // Polls the playback position every 200 ms to keep the seek bar in sync
    Runnable mUpdateDataTipRunable = new Runnable()
    {
        @Override
        public void run()
        {
            // The position is read only after start_play. The runnable reposts itself on every
            // pass, so only the removeCallbacks in onDestroy ends it.
            if(mIsPlayStart) {
                if (mVideoView != null)
                    mVideoCurrentPosition = mVideoView.getCurrentPosition();

                Log.d(TAG, ">> run >> mVideoCurrentPosition:" + mVideoCurrentPosition);

                // No scaling is needed, because onPrepared sets the bar's max to getDuration(),
                // the same unit as getCurrentPosition().
                mVideoSeekbar.setProgress(mVideoCurrentPosition);
            }
            mHandle.postDelayed(mUpdateDataTipRunable,200L);
        }
    };


    /**
     * The duration is divided by 1000 before it is shown, so both values are handled as
     * milliseconds.
     */
    int mVideoCurrentPosition, mVideoDuration;
    boolean mNeedUpload = false;
    boolean mIsShowLoading = true;
    MyProgressView mProgressView;
    private TextView textview_video_duration;

    private SeekBar mVideoSeekbar;

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            Log.d(TAG,">> onProgressChanged >> progress:"+progress+",fromUser:"+fromUser);
            // The fromUser check keeps the poll's own setProgress calls from seeking the player
            // back to where it already is.
            if(fromUser)
            {
                mVideoView.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            Log.d(TAG,">> onStartTrackingTouch >> isEnable==true");
            // Once prepared, each drag toggles once at the start and once at the end, so a playing
            // stream pauses during the drag and resumes afterwards. Before the first play or after
            // completion a drag only seeks; a toggle there would restart the stream.
            if (mIsAlreadyPlay)
                togglePlay();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            if (mIsAlreadyPlay)
                togglePlay();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_play);
        // Is null when the extra is absent.
        mPlayUrl = getIntent().getStringExtra("playUrl");

        mNeedUpload = getIntent().getBooleanExtra("needUpload", false);

        textview_video_duration = (TextView)findViewById(R.id.textview_video_duration);
        lsq_publish = (TextView) findViewById(R.id.lsq_publish);
        lsq_publish.setVisibility(View.GONE);
        lsq_publish.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

            }
        });


        mVideoSeekbar = (SeekBar)this.findViewById(R.id.id_seek_bar);

        mVideoSeekbar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);


        mProgressView = (MyProgressView)findViewById(R.id.upload_progress);

        final RelativeLayout button_play_container = (RelativeLayout) findViewById(R.id.button_play_container);
        button_play = (Button) findViewById(R.id.button_play);
        button_play.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                togglePlay();
            }
        });
        button_play_container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                togglePlay();
            }
        });

        // Extracting the cover off the main thread keeps the UI responsive. The bitmap is applied
        // through mHandle, since views may only be changed on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                final Bitmap bitmap = MediaProcesserUtils.getCoverImage(mPlayUrl, 480, 640);
                mHandle.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped if the first key frame has already arrived, so a late cover
                        // cannot cover the video.
                        if (!mGotFirstFrame)
                            button_play_container.setBackground(new BitmapDrawable(bitmap));
                    }
                });
            }
        }).start();

        lsq_closeButton = (ImageButton) this.findViewById(R.id.lsq_closeButton);
        lsq_closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mIsExiting = true;
                finish();
            }
        });


        // 初始化视频播放器
        mVideoView = (PPYVideoView) findViewById(R.id.live_player_videoview);
        // Initialized before the listener is set and before start_play sets a data source.
        mVideoView.initialize();

        mVideoView.setListener(new PPYVideoViewListener()
        {
            @Override
            public void onPrepared()
            {
                Log.d(TAG, "play onPrepared");
                // Listener callbacks may arrive off the main thread, so the view and seek bar work
                // is moved to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                mVideoView.start();

                mIsAlreadyPlay = true;

                mIsShowLoading = true;
                mIsPlay = true;
                // mIsPlay was just set true, so the play button is hidden.
                button_play.setVisibility(mIsPlay ? View.GONE : View.VISIBLE);

                // The duration sets the seek bar's range and is shown as text in whole seconds.
                mVideoDuration = mVideoView.getDuration();
                Log.d(TAG,"play onPrepared mVideoDuration="+mVideoDuration);

                mVideoSeekbar.setMax(mVideoDuration);
                mVideoSeekbar.setProgress(0);
                textview_video_duration.setText(CommonUtils.progress2TimeString(mVideoDuration/1000, false));
                    }
                });
            }

            @Override
            public void onError(int what, int extra)
            {
                // Errors are only logged. The play flags and the button are left as they were.
                if (what == 210) {
                    Log.d(TAG,"fail to read data from network");
                } else if (what == 302) {
                    Log.d(TAG,"fail to connect to media server");
                } else {
                    Log.d(TAG,"onError : " + String.valueOf(what));
                }
                Log.d(TAG,"onError i="+what+" i1="+extra);
            }

            @Override
            public void onInfo(final int what, int extra)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                if (what == 401) {
                    Log.d(TAG,"onInfo buffering start");
                }
                if (what == 402)
                {
                    Log.d(TAG,"onInfo buffering end");
                }
                if (what == 403) {
                    Log.d(TAG,"onInfo video rendering start");
                }
                if (what == 601) {
                    Log.d(TAG,"connected to media server");
                }
                if (what == 602) {
                    Log.d(TAG,"start download media data");
                }
                if (what == 603) {
                    Log.d(TAG,"got first key frame");
                    // This is the only onInfo code that changes state. It records the first frame
                    // and removes the cover.
                    mGotFirstFrame = true;
                    button_play_container.setBackground(null);
                }
                    }
                });
            }

            @Override
            public void onCompletion()
            {
                Log.d(TAG,"onCompletion");
                // Cleared before the hop to the main thread, so the next tap goes through
                // stop_play and start_play and restarts the stream.
                mIsAlreadyPlay = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIsPlay = false;
                        button_play.setVisibility(mIsPlay ? View.GONE : View.VISIBLE);
                    }
                });
            }

            @Override
            public void onVideoSizeChanged(int width, int height)
            {
                Log.d(TAG, "play setOnVideoSizeChanged w=" + width + " h=" + height);
                mVideoWidth = width;
                mVideoHeight = height;
            }

            @Override
            public void onBufferingUpdate(int percent)
            {
                Log.d(TAG, "play onBufferingUpdate i=" + percent);
            }

            @Override
            public void OnSeekComplete()
            {
                Log.d(TAG, "play OnSeekComplete");
            }
        });

        // The first poll runs one second after creation and then every 200 ms.
        mHandle.postDelayed(mUpdateDataTipRunable, 1000);
    }

    /**
     * Before the stream is prepared, or after it completes, a tap stops and restarts it. stop_play
     * clears mIsPlayStart so that start_play sets the source again. Once prepared, a tap flips
     * mIsPlay. For example, while playing, a tap shows the button and pauses the stream.
     */
    private void togglePlay()
    {
        if (!mIsAlreadyPlay)
        {
            stop_play();
            start_play();
        }
        else
        {
            mIsPlay = !mIsPlay;
            button_play.setVisibility(mIsPlay ? View.GONE : View.VISIBLE);
            if(mIsPlay) {
                mVideoView.start();
            } else {
                mVideoView.pause();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(TAG,"onResume");
        Log.d(TAG,"onPause mIsAlreadyPlay="+mIsAlreadyPlay);
        // Only a stream that was already prepared is restarted. It goes back through prepareAsync,
        // and onPrepared then resets the seek bar to 0.
        if (mIsAlreadyPlay)
        {
            start_play();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(TAG,"onPause mIsPlayStart="+mIsPlayStart+" mIsAlreadyPlay="+mIsAlreadyPlay);
        // A stream that is still preparing is not stopped here, because mIsAlreadyPlay is still
        // false.
        if (mIsAlreadyPlay)
        {
            stop_play();
        }
    }

    private String getCurrentUrl()
    {
        return mPlayUrl;
    }

    private void start_play()
    {
        // The flag is set on the main thread before the worker starts, so a second call cannot
        // begin another prepare.
        if(!mIsPlayStart) {
            mIsPlayStart = true;
            Log.d(TAG,"start_play");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG,"play url: " + getCurrentUrl());
                    // setDataSource and prepareAsync run on a new thread. Readiness then arrives
                    // through onPrepared.
                    mVideoView.setDataSource(getCurrentUrl(), 3);
                    mVideoView.prepareAsync();
                }
            }).start();


        }
    }

    private void stop_play()
    {
        if(mIsPlayStart) {
            mIsPlayStart = false;
            Log.d(TAG,"stop_play");
            mVideoView.stop(false);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mIsExiting = true;
        // The poll is removed before the view is released, so it cannot keep reposting itself and
        // querying a released player.
        mHandle.removeCallbacks(mUpdateDataTipRunable);
        stop_play();
        mVideoView.release();
    }

    @Override
    public void onBackPressed()
    {
        Log.d(TAG,"onBackPressed");
        super.onBackPressed();
    }
}
