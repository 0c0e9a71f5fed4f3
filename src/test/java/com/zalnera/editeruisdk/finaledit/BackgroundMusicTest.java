/*
 * Tests the background-music flow on the voice screen. The audio trim bar is checked on its own
 * for the five-minute range cap. Then the voice screen's add button starts AudioListActivity; the
 * test builds that list from the same intent, trims and adds a track, and hands the list's result
 * back to the voice screen. Completion must return the track, its trim and the volume balance, and
 * a reopened screen must be able to delete the track. A last test checks that recreating the list
 * leaves a single list.
 */
package com.zalnera.editeruisdk.finaledit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnera.editersdk.AudioInfo;
import com.zalnera.editeruisdk.EditParam;
import com.zalnera.editeruisdk.PPVideoEditUISdkImpl;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.editer.AudioListActivity;
import com.zalnera.editeruisdk.activity.editer.VideoVoiceActivity;
import com.zalnera.editeruisdk.activity.view.AudioSeekBarPressure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicTest {

    /** The device's media store: one MP3 in Download, typed as Android types MP3s. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * An empty file the music test creates, so the listed path exists on disk.
         */
        static final File MUSIC = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "music.mp3");

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A row is only returned when the selection args ask for audio/mpeg; columns outside
            // the projection are skipped by MatrixCursor's add by name.
            if (Arrays.asList(args).contains("audio/mpeg")) {
                cursor.newRow().add(MediaStore.Audio.Media.DATA, MUSIC.getPath()).add(MediaStore.Audio.Media.TITLE, "music")
                        .add(MediaStore.Audio.Media.DURATION, 4000);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** Draws the window as the screen would (the trim bar commits its values when drawn). */
    private static void drawFrame(View view) {
        // Pending looper work runs before drawing, so the view tree is up to date.
        shadowOf(Looper.getMainLooper()).idle();
        View root = view.getRootView();
        // The whole root is drawn into a bitmap the size of the window.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void drag(View bar, float fromX, float toX, float y) {
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, y, 0));
        // The bar only commits the dragged values when drawn, so each drag ends with a frame.
        drawFrame(bar);
    }

    private static EditParam complete(VideoVoiceActivity voice) {
        voice.findViewById(R.id.lsq_completeButton).performClick();
        // The voice screen completes with result code 2.
        assertEquals(2, shadowOf(voice).getResultCode());
        return (EditParam) shadowOf(voice).getResultIntent().getSerializableExtra("editparam");
    }

    @Test
    public void trimBarKeepsTheRangeWithinFiveMinutes() {
        // A 10-minute track trimmed to 100-200 s, then to 300-500 s; each time a thumb is dragged
        // so the range would pass five minutes.
        AudioSeekBarPressure bar = new AudioSeekBarPressure(Robolectric.buildActivity(Activity.class).setup().get());
        // A 600000 ms track with at most 300000 ms selectable.
        bar.setMax(600000);
        bar.setMaxSelect(300000);
        bar.setProgressLeft(100000);
        bar.setProgressRight(200000);
        int[] range = new int[2];
        bar.setOnSeekBarChangeListener(new AudioSeekBarPressure.OnSeekBarChangeListener() {
            @Override public void onProgressAfter(boolean isRightTouch) { }
            @Override public void onProgressChanged(AudioSeekBarPressure b, int low, int high) {
                range[0] = low;
                range[1] = high;
            }
        });
        // A 1000 px wide bar, giving a known pixel-to-time scale.
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        bar.layout(0, 0, 1000, bar.getMeasuredHeight());
        int thumb = bar.getResources().getDrawable(R.drawable.audio_seekbar_bg).getIntrinsicWidth();
        // x of 0 ms: the 60 px inset plus half a thumb.
        float start = 60 + thumb / 2f;
        // Pixels per millisecond over the track between the insets.
        float ms = (1000 - thumb - 120) / 600000f;
        // Right thumb from 200 s toward 550 s; 100-550 s would exceed 300 s, so the right end
        // stops at 100 + 300 = 400 s.
        drag(bar, start + 200000 * ms, start + 550000 * ms, 130 + thumb / 2f);
        assertEquals(400000, range[1], 10);
        bar.setProgressLeft(300000);
        bar.setProgressRight(500000);
        // Left thumb from 300 s toward 100 s; 100-500 s would exceed 300 s, so the left stops at
        // 500 - 300 = 200 s while the right stays at 500 s.
        drag(bar, start + 300000 * ms, start + 100000 * ms, 130 + thumb / 2f);
        assertEquals(200000, range[0], 10);
        assertEquals(500000, range[1], 10);
    }

    @Test
    public void pickTrimBalanceAndDeleteMusic() throws Exception {
        // The store answers under the real media authority, so the list's query reaches it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MediaStoreProvider.MUSIC.getParentFile().mkdirs();
        MediaStoreProvider.MUSIC.createNewFile();
        VideoVoiceActivity voice = Clips.start(VideoVoiceActivity.class, Clips.param(Clips.segment("clip", 3000, true)));
        voice.findViewById(R.id.audio_add).performClick();
        IntentForResult request = shadowOf(voice).getNextStartedActivityForResult();
        assertEquals(AudioListActivity.class.getName(), request.intent.getComponent().getClassName());
        // The music list is requested with code 3.
        assertEquals(3, request.requestCode);

        // The list shows the store's MP3, then the two 4 s tracks bundled in assets/audio, copied
        // to the audio cache.
        AudioListActivity list = Robolectric.buildActivity(AudioListActivity.class, request.intent).setup().get();
        ListView rows = list.findViewById(R.id.pull_refresh_list);
        // Rows appear once loading ends: the store's track first, then the bundled tones.
        Clips.waitFor(() -> rows.getChildCount() == 3);
        assertEquals("music", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
        View row = rows.getChildAt(1);
        String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
        assertTrue(name, name.matches("tone_(330|440)hz.mp3"));
        row.performClick();
        // Runs the click's effects and draws, before the bar's width is read below.
        drawFrame(row);

        // Trim bar: thumbs of the drawable's size on a track inset 60 px each side, 130 px down.
        View bar = row.findViewById(R.id.audio_seekbar);
        int thumb = list.getResources().getDrawable(R.drawable.audio_seekbar_bg).getIntrinsicWidth();
        float start = 60 + thumb / 2f;
        float track = bar.getWidth() - thumb - 120;
        // On a 4 s track, the right thumb moves from the end to half, 2 s.
        drag(bar, start + track, start + track / 2, 130 + thumb / 2f); // right thumb: end to 2 s
        // The left thumb moves from 0 to a quarter, 1 s.
        drag(bar, start, start + track / 4, 130 + thumb / 2f); // left thumb: 0 to 1 s
        row.findViewById(R.id.addtextview).performClick();
        // Adding returns code 3, which the voice screen receives as the list's result.
        assertEquals(3, shadowOf(list).getResultCode());
        shadowOf(voice).receiveResult(request.intent, 3, shadowOf(list).getResultIntent());
        assertEquals(name, ((TextView) voice.findViewById(R.id.audio_name)).getText().toString());
        // The trimmed length is 2 s minus 1 s, shown as 00:01.
        assertEquals("00:01", ((TextView) voice.findViewById(R.id.audio_duration)).getText().toString());

        ((SeekBar) voice.findViewById(R.id.audio_bg_volume_seekbar)).setProgress(70);
        // The music volume at 70 sets the video's own volume to 30.
        assertEquals(30, ((SeekBar) voice.findViewById(R.id.video_org_volume_seekbar)).getProgress());
        EditParam param = complete(voice);
        AudioInfo audio = param.getAudioInfo();
        assertEquals(PPVideoEditUISdkImpl.mAudioCachePath + "/" + name, audio.getAudio_path());
        // Start and end come back in seconds: 1 and 2.
        assertEquals(1, audio.getStart_pos());
        assertEquals(2, audio.getEnd_pos());
        assertEquals(30, param.getAudioVolume());

        // Opened again with this edit, as the final editor sends it: delete removes the track.
        voice = Clips.start(VideoVoiceActivity.class, param);
        // Reopened, the screen restores the music volume of 70.
        assertEquals(70, ((SeekBar) voice.findViewById(R.id.audio_bg_volume_seekbar)).getProgress());
        voice.findViewById(R.id.audio_delete).performClick();
        // Deleting also clears the preview view's mAudioInfo field.
        assertNull(ReflectionHelpers.getField(voice.findViewById(R.id.video_view), "mAudioInfo")); // preview without it
        assertNull(complete(voice).getAudioInfo());
    }

    @Test
    public void recreatedListKeepsOneList() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // recreate() rebuilds the list activity after setup.
        AudioListActivity list = Robolectric.buildActivity(AudioListActivity.class).setup().recreate().get();
        // The content view must hold a single child after recreation.
        assertEquals(1, ((ViewGroup) list.findViewById(R.id.content)).getChildCount());
    }
}
