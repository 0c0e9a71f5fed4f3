package com.zalnera.editeruisdk.clips;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.*;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.slkmedia.mediaprocesser.Mp4Header;
import android.view.*;

import com.zalnera.editersdk.VideoSegmentInfo;

import java.io.File;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

/** Inputs and gestures shared by the clip screen tests. */
final class Clips {

    /** Writes a 640x360 MP4 header; a whole-file segment of it, as a scan makes it. */
    static VideoSegmentInfo mp4(File dir, String name, int ms) {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Mp4Header.write(file.getPath(), ms, 640, 360);
        VideoSegmentInfo segment = new VideoSegmentInfo();
        segment.setVideopath(file.getPath());
        segment.setTotalmsecond(ms);
        return segment;
    }

    /** The intent as another activity gets it: parcelled, extras copied. */
    static Intent parcel(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until cond holds, for up to 10 s. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle(10);
        }
        assertTrue(cond.getAsBoolean());
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags a bar's mark (drawable) from one share of the bar to another, drawing the bar
     *  after the move as the next frame would. */
    static void slide(View bar, int mark, double from, double to, float y) {
        int thumb = bar.getResources().getDrawable(mark).getIntrinsicWidth();
        int span = bar.getWidth() - thumb;
        touch(bar, MotionEvent.ACTION_DOWN, (float) (from * span + thumb / 2), y);
        touch(bar, MotionEvent.ACTION_MOVE, (float) (to * span + thumb / 2), y);
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        touch(bar, MotionEvent.ACTION_UP, (float) (to * span + thumb / 2), y);
        idle(50);
    }

    /** "file:start-end" per clip; file is the index in paths, -1 for the "add" tile. */
    static String describe(List<VideoSegmentInfo> clips, List<String> paths) {
        StringBuilder text = new StringBuilder();
        for (VideoSegmentInfo clip : clips) {
            text.append(' ').append(paths.indexOf(clip.getVideopath())).append(':')
                    .append(clip.getStart_pos()).append('-').append(clip.getEnd_pos());
        }
        return text.toString().trim();
    }

    /** The media store: a row per path; of the asked columns only DATA is filled. */
    public static class MediaStoreProvider extends ContentProvider {
        final List<String> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (String path : rows) {
                Object[] row = new Object[columns.length];
                row[Arrays.asList(columns).indexOf(MediaStore.Video.Media.DATA)] = path;
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
