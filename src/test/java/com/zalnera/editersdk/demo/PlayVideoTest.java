package com.zalnera.editersdk.demo;

import static com.zalnera.editersdk.demo.CloudStandIn.video;
import static com.zalnera.editersdk.demo.CloudStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalnera.editersdk.demo.control.PPYRestApi;
import com.zalnera.editersdk.demo.main.PlayVideoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayVideoTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private File mDir;
    private HttpServer mServer;
    /**
     * Set to null by a test that closes the player itself, so tearDown does not destroy it twice.
     */
    private ActivityController<PlayVideoActivity> mController;
    private PlayVideoActivity mActivity;
    private SeekBar mSeekBar;
    private View mPlayButton;

    @Before
    public void setUp() throws Exception {
        mDir = mTemp.newFolder("cloud");
        mServer = CloudStandIn.start(mDir);
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        mServer.stop(0);
    }

    /** Opens the player as a tapped list item does, on the server's URL of clip. */
    private void open(long durationMs) {
        video(mDir, "clip", durationMs, System.currentTimeMillis());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class);
        intent.putExtra("playUrl", PPYRestApi.PPYUN_HOST + "files/clip.mp4");
        mController = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
        mActivity = mController.get();
        mSeekBar = mActivity.findViewById(R.id.id_seek_bar);
        mPlayButton = mActivity.findViewById(R.id.button_play);
    }

    private void advance(long ms) {
        // idleFor moves the looper clock forward by ms and runs what falls due; this is how
        // playback time passes in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A touch on the seek bar at fraction of its track, with the given action. */
    private void touch(int action, float fraction) {
        // x lies on the track inside the padding: with a width of 500 and 20 of padding on each
        // side, 0.5 gives 20 + 0.5 × 460 = 250.
        float x = mSeekBar.getPaddingLeft() + fraction * (mSeekBar.getWidth() - mSeekBar.getPaddingLeft() - mSeekBar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // The touch is centred vertically, and its down time equals its event time.
        mSeekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, mSeekBar.getHeight() / 2f, 0));
    }

    /** Closing the player leaves nothing polling on the main looper. */
    @Test
    public void closeEndsPolling() {
        open(2000);
        advance(1000);
        mController.pause().stop().destroy();
        mController = null;
        advance(1000);
        // A zero next-task time means nothing is left queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** After the end, a drag to the middle moves there and does not restart the stream. */
    @Test
    public void dragAfterEndSeeksWithoutRestart() throws Exception {
        open(2000);
        mPlayButton.performClick();
        // The play button goes away once playback has begun.
        waitUntil(() -> mPlayButton.getVisibility() == View.GONE);
        advance(2000);
        // 2000 ms of clock reaches the end of the 2000 ms clip, and the play button comes back.
        waitUntil(() -> mPlayButton.getVisibility() == View.VISIBLE);

        touch(MotionEvent.ACTION_DOWN, 0.2f);
        touch(MotionEvent.ACTION_MOVE, 0.5f);
        // The thumb is dragged from a fifth of the track to half of it and released there.
        touch(MotionEvent.ACTION_UP, 0.5f);
        Thread.sleep(300);
        advance(600);
        assertEquals(View.VISIBLE, mPlayButton.getVisibility());
        // Half of the 2000 ms clip is 1000 ms, checked within 50 ms either side; the play button
        // still showing means the stream was not started again.
        assertTrue("position " + mSeekBar.getProgress(), mSeekBar.getProgress() >= 950 && mSeekBar.getProgress() <= 1050);
    }

    @Test
    public void playsUrlFromServer() throws Exception {
        open(95000);
        TextView duration = mActivity.findViewById(R.id.textview_video_duration);
        mPlayButton.performClick();
        waitUntil(() -> mPlayButton.getVisibility() == View.GONE);
        // 95000 ms is 95 s, shown as 01:35.
        assertEquals("01:35", duration.getText().toString());
        assertEquals(95000, mSeekBar.getMax());

        advance(3000);
        // 3000 ms of clock moves the position to about 3000, within 10%.
        assertTrue("position " + mSeekBar.getProgress(), mSeekBar.getProgress() >= 2700 && mSeekBar.getProgress() <= 3300);
    }

    /**
     * A tap pauses and the next resumes; at the end the play button returns and a tap plays again
     * from the start. (Robolectric moves the clock by a frame now and then, so positions are ranges.)
     */
    @Test
    public void tapPausesResumesAndReplaysAfterEnd() throws Exception {
        open(2000);
        mPlayButton.performClick();
        waitUntil(() -> mPlayButton.getVisibility() == View.GONE);
        advance(800);

        mPlayButton.performClick();
        assertEquals(View.VISIBLE, mPlayButton.getVisibility());
        advance(400);
        int paused = mSeekBar.getProgress();
        // The pause came after about 800 ms, so the position is at least 700 and short of 1000;
        // the next 600 ms must leave it where it is.
        assertTrue("position " + paused, paused >= 700 && paused < 1000);
        advance(600);
        assertEquals(paused, mSeekBar.getProgress());

        mPlayButton.performClick();
        assertEquals(View.GONE, mPlayButton.getVisibility());
        // Playback resumes from the paused point, and 1600 ms more passes the 2000 ms end, where
        // the seek bar rests on its max.
        advance(1600);
        waitUntil(() -> mPlayButton.getVisibility() == View.VISIBLE);
        assertEquals(2000, mSeekBar.getProgress());

        mPlayButton.performClick();
        waitUntil(() -> mPlayButton.getVisibility() == View.GONE);
        // A tap after the end starts again from 0, so the position is below 200 at first and
        // between 200 and 600 after 400 ms.
        assertTrue("position " + mSeekBar.getProgress(), mSeekBar.getProgress() < 200);
        advance(400);
        assertTrue("position " + mSeekBar.getProgress(), mSeekBar.getProgress() > 200 && mSeekBar.getProgress() <= 600);
    }
}
