/*
 * Robolectric tests of the final editor screen. They check that publishing merges the given
 * segments into one file and returns it as the result, and that over-long input is refused with a
 * dialog. They also check that a failed merge can be retried, that the tool strip starts each tool
 * with its own request code and takes back what the tool returns, and that the player leaves no
 * work queued after the screen closes. Segments come from Clips, which writes MP4 headers into the
 * cache directory. mergedPath polls the upload progress view until the background merge ends and
 * only then reads the result. EditOptions is one shared instance, so restoreOptions puts it back
 * after each test.
 */
package com.zalnera.editeruisdk.finaledit;

import static com.zalnera.editeruisdk.finaledit.Clips.param;
import static com.zalnera.editeruisdk.finaledit.Clips.segment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.slkmedia.mediaprocesser.MediaInfo;
import android.slkmedia.mediaprocesser.Mp4Header;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editeruisdk.EditOptions;
import com.zalnera.editeruisdk.EditParam;
import com.zalnera.editeruisdk.EditResult;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.dub.DubbingActivity;
import com.zalnera.editeruisdk.activity.editer.FinalEditerActivity;
import com.zalnera.editeruisdk.activity.editer.VideoEditActivity;
import com.zalnera.editeruisdk.activity.editer.VideoVoiceActivity;
import com.zalnera.editeruisdk.activity.filter.VideoFilterActivity;
import com.zalnera.editeruisdk.activity.subtitle.SubtitleModifyActivity;
import com.zalnera.editeruisdk.activity.view.MyVideoView;
import com.zalnera.editeruisdk.utils.ConstInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FinalEditerActivityTest {

    @After
    public void restoreOptions() {
        // Filter on and effects off is the layout toolStripOpensToolsAndTheirResultsUpdateTheEdit
        // assumes: filter at position 0 and edit at 1. Without this reset,
        // editOptionsDecideTheTools would shift those positions for any test that runs after it.
        EditOptions.getInstance().setIncludeFilter(true).setIncludeEffect(false);
    }

    /**
     * Returns as soon as publish is clicked, while the merge is still running; callers wait
     * through mergedPath or Clips.waitFor before asserting on results.
     */
    private static FinalEditerActivity publish(VideoSegmentInfo... segs) {
        FinalEditerActivity activity = Clips.start(FinalEditerActivity.class, param(segs));
        activity.findViewById(R.id.lsq_publish).performClick();
        return activity;
    }

    /** Waits for the merge and the result set one second after it; returns the merged file. */
    private static String mergedPath(FinalEditerActivity activity) {
        // The upload progress group is shown on publish and hidden when the merge ends, so its
        // going GONE is the only completion signal used here; the result itself is set later,
        // which the one-second idle lets run.
        Clips.waitFor(() -> activity.findViewById(R.id.upload_progress).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The merged file's path comes from the EditResult stored under "RecordResult", and only
        // after the result code check passes.
        assertEquals(ConstInfo.VIDEO_FINAL_EDITER_RESULT, shadowOf(activity).getResultCode());
        return ((EditResult) shadowOf(activity).getResultIntent().getSerializableExtra("RecordResult")).getVideo_path();
    }

    private static String latestDialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog uses the common SDK's layout, so its title id comes from that module's R
        // rather than this one's.
        return ((TextView) dialog.findViewById(com.zalnera.commonsdk.R.id.title)).getText().toString();
    }

    @Test
    public void publishMergesSegmentsAndReturnsMergedFile() {
        // The merged length is built up here: the first clip gives 3000 ms and the second, cut to
        // 1000–4000 of its 5000 ms, gives 3000 ms, so the merge must last 6000 ms.
        VideoSegmentInfo second = segment("second", 5000, true);
        second.setStart_pos(1000);
        second.setEnd_pos(4000);
        FinalEditerActivity activity = publish(segment("first", 3000, true), second);
        ViewGroup progress = activity.findViewById(R.id.upload_progress);
        // Checked right after the click, before any waiting, so the progress group has to appear
        // at once when publish starts.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(6000, MediaInfo.getMediaDuration(mergedPath(activity)));
        // The bar is the progress group's second child, and it should end at 100 once the merge
        // finishes.
        assertEquals(100, ((ProgressBar) progress.getChildAt(1)).getProgress());
    }

    @Test
    public void publishRefusesMoreThan300Seconds() {
        // 300001 ms is a single millisecond above 300 s, so the refusal has to apply to anything
        // beyond the limit, not only to clearly longer input.
        FinalEditerActivity activity = publish(segment("over", 300001, true));
        assertEquals(activity.getString(R.string.max_upload_video_duration), latestDialogTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.msg_tip).getVisibility());
        // Two seconds of simulated time pass and the screen is still open, so a refused publish
        // does not close the editor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void mergeErrorOffersRetry() {
        // With writeFile false the segment points at a path that has no file, which makes the
        // merge fail.
        VideoSegmentInfo missing = segment("missing", 2000, false);
        FinalEditerActivity activity = publish(segment("present", 2000, true), missing);
        Clips.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.merge_shortvideo_failed), latestDialogTitle());
        // Cancel leaves publish usable; a new merge fails the same way.
        Dialog failed = ShadowDialog.getLatestDialog();
        // cannel is the common SDK's id for the dialog's cancel button, used here exactly as
        // spelled.
        failed.findViewById(com.zalnera.commonsdk.R.id.cannel).performClick();
        assertTrue(activity.findViewById(R.id.lsq_publish).isEnabled());
        activity.findViewById(R.id.lsq_publish).performClick();
        // Comparing against the earlier dialog object shows that a new failure dialog appeared for
        // the second attempt and that the old one was not simply still showing.
        Clips.waitFor(() -> ShadowDialog.getLatestDialog() != failed);

        // The missing file is written only now, so pressing ok on the retry dialog merges
        // successfully: 2000 + 2000 gives 4000 ms.
        Mp4Header.write(missing.getVideopath(), 2000, 640, 640);
        ShadowDialog.getLatestDialog().findViewById(com.zalnera.commonsdk.R.id.ok).performClick();
        assertEquals(4000, MediaInfo.getMediaDuration(mergedPath(activity)));
    }

    private static View tool(Activity activity, int position) {
        // The strip is the first child of video_editer, and position indexes its tool items in the
        // order they are shown.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.video_editer)).getChildAt(0)).getChildAt(position);
    }

    /** Taps a tool in the strip; checks and returns what it started. */
    private static IntentForResult tap(Activity activity, int position, Class<?> cls, int request) {
        tool(activity, position).performClick();
        // Only the next started-for-result intent is taken, so each tap has to start exactly one
        // screen for the class and request code checks to line up.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        assertEquals(request, started.requestCode);
        return started;
    }

    /** The EditParam the strip hands to the next tool. */
    private static EditParam current(Activity activity) {
        // Tapping the voice tool, at position 3 with request code 3, is used as a probe: the
        // intent it starts carries the editor's current EditParam. Each call starts one more
        // screen.
        return (EditParam) tap(activity, 3, VideoVoiceActivity.class, 3).intent.getSerializableExtra("editparam");
    }

    @Test
    public void toolStripOpensToolsAndTheirResultsUpdateTheEdit() {
        FinalEditerActivity activity = Clips.start(FinalEditerActivity.class, param(segment("clip", 3000, true)));
        // Request codes used by the strip: filter 5, edit 10, subtitle 4, voice 3, dubbing 6.
        IntentForResult filter = tap(activity, 0, VideoFilterActivity.class, 5);
        tap(activity, 1, VideoEditActivity.class, 10);
        tap(activity, 2, SubtitleModifyActivity.class, 4);
        IntentForResult voice = tap(activity, 3, VideoVoiceActivity.class, 3);
        tap(activity, 4, DubbingActivity.class, 6);

        // Result code 2, from any tool, replaces the whole EditParam; the filter screen's
        // segments are taken with RESULT_OK.
        EditParam edited = param(segment("clip", 3000, true));
        edited.setAudioVolume(30);
        shadowOf(activity).receiveResult(voice.intent, Activity.RESULT_OK, new Intent().putExtra("editparam", edited));
        // The voice result sent with RESULT_OK and volume 30 still reads back as 50. So with that
        // code the returned param is not taken over, and only code 2 replaces it.
        assertEquals(50, current(activity).getAudioVolume());
        shadowOf(activity).receiveResult(voice.intent, 2, new Intent().putExtra("editparam", edited));
        EditParam filtered = param(segment("clip", 3000, true));
        filtered.getSegmentInfos().get(0).setFilterEffect(4);
        // The filter screen's RESULT_OK brings its segments in, so clip 0 gets filter 4. The
        // volume of 30 set by the code-2 result stays, so only the segments are replaced.
        shadowOf(activity).receiveResult(filter.intent, Activity.RESULT_OK, new Intent().putExtra("editparam", filtered));
        assertEquals(30, current(activity).getAudioVolume());
        assertEquals(4, current(activity).getSegmentInfos().get(0).getFilterEffect());
    }

    @Test
    public void playerKeepsTheCallersSegmentsAndStopsWhenTheScreenCloses() {
        EditParam param = param(segment("clip", 3000, true));
        ActivityController<FinalEditerActivity> screen = Robolectric.buildActivity(FinalEditerActivity.class,
                new Intent().putExtra("editparam", param)).setup();
        MyVideoView video = screen.get().findViewById(R.id.video_view);
        // Preparing the view again with the caller's own list must leave that list at one segment,
        // and the duration at that one clip's 3000 ms.
        video.prepare(param.getSegmentInfos()); // prepared again with the list it plays
        assertEquals(1, param.getSegmentInfos().size());
        assertEquals(3000, video.getDuration());
        // The screen runs through pause, stop and destroy in lifecycle order before the looper is
        // checked for work left behind.
        screen.pause().stop().destroy();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(Duration.ofSeconds(2));
        // A next scheduled time of zero means nothing is left queued on the main looper, so no
        // progress ticks remain after destroy.
        assertEquals(Duration.ZERO, main.getNextScheduledTaskTime()); // no progress updates left
    }

    @Test
    public void editOptionsDecideTheTools() {
        // With the filter left out and effects included, edit moves to position 0 and effects take
        // position 1.
        EditOptions.getInstance().setIncludeFilter(false).setIncludeEffect(true);
        FinalEditerActivity activity = Clips.start(FinalEditerActivity.class, param(segment("clip", 3000, true)));
        tap(activity, 0, VideoEditActivity.class, 10);
        tool(activity, 1).performClick(); // effects: no screen yet
        // The effects tool starts no screen; it shows only the toast checked on the next line.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("敬请期待", ShadowToast.getTextOfLatestToast());
    }
}
