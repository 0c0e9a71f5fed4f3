package com.zalnera.editersdk;

import java.io.Serializable;

/**
 * A background music track. start_pos and end_pos are seconds; duration is "h:m:s" or "m:s" text.
 */
public class AudioInfo implements Serializable {
    private String audio_path;
    private String audio_name;
    private String duration;
    private int    start_pos;
    /**
     * -1 until setEnd_pos is called; until then the end is the whole duration.
     */
    private int    end_pos = -1;

    public String getAudio_path() {
        return audio_path;
    }

    public void setAudio_path(String audio_path) {
        this.audio_path = audio_path;
    }

    public String getAudio_name() {
        return audio_name;
    }

    public void setAudio_name(String audio_name) {
        this.audio_name = audio_name;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getStart_pos() {
        return start_pos;
    }

    public void setStart_pos(int start_pos) {
        this.start_pos = start_pos;
    }

    public int getEnd_pos() {
        return end_pos < 0 ? (int) ConstInfo.time2long(duration) : end_pos;
    }

    public void setEnd_pos(int end_pos) {
        this.end_pos = end_pos;
    }

    /**
     * Two tracks are equal when they have the same path.
     */
    @Override
    public boolean equals(Object o) {
        if (null == o || !(o instanceof AudioInfo))
            return false;
        String path = ((AudioInfo) o).audio_path;
        return audio_path == null ? path == null : audio_path.equals(path);
    }

    @Override
    public int hashCode() {
        return audio_path == null ? 0 : audio_path.hashCode();
    }
}
