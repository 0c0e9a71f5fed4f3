// Stand-in for the log service client's "live end" record (posted through PPYLog as JSON).
package com.zalnera.ppylogsdk.mode;

public class LiveEndLog {
    private int live_duration;
    private String average_bitrate;
    private String average_fps;
    private String network_exception;

    /** Session length in ms. */
    public int getLive_duration() {
        return live_duration;
    }

    public void setLive_duration(int live_duration) {
        this.live_duration = live_duration;
    }

    public String getAverage_bitrate() {
        return average_bitrate;
    }

    public void setAverage_bitrate(String average_bitrate) {
        this.average_bitrate = average_bitrate;
    }

    public String getAverage_fps() {
        return average_fps;
    }

    public void setAverage_fps(String average_fps) {
        this.average_fps = average_fps;
    }

    public String getNetwork_exception() {
        return network_exception;
    }

    public void setNetwork_exception(String network_exception) {
        this.network_exception = network_exception;
    }
}
