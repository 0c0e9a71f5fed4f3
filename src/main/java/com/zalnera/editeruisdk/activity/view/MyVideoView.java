/*
 * Plays an ordered list of trimmed video segments as one timeline, with an optional separate audio
 * track, a play button, a time label and either a progress bar or a seek bar. A prepare call
 * copies the segments and builds one MediaSource per segment. It hands them to the PPYVideoView on
 * a worker thread, then installs the player listener and a polling task on mHandle. The poll, the
 * listener callbacks and revertInitStatus share the position, duration, segment-index and
 * play-state fields, and each posts its view work to mHandle. Playback starts through
 * setAudioInfo, a tap, or resume; release stops the player, the audio and the polling.
 */
package com.zalnera.editeruisdk.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.slkmedia.mediaplayer.MediaSource;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnera.editersdk.AudioInfo;
import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editeruisdk.EditParam;
import com.zalnera.editeruisdk.PPVideoEditUISdkImpl;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.utils.ConstInfo;
import com.zalnera.ppysdk.PPYVideoView;
import com.zalnera.ppysdk.PPYVideoViewListener;

import java.util.ArrayList;

/**
 * 自定义播放器
 */
public final class MyVideoView extends RelativeLayout {
    private static final String TAG = "MyVideoView";
    ArrayList<VideoSegmentInfo> mVideoSegmentInfo = new ArrayList<VideoSegmentInfo>();
    PPYVideoView mVideoView;
    private ProgressBar mVideoProgressBar;
    private TextView mTextviewVideoDuration;
    private Button mButtonPlay;
    RelativeLayout mButtonPlayContainer;
    String mPlayUrl;
    /**
     * Set in onPrepared and cleared by stop; resume rewinds an unstarted player only while this is
     * true.
     */
    boolean mIsAlreadyPrepare = false;
    private boolean isEnabled = true;
    public static final String NO_BAR_MODE = "no bar mode";         // 不显示播放进度条和SeekBar
    public static final String PROGRESS_BAR_MODE = "progress bar mode";         // 显示播放进度条
    public static final String SEEK_BAR_MODE = "seek bar mode";         // 显示SeekBar
    /**
     * Chooses which widget setBarProgress and setBarMaxValue drive. updateBarMode keeps it in step
     * with the two need flags below, so this default must agree with their defaults.
     */
    private String mCurrentBarMode = PROGRESS_BAR_MODE;         // 默认显示进度条
    private SeekBar mVideoSeekBar;         // 可拖动的进度条
    private LinearLayout mSmartLine;
    private LinearLayout mSmartLine2;
    /**
     * At most one of this flag and mIsNeedProgressBar may be true; updateBarMode throws when both
     * are.
     */
    private boolean mIsNeedSeekBar =false;
    private boolean mIsNeedProgressBar = true;

    /**
     * The user-facing play state that decides the play button's visibility. It starts true, so the
     * button stays hidden after prepare until revertInitStatus or a tap sets it false.
     */
    boolean mIsPlay = true;
    /**
     * Built with the no-argument constructor, so every runnable posted here runs on the looper of
     * the thread that created the view.
     */
    Handler mHandle = new Handler();
    int mVideoCurrentPosition;
    /**
     * Starts as the sum of segment lengths from prepare. onPrepared replaces it with the player's
     * duration, and setTextViewVideoDuration can overwrite it.
     */
    int mVideoDuration;
    /**
     * -1 means no near-end position is recorded yet. The poll stores a position only within 100 of
     * the end and treats seeing that same position again as the end of playback.
     */
    private int mPreviousPosition = -1;
    /**
     * Stored by setPlaySpeed and applied by play and toggle_play right after start, only when it
     * differs from 1.
     */
    private float mPlaySpeed = 1.0f;
    AudioInfo mAudioInfo;
    private AudioController mAudioPlayer;
    private Context mContext;
    /**
     * Shown as the play container's background when revertInitStatus returns playback to the
     * start.
     */
    private Bitmap mFrameAtTime;

    /**
     * Segment index the poll last saw, compared on each tick with the index that get_pos gives.
     */
    int mCurrentIndex = 0;

