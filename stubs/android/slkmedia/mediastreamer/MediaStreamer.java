// Stand-in for the native media engine's encoder/streamer: recording to a local file path counts the
// frames it is given and the time that passes, and on Stop writes an MP4 without picture data
// (Mp4Header) with the recorded duration and the video options' size. A network URL (rtmp/http)
// can't be reached here and reports the connect-fail error.
package android.slkmedia.mediastreamer;

import android.slkmedia.mediaprocesser.Mp4Header;
import android.util.Log;

import java.io.UncheckedIOException;
import java.time.Clock;

public class MediaStreamer {
    private static final String TAG = "MediaStreamer";
    private static final int ERROR_CONNECT_FAIL = 0;
    private static final int ERROR_MUX_FAIL = 1;
    private static final int INFO_REAL_FPS = 5;
    private static final int INFO_RECORD_TIME = 8;

    private volatile MediaStreamerListener mListener;
    private VideoOptions mVideoOptions;
    private AudioOptions mAudioOptions;
    private String mUrl;
    private volatile boolean mRunning = false;
    private volatile boolean mAudioEnabled = true;
    /** When streaming began (ms), 0 before. */
    private volatile long mStreamingStartMs = 0;
    private volatile int mFrameCount = 0;

    /**
     * Returns at once; connecting, connected and streaming (or the connect error) follow on a
     * worker thread, which waits briefly for a listener set right after Start.
     */
    public void Start(VideoOptions videoOptions, AudioOptions audioOptions, String url) {
        mVideoOptions = videoOptions;
        mAudioOptions = audioOptions;
        mUrl = url;
        mFrameCount = 0;
        mStreamingStartMs = 0;
        mRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }).start();
    }

    private void work() {
        synchronized (this) {
            long waitUntil = now() + 5000;
            while (mListener == null && mRunning && now() < waitUntil) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        MediaStreamerListener listener = mListener;
        if (!mRunning) {
            return;
        }
        if (listener != null) {
            listener.onMediaStreamerConnecting();
        }
        if (mUrl.startsWith("rtmp") || mUrl.startsWith("http")) {
            Log.d(TAG, "can't connect to " + mUrl);
            listener = mListener;
            if (listener != null && mRunning) {
                listener.onMediaStreamerError(ERROR_CONNECT_FAIL);
            }
            return;
        }
        listener = mListener;
        if (listener != null && mRunning) {
            listener.onMediaStreamerConnected();
        }
        mStreamingStartMs = now();
        listener = mListener;
        if (listener != null && mRunning) {
            listener.onMediaStreamerStreaming();
        }
        long fpsStartMs = mStreamingStartMs;
        int fpsStartFrames = mFrameCount;
        while (mRunning) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            long now = now();
            listener = mListener;
            if (listener == null || !mRunning) {
                continue;
            }
            listener.onMediaStreamerInfo(INFO_RECORD_TIME, (int) ((now - mStreamingStartMs) / 100));
            if (now - fpsStartMs >= 1000) {
                int frames = mFrameCount;
                listener.onMediaStreamerInfo(INFO_REAL_FPS, (int) ((frames - fpsStartFrames) * 1000L / (now - fpsStartMs)));
                fpsStartMs = now;
                fpsStartFrames = frames;
            }
        }
    }

    /**
     * Real time in ms. Read through java.time because test runners that simulate the Android clock
     * also redirect System.currentTimeMillis() calls made by android.* classes such as this one.
     */
    private static long now() {
        return Clock.systemUTC().millis();
    }

    public synchronized void setMediaStreamerListener(MediaStreamerListener listener) {
        mListener = listener;
        notifyAll();
    }

    public void EnableAudio(boolean enable) {
        mAudioEnabled = enable;
    }

    /** Counts a video frame while running; the picture itself is not kept. */
    public void InputPreviewFrame(byte[] data, int width, int height, int rotation, int format) {
        if (mRunning && data != null) {
            mFrameCount++;
        }
    }

    /**
     * Ends the session; a local recording is written to its file, then the end is reported (or the
     * mux error when the file can't be written).
     */
    public void Stop() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        if (!(mUrl.startsWith("rtmp") || mUrl.startsWith("http"))) {
            long recordedMs = mStreamingStartMs > 0 ? now() - mStreamingStartMs : 0;
            try {
                Mp4Header.write(mUrl, recordedMs, mVideoOptions.videoWidth, mVideoOptions.videoHeight);
                Log.d(TAG, "recorded " + mUrl + " " + recordedMs + " ms, " + mFrameCount + " frames, audio "
                        + (mAudioOptions.hasAudio && mAudioEnabled));
            } catch (UncheckedIOException e) {
                Log.d(TAG, "can't write " + mUrl + ": " + e);
                MediaStreamerListener listener = mListener;
                if (listener != null) {
                    listener.onMediaStreamerError(ERROR_MUX_FAIL);
                }
                return;
            }
        }
        MediaStreamerListener listener = mListener;
        if (listener != null) {
            listener.onMediaStreamerEnd();
        }
    }
}
