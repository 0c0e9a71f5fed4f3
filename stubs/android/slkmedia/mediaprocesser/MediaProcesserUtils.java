// Stand-in for the native media engine's cover extractor: checks that the input is a readable
// video (MP4 header) and gives a plain solid image of the asked size in place of the decoded frame,
// its shade following the frame's time.
package android.slkmedia.mediaprocesser;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class MediaProcesserUtils {
    private static final String TAG = "MediaProcesserUtils";

    /** Writes the first frame as a w x h JPEG; false when the input can't be read or has no video. */
    public static boolean getCoverImageFile(String input, int w, int h, String outputJpg) {
        MediaInfo.MediaDetailInfo info = MediaInfo.getMediaDetailInfo(input);
        if (info == null || info.videoWidth <= 0 || info.videoHeight <= 0) {
            return false;
        }
        return writeFrame(outputJpg, w > 0 ? w : info.videoWidth, h > 0 ? h : info.videoHeight, 0, info.durationMs);
    }

    /** The first frame as a w x h Bitmap; null when the input can't be read or has no video. */
    public static Bitmap getCoverImage(String url, int w, int h) {
        MediaInfo.MediaDetailInfo info = MediaInfo.getMediaDetailInfo(url);
        if (info == null || info.videoWidth <= 0 || info.videoHeight <= 0) {
            return null;
        }
        return frame(w > 0 ? w : info.videoWidth, h > 0 ? h : info.videoHeight, 0, info.durationMs);
    }

    /** A solid w x h frame: dark grey at the start of the media, lighter towards its end. */
    static Bitmap frame(int w, int h, long timeMs, long durationMs) {
        int shade = 40 + (int) (180 * timeMs / Math.max(durationMs, 1));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(shade, shade, shade));
        return bitmap;
    }

    /** Writes frame(w, h, timeMs, durationMs) as a JPEG file; false when it can't be written. */
    static boolean writeFrame(String path, int w, int h, long timeMs, long durationMs) {
        Bitmap bitmap = frame(w, h, timeMs, durationMs);
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.d(TAG, "can't write " + path + ": " + e);
            return false;
        } finally {
            bitmap.recycle();
        }
    }
}