    /**
     * 是否已开始播放
     */
    private boolean mIsPlayStart = false;

    /**
     * Accepts null, which leaves the video playing without a separate audio track. It also rewinds
     * the video to 0, marks playback as started and starts it, so prepare(EditParam) begins
     * playing at once. It needs mAudioPlayer, which init creates.
     */
    public void setAudioInfo(AudioInfo audioInfo) {
        mAudioInfo = audioInfo;
        mAudioPlayer.setAudioInfo(mAudioInfo);
        // A single segment is rewound by source index and a list by position; every rewind in this
        // class follows this same split.
        if (mVideoSegmentInfo.size() == 1) {
            mVideoView.seekToSource(0);
        } else {
            mVideoView.seekTo(0);
        }
        mVideoCurrentPosition = 0;
        setBarProgress(mVideoCurrentPosition);
        mIsPlayStart = true;
        mIsPlay = true;
        mButtonPlay.setVisibility(mIsPlay ? GONE : VISIBLE);
        mVideoView.start();

        if (mAudioInfo != null) {
            mAudioPlayer.start();
        }
    }

    // 播放源切换时回调当前播放源的序号
    public interface OnVideoListener {
        /**
         * Called on mHandle's thread with the extra value of player info code 2000.
         */
        void sourceChange(int id);
    }

    public void setOnVideoListener(OnVideoListener listener) {
        mVideoListener = listener;
    }

    OnVideoListener mVideoListener;

    /**
     * Subtracts each segment's length (end_pos minus start_pos) from global_pos until the rest
     * fits in one segment. It returns that index and, as the second value, that segment's
     * start_pos plus its length. Example: lengths 3000 (start 1000) and 2000 (start 0), global
     * 4000: 4000 > 3000 leaves 1000, and 1000 <= 2000 gives (1, 2000). A position past the total
     * returns the segment count with the leftover, and an empty list returns (0, global_pos).
     */
    private Pair<Integer, Integer> get_pos(ArrayList<VideoSegmentInfo> videoSegmentInfos, int global_pos) {
        int i = 0;
        int pos = global_pos;
        for (i = 0; i < videoSegmentInfos.size(); i++) {
            int len = videoSegmentInfos.get(i).getEnd_pos() - videoSegmentInfos.get(i).getStart_pos();
            if (pos <= len) {
                pos = len + videoSegmentInfos.get(i).getStart_pos();
                break;
            }
            pos -= len;
        }
        return new Pair<Integer, Integer>(i, pos);
    }

    /*
     * 初始化界面
     */
    public MyVideoView(Context context) {
        this(context, null);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, and init must run before any public method because it fills the
     * widget fields and creates mAudioPlayer.
     */
    public MyVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(context);
    }

