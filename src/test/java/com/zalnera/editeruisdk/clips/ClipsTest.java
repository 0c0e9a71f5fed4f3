/*
 * Exercises the clip screens: picking scanned videos in VideoAddActivity, trimming in
 * VideoCutActivity, and splitting, speed and drag or delete in VideoEditActivity. Each test opens
 * one screen with open(), plays a caller by taking the started intent with started() or follow()
 * and sending results back with receiveResult or feedBack, then reads the outcome through
 * describe(). Clip files are written by clips(), whose order in mPaths is the file index that
 * describe() prints. mController always holds the last screen opened, which tearDown destroys.
 */
package com.zalnera.editeruisdk.clips;

import static com.zalnera.editeruisdk.clips.Clips.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zalnera.editersdk.VideoSegmentInfo;
import com.zalnera.editeruisdk.EditParam;
import com.zalnera.editeruisdk.R;
import com.zalnera.editeruisdk.activity.editer.*;
import com.zalnera.editeruisdk.activity.view.draggridview.DragGridViewAdapter;
import com.zalnera.editeruisdk.utils.ConstInfo;
import com.zalnera.editeruisdk.utils.VideoScanLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Adding local videos, trimming and clip edit; each screen gets the intent its caller sends. */
@RunWith(RobolectricTestRunner.class)
public class ClipsTest {
    /**
     * Cache directory where clips() writes every test MP4.
     */
    private final File mDir = RuntimeEnvironment.getApplication().getCacheDir();
    /**
     * Content provider registered under the "media" authority; tests fill its rows to set what the
     * scan finds.
     */
    private final MediaStoreProvider mStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    /**
     * Paths in creation order; describe() prints a clip's file as its index here, and -1 for paths
     * not listed, such as the "add" tile.
     */
    private final List<String> mPaths = new ArrayList<>();
    private ActivityController<? extends Activity> mController;
    private Activity mActivity;
    private ShadowActivity mShadow;

    @After
    public void tearDown() {
        // Only the last opened screen is torn down, so every test must call open() at least once.
        mController.pause().stop().destroy(); // a VideoAddActivity must stop the scan loader
    }

    /**
     * Files are named by mPaths.size(), so names keep counting across calls in one test:
     * clips(60000) then clips(320000) give 0.mp4 and 1.mp4.
     */
    private ArrayList<VideoSegmentInfo> clips(int... lengths) {
        ArrayList<VideoSegmentInfo> clips = new ArrayList<>();
        for (int ms : lengths) {
            clips.add(mp4(mDir, mPaths.size() + ".mp4", ms));
            mPaths.add(clips.get(clips.size() - 1).getVideopath());
        }
        return clips;
    }

    private void open(Class<? extends Activity> screen, Intent intent) {
        // setClass points the intent at the screen, and setup() drives it through creation to a
        // resumed, visible state.
        mController = buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup();
        mActivity = mController.get();
        mShadow = shadowOf(mActivity);
        // Lets work the screen posted during startup run before the test touches it.
        idle(300);
    }

    private void openEditor(ArrayList<VideoSegmentInfo> clips) {
        // The editor gets the clips inside an EditParam, with isAllCheck false.
        open(VideoEditActivity.class, new Intent().putExtra("editparam", new EditParam(clips)).putExtra("isAllCheck", false));
    }

    private <T extends View> T view(int id) {
        return mActivity.findViewById(id);
    }

    private void click(int id) {
        click(mActivity, id);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Each click is followed by 300 ms of looper time, so handlers and started screens settle
        // before asserts.
        idle(300);
    }

    private static void answer(int button) {
        // Presses a button in the most recent dialog without idling, so the next assert sees the
        // immediate effect.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private String grid() {
        // Reads the editor grid's adapter data, which includes the "add" tile while a slot is
        // free.
        return describe(((DragGridViewAdapter) ((GridView) view(R.id.video_gridview)).getAdapter()).getData(), mPaths);
    }

