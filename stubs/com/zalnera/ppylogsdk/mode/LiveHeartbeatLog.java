// Stand-in for the log service client's periodic "live heartbeat" record (posted through PPYLog as
// JSON).
package com.zalnera.ppylogsdk.mode;

public class LiveHeartbeatLog {
    private String average_bitrate;
    private String average_fps;
    private String default_bitrate;
    private String default_fps;
    private String network_exception;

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

    public String getDefault_bitrate() {
        return default_bitrate;
    }

    public void setDefault_bitrate(String default_bitrate) {
        this.default_bitrate = default_bitrate;
    }

    public String getDefault_fps() {
        return default_fps;
    }

    public void setDefault_fps(String default_fps) {
        this.default_fps = default_fps;
    }

    public String getNetwork_exception() {
        return network_exception;
    }

    public void setNetwork_exception(String network_exception) {
        this.network_exception = network_exception;
    }
}
