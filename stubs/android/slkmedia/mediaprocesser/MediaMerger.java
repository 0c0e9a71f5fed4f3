// Stand-in for the native media engine's merger: checks that every material is a readable MP4 and
// writes the product as an MP4 without picture data (Mp4Header) whose duration is the sum of the
// material ranges at their speeds and whose size is the product's. Effects are only logged.
package android.slkmedia.mediaprocesser;

import android.util.Log;

import java.io.UncheckedIOException;

public class MediaMerger {
    private static final String TAG = "MediaMerger";

    private volatile MediaProcesserListener mListener;
    private volatile boolean mStopped = false;

    public void setMediaProcesserListener(MediaProcesserListener listener) {
        mListener = listener;
    }

    /**
     * On a worker thread: checks each material in turn, reporting info 1 with the product position
     * reached (seconds) after each one, writes the product file, then reports the end. An unreadable
     * material (-1) or an unwritable product (-2) reports an error instead.
     */
    public void Start(final MediaMaterial[] materials, final MediaEffect[] effects, final int type, final MediaProduct product) {
        mStopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (MediaMaterial material : materials) {
                    Log.d(TAG, "material " + material);
                }
                if (effects != null) {
                    for (MediaEffect effect : effects) {
                        Log.d(TAG, "effect " + effect);
                    }
                }
                double positionMs = 0;
                for (MediaMaterial material : materials) {
                    if (mStopped) {
                        return;
                    }
                    if (MediaInfo.getMediaDetailInfo(material.url) == null) {
                        Log.d(TAG, "can't read material " + material.url);
                        reportError(-1);
                        return;
                    }
                    positionMs += (material.endPos - material.startPos) / material.speed;
                    MediaProcesserListener listener = mListener;
                    if (listener != null && !mStopped) {
                        listener.onMediaProcesserInfo(1, (int) (positionMs / 1000));
                    }
                }
                try {
                    Mp4Header.write(product.url, Math.round(positionMs), product.videoWidth, product.videoHeight);
                } catch (UncheckedIOException e) {
                    Log.d(TAG, "can't write product " + product.url + ": " + e);
                    reportError(-2);
                    return;
                }
                MediaProcesserListener listener = mListener;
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

    /** Ends the merge; no more callbacks follow. */
    public void Stop() {
        mStopped = true;
    }

    public void Release() {
        mStopped = true;
        mListener = null;
    }
}