    /** Taps a cell or its delete icon; or long-presses it and drags it onto cell "to". */
    private void touchCell(int position, boolean delete, int to) {
        // Touches land 2 px inside the delete icon's top-left corner, or at the cell centre.
        GridView grid = view(R.id.video_gridview);
        View cell = grid.getChildAt(position);
        View icon = cell.findViewById(R.id.video_delete);
        float x = cell.getLeft() + (delete ? icon.getLeft() + 2 : cell.getWidth() / 2f);
        float y = cell.getTop() + (delete ? icon.getTop() + 2 : cell.getHeight() / 2f);
        touch(grid, MotionEvent.ACTION_DOWN, x, y);
        // When to equals position the gesture is a plain tap; otherwise it is held past the
        // long-press timeout to start a drag.
        if (to != position) {
            idle(ViewConfiguration.getLongPressTimeout() + 100);
            // Only x moves, by the gap between the two cells' left edges, so the target cell must
            // share the start cell's row.
            x += grid.getChildAt(to).getLeft() - cell.getLeft();
            touch(grid, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(grid, MotionEvent.ACTION_UP, x, y);
        idle(300);
    }

    /** The intent mActivity started for screen, as that screen gets it. */
    private Intent started(Class<? extends Activity> screen, int requestCode) {
        // Pops the next activity started for a result and checks its class and request code.
        ShadowActivity.IntentForResult next = mShadow.getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        // The intent is parcelled, so extras read from it are copies, and changing them does not
        // touch the starter's objects.
        return parcel(next.intent);
    }

    private <T extends Activity> T follow(Class<T> screen, int requestCode) {
        // Builds the target screen from the intent as the caller sent it.
        T activity = buildActivity(screen, started(screen, requestCode)).setup().get();
        idle(300);
        return activity;
    }

    /** Hands a finished screen's result back to mActivity. */
    private void feedBack(Activity screen) {
        // The screen must have finished itself before its result is handed back.
        assertTrue(screen.isFinishing());
        // The result data is parcelled as well, as a real return would deliver it.
        mShadow.receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), parcel(shadowOf(screen).getResultIntent()));
        idle(300);
    }

    private List<VideoSegmentInfo> complete() {
        click(R.id.lsq_completeButton);
        // The editor's complete button returns result code 10 with the edited EditParam.
        assertEquals(10, mShadow.getResultCode());
        return ((EditParam) mShadow.getResultIntent().getSerializableExtra("editparam")).getSegmentInfos();
    }

    private GridView scan() {
        return view(R.id.videolist_gridview);
    }

    @Test
    public void addScannedVideosByTrimUpToFourAndComplete() throws Exception {
        // Files 0 to 3 sit in the cache directory; file 4 is under Movies/sub and is not in the
        // store.
        clips(10000, 10000, 10000, 10000);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        mPaths.add(mp4(new File(movies, "sub"), "4.mp4", 10000).getVideopath());
        // A file named .mp4 whose bytes are not a video.
        Files.write(new File(mDir, "junk.mp4").toPath(), "no video".getBytes());
        // Store rows, oldest first; a duplicate, a missing file and an unreadable one are left out.
        mStore.rows.addAll(List.of(mPaths.get(3), mPaths.get(2), mPaths.get(3), mDir + "/gone.mp4", mDir + "/junk.mp4", mPaths.get(1), mPaths.get(0)));
        // An empty EditParam, so nothing starts out selected.
        open(VideoAddActivity.class, new Intent().putExtra("editparam", new EditParam())); // as RecordActivity does
        // The five children are files 0, 1, 2 and 3, then 4; child i holding file i is what lets
        // each start of 1000 * i show up under index i below.
        waitFor(() -> scan().getAdapter().getCount() == 5); // newest row first, then files under Movies
        TextView tip = view(R.id.msg_tip);
        // Completing with no selection only sets the empty-selection tip.
        click(R.id.completeButton);
        assertEquals(mActivity.getString(R.string.empty_select_tip), tip.getText().toString());
        // Each tap opens the trim screen with index -1; the test stands in for it and returns code
        // 1 with start set to 1000 * i.
        for (int i = 0; i < 4; i++) {
            scan().getChildAt(i).performClick();
            Intent cut = started(VideoCutActivity.class, 1);
            assertEquals(-1, cut.getIntExtra("index", 0));
            VideoSegmentInfo trimmed = (VideoSegmentInfo) cut.getSerializableExtra("video");
            trimmed.setStart_pos(1000 * i);
            mShadow.receiveResult(cut, 1, new Intent().putExtra("video", trimmed).putExtra("index", -1));
            idle(100);
        }
        // A fifth pick is refused with the four-clip limit tip, and no trim screen is started.
        scan().getChildAt(4).performClick();
        assertEquals(mActivity.getString(R.string.max_select_tip, 4), tip.getText().toString());
        assertNull(mShadow.getNextStartedActivityForResult());
        click(R.id.completeButton);
        // Completing starts the final editor with the picked clips in tap order.
        EditParam param = (EditParam) started(FinalEditerActivity.class, ConstInfo.VIDEO_FINAL_EDITER_RESULT).getSerializableExtra("editparam");
        assertEquals("0:0-10000 1:1000-10000 2:2000-10000 3:3000-10000", describe(param.getSegmentInfos(), mPaths));
    }

