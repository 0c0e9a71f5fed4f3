/*
 * Tests of the subtitle and dubbing screens, which openTool reaches through the final editor's
 * tool strip over two 6000 ms, 640 by 360 clips. They also test their model, player and image
 * loader classes directly. Robolectric's main looper is paused, so the screen tests drive it by
 * hand. idle advances the simulated clock in 10 ms steps, and waitUntil alternates that with real
 * sleeps so thumbnail, recording and merge threads can make progress. microphone installs a fake
 * audio source and keeps the latest AudioRecord in mMicrophone. waitForTheFile uses that record's
 * state to tell when a recording has ended. mEditor is set by openTool so a tool's result can be
 * fed back to the same editor.
 */
package com.zalnera.editeruisdk.overlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.slkmedia.mediaprocesser.Mp4Header;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnera.editersdk.DubInfo;
import com.zalnera.editersdk.SubtitleInfo;
import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editeruisdk.EditParam;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.dub.DubbingActivity;
import com.zalnera.editeruisdk.activity.editer.FinalEditerActivity;
import com.zalnera.editeruisdk.activity.subtitle.SubtitleManageModel;
import com.zalnera.editeruisdk.activity.subtitle.SubtitleModifyActivity;
import com.zalnera.editeruisdk.activity.view.MyVideoView;
import com.zalnera.editeruisdk.activity.view.ThumbsSeekBar;
import com.zalnera.editeruisdk.activity.view.subtitles.StickerImageView;
import com.zalnera.editeruisdk.utils.DubPlayController;
import com.zalnera.editeruisdk.utils.SubtitleImageLoadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Subtitles and dubbing, opened from the final editor over two 6 s clips, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    /**
     * Set by openTool; a subtitle result is delivered back to it and it then publishes the merge.
     */
    private FinalEditerActivity mEditor;
    /**
     * Written by the source provider and polled by the test thread, which may be different
     * threads, so reads must see the latest record.
     */
    private volatile AudioRecord mMicrophone;

    @Test
    public void subtitleAddedTypedPlacedAndTimedReachesTheMerge() {
        // The tool's label is matched against the strip text, and 4 is the request code the
        // subtitle screen must be started with.
        Intent request = openTool("字幕", 4);
        SubtitleModifyActivity screen = startTool(SubtitleModifyActivity.class, request);
        MyVideoView video = screen.findViewById(R.id.video_view);
        int width = strip(screen).getTotalWidth();
        dragStripTo(screen, width / 4);
        // The time the playhead should reach, computed from the same integer offset dragStripTo
        // used. For example, a duration of 12000 ms and a width of 800 gives an offset of 200,
        // which is 3000 ms.
        long start = (long) ((float) video.getDuration() * (width / 4) / width);

        // Add: a new subtitle centred on the overlay; a tap on it opens the text input.
        View button = screen.findViewById(R.id.bottom_button);
        // In its first state the bottom button adds a subtitle; later clicks in the timing stage
        // mark its start and end.
        button.performClick();
        ViewGroup overlay = screen.findViewById(R.id.subtitle_reveal_view);
        StickerImageView sticker = shown(overlay);
        SubtitleInfo subtitle = sticker.getModel();
        // The model's centre is checked against half the sticker view's size, so centerX and
        // centerY are in the sticker's own coordinates.
        assertEquals(sticker.getWidth() / 2f, subtitle.centerX, 0.01);
        assertEquals(sticker.getHeight() / 2f, subtitle.centerY, 0.01);
        tap(overlay, subtitle.centerX, subtitle.centerY);
        ((EditText) screen.findViewById(R.id.subtitle_edit_text)).setText("Hello subtitle");
        screen.findViewById(R.id.subtitle_text_done).performClick();
        assertEquals("Hello subtitle", subtitle.text);
        // Called again to wait until the sticker has been laid out with the image rendered from
        // the new text.
        sticker = shown(overlay);
        // The rendered image is stored as a file named after the subtitle's identifier.
        assertEquals(subtitle.identifier + ".png", new File(subtitle.imgUrl).getName());

        // Moved by (30, -20); its corner handle pulled to twice the distance, 30° on.
        float cx = subtitle.centerX + 30;
        float cy = subtitle.centerY - 20;
        drag(overlay, subtitle.centerX, subtitle.centerY, cx, cy);
        // The corner handle sits half the drawable's intrinsic size from the centre, measured from
        // the moved centre (cx, cy).
        float hx = sticker.getDrawable().getIntrinsicWidth() / 2f;
        float hy = sticker.getDrawable().getIntrinsicHeight() / 2f;
        double turn = Math.toRadians(30);
        // The target is the corner offset (hx, hy) rotated 30° and doubled. For example, (100, 50)
        // becomes 2·(100·0.866 − 50·0.5, 100·0.5 + 50·0.866) = (123.2, 186.6), which should read
        // back as scale 2 and rotation 30.
        drag(overlay, cx + hx, cy + hy, cx + (float) (2 * (hx * Math.cos(turn) - hy * Math.sin(turn))),
                cy + (float) (2 * (hx * Math.sin(turn) + hy * Math.cos(turn))));

        // Timing: confirm leads to it; start takes the playhead, done the playhead reached.
        screen.findViewById(R.id.confirm).performClick();
        button.performClick();
        assertEquals(start, subtitle.startTimeMilliSeconds);
        // 1500 ms of simulated time plays the video on from the start mark.
        idle(1500);
        long reached = video.getCurrentPosition();
        button.performClick();
        // The end is stored 100 ms past the playhead position read here, within 40 ms either way.
        assertEquals(reached + 100, subtitle.endTimeMilliSeconds, 40);

        screen.findViewById(R.id.confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent data = shadowOf(screen).getResultIntent();

        // The final editor merges it as an image effect placed in video pixels (640 wide).
        shadowOf(mEditor).receiveResult(request, Activity.RESULT_OK, data);
        mEditor.findViewById(R.id.lsq_publish).performClick();
        // Publishing closes the editor once the merge is done, so isFinishing marks the end of the
        // merge.
        waitUntil(mEditor::isFinishing);
        String effect = "";
        // Keeps the last MediaMerger log line that describes an effect of type 4, which is the
        // subtitle image.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MediaMerger")) {
            effect = item.msg.contains("type=4") ? item.msg : effect;
        }
        // Converts screen pixels to the 640-pixel-wide video. On a 320-pixel screen the factor is
        // 2, so a centre at x 100 is merged at x 200.
        float factor = 640f / mEditor.getResources().getDisplayMetrics().widthPixels;
        assertTrue(effect, effect.contains("{url=" + subtitle.imgUrl + ", type=4, in=" + start + ", out="
                + subtitle.endTimeMilliSeconds + ", filter=0, x=" + (int) (cx * factor) + ", y=" + (int) (cy * factor)));
        // The value between "scale=" and the next comma has to equal the drag's scale of 2
        // converted by the same factor.
        assertEquals(2 * factor, Float.parseFloat(effect.split("scale=")[1].split(",")[0]), 0.01);
        assertTrue(effect, effect.contains(", rotation=30,"));
    }

    @Test
    public void shortTimingRefusedThenSelectedSubtitleDeleted() throws Exception {
        SubtitleModifyActivity screen = startTool(SubtitleModifyActivity.class, openTool("字幕", 4));
        View button = screen.findViewById(R.id.bottom_button);
        ViewGroup overlay = screen.findViewById(R.id.subtitle_reveal_view);
        // Adds a subtitle, and confirm then takes it into timing without any text typed.
        button.performClick();
        SubtitleInfo subtitle = shown(overlay).getModel();
        screen.findViewById(R.id.confirm).performClick();

        // Timed shorter than a second, it is refused; timed again it is kept.
        button.performClick();
        // Only 500 ms of simulated time between the start and end presses, so the end press is
        // refused with the toast checked next.
        idle(500);
        button.performClick();
        assertEquals("时长太短，不能添加字幕", ShadowToast.getTextOfLatestToast());
        // Timed again, dragged back to the very start and then on, it is kept from 0.
        int width = strip(screen).getTotalWidth();
        button.performClick();
        // Dragging to offset 0 while timing moves the start back to the very beginning. Dragging
        // on to a quarter of the width gives a span of at least 1000 ms.
        dragStripTo(screen, 0);
        dragStripTo(screen, width / 4);
        button.performClick();
        assertEquals(0, subtitle.startTimeMilliSeconds);
        assertTrue(subtitle.endTimeMilliSeconds - subtitle.startTimeMilliSeconds >= 1000);

        // Scrubbed off it and back on, again and again, it keeps one view on the overlay.
        for (int i = 0; i < 3; i++) {
            dragStripTo(screen, width / 2);
            dragStripTo(screen, width / 4);
        }
        assertEquals(1, overlay.getChildCount());

        // A tap selects it with its handles; its delete handle (top left) removes it.
        StickerImageView sticker = shown(overlay);
        tap(overlay, subtitle.centerX, subtitle.centerY);
        // A single tap both selects the sticker and turns on its edit and delete handles.
        assertTrue(sticker.selected && sticker.modifyAndDeleteEnabled);
        // The top-left corner, at the centre minus half the drawable's intrinsic size, is where
        // the delete handle sits.
        tap(overlay, subtitle.centerX - sticker.getDrawable().getIntrinsicWidth() / 2f,
                subtitle.centerY - sticker.getDrawable().getIntrinsicHeight() / 2f);
        screen.findViewById(R.id.confirm).performClick();
        EditParam param = (EditParam) shadowOf(screen).getResultIntent().getSerializableExtra("editparam");
        assertEquals(0, param.getSubtitleManager().getSubtitles().size());

        // Thumbnails loaded again, undecodable as a device finds them: the strip spans them at
        // once and shows.
        File broken = new File(screen.getCacheDir(), "broken.jpg");
        // Bytes that are not an image. Turning off invalid image data makes Robolectric's
        // BitmapFactory fail on them, as a device would.
        Files.write(broken.toPath(), "no image".getBytes());
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ThumbsSeekBar strip = strip(screen);
        Drawable tiles = strip.getDrawable();
        strip.setThumbs(new ArrayList<>(Arrays.asList(broken.getPath(), broken.getPath())));
        // The strip's total width must cover both thumbnails at once, from item width alone,
        // before any of them is decoded.
        assertEquals(2 * strip.getItemWidth(), strip.getTotalWidth());
        // The strip must still replace its drawable even though neither thumbnail decodes.
        waitUntil(() -> strip.getDrawable() != tiles);
    }

    @Test
    public void dubRecordedGivenAVolumeAndARecordingRunIntoItDeleted() throws Exception {
        // Installed before the screen starts, so every AudioRecord the screen creates reads from
        // the fake source.
        microphone();
        DubbingActivity screen = startTool(DubbingActivity.class, openTool("配音", 6));
        MyVideoView video = screen.findViewById(R.id.video_view);
        View button = screen.findViewById(R.id.bottom_button);
        View volumeArea = screen.findViewById(R.id.dub_volume_area);
        int width = strip(screen).getTotalWidth();

        // Played into the second clip, then dragged back: holding the button records a dub.
        dragStripTo(screen, width * 3 / 4);
        screen.findViewById(R.id.seekbar_play_pause).performClick();
        idle(500);
        dragStripTo(screen, width / 6);
        long start = video.getCurrentPosition();
        // Holding the button down records; after 1500 ms its image has to be the stop drawable,
        // and releasing ends the dub.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        idle(1500);
        assertEquals(R.drawable.button_dub_stop, shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId());
        long end = video.getCurrentPosition();
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        waitForTheFile();
        // The dub has to span more than 1000 ms of playback between press and release.
        assertTrue(end - start > 1000);

        // A recording that runs into that dub stops itself 100 ms short of it.
        dragStripTo(screen, width / 12);
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        waitUntil(() -> !video.isPlaying());
        long reached = video.getCurrentPosition();
        assertTrue(reached > start - 10 && reached < start + 100);
        waitForTheFile();
        // Released only after the recording has already stopped on its own.
        touch(button, MotionEvent.ACTION_UP, 10, 10);

        // Inside the first dub the volume bar shows and sets its volume; inside the second one
        // the button deletes it after confirmation.
        dragStripTo(screen, width / 4);
        assertEquals(View.VISIBLE, volumeArea.getVisibility());
        // A delete cancelled leaves the button deleting.
        for (int i = 0; i < 2; i++) {
            // Each tap opens a confirmation dialog. Cancelling it twice shows the button still
            // offers deletion after a cancel.
            tap(button, 10, 10);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(com.zalnera.commonsdk.R.id.cannel).performClick();
        }
        ((SeekBar) screen.findViewById(R.id.volume_seekbar)).setProgress(40);
        assertEquals("40%", ((TextView) screen.findViewById(R.id.dub_volume_percentage)).getText().toString());
        // A tenth of the width lies in the short dub recorded from a twelfth, so ok here deletes
        // that dub and not the first.
        dragStripTo(screen, width / 10);
        tap(button, 10, 10);
        ShadowDialog.getLatestDialog().findViewById(com.zalnera.commonsdk.R.id.ok).performClick();
        // Played from there, the deleted dub is not heard.
        AtomicInteger heard = new AtomicInteger();
        // Counts every byte written to any AudioTrack. Playing 300 ms of simulated time plus 200
        // ms of real time from this point must write nothing.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.addAndGet(data.length));
        screen.findViewById(R.id.seekbar_play_pause).performClick();
        idle(300);
        Thread.sleep(200);
        screen.findViewById(R.id.seekbar_play_pause).performClick();
        assertEquals(0, heard.get());

        screen.findViewById(R.id.confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        EditParam param = (EditParam) shadowOf(screen).getResultIntent().getSerializableExtra("editparam");
        // Only the first dub is left, with the start and end positions measured earlier and volume
        // 40 from the seek bar.
        ArrayList<DubInfo> dubs = param.getDubManager().getAllModels();
        assertEquals(1, dubs.size());
        assertEquals(start, dubs.get(0).startPosition);
        assertEquals(end, dubs.get(0).endPosition);
        assertEquals(40, dubs.get(0).volume);
        // Its file is the headerless 8 kHz mono 16-bit PCM the microphone gave.
        assertArrayEquals(new int[]{8000, 1, AudioFormat.ENCODING_PCM_16BIT}, new int[]{mMicrophone.getSampleRate(),
                mMicrophone.getChannelCount(), mMicrophone.getAudioFormat()});
        // The file has to open straight on the source's 0x11 0x22 pattern, so no header comes
        // before the samples.
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(dubs.get(0).path)) {
            assertEquals(4, in.read(head));
        }
        assertArrayEquals(new byte[]{0x11, 0x22, 0x11, 0x22}, head);
    }

    @Test
    public void dubStoppedAndTheNextStartedPlaysOnAndNoDubFileStaysOpen() throws Exception {
        // Dubs at 1-3 s and 4-8 s; the track takes a write every 5 ms.
        DubInfo first = dub(1000, 3000), second = dub(4000, 8000);
        Map<Thread, AudioTrack> tracks = new ConcurrentHashMap<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            tracks.put(Thread.currentThread(), track);
            LockSupport.parkNanos(5000000L);
        });
        DubPlayController player = new DubPlayController();
        player.setDubs(Arrays.asList(first, second));
        // 1500 ms lies inside the first dub, so one playback thread starts.
        player.syncronisePlayTime(1500);
        waitUntil(() -> tracks.size() == 1);
        Thread old = tracks.keySet().iterator().next();
        player.stop();
        // After stop, 4500 ms lies inside the second dub, so a second thread has to start even
        // while the first may still be ending.
        player.syncronisePlayTime(4500);
        waitUntil(() -> tracks.size() == 2);
        // The old thread is joined and dropped, so the one track left belongs to the second dub
        // and must be playing.
        old.join(2000);
        tracks.remove(old);
        assertSame(second, player.getPlayingDub());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.values().iterator().next().getPlayState());
        player.stop();
        tracks.keySet().iterator().next().join(2000);
        List<String> dubs = Arrays.asList(new File(first.path).getCanonicalPath(), new File(second.path).getCanonicalPath());
        // On Linux, /proc/self/fd lists the process's open descriptors; none may still resolve to
        // either dub file once both threads have ended.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(dubs.contains(fd.getCanonicalPath()));
        }
    }

    @Test
    public void subtitleRenderedAgainLeavesItsImageShownElsewhere() {
        // A plain activity is enough for the loader, which only needs image views attached to a
        // window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView first = new ImageView(activity);
        ImageView second = new ImageView(activity);
        activity.setContentView(first);
        SubtitleInfo subtitle = subtitle(1000, 3000);
        SubtitleImageLoadManager.getInstance().loadImage(first, subtitle);
        waitUntil(() -> first.getDrawable() != null);
        // Shown from memory in a second view (the final editor's), rendered again for the first
        // (as after a text edit).
        SubtitleImageLoadManager.getInstance().loadImage(second, subtitle);
        first.setImageDrawable(null);
        // Rendering again for the first view must not recycle the bitmap that the second view
        // still shows.
        SubtitleImageLoadManager.getInstance().reloadImage(first, subtitle);
        assertFalse(((BitmapDrawable) second.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void dubsRecordedBackToBackOverTwoCutsOfOneClip() throws Exception {
        microphone();
        Intent request = openTool("配音", 6);
        ArrayList<VideoSegmentInfo> segments = ((EditParam) request.getSerializableExtra("editparam")).getSegmentInfos();
        // Both segments now point at the first clip's file, making them two cuts of one clip.
        segments.get(1).setVideopath(segments.get(0).getVideopath());
        // Thumbnails are shown for two segments of one file.
        DubbingActivity screen = startTool(DubbingActivity.class, request);
        View button = screen.findViewById(R.id.bottom_button);

        // Pressed again before the first recording's stop has come back, each dub keeps its file.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        idle(600);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        AudioRecord first = mMicrophone;
        // Waits at most 5 s (500 steps of 10 ms) for the first recording to release. The second
        // press then follows 50 ms later, which can be before the screen has handled that stop.
        for (int i = 0; i < 500 && first.getState() != AudioRecord.STATE_UNINITIALIZED; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        idle(600);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        waitForTheFile();
        screen.findViewById(R.id.confirm).performClick();
        ArrayList<DubInfo> dubs = ((EditParam) shadowOf(screen).getResultIntent().getSerializableExtra("editparam")).getDubManager().getAllModels();
        assertEquals(2, dubs.size());
        // The second dub starts exactly where the first one ended, and it lasts more than 400 ms.
        assertEquals(dubs.get(0).endPosition, dubs.get(1).startPosition);
        assertTrue(dubs.get(1).endPosition > dubs.get(1).startPosition + 400);
        assertTrue(new File(dubs.get(0).path).length() > 0 && new File(dubs.get(1).path).length() > 0);
        // Each dub has its own file, and both files hold data.
        assertNotEquals(dubs.get(0).path, dubs.get(1).path);
    }

    @Test
    public void subtitlesKeptCopiedAndCutAtTheEndOrInTheMiddle() {
        SubtitleManageModel model = new SubtitleManageModel();
        SubtitleInfo spanning = subtitle(1000, 8000);
        SubtitleInfo before = subtitle(1000, 3000);
        SubtitleInfo after = subtitle(5000, 8000);
        for (SubtitleInfo s : new SubtitleInfo[]{spanning, before, after, subtitle(4000, 6000)}) {
            // Each subtitle and a copy of it share createTimeMilliSeconds 1, and each pair
            // collapses to one entry, which leaves four.
            model.addOrSaveSubtitle(s);
            model.addOrSaveSubtitle(new SubtitleInfo(s));
        }
        // Made in the same millisecond, all are kept, each once.
        assertEquals(4, model.getSubtitles().size());
        // At 2999 ms only the 1000–8000 and 1000–3000 subtitles are showing.
        assertEquals(2, model.getSubtitlesAtTime(2999).size());

        // The screen edits a copy: changes there leave the caller's subtitles alone.
        for (SubtitleInfo s : new SubtitleManageModel(model).getSubtitles()) {
            s.endTimeMilliSeconds = 9000;
        }
        assertEquals(8000, spanning.endTimeMilliSeconds);

        // Before merging, what lies past the video's end (4000) is cut there or dropped.
        model.removeTimePeriodSubtitles(4000);
        assertEquals(2, model.getSubtitles().size());
        assertEquals(4000, spanning.endTimeMilliSeconds);
        assertEquals(3000, before.endTimeMilliSeconds);
        assertFalse(model.getSubtitles().contains(after));

        // A cut of 2000–5000 trims what it touches and moves what follows 3000 earlier.
        SubtitleInfo fromCutStart = subtitle(2000, 8000);
        SubtitleInfo toCutEnd = subtitle(1000, 5000);
        SubtitleInfo later = subtitle(6000, 8000);
        model = new SubtitleManageModel();
        for (SubtitleInfo s : new SubtitleInfo[]{fromCutStart, toCutEnd, later}) {
            model.addOrSaveSubtitle(s);
        }
        // Cutting 2000–5000 (3000 ms) gives these results: 2000–8000 keeps 5000–8000 shifted to
        // 2000–5000, 1000–5000 is trimmed to 1000–2000, and 6000–8000 moves to 3000–5000.
        model.removeOrModifyTimePeriodSubtitles(2000, 5000);
        assertArrayEquals(new long[]{2000, 5000, 1000, 2000, 3000, 5000}, new long[]{
                fromCutStart.startTimeMilliSeconds, fromCutStart.endTimeMilliSeconds, toCutEnd.startTimeMilliSeconds,
                toCutEnd.endTimeMilliSeconds, later.startTimeMilliSeconds, later.endTimeMilliSeconds});
    }

    @Test
    public void editParamWithBothManagersSurvivesTheIntentRoundTrip() throws Exception {
        // On a device the extras are serialized between the screens; the screen tests here pass
        // them as they are.
        EditParam param = new EditParam();
        DubInfo dub = new DubInfo();
        dub.startPosition = 1000;
        dub.endPosition = 2000;
        param.getDubManager().addOrSaveDubModels(dub);
        param.setSubtitleManager(new SubtitleManageModel());
        param.getSubtitleManager().addOrSaveSubtitle(subtitle(1000, 3000));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(param);
        }
        // Java serialization here stands in for the copy made when extras pass between screens.
        EditParam back = (EditParam) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // After the round trip the lookup finds an equal dub. After setDubModels it must return
        // the very instance now held.
        assertEquals(dub, back.getDubManager().getModelByTime(1500));
        // Given a new list, the lookup returns the dub now held, not the one it found before.
        back.getDubManager().setDubModels(param.getDubManager().getAllModels());
        assertSame(dub, back.getDubManager().getModelByTime(1500));
        assertEquals(1, back.getSubtitleManager().getSubtitlesAtTime(2000).size());
    }

    /** A dub of 8 kHz 16-bit PCM as long as its time span. */
    private static DubInfo dub(long start, long end) throws Exception {
        DubInfo dub = new DubInfo();
        dub.startPosition = start;
        dub.endPosition = end;
        dub.path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dub" + start + ".pcm").getPath();
        // 8 kHz 16-bit mono is 16 bytes per millisecond, so a 1000–3000 dub gets 2000 × 16 = 32000
        // bytes.
        Files.write(Paths.get(dub.path), new byte[(int) (end - start) * 16]);
        return dub;
    }

    private static SubtitleInfo subtitle(long start, long end) {
        SubtitleInfo subtitle = new SubtitleInfo();
        subtitle.startTimeMilliSeconds = start;
        subtitle.endTimeMilliSeconds = end;
        // A fixed creation time makes copies look as if they were made in the same millisecond.
        subtitle.createTimeMilliSeconds = 1;
        return subtitle;
    }

    /** The microphone gives 0x11 0x22 samples, 160 bytes every 10 ms. */
    private void microphone() {
        ShadowAudioRecord.setSourceProvider(record -> {
            mMicrophone = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    // Each read blocks for 10 ms and fills at most 160 bytes. At 8 kHz, 16-bit
                    // mono, that is 80 samples, or 10 ms of audio.
                    LockSupport.parkNanos(10000000L);
                    for (int i = 0; i < Math.min(size, 160); i++) {
                        data[offset + i] = (byte) (i % 2 == 0 ? 0x11 : 0x22);
                    }
                    return Math.min(size, 160);
                }
            };
        });
    }

    /** A user presses again a moment later, once the stopped recording's file is complete. */
    private void waitForTheFile() throws InterruptedException {
        // The record reaches STATE_UNINITIALIZED once released. The real 50 ms sleep and the short
        // idle let the file be finished and the stop handled.
        waitUntil(() -> mMicrophone.getState() == AudioRecord.STATE_UNINITIALIZED);
        Thread.sleep(50);
        idle(10);
    }

    /** Taps the final editor's tool with this label; returns the intent it started. */
    private Intent openTool(String label, int request) {
        ArrayList<VideoSegmentInfo> segments = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip" + i + ".mp4").getPath();
            // Each clip is 6000 ms, at 640 by 360.
            Mp4Header.write(path, 6000, 640, 360);
            segments.add(new VideoSegmentInfo());
            segments.get(i).setVideopath(path);
            segments.get(i).setTotalmsecond(6000);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinalEditerActivity.class);
        intent.putExtra("editparam", new EditParam(segments));
        mEditor = Robolectric.buildActivity(FinalEditerActivity.class, intent).setup().get();
        ViewGroup row = (ViewGroup) ((ViewGroup) mEditor.findViewById(R.id.video_editer)).getChildAt(0);
        for (int i = 0; i < row.getChildCount(); i++) {
            // Each strip item's second child holds its label, and the item whose text equals label
            // is clicked.
            if (label.contentEquals(((TextView) ((ViewGroup) row.getChildAt(i)).getChildAt(1)).getText())) {
                row.getChildAt(i).performClick();
            }
        }
        ShadowActivity.IntentForResult started = shadowOf(mEditor).getNextStartedActivityForResult();
        // Exactly one tool must have been started, with the expected request code; its intent
        // carries the editor's EditParam.
        assertEquals(request, started.requestCode);
        return started.intent;
    }

    /** Starts the tool, waits for its thumbnails (making them runs the clock on), pauses it. */
    private static <T extends Activity> T startTool(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ThumbsSeekBar strip = strip(activity);
        // Making thumbnails advances the clock. The wait ends once the drawable is set and the
        // view is wider than the total thumbnail width.
        waitUntil(() -> strip.getDrawable() != null && strip.getWidth() > strip.getTotalWidth());
        CheckBox playPause = activity.findViewById(R.id.seekbar_play_pause);
        // Playback may start by itself, so it is paused if checked, giving each test a still
        // playhead.
        if (playPause.isChecked()) {
            playPause.performClick();
        }
        idle(10);
        return activity;
    }

    private static ThumbsSeekBar strip(Activity activity) {
        // The thumbnail strip is the scroll view's only content, at child 0.
        return (ThumbsSeekBar) ((ViewGroup) activity.findViewById(R.id.seekbar_scroll)).getChildAt(0);
    }

    /** Drags the strip to offset x; while paused the playhead follows. */
    private static void dragStripTo(Activity activity, int x) {
        View scroll = activity.findViewById(R.id.seekbar_scroll);
        // The down and up touches around the scroll mark the drag as the user's. The 10 ms idle
        // lets the playhead move to the new offset.
        touch(scroll, MotionEvent.ACTION_DOWN, 10, 10);
        scroll.scrollTo(x, 0);
        touch(scroll, MotionEvent.ACTION_UP, 10, 10);
        idle(10);
    }

    /** The sticker on show, once laid out with its image. */
    private static StickerImageView shown(ViewGroup overlay) {
        StickerImageView[] shown = new StickerImageView[1];
        waitUntil(() -> {
            for (int i = 0; i < overlay.getChildCount(); i++) {
                // The last visible child wins. The one-element array lets the lambda keep that
                // result for the return.
                shown[0] = overlay.getChildAt(i).getVisibility() == View.VISIBLE ? (StickerImageView) overlay.getChildAt(i) : shown[0];
            }
            return shown[0] != null && shown[0].getWidth() > 0 && shown[0].getDrawable() != null;
        });
        return shown[0];
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and event times are both 0 and metaState is 0; only the action and position matter
        // to the views tested here.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle(10);
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // One move takes the touch straight from start to end, so the view sees the whole offset
        // at once.
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    /** Moves the simulated clock on in 10 ms steps, so the 30 ms progress ticks all run. */
    private static void idle(long ms) {
        // For example, idle(1500) runs 150 steps, so none of the 30 ms ticks is skipped or bunched
        // together.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Runs the main looper, giving background threads real time too, until ok (at most 10 s). */
    private static void waitUntil(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 10000;
        while (!ok.getAsBoolean()) {
            // The assert sits inside the loop and fails once 10 s of real time pass. Each 5 ms
            // park gives background threads real time between looper steps.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(10);
            LockSupport.parkNanos(5000000L);
        }
    }
}
