// Stands in for the native media engine's player: nothing is decoded or drawn. A clock moves the
// position over the timeline of sources at real time times the play rate, and the player reports
// what the engine would: video size, prepared, source changes, seek complete and completion.
package android.slkmedia.mediaplayer;

import android.slkmedia.mediaprocesser.MediaInfo;
import android.util.Log;

/**
 * A player over a timeline made of one URL, or of MediaSource ranges played one after another.
 * Positions and the duration are ms on the whole timeline; a source's range on it is
 * [sum of the earlier ranges, that sum plus its own range). Events come on the player's worker
 * thread, which prepareAsync starts and stop/release end.
 */
public class VideoPlayer {
    private static final String TAG = "VideoPlayer";

    /**
     * onError: a source could not be opened or read; extra is its index.
     */
    public static final int ERROR_CONNECT_FAIL = 302;
    /**
     * onInfo: the position moved into another source; extra is the new source index.
     */
    public static final int INFO_SOURCE_CHANGED = 2000;

    /**
     * How often the worker looks at the clock for source changes and the end.
     */
    private static final long TICK_MS = 20;

    private final Object mLock = new Object();
    private VideoPlayerListener mListener;
    private MediaSource[] mSources;
    private int mSourceType;
    private Thread mWorker;

    private boolean mPrepared = false;
    private boolean mPlaying = false;
    /**
     * Timeline end of each source, in ms.
     */
    private long[] mSourceEnds = new long[0];
    private int[] mWidths = new int[0];
    private int[] mHeights = new int[0];
    private long mDurationMs = 0;
    /**
     * The clock: the position was mBasePositionMs at mBaseNanos and moves at mPlayRate while
     * playing.
     */
    private double mBasePositionMs = 0;
    private long mBaseNanos = 0;
    private float mPlayRate = 1.0f;
    private int mCurrentSource = 0;
    private boolean mSeekPending = false;

    private float mVolume = 1.0f;
    private int mFilterType = 0;
    private String mFilterDir;
    private int mScalingMode = 0;

    public void setListener(VideoPlayerListener listener) {
        synchronized (mLock) {
            mListener = listener;
        }
    }

    /**
     * One source: the whole file or stream at url.
     */
    public void setDataSource(String url, int type) {
        MediaSource source = new MediaSource();
        source.url = url;
        setMultiDataSource(new MediaSource[]{source}, type);
    }

    public void setMultiDataSource(MediaSource[] sources, int type) {
        synchronized (mLock) {
            mSources = sources;
            mSourceType = type;
        }
    }

    /**
     * Starts a worker that reads every source's duration. An unreadable source is reported as
     * ERROR_CONNECT_FAIL and ends the worker. Otherwise the video size of the first source and
     * onPrepared follow, and the worker keeps running the clock until stop or release. A start()
     * made before this point takes effect once prepared.
     */
    public void prepareAsync() {
        synchronized (mLock) {
            final MediaSource[] sources = mSources;
            mWorker = new Thread(new Runnable() {
                @Override
                public void run() {
                    prepareAndRun(sources);
                }
            }, TAG);
            mWorker.setDaemon(true);
            mWorker.start();
        }
    }

    private void prepareAndRun(MediaSource[] sources) {
        long[] ends = new long[sources.length];
        int[] widths = new int[sources.length];
        int[] heights = new int[sources.length];
        long total = 0;
        for (int i = 0; i < sources.length; i++) {
            long fileMs = MediaInfo.getMediaDuration(sources[i].url);
            if (fileMs <= 0) {
                Log.w(TAG, "cannot read source " + i + ": " + sources[i].url);
                VideoPlayerListener l;
                synchronized (mLock) {
                    if (mWorker != Thread.currentThread()) {
                        return;
                    }
                    mWorker = null;
                    l = mListener;
                }
                if (l != null) {
                    l.onError(ERROR_CONNECT_FAIL, i);
                }
                return;
            }
            // The range ends at endPos, or at the end of the file when endPos is unset or past it.
            long end = (sources[i].endPos <= 0 || sources[i].endPos > fileMs) ? fileMs : sources[i].endPos;
            total += end - sources[i].startPos;
            ends[i] = total;
            MediaInfo.MediaDetailInfo detail = MediaInfo.getMediaDetailInfo(sources[i].url);
            if (detail != null) {
                widths[i] = detail.videoWidth;
                heights[i] = detail.videoHeight;
            }
        }

        VideoPlayerListener l;
        synchronized (mLock) {
            if (mWorker != Thread.currentThread()) {
                return;
            }
            mSourceEnds = ends;
            mWidths = widths;
            mHeights = heights;
            mDurationMs = total;
            mBasePositionMs = 0;
            mBaseNanos = System.nanoTime();
            mCurrentSource = 0;
            mSeekPending = false;
            mPrepared = true;
            l = mListener;
        }
        Log.d(TAG, "prepared " + sources.length + " sources, duration " + total + " ms");
        if (l != null) {
            if (sources.length > 0 && widths[0] > 0) {
                l.onVideoSizeChanged(widths[0], heights[0]);
            }
            l.onPrepared();
        }
        runClock();
    }

