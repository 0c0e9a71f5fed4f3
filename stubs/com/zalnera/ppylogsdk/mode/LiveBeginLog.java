// Stand-in for the log service client's "live begin" record (posted through PPYLog as JSON).
package com.zalnera.ppylogsdk.mode;

public class LiveBeginLog {
    private long event_time;

    /** Start time, ms since the epoch. */
    public long getEvent_time() {
        return event_time;
    }

    public void setEvent_time(long event_time) {
        this.event_time = event_time;
    }
}