    /**
     * 1.初始化界面
     * 2.视频播放区域的点击监听
     * @param context
     */
    private void init(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's views to this view and returns
        // this view, so parentView and this find the same children.
        RelativeLayout parentView = (RelativeLayout) layoutInflater.inflate(R.layout.layout_my_video_view, this);
        mTextviewVideoDuration = (TextView) parentView.findViewById(R.id.textview_video_duration);
        mVideoProgressBar = (ProgressBar) parentView.findViewById(R.id.progressbar);
        mButtonPlay = (Button) parentView.findViewById(R.id.button_play);
        mButtonPlayContainer = (RelativeLayout) parentView.findViewById(R.id.button_play_container);
        mVideoView = (PPYVideoView) parentView.findViewById(R.id.live_player_videoview);

        mVideoSeekBar = (SeekBar) findViewById(R.id.id_seek_bar);
        // mOnSeekBarChangeListener is a field initializer, so it is already set when the
        // constructor body runs.
        mVideoSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mSmartLine = (LinearLayout) parentView.findViewById(R.id.id_smart_line);
        mSmartLine2 = (LinearLayout) parentView.findViewById(R.id.id_smart_line_2);


        // The button and the container both toggle playback, and both ignore taps while the view
        // is disabled.
        mButtonPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnabled) {
                    Log.d(ConstInfo.TAG, "mButtonPlay click");
                    toggle_play();
                }

            }
        });

        mButtonPlayContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnabled) {
                    Log.d(ConstInfo.TAG, "mButtonPlayContainer click");
                    toggle_play();
                }
            }
        });

        mAudioPlayer = new AudioController(context);
        // Only completion is handled. When the audio clip ends, it restarts only if the video has
        // passed one clip length. Example: with a clip from 2000 to 7000 (5000 long), video at
        // 6000 restarts it, but video at 4000 leaves it stopped.
        mAudioPlayer.setOnPlayProgressListener(new AudioController.onPlayProgressListener() {
            @Override
            public void progress(int pos) {

            }

            @Override
            public void onComplete() {
                mVideoCurrentPosition = mVideoView.getCurrentPosition();
                if (mAudioInfo != null && mVideoCurrentPosition > (mAudioInfo.getEnd_pos() - mAudioInfo.getStart_pos())) {
                    mAudioPlayer.restart();
                }
            }
        });
    }

    /**
     * 设置是否显示开始播放的图标
     * @param isShown
     */
    public void setPlayButtonShown(boolean isShown) {
        // toggle_play, onPrepared and revertInitStatus later overwrite this visibility.
        mButtonPlay.setVisibility(isShown ? VISIBLE : GONE);
    }

    /**
     * 切换开始播放和暂停播放
     */
    private void toggle_play() {
        // The first tap after prepare starts through play. Later taps flip mIsPlay and pause or
        // resume both players. mIsPlayStart stays true after revertInitStatus, so a tap after the
        // end resumes from the rewound start through the flip.
        if (!mIsPlayStart) {
            play(false);
        } else {
            mIsPlay = !mIsPlay;
            mButtonPlay.setVisibility(mIsPlay ? GONE : VISIBLE);
            if (mIsPlay) {
                // Clears the still frame that revertInitStatus put behind the button.
                mButtonPlayContainer.setBackground(null);
                mVideoView.start();
                if (mPlaySpeed != 1) {
                    mVideoView.setPlayRate(mPlaySpeed);
                }
                if (mAudioInfo != null) {
                    mAudioPlayer.start();
                }
            } else {
                mVideoView.pause();
                if (mAudioInfo != null) {
                    mAudioPlayer.pause();
                }
            }
        }
    }

    /*
     * 初始化视频片段、音频信息和音量
     */
    public void prepare(EditParam param) {
        // Order matters. Segments come first, so setAudioInfo rewinds and starts the new player,
        // and the audio info is set before setVolume, because setVolume touches the audio only
        // when mAudioInfo is set.
        prepare(param.getSegmentInfos());
        setAudioInfo(param.getAudioInfo());
        setVolume(param.getAudioVolume());
    }

    /**
     * 初始化视频片段信息和播放源
     * @param videoSegmentInfo
     */
    public void prepare(ArrayList<VideoSegmentInfo> videoSegmentInfo) {
        // A null list is ignored and the previous preparation stays in place.
        if(videoSegmentInfo != null) {
            mVideoDuration = 0;
            // The previous list is cleared in place before the new one is stored. The new list is
            // copied, so the caller's list is never cleared; the segments themselves are shared.
            mVideoSegmentInfo.clear();
            mVideoSegmentInfo = new ArrayList<VideoSegmentInfo>(videoSegmentInfo);
            mVideoView.initialize();
            mVideoView.setVideoScalingMode(2);
            final MediaSource[] sourcelist = new MediaSource[mVideoSegmentInfo.size()];
            for (int i = 0; i < mVideoSegmentInfo.size(); i++) {
                VideoSegmentInfo info = mVideoSegmentInfo.get(i);
                // Example: segments 1000–4000 and 0–2000 sum to 5000, which the label shows until
                // onPrepared replaces it.
                mVideoDuration += (info.getEnd_pos() - info.getStart_pos());
                Log.d(TAG, ">> prepare >> VideoDuration:" + mVideoDuration);
                sourcelist[i] = new MediaSource();
                sourcelist[i].url = info.getVideopath();
                sourcelist[i].startPos = info.getStart_pos();
                sourcelist[i].endPos = info.getEnd_pos();
                Log.d(TAG, ">> prepare >>  sourcelist[i].startPos =" + info.getStart_pos() + "sourcelist[i].endPos =" + info.getEnd_pos());
                // Only the first segment's filter is applied here; the poll applies the filter of
                // each later segment as it is reached.
                if (i == 0) {
                    mVideoView.setFilter(info.getFilterEffect(), PPVideoEditUISdkImpl.mFilterCachePath);
                }
                sourcelist[i].speed = info.getSpeed();
            }
            // The data source and prepareAsync run on a new thread, so this method returns before
            // the player is ready; onPrepared reports readiness.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mVideoView.setMultiDataSource(sourcelist, 6);
                    mVideoView.prepareAsync();
                }
            }).start();
            prepare_common();
        }
    }

    /**
     * 准备单个视频片段
     * @param videoSegmentInfo
     */
    public void prepare(VideoSegmentInfo videoSegmentInfo) {
        // Null and segments of type -1 are ignored.
        if(videoSegmentInfo != null && videoSegmentInfo.getType() != -1){
            ArrayList<VideoSegmentInfo> videoSegmentInfos = new ArrayList<VideoSegmentInfo>();
            videoSegmentInfos.add(videoSegmentInfo);
            prepare(videoSegmentInfos);
        }

    }

    /**
     * 0.设置播放器的监听
     * 1.初始化剪辑的时候，视频播放时长和进度条的显示
     * 2.播放状态
     */
    private void prepare_common() {
        // 初始化时长显示
        mVideoCurrentPosition = 0;
        mTextviewVideoDuration.setText(ConstInfo.progress2TimeString(ConstInfo.formatDurationIntValue(mVideoCurrentPosition), false)
                + "/" + ConstInfo.progress2TimeString(ConstInfo.formatDurationIntValue(mVideoDuration), false));

        // Each prepare replaces the listener.
        mVideoView.setListener(new PPYVideoViewListener() {
            @Override
            public void onPrepared() {

                // This flag is set on the thread that delivers the callback, while the view and
                // seek work is posted to mHandle.
                mIsAlreadyPrepare = true;
                Log.d(ConstInfo.TAG, "play onPrepared");
                mHandle.post(new Runnable() {
                    @Override
                    public void run() {
                        mButtonPlay.setVisibility(mIsPlay ? GONE : VISIBLE);
                        // Replaces the summed duration with the player's and sizes the active bar
                        // to it.
                        mVideoDuration = mVideoView.getDuration();
                        Log.d(ConstInfo.TAG, "play onPrepared mVideoDuration="+mVideoDuration);
                        setBarMaxValue(mVideoDuration);
                        setBarProgress(0);
                        mVideoCurrentPosition = 0;
                        if (mVideoSegmentInfo.size() == 1) {
                            mVideoView.seekToSource(0);
                        } else {
                            mVideoView.seekTo(0);
                        }
                        mVideoCurrentPosition = 0;
                        setBarProgress(mVideoCurrentPosition);

                    }
                });

            }

            @Override
            public void onError(final int what, final int extra) {
                // Errors are only logged; no state or view changes, so the view stays as it was.
                if (what == 210) {
                    Log.d(ConstInfo.TAG, "fail to read data from network");
                } else if (what == 302) {
                    Log.d(ConstInfo.TAG, "fail to connect to media server");
                } else {
                    Log.d(ConstInfo.TAG, "onError : " + String.valueOf(what));
                }
                Log.d(ConstInfo.TAG, "onError i=" + what + " i1=" + extra);
            }

            @Override
            public void onInfo(final int what, final int extra) {
                // Posted so that sourceChange reaches the listener on mHandle's thread.
                mHandle.post(new Runnable() {
                    @Override
                    public void run() {
                        if (what == 601) {
                            Log.d(ConstInfo.TAG, "connected to media server");
                        }
                        if (what == 602) {
                            Log.d(ConstInfo.TAG, "start download media data");
                        }
                        if (what == 603) {
                            Log.d(ConstInfo.TAG, "got first key frame" + extra);
                        }
                        // 播放源切换
                        if (what == 2000) {
                            Log.d(TAG, ">> run >> current source id  extra:" + extra);
                            if(mVideoListener != null){
                                mVideoListener.sourceChange(extra);
                            }
                        }
                    }
                });
            }
            @Override
            public void onCompletion() {
                Log.d(TAG, ">> onCompletion >> ");
                // The end of playback rewinds and pauses through revertInitStatus.
                revertInitStatus();
            }
            @Override
            public void onVideoSizeChanged(int w, int h) {
                Log.d(ConstInfo.TAG, "play setOnVideoSizeChanged w=" + w + " h=" + h);
            }
            @Override
            public void onBufferingUpdate(int i) {
                Log.d(ConstInfo.TAG, "play onBufferingUpdate i=" + i);
            }
            @Override
            public void OnSeekComplete() {
                Log.d(ConstInfo.TAG, "play OnSeekComplete");
            }
        });

        // The first poll runs 1000 ms after prepare.
        mHandle.postDelayed(mUpdateDataTipRunable, 1000);
    }

    /**
     *  定时更新播放进度和时间显示
     */
    Runnable mUpdateDataTipRunable = new Runnable() {
        private int updateProgressTime = 10;
        @Override
        public void run() {
            // Acts only once playback has started and the player reports playing; otherwise it
            // just reposts.
            if (mIsPlayStart && mVideoView != null && mVideoView.isPlaying()) {
                mVideoCurrentPosition = mVideoView.getCurrentPosition();

                // Example: with duration 10000, a tick reading 9950 stores it because 9950 > 9900.
                // If the next tick still reads 9950 while playing, playback is reset to the start.
                // Earlier positions are never stored, so a repeat earlier in the video does not
                // trigger this.
                if (mPreviousPosition == mVideoCurrentPosition ) {
                    Log.d(TAG, ">> revertInitStatus in run>> ");
                    revertInitStatus();
                }

                setBarProgress(mVideoCurrentPosition);
                if (mVideoCurrentPosition > mVideoView.getDuration() - 100) {
                    Log.d(TAG, ">> run >> change previous:" + mPreviousPosition);
                    //最后覆盖之前的值
                    mPreviousPosition = mVideoCurrentPosition;
                }

                Log.d(TAG, ">> run >> seekBar progress:" + mVideoCurrentPosition + ",duration:" + mVideoView.getDuration());
                mTextviewVideoDuration.setText(ConstInfo.progress2TimeString(ConstInfo.formatDurationIntValue(mVideoCurrentPosition), false)
                        + "/" + ConstInfo.progress2TimeString(ConstInfo.formatDurationIntValue(mVideoDuration), false));
                Log.d(TAG, ">> run >> VideoDuration:"+ ConstInfo.progress2TimeString(mVideoDuration/1000, false));

                // The index can equal the segment count once the position passes the summed
                // lengths.
                Pair<Integer, Integer> status = get_pos(mVideoSegmentInfo, mVideoCurrentPosition);
                int segmentIndex = status.first;
                // Runs only when get_pos places the position in a different segment from the last
                // tick.
                if (mCurrentIndex != segmentIndex) {
                    Log.d(ConstInfo.TAG, "play index=" + mCurrentIndex + " end so seek to next index=" + segmentIndex);
                    mCurrentIndex = segmentIndex;
                    seek(mCurrentIndex, status.second);
                }
                // At or past the total duration the audio is paused and rewound to its clip start,
                // ready for the next play.
                if (mAudioInfo != null && mVideoCurrentPosition >= mVideoDuration) {
                    mAudioPlayer.pause();
                    mAudioPlayer.audio_seek(mAudioInfo.getStart_pos());
                }
                // Guards against the out-of-range index that get_pos returns past the end.
                if (mCurrentIndex < mVideoSegmentInfo.size()) {
                    mVideoView.setFilter(mVideoSegmentInfo.get(mCurrentIndex).getFilterEffect(), PPVideoEditUISdkImpl.mFilterCachePath);
                }
            }
            // Reposts itself every 200 ms whether or not the video is playing, until release. The
            // first run is 1000 ms after prepare_common.
            mHandle.postDelayed(mUpdateDataTipRunable, 200);
        }
    };

    /**
     * Posted, so it can be called from the player's completion callback and from the poll. It sets
     * the paused state but keeps mIsPlayStart true. Resetting mPreviousPosition re-arms the end
     * check for the next playback.
     */
    private void revertInitStatus() {
        mHandle.post(new Runnable() {
            @Override
            public void run() {
                mButtonPlayContainer.setBackground(new BitmapDrawable(mFrameAtTime));
                mIsPlay = false;
                mVideoView.pause();
                mButtonPlay.setVisibility(mIsPlay ? GONE : VISIBLE);
                if (mVideoSegmentInfo.size() == 1) {
                    mVideoView.seekToSource(0);
                } else {
                    mVideoView.seekTo(0);
                }
                mVideoCurrentPosition = 0;
                setBarProgress(mVideoCurrentPosition);

                // 视频回到初始位置后，音频要一起回到初始位置
                if (mAudioInfo != null) {
                    // 回到指定分割的音频起始位置
                    mAudioPlayer.pause();
                    mAudioPlayer.audio_seek(mAudioInfo.getStart_pos());
                }
                mPreviousPosition = -1;
                mTextviewVideoDuration.setText(ConstInfo.progress2TimeString(ConstInfo.formatDurationIntValue(0), false)
                        + "/" + ConstInfo.progress2TimeString(ConstInfo.formatDurationIntValue(mVideoDuration), false));
            }
        });
    }

    /**
     * 更新视频时长的显示
     * @param currentPosition
     * @param totalDuration
     */
    public void setTextViewVideoDuration(int currentPosition, int totalDuration) {
        // Both values are integer-divided by 1000 before formatting, so 2999 and 2000 print the
        // same. totalDuration is also stored as mVideoDuration, which the next poll tick prints
        // and uses for the audio end check.
        mTextviewVideoDuration.setText(ConstInfo.progress2TimeString(currentPosition/1000, false) + "/"
                + ConstInfo.progress2TimeString(totalDuration/1000, false));
        if (mVideoDuration != totalDuration) {
            mVideoDuration = totalDuration;
        }
        Log.d(TAG, ">> setTextViewVideoDuration >> right:" + ConstInfo.progress2TimeString(mVideoDuration/1000, false));

    }

    /**
     * pos is not used. An index outside the list is ignored. Otherwise it jumps to that source and
     * reads the position back from the player for the bar.
     */
    public void seek(int pos, int index) {
        // index 可能超出片段数量
        if( index >=0 && index < mVideoSegmentInfo.size()) {
            mVideoView.seekToSource(index);
            mVideoCurrentPosition = mVideoView.getCurrentPosition();
            Log.d(TAG, ">> seek >> mVideoView.getCurrentPosition()=" + mVideoView.getCurrentPosition());
            setBarProgress(mVideoCurrentPosition);
        }
    }

    /**
     * The video seek has no range check. The audio seek wraps pos into the trimmed clip: with a
     * clip from 2000 to 12000 (10000 long), pos 23000 maps to 23000 % 10000 + 2000 = 5000.
     */
    public void seek(int pos) {
        mVideoView.seekTo(pos);
        mVideoCurrentPosition = mVideoView.getCurrentPosition();
        setBarProgress(mVideoCurrentPosition);

        if (mAudioInfo != null) {
            //音频播放的时候，根据进度条同步音频
            int audio_duration = mAudioInfo.getEnd_pos() - mAudioInfo.getStart_pos();
            //seek 播放裁剪后的音频
            int dur = pos % audio_duration + mAudioInfo.getStart_pos();
            mAudioPlayer.audio_seek(dur);
        }
    }

    public void setVolume(int percent) {
        // The percent splits between the two tracks: 30 gives the video 0.3 and the audio 70. The
        // audio part applies only if audio info is already set.
        mVideoView.setVolume(((float)percent/(float)100));
        if (mAudioInfo != null) {
            mAudioPlayer.setVolume(100 - percent);
        }
    }

    // 继续播放
    public void resume() {
        // Once started, both players are started. Before that, a prepared player is rewound to 0
        // but not started.
        if (mIsPlayStart) {
            mVideoView.start();
            if (mAudioInfo != null) {
                mAudioPlayer.start();
            }
        } else {
            if (mIsAlreadyPrepare) {
                if (mVideoSegmentInfo.size() == 1) {
                    mVideoView.seekToSource(0);
                } else {
                    mVideoView.seekTo(0);
                }
                mVideoCurrentPosition = 0;
                setBarProgress(mVideoCurrentPosition);
            }
        }
    }

    // 暂停播放
    public void pause() {
        // Does nothing before playback starts, and leaves mIsPlay and the button unchanged.
        if (mIsPlayStart) {
            mVideoView.pause();
            if (mAudioInfo != null) {
                mAudioPlayer.pause();
            }
        }
    }

    /**
     * force skips the started check. Besides starting the video, it clears the frame background,
     * reapplies the stored speed, and reloads the audio info into the controller before starting
     * it.
     */
    private void play(boolean force) {
        //force 强制播放，重新开始
        if (force || !mIsPlayStart) {
            Log.d(ConstInfo.TAG, "start_play");
            mIsPlayStart = true;
            mButtonPlayContainer.setBackground(null);
            mVideoView.start();

            if (mPlaySpeed != 1) {
                mVideoView.setPlayRate(mPlaySpeed);
            }

            if (mAudioInfo != null) {
                mAudioPlayer.setAudioInfo(mAudioInfo);
                mAudioPlayer.start();
            }
        }
    }

    private void stop(boolean force) {
        if (force || mIsPlayStart) {
            Log.d(ConstInfo.TAG, "stop_play");
            // Clearing both flags means resume neither starts nor rewinds until onPrepared fires
            // again.
            mIsPlayStart = false;
            mVideoView.stop(false);
            mIsAlreadyPrepare = false;

            if (mAudioInfo != null) {
                mAudioPlayer.stop();
            }
        }
    }

    public void release() {
        // Forced, so the player stops even if playback never started. The progress updates stop
        // until the next prepare posts them again.
        stop(true);
        mHandle.removeCallbacks(mUpdateDataTipRunable);
        mVideoView.release();
        if (mAudioPlayer != null) {
            mAudioPlayer.release();
        }
    }

    /**
     * Asks the player live, while getDuration returns the cached mVideoDuration.
     */
    public long getCurrentPosition(){
        return mVideoView.getCurrentPosition();
    }

    public long getDuration(){
        return mVideoDuration;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling hides the container with the play button; the tap handlers and the start of a
        // seek-bar drag then ignore input.
        isEnabled = enabled;
        if (enabled) {
            mButtonPlayContainer.setVisibility(VISIBLE);
        } else {
            mButtonPlayContainer.setVisibility(GONE);
        }
        super.setEnabled(enabled);
    }

    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    /**
     * 视频播放的倍速
     * @param rate
     */
    public void setPlayRate(float rate) {
        // Applied now but not stored, so the next play or toggle reapplies mPlaySpeed when that is
        // not 1.
        mVideoView.setPlayRate(rate);
    }

    /**
     * 设置播放按钮容器的背景
     */
    public void setButtonPlayContainerBackground(Drawable drawable) {
        // play, toggle_play and revertInitStatus later replace this background.
        mButtonPlayContainer.setBackgroundDrawable(drawable);
    }

    public void setFrameAtTime(Bitmap frameAtTime) {
        this.mFrameAtTime = frameAtTime;
    }

    public void setVideoFilter(int index, int videoFilterIndex) {
        // The index must be valid or ArrayList.get throws IndexOutOfBoundsException. Storing the
        // filter matters because each poll tick reapplies the stored filter of the current
        // segment, which would undo an unstored change.
        mVideoSegmentInfo.get(index).setFilterEffect(videoFilterIndex);
        mVideoView.setFilter(videoFilterIndex, PPVideoEditUISdkImpl.mFilterCachePath);
    }

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.d(TAG, ">> onProgressChanged >> progress:" + progress + ",fromUser:" + fromUser);
            // Only drags seek, so the poll's own setBarProgress calls do not seek the player back.
            if(fromUser) {
                mVideoView.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The start of a drag toggles playback, so a playing video pauses while dragging; when
            // disabled it only logs.
            if(!isEnabled) {
                Log.d(TAG, ">> onStartTrackingTouch >> isEnable==true");
            } else {
                toggle_play();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The end of the drag toggles playback again.
            toggle_play();
        }
    };

    /**
     * 是否显示播放进度条
     */
    public void isNeedShowProgressBar(boolean isNeed) {
        mIsNeedProgressBar = isNeed;
        // The flag is set before the mode is recomputed. To switch from the progress bar to the
        // seek bar, call this with false before isNeedShowSeekBar(true); the reverse order leaves
        // both true and throws.
        updateBarMode();
        if (isNeed) {
            mVideoProgressBar.setVisibility(View.VISIBLE);
        } else {
            mVideoProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * 是否显示滑动条
     * @param isNeed
     */
    public void isNeedShowSeekBar(boolean isNeed) {
        mIsNeedSeekBar = isNeed;
        updateBarMode();
        if (isNeed) {
            mVideoSeekBar.setVisibility(View.VISIBLE);
        } else {
            mVideoSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * 更新进度条的显示（进度条和滑动条只能二选一）
     */
    private void updateBarMode() {
        // Each allowed pair of flags maps to one mode and its divider visibility. The seek-bar and
        // no-bar modes also set the label's padding.
        if (mIsNeedSeekBar == true && mIsNeedProgressBar == false) {
            mCurrentBarMode = SEEK_BAR_MODE;
            mSmartLine.setVisibility(VISIBLE);
            mSmartLine2.setVisibility(VISIBLE);
            mTextviewVideoDuration.setPadding(0, 0, ConstInfo.dip2px(mContext, 10), ConstInfo.dip2px(mContext, 10));
        } else if (mIsNeedSeekBar == false && mIsNeedProgressBar == true) {
            mCurrentBarMode = PROGRESS_BAR_MODE;
            mSmartLine.setVisibility(GONE);
            mSmartLine2.setVisibility(GONE);
        } else if (mIsNeedSeekBar == false && mIsNeedProgressBar == false) {
            mCurrentBarMode = NO_BAR_MODE;
            mSmartLine.setVisibility(GONE);
            mSmartLine2.setVisibility(GONE);
            mTextviewVideoDuration.setPadding(0, 0, ConstInfo.dip2px(mContext, 10), ConstInfo.dip2px(mContext, 3));
        } else {
            // The flag set just before this call stays set, and that call's visibility change is
            // skipped.
            throw new IllegalStateException("progress bar and seek bar can not show at one time!");
        }
        Log.d(TAG, ">> updateBarMode >> current bar mode:" + mCurrentBarMode);
    }


    public void setBarProgress(int progress) {
        // A String switch compares by equals; in no-bar mode the progress value is dropped.
        switch (mCurrentBarMode) {
            case PROGRESS_BAR_MODE:
                mVideoProgressBar.setProgress(progress);
                break;
            case SEEK_BAR_MODE:
                mVideoSeekBar.setProgress(progress);
                break;
            case NO_BAR_MODE:
            default:
                Log.d(TAG, ">> setBarProgress >> No bar no progress!");
                break;
        }
    }

    /**
     * 更新拖动条
     * @param maxValue
     */
    public void setBarMaxValue(int maxValue) {
        // In no-bar mode neither bar's maximum changes.
        if (mCurrentBarMode.equals(PROGRESS_BAR_MODE)) {
            mVideoProgressBar.setMax(maxValue);
        } else if (mCurrentBarMode.equals(SEEK_BAR_MODE)) {
            mVideoSeekBar.setMax(maxValue);
        }
    }

    /**
     * 视频播放的倍速
     * @param playSpeed
     */
    public void setPlaySpeed(float playSpeed) {
        // Only stored; it takes effect at the next play or the next tap that resumes playback.
        mPlaySpeed = playSpeed;
    }

    /**
     * 设置是否显示播放的时间
     * @param isTextDurationVisiable
     */
    public void setDurationTextVisibility(boolean isTextDurationVisiable){
        // Only hides the label: passing true leaves a hidden label hidden.
        if (!isTextDurationVisiable) {
            mTextviewVideoDuration.setVisibility(GONE);
        }
    }

}