    /**
     * Every tick: stops at the end (completion), reports a move into another source and a
     * finished seek.
     */
    private void runClock() {
        while (true) {
            boolean completed = false;
            boolean seekDone;
            int changedTo = -1;
            boolean sizeChanged = false;
            int width = 0;
            int height = 0;
            VideoPlayerListener l;
            synchronized (mLock) {
                if (mWorker != Thread.currentThread()) {
                    return;
                }
                long position = positionLocked();
                if (mPlaying && position >= mDurationMs) {
                    rebaseLocked();
                    mPlaying = false;
                    completed = true;
                }
                int source = sourceAtLocked(position);
                if (source != mCurrentSource) {
                    sizeChanged = mWidths[source] > 0
                            && (mWidths[source] != mWidths[mCurrentSource] || mHeights[source] != mHeights[mCurrentSource]);
                    width = mWidths[source];
                    height = mHeights[source];
                    mCurrentSource = source;
                    changedTo = source;
                }
                seekDone = mSeekPending;
                mSeekPending = false;
                l = mListener;
            }
            if (l != null) {
                if (changedTo >= 0) {
                    l.onInfo(INFO_SOURCE_CHANGED, changedTo);
                    if (sizeChanged) {
                        l.onVideoSizeChanged(width, height);
                    }
                }
                if (seekDone) {
                    l.onSeekComplete();
                }
                if (completed) {
                    l.onCompletion();
                }
            }
            synchronized (mLock) {
                if (mWorker != Thread.currentThread()) {
                    return;
                }
                try {
                    mLock.wait(TICK_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private long positionLocked() {
        double position = mBasePositionMs;
        if (mPrepared && mPlaying) {
            position += (System.nanoTime() - mBaseNanos) / 1000000.0 * mPlayRate;
        }
        return Math.min((long) position, mDurationMs);
    }

    /**
     * Restarts the clock from the current position, before the rate or playing state changes.
     */
    private void rebaseLocked() {
        mBasePositionMs = positionLocked();
        mBaseNanos = System.nanoTime();
    }

    /**
     * The source whose range holds position; the end of the timeline belongs to the last one.
     */
    private int sourceAtLocked(long position) {
        for (int i = 0; i < mSourceEnds.length; i++) {
            if (position < mSourceEnds[i]) {
                return i;
            }
        }
        return mSourceEnds.length > 0 ? mSourceEnds.length - 1 : 0;
    }

    public void start() {
        synchronized (mLock) {
            rebaseLocked();
            mPlaying = true;
            mLock.notifyAll();
        }
    }

    public void pause() {
        synchronized (mLock) {
            rebaseLocked();
            mPlaying = false;
        }
    }

    /**
     * Ends the worker and goes back to unprepared at 0; setDataSource/prepareAsync may follow.
     */
    public void stop() {
        synchronized (mLock) {
            mWorker = null;
            mPrepared = false;
            mPlaying = false;
            mDurationMs = 0;
            mBasePositionMs = 0;
            mCurrentSource = 0;
            mSeekPending = false;
            mLock.notifyAll();
        }
    }

    public void release() {
        stop();
        synchronized (mLock) {
            mListener = null;
        }
    }

    /**
     * Moves to ms on the whole timeline (clamped to it); onSeekComplete follows. Ignored until
     * prepared.
     */
    public void seekTo(int ms) {
        synchronized (mLock) {
            if (!mPrepared) {
                return;
            }
            seekLocked(Math.max(0, Math.min(ms, mDurationMs)));
        }
    }

    /**
     * Moves to the start of source index; onSeekComplete follows. Ignored until prepared.
     */
    public void seekToSource(int index) {
        synchronized (mLock) {
            if (!mPrepared) {
                return;
            }
            seekLocked(index == 0 ? 0 : mSourceEnds[index - 1]);
        }
    }

    private void seekLocked(long position) {
        mBasePositionMs = position;
        mBaseNanos = System.nanoTime();
        mSeekPending = true;
        mLock.notifyAll();
    }

    /**
     * ms on the whole timeline.
     */
    public int getCurrentPosition() {
        synchronized (mLock) {
            return (int) positionLocked();
        }
    }

    /**
     * Sum of the source ranges in ms; 0 while not prepared.
     */
    public int getDuration() {
        synchronized (mLock) {
            return (int) mDurationMs;
        }
    }

    public boolean isPlaying() {
        synchronized (mLock) {
            return mPrepared && mPlaying;
        }
    }

    public void setPlayRate(float rate) {
        synchronized (mLock) {
            rebaseLocked();
            mPlayRate = rate;
        }
    }

    /**
     * 0..1; kept only, nothing is heard.
     */
    public void setVolume(float volume) {
        mVolume = volume;
    }

    /**
     * Filter type and the directory of its resources; kept only, nothing is drawn.
     */
    public void setFilter(int filterType, String filterDir) {
        mFilterType = filterType;
        mFilterDir = filterDir;
    }

    public void setVideoScalingMode(int mode) {
        mScalingMode = mode;
    }
}
