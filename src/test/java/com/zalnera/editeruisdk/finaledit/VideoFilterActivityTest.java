/*
 * Tests of the filter screen, opened through Clips.start on two 2000 ms clips whose filters start
 * at 0 and 1. tapFilter sends a down and an up touch at the centre of one filter item, and confirm
 * clicks confirm, checks for RESULT_OK and collects each returned segment's filter in clip order.
 * Confirm should return the filters as applied to the selected clip or to every clip. Close should
 * cancel and give back the filters the clips had on entry, even though the screen edits the
 * caller's own segments.
 */
package com.zalnera.editeruisdk.finaledit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editeruisdk.EditParam;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.filter.VideoFilterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoFilterActivityTest {

    /**
     * Kept so a test can look at the caller's segments directly after the screen has changed them,
     * without going through a result.
     */
    private EditParam mParam;

    /** Opens the screen on two clips, the second one with filter 1. */
    private VideoFilterActivity start() {
        VideoSegmentInfo second = Clips.segment("second", 2000, true);
        second.setFilterEffect(1);
        mParam = Clips.param(Clips.segment("first", 2000, true), second);
        VideoFilterActivity activity = Clips.start(VideoFilterActivity.class, mParam);
        // Idling runs the posted work, so the filter items are laid out and have positions before
        // any tap reads getLeft and getWidth.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void tapFilter(Activity activity, int position) {
        View item = ((ViewGroup) activity.findViewById(R.id.filters)).getChildAt(position);
        // Hits the middle of the chosen item horizontally; y is fixed at 10, which assumes the row
        // is taller than that.
        float x = item.getLeft() + item.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share one down time, so the view sees them as a single tap.
            activity.findViewById(R.id.filters).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
        }
    }

    private static List<Integer> confirm(Activity activity) {
        activity.findViewById(R.id.confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Integer> filters = new ArrayList<>();
        EditParam param = (EditParam) shadowOf(activity).getResultIntent().getSerializableExtra("editparam");
        for (VideoSegmentInfo seg : param.getSegmentInfos()) {
            filters.add(seg.getFilterEffect());
        }
        return filters;
    }

    @Test
    public void tappedFilterGoesToSelectedClip() {
        VideoFilterActivity activity = start();
        // On entry the first clip is selected, so filter 2 goes to clip 0. Selecting clip 1 and
        // tapping filter 3 then replaces its starting filter 1, which gives the result [2, 3].
        tapFilter(activity, 2);
        GridView clips = activity.findViewById(R.id.videos);
        clips.performItemClick(clips.getChildAt(1), 1, 0);
        tapFilter(activity, 3);
        assertEquals(Arrays.asList(2, 3), confirm(activity));
    }

    @Test
    public void applyAllAndCloseRestores() {
        VideoFilterActivity activity = start();
        activity.findViewById(R.id.apply_all).performClick();
        tapFilter(activity, 5);
        // With apply all on, one tap of filter 5 sets both clips to 5.
        assertEquals(Arrays.asList(5, 5), confirm(activity));

        // Close gives the clips (the screen edits the ones it was given) their own filters back.
        activity = start();
        activity.findViewById(R.id.apply_all).performClick();
        tapFilter(activity, 4);
        // Before any confirm, the caller's second segment already shows 4, so the screen writes
        // into the segments it was given.
        assertEquals(4, mParam.getSegmentInfos().get(1).getFilterEffect());
        activity.findViewById(R.id.close).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
        // After close, the clips are back at their entry filters 0 and 1, with no result intent
        // and RESULT_CANCELED.
        assertEquals(Arrays.asList(0, 1), Arrays.asList(mParam.getSegmentInfos().get(0).getFilterEffect(),
                mParam.getSegmentInfos().get(1).getFilterEffect()));
    }
}
