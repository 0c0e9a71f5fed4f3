package com.zalnera.editersdk.demo;

import static com.zalnera.editersdk.demo.CloudStandIn.video;
import static com.zalnera.editersdk.demo.CloudStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;
import com.zalnera.editersdk.demo.control.PPYRestApi;
import com.zalnera.editersdk.demo.main.MainActivity;
import com.zalnera.editersdk.demo.main.PlayVideoActivity;
import com.zalnera.editersdk.demo.main.VideoListActivity;
import com.zalnera.editersdk.demo.model.VideoItemInfo;
import com.zalnera.editersdk.demo.view.library.PullToRefreshGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    /**
     * A fixed base time in ms from which the test videos' modification dates are set.
     */
    private static final long T0 = 1700000000000L;
    private static final long MINUTE = 60000;

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private File mDir;
    private HttpServer mServer;
    private VideoListActivity mActivity;
    private PullToRefreshGridView mPull;
    private GridView mGrid;

    @Before
    public void setUp() throws Exception {
        mDir = mTemp.newFolder("cloud");
        mServer = CloudStandIn.start(mDir);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /** v00 (oldest) .. v(count-1) (newest), one minute apart. */
    private void videos(int count) {
        for (int i = 0; i < count; i++) {
            // The id is the file name without .mp4, padded to two digits; the dates make v00 the
            // oldest and the highest index the newest.
            video(mDir, String.format("v%02d", i), 5000, T0 + i * MINUTE);
        }
    }

    /** Opens the list from the Intent MainActivity's "Videos" button sends; page 1 loads. */
    private void open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_videos).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        mActivity = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        mPull = mActivity.findViewById(R.id.pull_refresh_grid);
        // The grid is found among the pull view's children by its type, not by an id.
        for (int i = 0; i < mPull.getChildCount(); i++) {
            if (mPull.getChildAt(i) instanceof GridView) {
                mGrid = (GridView) mPull.getChildAt(i);
            }
        }
    }

    private String idAt(int position) {
        return ((VideoItemInfo) mGrid.getAdapter().getItem(position)).getChannelwebid();
    }

    private boolean emptyTipShown() {
        return shown(mActivity.getWindow().getDecorView(), mActivity.getString(R.string.empty_shortvideo_tip));
    }

    /** True while a view showing text is visible under root. */
    private static boolean shown(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private void layout() {
        // 100 ms of looper clock lets pending layout and posted work run before touch coordinates
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A finger drag on the pull view from fromY to toY, then the wait for the request it sends. */
    private void pull(float fromY, float toY, String refreshingLabel) throws Exception {
        layout();
        long t = SystemClock.uptimeMillis();
        float x = mPull.getWidth() / 2f;
        // Four points: a pull from 300 to 100 gives 300, 280, 100 and 100, that is a small first
        // step, then the full distance, then the release at the same spot.
        float[] ys = {fromY, fromY + (toY - fromY) / 10, toY, toY};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            // Events are 20 ms apart, and all share the down time t.
            MotionEvent event = MotionEvent.obtain(t, t + i * 20, actions[i], x, ys[i], 0);
            mPull.dispatchTouchEvent(event);
            event.recycle();
        }
        // The label must show right after the release, which proves the drag sent a request; the
        // wait then lasts until the reply has been handled.
        assertTrue(shown(mPull, refreshingLabel));
        waitUntil(() -> !shown(mPull, refreshingLabel));
        layout();
    }

    private void pullUp() throws Exception {
        // Scrolling to the last item puts the grid at its end, where an upward drag loads more.
        mGrid.setSelection(mGrid.getCount() - 1);
        pull(300, 100, "正在加载...");
    }

    private void pullDown() throws Exception {
        // At the top, a downward drag reloads page 1.
        mGrid.setSelection(0);
        pull(100, 300, "正在刷新...");
    }

    @Test
    public void listsPagesRefreshesAndOpensPlayerOnTap() throws Exception {
        videos(12);
        open();
        waitUntil(() -> mGrid.getCount() == 10);
        // Newest first: 12 videos fill page 1 with v11 down to v02.
        assertEquals("v11", idAt(0));
        assertEquals("v02", idAt(9));
        assertFalse(emptyTipShown());

        pullUp();
        // Page 2 holds the two videos left, v01 and v00, appended after the first ten.
        assertEquals(12, mGrid.getCount());
        assertEquals("v00", idAt(11));

        video(mDir, "v12", 5000, T0 + 12 * MINUTE);
        pullDown();
        // A reload replaces the list with page 1, now v12 down to v03, rather than adding to it.
        assertEquals(10, mGrid.getCount());
        assertEquals("v12", idAt(0));

        layout();
        mGrid.getChildAt(0).performClick();
        waitUntil(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent play = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        // A tapped item opens the player on the server's URL for that video's file.
        assertEquals(PPYRestApi.PPYUN_HOST + "files/v12.mp4", play.getStringExtra("playUrl"));
    }

    @Test
    public void emptyServerShowsEmptyTip() throws Exception {
        open();
        waitUntil(this::emptyTipShown);
        assertEquals(0, mGrid.getCount());
    }

    /** An empty page is not appended and the next pull up asks for that same page again. */
    @Test
    public void pullUpPastTheEndAsksTheSamePageAgain() throws Exception {
        videos(12);
        open();
        waitUntil(() -> mGrid.getCount() == 10);
        pullUp();
        // Page 2 already delivered the last two videos; this pull asks for page 3, which is empty
        // and adds nothing.
        pullUp();
        assertEquals(12, mGrid.getCount());
        // 9 older videos make page 3 hold one: the oldest
        for (int i = 1; i <= 9; i++) {
            video(mDir, "old" + i, 5000, T0 - i * MINUTE);
        }
        // Had the empty page moved the page count on, this pull would ask for page 4 and find
        // nothing.
        pullUp();
        assertEquals(13, mGrid.getCount());
        assertEquals("old9", idAt(12));
        assertFalse(emptyTipShown());
    }
}
