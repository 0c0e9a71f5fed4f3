package com.zalnera.ppysdk;

/**
 * Recording resolution; PPYStreamerConfig.getVideoTargetSize() gives the portrait size of each.
 */
public enum VIDEO_RESOLUTION_TYPE {
    VIDEO_RESOLUTION_480P,
    VIDEO_RESOLUTION_540P,
    VIDEO_RESOLUTION_720P
}
