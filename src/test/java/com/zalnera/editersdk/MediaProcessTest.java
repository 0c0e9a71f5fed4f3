/*
 * Drives the core editing SDK under Robolectric the way the editor does, with small MP4 files
 * written by Mp4Header as input. Merge and thumbnail requests report through a Recorder, and
 * waitFor keeps running the main looper until a result arrives. Merge checks then read the
 * MediaMerger log lines, one per material or effect, to see how clips, filters, subtitles, music
 * and dubs were translated. The last test sets the output root through the UI SDK and checks where
 * the caches go and what clearCache keeps.
 */
package com.zalnera.editersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.slkmedia.mediaprocesser.MediaInfo;
import android.slkmedia.mediaprocesser.Mp4Header;

import com.zalnera.editeruisdk.PPVideoEditUISdk;
import com.zalnera.editeruisdk.PPVideoEditUISdkImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/** The core SDK as the editor calls it: merge translation, thumbnails, output root and cache. */
@RunWith(RobolectricTestRunner.class)
public class MediaProcessTest {

    /** Records what a merge or a thumbnail request reports. */
    static class Recorder implements ProcessResultCallack, ThumbResultCallack {
        /**
         * Shared by both callback kinds: merge progress adds the percent, and thumbnail progress
         * adds how many thumbnails have been listed so far.
         */
        List<Integer> progress = new ArrayList<>();
        /**
         * Stays null until a result callback runs, which is what each waitFor polls.
         */
        Integer code;
        String path;
        List<String> thumbs;

        /**
         * Merge result: the error code and the output path, which is empty on failure.
         */
        @Override
        public void result(int errcode, String data) {
            code = errcode;
            path = data;
        }

        @Override
        public void progress(int value) {
            progress.add(value);
        }

        @Override
        public void result(int errcode, ArrayList<String> list) {
            code = errcode;
            // Copies the reported list, so later changes to the SDK's list do not alter what the
            // test checks.
            thumbs = new ArrayList<>(list);
        }

        @Override
        public void progress(ArrayList<String> list) {
            progress.add(list.size());
        }
    }