    @Test
    public void aSecondAddScreenStillRescansOnMediaChange() throws Exception {
        // Counts VIDEO_SCANER_COMPLETE broadcasts from both add screens.
        int[] scans = new int[1];
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { scans[0]++; }
        }, new IntentFilter(VideoScanLoader.VIDEO_SCANER_COMPLETE));
        open(VideoAddActivity.class, new Intent().putExtra("editparam", new EditParam()));
        ActivityController<? extends Activity> first = mController;
        open(VideoAddActivity.class, new Intent().putExtra("editparam", new EditParam())); // before the first is gone
        // Each of the two add screens scans once on opening.
        waitFor(() -> scans[0] == 2);
        clips(10000);
        mStore.rows.addAll(mPaths);
        // A media scanner broadcast after the store gains one row must make the current screen
        // scan again and list that one video.
        mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(mDir)));
        waitFor(() -> scan().getAdapter().getCount() == 1);
        // tearDown only destroys the second screen, so the first is destroyed here.
        first.pause().stop().destroy();
    }

    @Test
    public void trimHandlesSetTheRange() {
        // A 60 s clip sent with index 2, which must come back unchanged in the result.
        open(VideoCutActivity.class, new Intent().putExtra("video", clips(60000).get(0)).putExtra("index", 2));
        // y = 170 keeps the touch below the 160 px time text; the left mark moves to 0.1, that is
        // 6000 ms.
        slide(view(R.id.seekbar), R.drawable.seekbar_bg, 0, 0.1, 170); // under the 160 px time text
        // The left mark moves on to 0.25, 15000 ms, and the right mark back from 1 to 0.5, 30000
        // ms.
        slide(view(R.id.seekbar), R.drawable.seekbar_bg, 0.1, 0.25, 170); // taken again where it was left
        slide(view(R.id.seekbar), R.drawable.seekbar_bg, 1, 0.5, 170);
        click(R.id.lsq_completeButton);
        // Trim completion returns code 1 with the trimmed clip and its index.
        assertEquals(1, mShadow.getResultCode());
        assertEquals(2, mShadow.getResultIntent().getIntExtra("index", -1));
        VideoSegmentInfo trimmed = (VideoSegmentInfo) mShadow.getResultIntent().getSerializableExtra("video");
        assertEquals("0:15000-30000", describe(List.of(trimmed), mPaths));
        // A clip over 5 minutes opens, and completes, as its first 5.
        open(VideoCutActivity.class, new Intent().putExtra("video", clips(320000).get(0)));
        click(R.id.lsq_completeButton);
        // File 1, 320 s long, is cut to 0-300000 without any drag.
        assertEquals("1:0-300000", describe(List.of((VideoSegmentInfo) mShadow.getResultIntent().getSerializableExtra("video")), mPaths));
        open(VideoCutActivity.class, new Intent().putExtra("video", clips(60000).get(0)));
        click(R.id.lsq_closeButton);
        assertTrue(mActivity.isFinishing());
        // Closing returns RESULT_FIRST_USER without data.
        assertEquals(Activity.RESULT_FIRST_USER, mShadow.getResultCode());
        assertNull(mShadow.getResultIntent());
    }

    @Test
    public void cutAndCopyTheSelectedClip() {
        // Clip 0 starts out selected, so cut sends index 0.
        openEditor(clips(10000, 20000, 30000));
        click(R.id.frame_cut_container);
        Intent cut = started(VideoCutActivity.class, 1);
        assertEquals(0, cut.getIntExtra("index", -1));
        VideoSegmentInfo trimmed = (VideoSegmentInfo) cut.getSerializableExtra("video");
        trimmed.setStart_pos(2000);
        trimmed.setEnd_pos(8000);
        mShadow.receiveResult(cut, 1, new Intent().putExtra("video", trimmed).putExtra("index", 0));
        // Copying the 2000-8000 clip makes a fourth clip, placed right after it.
        click(R.id.frame_copy_container);
        // With four clips, both copy and split are refused with the same limit toast.
        for (int full : new int[] {R.id.frame_copy_container, R.id.frame_split_container}) {
            ShadowToast.reset();
            click(full);
            assertEquals("最大视频个数为4,请先删减视频", getTextOfLatestToast());
        }
        List<VideoSegmentInfo> clips = complete();
        assertEquals("0:2000-8000 0:2000-8000 1:0-20000 2:0-30000", describe(clips, mPaths));
    }

    /** Splits clip 1 (20 s), whose frames at 0, 5, 5.4, 10 and 20 s can be read. */
    private Activity openSplit() throws InterruptedException {
        // Frames are keyed in microseconds, hence ms * 1000.
        for (long ms : new long[] {0, 5000, 5400, 10000, 20000}) {
            ShadowMediaMetadataRetriever.addFrame(mPaths.get(1), ms * 1000, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }
        // Tapping cell 1 selects the 20 s clip before split is pressed.
        touchCell(1, false, 1);
        click(R.id.frame_split_container);
        // The split screen is started with request code 8.
        Activity split = follow(VideoSplitActivity.class, 8);
        // The play area's background becomes a BitmapDrawable once a frame has been read.
        waitFor(() -> split.findViewById(R.id.button_play_container).getBackground() instanceof BitmapDrawable);
        return split;
    }

    /** Drags the split mark, then waits for the frame at the new split. */
    private static void moveSplit(Activity split, double from, double to) throws InterruptedException {
        // Touches run 2 px above the bottom of the bar, where the split mark sits.
        View bar = split.findViewById(R.id.seekbar);
        View frame = split.findViewById(R.id.button_play_container);
        Drawable shown = frame.getBackground();
        slide(bar, R.drawable.seek_splite_bg, from, to, bar.getHeight() - 2);
        // Waits for a different background object, meaning the frame at the new split has loaded.
        waitFor(() -> frame.getBackground() != shown);
    }

    @Test
    public void splitReplacesTheClipByItsTwoParts() throws Exception {
        openEditor(clips(10000, 20000));
        Activity split = openSplit();
        // Back from the background, the frame shown is still drawable.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(split);
        assertFalse(((BitmapDrawable) split.findViewById(R.id.button_play_container).getBackground()).getBitmap().isRecycled());
        // 0.27 of 20000 ms is 5400 ms; the resulting parts are 0-5000 and 5000-20000.
        moveSplit(split, 0.5, 0.27); // 5.4 s: both parts meet at 5 s
        click(split, R.id.lsq_completeButton);
        feedBack(split);
        assertEquals("0:0-10000 1:0-5000 1:5000-20000", describe(complete(), mPaths));
    }

    @Test
    public void splitNeedsFourSecondsAndASecondOnEachSide() throws Exception {
        openEditor(clips(3000, 20000));
        // The selected clip is the 3000 ms one, so split shows a toast and opens nothing.
        click(R.id.frame_split_container);
        assertEquals("视频最短分割时间应大于3秒,请重新选择视频", getTextOfLatestToast());
        Activity split = openSplit();
        // A split moved to the very end, then to the very start, is rejected on complete each
        // time.
        for (double[] move : new double[][] {{0.5, 1}, {1, 0}}) {
            ShadowToast.reset();
            moveSplit(split, move[0], move[1]);
            click(split, R.id.lsq_completeButton);
            assertEquals("请选择合适的分割时间", getTextOfLatestToast());
        }
        click(split, R.id.lsq_closeButton);
        // Closing the split screen returns code 8 without data.
        assertEquals(8, shadowOf(split).getResultCode());
        assertNull(shadowOf(split).getResultIntent());
    }

    /** A tap on the speed bar that lets go at this progress. */
    private static SeekBar pickSpeed(Activity speed, int progress) {
        SeekBar bar = speed.findViewById(R.id.id_split_bar);
        // Maps progress to x inside the bar's padding: with 100 px of inner width, progress 70 is
        // paddingLeft + 70.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / 100f;
        touch(bar, MotionEvent.ACTION_DOWN, x, 5);
        touch(bar, MotionEvent.ACTION_UP, x, 5);
        return bar;
    }

    @Test
    public void speedAppliesToAllClipsOrToTheSelectedOne() {
        openEditor(clips(10000, 20000));
        for (int i = 0; i < 2; i++) {
            // Selects clip i before opening the speed screen.
            touchCell(i, false, i);
            click(R.id.frame_speed_container);
            Activity speed = follow(VideoSpeedActivity.class, 9);
            // Clip 1 reads 25 because the first pass applied 0.5x to all clips.
            assertEquals(i == 0 ? 50 : 25, ((SeekBar) speed.findViewById(R.id.id_split_bar)).getProgress());
            click(speed, R.id.id_check_all_text);  // all clips, then this clip only again
            // 20 snaps to 25 (0.5x) and 70 snaps to 75 (2x), following the step table in the next
            // test.
            pickSpeed(speed, i == 0 ? 20 : 70);     // 0.5x, then 2x
            click(speed, R.id.id_completeButton);
            feedBack(speed);
        }
        List<VideoSegmentInfo> clips = complete();
        assertEquals(0.5f, clips.get(0).getSpeed(), 0);
        assertEquals(2.0f, clips.get(1).getSpeed(), 0);
    }

    @Test
    public void speedScreenSnapsToStepsAndConfirmsDiscard() {
        openEditor(clips(10000));
        click(R.id.frame_speed_container);
        Activity speed = follow(VideoSpeedActivity.class, 9);
        // Closing without a change returns code 9 with no data.
        click(speed, R.id.id_closeButton);          // unchanged: 9 without data
        assertEquals(9, shadowOf(speed).getResultCode());
        assertNull(shadowOf(speed).getResultIntent());

        click(R.id.frame_speed_container);
        speed = follow(VideoSpeedActivity.class, 9);
        // Taps snap to steps of 25: 12 gives 0, 13 gives 25, 62 gives 50, 63 gives 75, 88 gives
        // 100.
        for (int[] step : new int[][] {{12, 0}, {13, 25}, {62, 50}, {63, 75}, {88, 100}}) {
            assertEquals(step[1], pickSpeed(speed, step[0]).getProgress());
        }
        click(speed, R.id.id_closeButton);         // changed: asks first
        answer(com.zalnera.commonsdk.R.id.ok);
        assertTrue(speed.isFinishing());
        // Confirming the discard finishes the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(speed).getResultCode());
    }

    @Test
    public void dragReordersTapOnDeleteRemovesAndCloseAsksFirst() {
        openEditor(clips(10000, 20000, 30000));
        // Dragging cell 0 onto cell 1 swaps files 0 and 1.
        touchCell(0, false, 1);
        touchCell(2, false, 3);   // the "add" tile takes no clip
        touchCell(3, false, 0);   // and does not move
        assertEquals("1:0-20000 0:0-10000 2:0-30000 -1:0-0", grid());
        // Tapping cell 0's delete icon removes file 1.
        touchCell(0, true, 0);
        assertEquals("0:0-10000 2:0-30000 -1:0-0", grid());
        // After a change, closing asks first: cancel stays, ok leaves without a result.
        click(R.id.lsq_closeButton);
        // Cancel keeps the editor open.
        answer(com.zalnera.commonsdk.R.id.cannel);
        assertFalse(mActivity.isFinishing());
        click(R.id.lsq_closeButton);
        answer(com.zalnera.commonsdk.R.id.ok);
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, mShadow.getResultCode());
    }

    @Test
    public void addTileShowsWhileASlotIsFree() {
        // With four clips the grid is full and shows no "add" tile.
        openEditor(clips(10000, 20000, 30000, 40000));
        assertEquals("0:0-10000 1:0-20000 2:0-30000 3:0-40000", grid());
        touchCell(2, false, 2);
        // Deleting the fourth clip frees a slot, and the "add" tile takes cell 3.
        touchCell(3, true, 3);
        assertEquals("0:0-10000 1:0-20000 2:0-30000 -1:0-0", grid());
        touchCell(3, false, 3);
        // Tapping the tile starts the add screen with request code 2 and the three remaining
        // clips.
        EditParam param = (EditParam) started(VideoAddActivity.class, 2).getSerializableExtra("editparam");
        assertEquals("0:0-10000 1:0-20000 2:0-30000", describe(param.getSegmentInfos(), mPaths));
        // Clip 2 stays selected when a clip after it or before it is deleted.
        DragGridViewAdapter adapter = (DragGridViewAdapter) ((GridView) view(R.id.video_gridview)).getAdapter();
        // Clip 2 is still selected after the later clip was deleted.
        assertEquals(2, adapter.getSelectItem());
        touchCell(0, true, 0);
        // Deleting cell 0 moves the selected clip to position 1.
        assertEquals(1, adapter.getSelectItem());
    }
}
