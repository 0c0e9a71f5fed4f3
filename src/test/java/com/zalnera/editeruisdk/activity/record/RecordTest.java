/*
 * Drives the recording screens with the streamer running under Robolectric. The tests cover
 * MainActivity through RecordActivity and FinalEditerActivity back to the player,
 * SingleRecordActivity through VideoCutActivity, segment removal with the five-minute cap, and
 * PPYStream's state callbacks on their own. Every screen started through start() is kept so that
 * tearDown destroys it. Results pass between screens by hand through receiveResult, since
 * Robolectric only records started activities. Some steps wait on real time; others feed record
 * times straight into the activity's mPPStatusListener.
 */
package com.zalnera.editeruisdk.activity.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.slkmedia.mediaprocesser.MediaInfo;
import android.view.View;
import android.widget.TextView;

import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editersdk.demo.main.MainActivity;
import com.zalnera.editersdk.demo.main.PlayVideoActivity;
import com.zalnera.editeruisdk.EditParam;
import com.zalnera.editeruisdk.EditResult;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.editer.FinalEditerActivity;
import com.zalnera.editeruisdk.activity.editer.VideoCutActivity;
import com.zalnera.editeruisdk.utils.ConstInfo;
import com.zalnera.ppysdk.PPYLiveView;
import com.zalnera.ppysdk.PPYStream;
import com.zalnera.ppysdk.PPYStreamerConfig;
import com.zalnera.ppysdk.VIDEO_RESOLUTION_TYPE;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * Read when the test object is built, before any screen can overwrite the static.
     */
    private final int mDefaultRequest = ConstInfo.VIDEO_FINAL_EDITER_RESULT;

    /**
     * Every screen this test starts, so tearDown can destroy each one.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    @After
    public void tearDown() {
        // showRecoredActivity stores the host's request code in this static
        ConstInfo.VIDEO_FINAL_EDITER_RESULT = mDefaultRequest;
        // destroying stops the camera frames and players of the screens still open
        for (ActivityController<?> controller : mControllers) {
            controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    /** Runs the main looper in 100 ms steps (real and simulated) until done, at most ~20 s. */
    private static boolean waitUntil(BooleanSupplier done) throws InterruptedException {
        // Each step sleeps 50 ms of real time and moves the looper clock 100 ms, so the looper can
        // move up to 40 s.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Returns the outcome instead of failing, so callers wrap it in assertTrue.
        return done.getAsBoolean();
    }

    /** The recorded time shown, e.g. 5 for "5.0s". */
    private static float seconds(TextView progress) {
        String text = progress.getText().toString();
        // "5.0s" loses its s and parses to 5; text without a trailing s counts as 0.
        return text.endsWith("s") ? Float.parseFloat(text.substring(0, text.length() - 1)) : 0;
    }

    private static void idle() {
        // Runs the tasks already due without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordTwoSegmentsThenPublishPlaysTheMergedVideo() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(com.zalnera.editersdk.demo.R.id.button_record).performClick();
        // The record button starts RecordActivity for a result; this Intent is reused below to
        // hand that result back.
        Intent toRecord = shadowOf(main).getNextStartedActivityForResult().intent;
        RecordActivity record = start(RecordActivity.class, toRecord);
        final TextView progress = record.findViewById(R.id.progress_text);
        View recordButton = record.findViewById(R.id.lsq_recodeButton);
        View ok = record.findViewById(R.id.lsq_okButton);

        recordButton.performClick();
        assertTrue(waitUntil(() -> seconds(progress) >= 5));
        recordButton.performClick();
        // 200 ms of looper time lets the stop of the first segment be handled before the ok button
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // 5 or a few more seconds in total are below the minimum of more than 10 s
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertFalse(ok.isEnabled());
        recordButton.performClick();
        assertTrue(waitUntil(() -> seconds(progress) >= 10));
        // The text rounds up, so 10.0s can show at 10 s or less; the 300 ms pause before stopping
        // carries the total past the minimum.
        Thread.sleep(300);
        idle();
        recordButton.performClick();
        idle();
        assertTrue(ok.isEnabled());

        ok.performClick();
        IntentForResult toFinal = shadowOf(record).getNextStartedActivityForResult();
        // The segments reach the editor inside the EditParam under editparam, one entry and one
        // file per recorded stretch.
        ArrayList<VideoSegmentInfo> segments = ((EditParam) toFinal.intent.getSerializableExtra("editparam")).getSegmentInfos();
        assertEquals(2, segments.size());
        assertNotEquals(segments.get(0).getVideopath(), segments.get(1).getVideopath());
        long recorded = 0;
        for (VideoSegmentInfo segment : segments) {
            assertTrue(MediaInfo.getMediaDuration(segment.getVideopath()) > 0);
            // The kept length of each segment, summed here to compare with the merged file.
            recorded += segment.getEnd_pos() - segment.getStart_pos();
        }

        FinalEditerActivity editer = start(FinalEditerActivity.class, toFinal.intent);
        editer.findViewById(R.id.lsq_publish).performClick();
        // The editor finishes once publishing is done.
        assertTrue(waitUntil(editer::isFinishing));
        Intent edited = shadowOf(editer).getResultIntent();
        // The editor's result goes back to the record screen by hand, and that screen finishes on
        // it.
        shadowOf(record).receiveResult(toFinal.intent, shadowOf(editer).getResultCode(), edited);
        assertTrue(record.isFinishing());
        // The record screen's result, passed on to MainActivity, makes it start the player on the
        // merged file with needUpload set.
        shadowOf(main).receiveResult(toRecord, shadowOf(record).getResultCode(), shadowOf(record).getResultIntent());

        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra("needUpload", false));
        String merged = ((EditResult) edited.getSerializableExtra(EditResult.PARAM_NAME)).getVideo_path();
        assertEquals(merged, play.getStringExtra("playUrl"));
        // The merged video is exactly as long as the segments' kept parts added together.
        assertEquals(recorded, MediaInfo.getMediaDuration(merged));
    }

    @Test
    public void singleRecordGoesThroughCutAndReturnsTheSegment() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SingleRecordActivity single = start(SingleRecordActivity.class, new Intent(app, SingleRecordActivity.class));
        final TextView progress = single.findViewById(R.id.progress_text);
        View recordButton = single.findViewById(R.id.lsq_recodeButton);

        recordButton.performClick();
        // the text rounds up: 3.0s once more than 2 s are recorded
        assertTrue(waitUntil(() -> seconds(progress) >= 3));
        recordButton.performClick();
        // A second of looper time lets the stop finish and the cut screen start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        IntentForResult toCut = shadowOf(single).getNextStartedActivityForResult();
        assertEquals(VideoCutActivity.class.getName(), toCut.intent.getComponent().getClassName());
        // SingleRecordActivity asks for the cut with request code 1.
        assertEquals(1, toCut.requestCode);
        VideoCutActivity cut = start(VideoCutActivity.class, toCut.intent);
        cut.findViewById(R.id.lsq_completeButton).performClick();
        Intent cutResult = shadowOf(cut).getResultIntent();
        VideoSegmentInfo trimmed = (VideoSegmentInfo) cutResult.getSerializableExtra("video");
        // The cut result is handed back; the single-record screen then finishes with result code 1
        // and passes the segment on.
        shadowOf(single).receiveResult(toCut.intent, shadowOf(cut).getResultCode(), cutResult);

        assertTrue(single.isFinishing());
        assertEquals(1, shadowOf(single).getResultCode());
        Intent result = shadowOf(single).getResultIntent();
        // The default of 0 differs from -1, so this also proves that the index extra is set.
        assertEquals(-1, result.getIntExtra("index", 0));
        VideoSegmentInfo segment = (VideoSegmentInfo) result.getSerializableExtra("video");
        assertTrue(segment.getEnd_pos() > 2000);
        // The returned segment keeps the end point set in the cut screen.
        assertEquals(trimmed.getEnd_pos(), segment.getEnd_pos());
        assertTrue(MediaInfo.getMediaDuration(segment.getVideopath()) > 2000);
    }

    @Test
    public void removeLastSegmentAndStopAtFiveMinutes() {
        // A null Intent opens the screen with no host request.
        RecordActivity record = start(RecordActivity.class, null);
        TextView progress = record.findViewById(R.id.progress_text);
        View recordButton = record.findViewById(R.id.lsq_recodeButton);
        View remove = record.findViewById(R.id.lsq_removeButton);
        View ok = record.findViewById(R.id.lsq_okButton);
        // back while a later segment records, confirmed: all is dropped and the recording stops
        recordButton.performClick();
        // Fakes the streamer reporting 40 units, that is 4 s, recorded for the first segment.
        record.mPPStatusListener.onStateChanged(32, 40);
        recordButton.performClick();
        idle();
        // A second segment has started when back is pressed.
        recordButton.performClick();
        record.onBackPressed();
        // Confirms the dialog through the ok view from the common SDK's layout.
        ShadowDialog.getLatestDialog().findViewById(com.zalnera.commonsdk.R.id.ok).performClick();
        assertFalse(record.mIsStreamingStart);
        // 200 ms lets the stop be handled before the new segments start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // segments of 4 s and 8 s, their length given as the streamer's record time (100 ms units)
        for (int time : new int[]{40, 80}) {
            recordButton.performClick();
            record.mPPStatusListener.onStateChanged(32, time);
            recordButton.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // 4 s plus 8 s is 12 s, past the 10 s minimum, so ok is enabled.
        assertTrue(ok.isEnabled());

        // the first click only selects the last segment
        remove.performClick();
        assertTrue(ok.isEnabled());
        remove.performClick();
        // With the 8 s segment gone, the total falls back to 4 s, below the minimum.
        assertEquals("4.0s", progress.getText().toString());
        assertFalse(ok.isEnabled());
        // The remove button stays for the one segment still there.
        assertEquals(View.VISIBLE, remove.getVisibility());

        // reaching 300 s in total stops the segment and goes on to the editor by itself
        recordButton.performClick();
        // 2990 units is 299 s; with the kept 4 s that passes 300 s, and the asserts below show the
        // total held at exactly 300 s, so this segment keeps 296 s.
        record.mPPStatusListener.onStateChanged(32, 2990);
        idle();
        // The record screen starts the editor on its own, without a click on ok.
        IntentForResult toFinal = shadowOf(record).getNextStartedActivityForResult();
        assertEquals(FinalEditerActivity.class.getName(), toFinal.intent.getComponent().getClassName());
        ArrayList<VideoSegmentInfo> segments = ((EditParam) toFinal.intent.getSerializableExtra("editparam")).getSegmentInfos();
        assertEquals(2, segments.size());
        assertTrue(ok.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("300.0s", progress.getText().toString());
        // getVideoDuration sums the kept lengths: 4000 + 296000 = 300000 ms.
        assertEquals(300000, ConstInfo.getVideoDuration(segments));
    }

    @Test
    public void streamStatesRetryAfterErrorAndNothingAfterDestroy() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A CopyOnWriteArrayList lets codes() iterate while callbacks keep appending.
        final List<Object[]> states = new CopyOnWriteArrayList<>();
        PPYStreamerConfig config = new PPYStreamerConfig();
        config.setVideoResolution(VIDEO_RESOLUTION_TYPE.VIDEO_RESOLUTION_480P);
        PPYStream stream = new PPYStream();
        stream.CreateStream(app, config, new PPYLiveView(app));
        stream.setPPYStatusListener((state, info) -> states.add(new Object[]{state, info}));
        stream.OnResume();

        File file = new File(app.getCacheDir(), "stream.mp4");
        // A file path given as the publish URL makes the stream write to that file.
        stream.setPublishUrl(file.getPath());
        stream.StartStream();
        assertTrue(waitUntil(() -> codes(states).contains(32)));
        stream.StopStream();
        List<Integer> codes = codes(states);
        // The first five states come in this fixed order, and StopStream ends the list with 14.
        assertEquals(List.of(10, 11, 12, 13, 32), codes.subList(0, 5));
        assertEquals(14, (int) codes.get(codes.size() - 1));
        // The written file holds at least 100 ms of video.
        assertTrue(MediaInfo.getMediaDuration(file.getPath()) >= 100);

        // paused camera: blank frames go on; a network URL can't be reached here
        stream.OnPause();
        states.clear();
        // Port 1 on the loopback address has nothing listening, so the connection fails.
        stream.setPublishUrl("rtmp://127.0.0.1:1/x");
        stream.StartStream();
        assertTrue(waitUntil(() -> codes(states).contains(15)));
        assertEquals(List.of(11, 20, 14, 15), codes(states));
        // The state after 11 carries the connect-failure text as its info.
        assertEquals("CALLBACK_MEDIA_STREAMER_ERROR_CONNECT_FAIL", states.get(1)[1]);
        states.clear();
        // The same four states come again without another StartStream, so a retry follows the
        // failure by itself.
        assertTrue(waitUntil(() -> codes(states).contains(15)));
        assertEquals(List.of(11, 20, 14, 15), codes(states));

        // a retry is pending again: StopStream must cancel it
        states.clear();
        stream.StopStream();
        // Ten seconds of looper time plus a short real wait give any pending retry the chance to
        // fire; none may.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(300);
        idle();
        assertEquals(List.of(), codes(states));
        // Restarted so that a retry is pending again for the OnDestroy check.
        stream.StartStream();
        assertTrue(waitUntil(() -> codes(states).contains(15)));

        // and again: OnDestroy must cancel it and the blank frames
        states.clear();
        stream.OnDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(300);
        idle();
        assertEquals(List.of(), codes(states));
        // Nothing at all is left on the main looper after OnDestroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    private static List<Integer> codes(List<Object[]> states) {
        List<Integer> codes = new ArrayList<>();
        for (Object[] state : states) {
            // Only the state code is kept, in the order received.
            codes.add((Integer) state[0]);
        }
        return codes;
    }
}