    /**
     * Writes an MP4 header of the given duration at 720x1280 into the app files folder; the same
     * name rewrites the same file.
     */
    private static String video(String name, long durationMs) {
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), name).getPath();
        Mp4Header.write(path, durationMs, 720, 1280);
        return path;
    }

    /**
     * The total length is always set to 5000 ms. An end below zero leaves end_pos unset, and the
     * merger then logs the total as the end, e.g. clip b with total 3000 gives endPos=3000.
     */
    private static VideoSegmentInfo segment(String path, int start, int end, float speed, int filter) {
        VideoSegmentInfo info = new VideoSegmentInfo(path, 0);
        info.setTotalmsecond(5000);
        info.setStart_pos(start);
        if (end >= 0) info.setEnd_pos(end);
        info.setSpeed(speed);
        info.setFilterEffect(filter);
        return info;
    }

    /** Runs the main looper until done, for up to 10 s, while the background work goes on. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s; each idle runs whatever callbacks are queued on
        // the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle so a result posted during the final sleep is seen, then the assert fails
        // the test on a timeout.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** External storage is not mounted under Robolectric, so the SDK roots under the data dir. */
    private static String root() {
        return RuntimeEnvironment.getApplication().getFilesDir().getParent();
    }

    /** The merger stand-in's log lines that start with prefix. */
    private static List<String> mergerLogs(String prefix) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ("MediaMerger".equals(item.tag) && item.msg.startsWith(prefix)) lines.add(item.msg);
        }
        return lines;
    }

    /** The merger got one effect with this url and these name=value fields. */
    private static void assertEffect(String url, String... fields) {
        for (String line : mergerLogs("effect ")) {
            // The comma after the url keeps one path from matching a longer path that starts with
            // it.
            if (line.contains("{url=" + url + ",")) {
                for (String field : fields) {
                    // The field must sit between '{' or a space and ',' or '}', so in=0 does not
                    // match in=0500 or a field whose name ends in "in".
                    assertTrue(line + " lacks " + field, Pattern.compile("[{ ]" + field + "[,}]").matcher(line).find());
                }
                return;
            }
        }
        // No effect line carries this url.
        throw new AssertionError("no effect " + url);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void mergeVideoTranslatesClipsFiltersSubtitlesMusicAndDubs() throws Exception {
        String a = video("a.mp4", 5000);
        String b = video("b.mp4", 3000);
        MergeParams params = new MergeParams();
        params.videos = new ArrayList<>(Arrays.asList(
                segment(a, 1000, 4000, 1f, 0),
                segment(b, 0, -1, 1f, 3),
                segment(a, 0, 4000, 2f, 0)));
        // Clip b ends at -1, so its end comes from this total, giving it 3000 ms.
        params.videos.get(1).setTotalmsecond(3000);
        params.filterFilesPath = "/filters";
        // Output is 720 wide; the screen in the Config qualifier is 360dp at xxhdpi, 1080 px wide.
        params.setVideoParams(720, 1280, 2000);

        SubtitleInfo subtitle = new SubtitleInfo();
        subtitle.imgUrl = "/subtitle.png";
        subtitle.startTimeMilliSeconds = 1000;
        subtitle.endTimeMilliSeconds = 2500;
        subtitle.centerX = 540;
        // The centre of the 1080x1920 px screen; times 720/1080 it becomes x=360, y=640.
        subtitle.centerY = 960;
        // scale 2, rotated 30 degrees
        subtitle.matrixValues = new float[]{1.7320508f, -1f, 0, 1f, 1.7320508f, 0, 0, 0, 1};
        params.subtitleInfos = new ArrayList<>(Arrays.asList(subtitle));

        AudioInfo music = new AudioInfo();
        music.setAudio_path("/music.mp3");
        // Music positions are given in seconds and logged in ms, 2 to 2000 and 6 to 6000; the 80
        // passed with it becomes volume=0.8.
        music.setStart_pos(2);
        music.setEnd_pos(6);
        params.setBackgroundMusic(music, 80);

        DubInfo dub = new DubInfo();
        dub.path = "/dub.pcm";
        // On the timeline the dub runs 500 to 2500 ms. In its own file it is logged as 0 to 2000,
        // the same 2000 ms length, and volume 50 becomes 0.5.
        dub.startPosition = 500;
        dub.endPosition = 2500;
        dub.volume = 50;
        params.dubInfos = new ArrayList<>(Arrays.asList(dub));

        Recorder merge = new Recorder();
        assertNotNull(PPVideoEditSdk.getInstance().mergeVideo(params, merge));
        waitFor(() -> merge.code != null);

        assertEquals(0, (int) merge.code);
        assertTrue(merge.path.startsWith(root() + "/ppvideo-demo/videocache/"));
        // 3000 ms + 3000 ms + 4000 ms at double speed
        assertEquals(8000, MediaInfo.getMediaDuration(merge.path));
        assertEquals(1280, MediaInfo.getMediaDetailInfo(merge.path).videoHeight);

        assertEquals(Arrays.asList(
                "material MediaMaterial{url=" + a + ", type=0, startPos=1000, endPos=4000, speed=1.0}",
                "material MediaMaterial{url=" + b + ", type=0, startPos=0, endPos=3000, speed=1.0}",
                "material MediaMaterial{url=" + a + ", type=0, startPos=0, endPos=4000, speed=2.0}"),
                mergerLogs("material "));
        // One effect each for the filter, the subtitle, the music and the dub.
        assertEquals(4, mergerLogs("effect ").size());

        // the filter covers the second clip only
        assertEffect("/filters", "type=6", "filter=3", "in=3000", "out=6000");
        // positions scale by video width over screen width: 720 / 1080
        assertEffect("/subtitle.png", "type=4", "in=1000", "out=2500", "x=360", "y=640", "scale=1.3333334",
                "rotation=30");
        assertEffect("/music.mp3", "type=2", "in=0", "startPos=2000", "endPos=6000", "volume=0.8");
        assertEffect("/dub.pcm", "type=2", "in=500", "out=2500", "startPos=0", "endPos=2000", "volume=0.5");

        // Progress starts at 0 and ends at 100, and must never fall or pass 100 in between.
        assertEquals(0, (int) merge.progress.get(0));
        assertEquals(100, (int) merge.progress.get(merge.progress.size() - 1));
        assertTrue(merge.progress.size() > 2);
        for (int i = 1; i < merge.progress.size(); i++) {
            assertTrue(merge.progress.get(i) >= merge.progress.get(i - 1) && merge.progress.get(i) <= 100);
        }
    }

    @Test
    public void mergeVideoShortcutsTheUntouchedClipAndFailsWithoutReadableVideos() throws Exception {
        String a = video("a.mp4", 5000);

        // one untouched clip is its own result, answered at once
        MergeParams single = new MergeParams();
        single.videos = new ArrayList<>(Arrays.asList(segment(a, 0, -1, 1f, 0)));
        single.subtitleInfos = new ArrayList<>();
        single.dubInfos = new ArrayList<>();
        Recorder shortcut = new Recorder();
        // A null return means no background work: the callback has already run, here with the
        // input path and a single progress of 100.
        assertNull(PPVideoEditSdk.getInstance().mergeVideo(single, shortcut));
        assertEquals(0, (int) shortcut.code);
        assertEquals(a, shortcut.path);
        assertEquals(Arrays.asList(100), shortcut.progress);

        // trimmed, it is merged: 1000-3000 gives 2000 ms
        single.videos.set(0, segment(a, 1000, 3000, 1f, 0));
        Recorder trimmed = new Recorder();
        assertNotNull(PPVideoEditSdk.getInstance().mergeVideo(single, trimmed));
        waitFor(() -> trimmed.code != null);
        // The trim alone makes a merge, and the output is 2000 ms long.
        assertEquals(2000, MediaInfo.getMediaDuration(trimmed.path));

        // a filter on that clip makes it a real merge
        single.videos.set(0, segment(a, 0, -1, 1f, 2));
        Recorder filtered = new Recorder();
        assertNotNull(PPVideoEditSdk.getInstance().mergeVideo(single, filtered));
        waitFor(() -> filtered.code != null);
        assertEquals(0, (int) filtered.code);
        assertNotEquals(a, filtered.path);
        // Without a trim, the filtered result keeps the full 5000 ms.
        assertEquals(5000, MediaInfo.getMediaDuration(filtered.path));

        MergeParams none = new MergeParams();
        none.videos = new ArrayList<>();
        Recorder empty = new Recorder();
        // An empty clip list fails at once with -1 and an empty path.
        assertNull(PPVideoEditSdk.getInstance().mergeVideo(none, empty));
        assertEquals(-1, (int) empty.code);
        assertEquals("", empty.path);

        MergeParams broken = new MergeParams();
        // The second clip's file does not exist. The merge still starts, fails later with -1, and
        // still ends its progress at 100.
        broken.videos = new ArrayList<>(Arrays.asList(segment(a, 0, 3000, 1f, 0),
                segment(new File(a).getParent() + "/missing.mp4", 0, 3000, 1f, 0)));
        Recorder failed = new Recorder();
        PPVideoEditSdk.getInstance().mergeVideo(broken, failed);
        waitFor(() -> failed.code != null);
        assertEquals(-1, (int) failed.code);
        assertEquals("", failed.path);
        assertEquals(100, (int) failed.progress.get(failed.progress.size() - 1));
    }

    @Test
    public void videoThumbsAreExtractedOnceThenServedFromCache() throws Exception {
        String a = video("a.mp4", 5000);
        Recorder first = new Recorder();
        // A first request for a file extracts frames in the background and returns a non-null
        // handle; the files land in imagecache with the thumb_ prefix.
        assertNotNull(PPVideoEditSdk.getInstance().get_video_thumbs(a, 64, 64, 4, first));
        waitFor(() -> first.code != null);
        assertEquals(0, (int) first.code);
        assertEquals(4, first.thumbs.size());
        assertTrue(!first.progress.isEmpty());
        for (String thumb : first.thumbs) {
            assertTrue(thumb.startsWith(root() + "/ppvideo-demo/imagecache/thumb_"));
            assertTrue(new File(thumb).length() > 0);
        }

        Recorder cached = new Recorder();
        // The same file and count again is answered from the cache: null return and a synchronous
        // callback with the same paths.
        assertNull(PPVideoEditSdk.getInstance().get_video_thumbs(a, 64, 64, 4, cached));
        assertEquals(0, (int) cached.code);
        assertEquals(first.thumbs, cached.thumbs);

        // two thumbnails of the same file leave the four cached frames as they were
        byte[] second = Files.readAllBytes(Paths.get(first.thumbs.get(1)));
        Recorder two = new Recorder();
        // A request for two thumbnails of the same file must not rewrite the four cached frames
        // compared below.
        PPVideoEditSdk.getInstance().get_video_thumbs(a, 64, 64, 2, two);
        waitFor(() -> two.code != null);
        Recorder again = new Recorder();
        assertNull(PPVideoEditSdk.getInstance().get_video_thumbs(a, 64, 64, 4, again));
        assertArrayEquals(second, Files.readAllBytes(Paths.get(again.thumbs.get(1))));

        Recorder missing = new Recorder();
        // An unreadable path reports -1 with an empty list rather than null.
        PPVideoEditSdk.getInstance().get_video_thumbs(a + ".missing", 64, 64, 4, missing);
        waitFor(() -> missing.code != null);
        assertEquals(-1, (int) missing.code);
        assertTrue(missing.thumbs.isEmpty());
    }

    @Test
    public void outputPathMovesTheCachesAndClearCacheEmptiesThem() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        String given = root() + "/given-root";
        // setOutputPath takes effect at the next init; an absolute root is used as given.
        PPVideoEditUISdk.getInstance().setOutputPath(app, given);
        PPVideoEditUISdk.getInstance().init(app);
        assertEquals(given + "/videocache", PPVideoEditUISdkImpl.mVideoCachePath);

        // A relative root is placed under the data directory, as other-root under root().
        PPVideoEditUISdk.getInstance().setOutputPath(app, "other-root");
        PPVideoEditUISdk.getInstance().init(app);
        String other = root() + "/other-root";
        assertEquals(other + "/videocache", PPVideoEditUISdkImpl.mVideoCachePath);
        // the core SDK writes there too
        Recorder thumbs = new Recorder();
        PPVideoEditSdk.getInstance().get_video_thumbs(video("a.mp4", 5000), 64, 64, 2, thumbs);
        waitFor(() -> thumbs.code != null);
        assertTrue(thumbs.thumbs.get(0).startsWith(other + "/imagecache/"));
        // After init the audio cache already holds two files.
        assertEquals(2, new File(other + "/audiocache").list().length);

        // One file in each of three caches and one in filtercache, so the check below shows which
        // folders clearCache empties.
        new File(other + "/videocache/v.mp4").createNewFile();
        new File(other + "/filtercache/f.dat").createNewFile();
        new File(other + "/audiocache/a.mp3").createNewFile();
        PPVideoEditUISdk.getInstance().clearCache();
        for (String cache : new String[]{"videocache", "imagecache", "audiocache"}) {
            File dir = new File(other + "/" + cache);
            assertTrue(dir.isDirectory());
            // all emptied, but the two bundled tracks are copied back into the audio cache
            assertEquals(cache.equals("audiocache") ? 2 : 0, dir.list().length);
        }
        // clearCache leaves filtercache alone.
        assertTrue(new File(other + "/filtercache/f.dat").exists());
    }
}
