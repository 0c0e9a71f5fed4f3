// Stand-in for the native media engine's media info reader and thumbnail extractor: reads duration
// and video size from MP4 headers (Mp4Header) and MP3 durations (mp3agic); thumbnails and covers
// are plain solid images of the asked size whose shade follows the frame's time.
package android.slkmedia.mediaprocesser;

import android.util.Log;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaInfo {
    private static final String TAG = "MediaInfo";

    /** Duration and video size of a media file; 0x0 when it has no video track. */
    public static class MediaDetailInfo {
        public int videoWidth;
        public int videoHeight;
        public long durationMs;
    }

    private volatile MediaProcesserListener mListener;
    private volatile boolean mStopped = false;

    public void setMediaProcesserListener(MediaProcesserListener listener) {
        mListener = listener;
    }

    /**
     * On a worker thread: reports the media detail info, then writes count thumbnails (w x h JPEG,
     * evenly spaced over the duration) into outputDir, reporting each path, then the end. An input
     * that can't be read, or an image that can't be written, reports an error instead.
     */
    public void start(final String input, final String outputDir, final int w, final int h, final int count) {
        mStopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaDetailInfo info = getMediaDetailInfo(input);
                if (info == null) {
                    Log.d(TAG, "can't read " + input);
                    reportError(-1);
                    return;
                }
                MediaProcesserListener listener = mListener;
                if (listener != null) {
                    listener.onMediaProcesserMediaDetailInfo(info.durationMs, info.videoWidth, info.videoHeight);
                }
                for (int i = 0; i < count && !mStopped; i++) {
                    long timeMs = info.durationMs * i / count;
                    String path = outputDir + "/thumb_" + String.format("%04d", i) + ".jpg";
                    if (!MediaProcesserUtils.writeFrame(path, w, h, timeMs, info.durationMs)) {
                        reportError(-2);
                        return;
                    }
                    listener = mListener;
                    if (listener != null && !mStopped) {
                        listener.onMediaProcesserMediaThumbnail(path);
                    }
                }
                listener = mListener;
                if (listener != null && !mStopped) {
                    listener.onMediaProcesserEnd();
                }
            }
        }).start();
    }

    private void reportError(int error) {
        MediaProcesserListener listener = mListener;
        if (listener != null && !mStopped) {
            listener.onMediaProcesserError(error);
        }
    }

    /** Ends the thumbnail work; no more callbacks follow. */
    public void stop() {
        mStopped = true;
    }

    public void release() {
        mStopped = true;
        mListener = null;
    }

    /** The first frame as a w x h JPEG file; false when the input can't be read or has no video. */
    public static boolean getCoverImageToImageFile(String input, int w, int h, String outputJpg) {
        return MediaProcesserUtils.getCoverImageFile(input, w, h, outputJpg);
    }

    /** Duration and video size of an MP4 file or http(s) URL; null when it can't be read. */
    public static MediaDetailInfo getMediaDetailInfo(String path) {
        if (path == null) {
            return null;
        }
        return Mp4Header.read(path);
    }

    /** Duration in ms of an MP4 or MP3 file or http(s) URL; 0 when it can't be read. */
    public static long getMediaDuration(String path) {
        MediaDetailInfo info = getMediaDetailInfo(path);
        if (info != null) {
            return info.durationMs;
        }
        if (path == null) {
            return 0;
        }
        File temp = null;
        try {
            File file;
            if (path.startsWith("http://") || path.startsWith("https://")) {
                // mp3agic reads files only, so the stream is copied to a temporary file first
                temp = File.createTempFile("media", ".mp3");
                try (InputStream in = Mp4Header.open(path); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                file = temp;
            } else {
                file = new File(path.startsWith("file://") ? path.substring("file://".length()) : path);
            }
            return new Mp3File(file).getLengthInMilliseconds();
        } catch (Exception e) {
            Log.d(TAG, "can't read duration of " + path + ": " + e);
            return 0;
        } finally {
            if (temp != null) {
                temp.delete();
            }
        }
    }
}
