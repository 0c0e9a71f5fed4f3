package com.zalnera.editeruisdk.finaledit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.slkmedia.mediaprocesser.Mp4Header;

import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editeruisdk.EditParam;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Segments over MP4 files the test writes, screen start, bounded wait. */
class Clips {

    /** A recorded segment of totalMs, over an MP4 file unless writeFile is false. */
    static VideoSegmentInfo segment(String name, int totalMs, boolean writeFile) {
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".mp4").getPath();
        if (writeFile) {
            Mp4Header.write(path, totalMs, 640, 640);
        }
        VideoSegmentInfo seg = new VideoSegmentInfo(path, 0);
        seg.setTotalmsecond(totalMs);
        return seg;
    }

    static EditParam param(VideoSegmentInfo... segs) {
        return new EditParam(new ArrayList<>(Arrays.asList(segs)));
    }

    /** Starts cls with "editparam", as the final editor does; any file plays as 60 s of audio. */
    static <T extends Activity> T start(Class<T> cls, EditParam param) {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        return Robolectric.buildActivity(cls, new Intent().putExtra("editparam", param)).setup().get();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(20000000);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
