/*
 * Pins down what the SDK's static helpers return for fixed inputs: time strings made and parsed by
 * both ConstInfo classes and CommonUtils, the duration and filter rules over VideoSegmentInfo
 * lists, segment copying, PlayMode lookup and the EditOptions singleton's defaults. The segment
 * helper builds the list entries. The last test restores the singleton flags it changes, so later
 * tests still see the defaults.
 */
package com.zalnera.editersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalnera.editersdk.demo.CommonUtils;
import com.zalnera.editersdk.demo.model.PlayMode;
import com.zalnera.editeruisdk.EditOptions;
import com.zalnera.editeruisdk.utils.ConstInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The time formats and list rules the editor and the demo rest on. */
@RunWith(RobolectricTestRunner.class) // formatDate uses Android's DateFormat
public class RulesTest {

    /**
     * Builds a segment whose path is made from its four arguments; an end below zero leaves
     * end_pos unset, so the clip counts as untrimmed.
     */
    private static VideoSegmentInfo segment(int type, int start, int end, int total) {
        VideoSegmentInfo info = new VideoSegmentInfo("/v" + type + start + end + total + ".mp4", type);
        info.setTotalmsecond(total);
        info.setStart_pos(start);
        if (end >= 0) info.setEnd_pos(end);
        return info;
    }

    @Test
    public void timeFormatsAndParsers() {
        // ms, as the editor's seek bars and the audio list show them
        assertEquals("02:03", ConstInfo.progress2TimeString3(3723456, false, false));
        // 3723456 ms is 1 h 2 min 3 s and 456 ms: the line above drops the hour, and the third
        // flag here adds the milliseconds.
        assertEquals("02:03.456", ConstInfo.progress2TimeString3(3723456, false, true));
        // With the second argument true the hour is shown, and the milliseconds appear as well
        // even though the third flag is false.
        assertEquals("01:02:03.456", ConstInfo.progress2TimeString3(3723456, true, false));
        // seconds
        assertEquals("02:05", ConstInfo.progress2TimeString(3725, false));
        assertEquals("01:02:05", ConstInfo.progress2TimeString(3725, true));
        assertEquals("01:02:05", CommonUtils.progress2TimeString(3725));
        // 360000 s is 100 h, and the hour field grows past two digits rather than wrapping.
        assertEquals("100:00:00", CommonUtils.progress2TimeString(360000));
        assertEquals("02:05", CommonUtils.progress2TimeString(3725, false));
        assertEquals("10:00:09", CommonUtils.progress2TimeString(36009, true));

        // ms to whole seconds, half up
        assertEquals(2, ConstInfo.formatDurationIntValue(1500));
        assertEquals(1, ConstInfo.formatDurationIntValue(1499));
        assertEquals(3, ConstInfo.formatDurationIntValue(2500.0));
        assertEquals(0, ConstInfo.formatDurationIntValue(Double.NaN));

        // Both ConstInfo classes read h:m:s, m:s or s, with or without leading zeros: 1:02:03 is
        // 3600 + 120 + 3 = 3723.
        assertEquals(3723, com.zalnera.editersdk.ConstInfo.time2long("1:02:03"));
        assertEquals(3723, ConstInfo.time2long("01:02:03"));
        assertEquals(125, com.zalnera.editersdk.ConstInfo.time2long("2:05"));
        assertEquals(125, ConstInfo.time2long("02:05"));
        assertEquals(7, com.zalnera.editersdk.ConstInfo.time2long("7"));
        assertEquals(7, ConstInfo.time2long("07"));
        // Null, empty and four-field input all give 0 instead of throwing.
        for (String bad : new String[]{null, "", "1:2:3:4"}) {
            assertEquals(0, com.zalnera.editersdk.ConstInfo.time2long(bad));
            assertEquals(0, ConstInfo.time2long(bad));
        }
        // a date from seconds (10 digits) or milliseconds (13 digits)
        assertEquals(ConstInfo.formatDate("1700000000000"), ConstInfo.formatDate("1700000000"));
    }

    @Test
    public void segmentListRules() {
        // Entries 1 and 4 are type 0: the first counts 4000 - 1000 = 3000 ms, and the second, with
        // no end set, counts 3000 - 500 = 2500 ms; the type -1 entries have total 0 and add
        // nothing.
        ArrayList<VideoSegmentInfo> list = new ArrayList<>(Arrays.asList(
                segment(-1, 0, -1, 0), segment(0, 1000, 4000, 5000), segment(-1, 0, -1, 0),
                segment(-1, 0, -1, 0), segment(0, 500, -1, 3000)));
        // an untrimmed clip runs to its total length
        assertEquals(3000 + 2500, ConstInfo.getVideoDuration(list));
        assertEquals(0, ConstInfo.getVideoDuration(null));

        // With true the type -1 entries stay, except the second of the adjacent pair at indexes 2
        // and 3; with false only the type 0 entries remain.
        assertEquals(Arrays.asList(list.get(0), list.get(1), list.get(2), list.get(4)),
                ConstInfo.getVaildVideoList(list, true));
        assertEquals(Arrays.asList(list.get(1), list.get(4)),
                ConstInfo.getVaildVideoList(list, false));

        VideoSegmentInfo source = segment(-1, 500, 2500, 3000);
        source.setSpeed(2f);
        source.setFilterEffect(4);
        source.setImgpath("/cover.jpg");
        // The copy matches the source in every field toString prints except its type, which
        // becomes 0, and it gets its own generatedId.
        VideoSegmentInfo copy = ConstInfo.generateSegment(source);
        assertEquals(source.toString().replace("type: -1", "type: 0"), copy.toString());
        assertEquals("/cover.jpg", copy.getImgpath());
        // A path that is already a web URL comes back unchanged.
        assertEquals("https://host/cover.jpg", ConstInfo.getUILFilePath("https://host/cover.jpg"));
        assertNotEquals(source.generatedId, copy.generatedId);
    }

    @Test
    public void playModeAndEditOptionDefaults() {
        // Ids 1 to 3 map to the three modes; 0 and 4, outside that range, give UNKNOW_MODE.
        assertSame(PlayMode.GAOQING, PlayMode.get(1));
        assertSame(PlayMode.BIAOQING, PlayMode.get(2));
        assertSame(PlayMode.CHAOQING, PlayMode.get(3));
        assertSame(PlayMode.UNKNOW_MODE, PlayMode.get(0));
        assertSame(PlayMode.UNKNOW_MODE, PlayMode.get(4));
        assertEquals("超清", PlayMode.CHAOQING.toString());

        // EditOptions is one shared instance whose setters return it, so calls chain and a change
        // is seen through any later getInstance.
        EditOptions options = EditOptions.getInstance();
        assertFalse(options.isEnableEdit());
        assertFalse(options.isIncludeEffect());
        assertFalse(options.isIncludeTranslation());
        assertTrue(options.isIncludeAddLocalFile() && options.isIncludeFilter() && options.isIncludeEdit()
                && options.isIncludeSubtext() && options.isIncludeAudio() && options.isIncludeVoice());
        try {
            assertSame(options, options.setEnableEdit(true).setIncludeFilter(false));
            assertTrue(EditOptions.getInstance().isEnableEdit());
            assertFalse(EditOptions.getInstance().isIncludeFilter());
        } finally {
            // The instance outlives this test, so the two changed flags go back to the defaults
            // asserted above, even when an assert fails.
            options.setEnableEdit(false).setIncludeFilter(true);
        }
    }
}
