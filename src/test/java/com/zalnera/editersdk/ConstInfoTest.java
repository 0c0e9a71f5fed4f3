package com.zalnera.editersdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConstInfoTest {
    @Test
    public void time2longParsesHoursMinutesSecondsAndRejectsOtherShapes() {
        assertEquals(3723, ConstInfo.time2long("1:02:03"));
        assertEquals(125, ConstInfo.time2long("2:05"));
        assertEquals(7, ConstInfo.time2long("7"));
        assertEquals(0, ConstInfo.time2long(""));
        assertEquals(0, ConstInfo.time2long(null));
        assertEquals(0, ConstInfo.time2long("1:2:3:4"));
    }
}
