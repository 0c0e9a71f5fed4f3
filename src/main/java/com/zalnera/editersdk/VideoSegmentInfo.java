/*
 * Holds one clip of an edit: source path, size, trimmed start and end in ms, total length,
 * thumbnail path, filter number and speed. The constructors chain to the no-arg one, so each of
 * them sets generatedId. While end_pos is unset, getEnd_pos falls back to totalmsecond, so the
 * total must be set before the end is read. equals and hashCode go by the video path, not by
 * generatedId, so two segments of the same file count as one in sets and maps even though their
 * ids differ.
 */
package com.zalnera.editersdk;

import java.io.Serializable;
import java.util.Random;

/**
 * One clip of the edit. type 0 is a video, -1 the "add" placeholder tile. Positions are ms.
 */
public class VideoSegmentInfo implements Serializable {
    /**
     * Unique per object, made like SubtitleInfo's identifier; a copy gets its own.
     */
    public String generatedId;

    /**
     * The key of equals and hashCode; it may be null, as for the placeholder tile.
     */
    private String videopath;
    private int    type;
    private int    width;
    private int    height;
    /**
     * Trim start in ms; it defaults to 0, the start of the clip.
     */
    private int    start_pos;
    /**
     * -1 until setEnd_pos is called; until then the end is the total length.
     */
    private int    end_pos = -1;
    /**
     * Full length in ms; it is also the end reported while end_pos is -1.
     */
    private int    totalmsecond;
    private String imgpath;
    private int    filterEffect;
    private float  speed = 1.0f;

    /**
     * The id is the time in ms followed by a random int. For example, time 12345 and random -42
     * give "12345-42"; the random part may be negative.
     */
    public VideoSegmentInfo() {
        generatedId = new StringBuffer().append(System.currentTimeMillis()).append(new Random().nextInt()).toString();
    }

    /**
     * Chains to the no-arg constructor so that the id is still generated.
     */
    public VideoSegmentInfo(int type) {
        this();
        this.type = type;
    }

    public VideoSegmentInfo(String videopath, int type) {
        this(type);
        this.videopath = videopath;
    }

    public String getVideopath() {
        return videopath;
    }

    public void setVideopath(String videopath) {
        this.videopath = videopath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getStart_pos() {
        return start_pos;
    }

    public void setStart_pos(int start_pos) {
        this.start_pos = start_pos;
    }

    /**
     * For example, with totalmsecond 8000 and end_pos unset this returns 8000; after
     * setEnd_pos(5000) it returns 5000. Setting any negative end brings the fallback back.
     */
    public int getEnd_pos() {
        return end_pos < 0 ? totalmsecond : end_pos;
    }

    public void setEnd_pos(int end_pos) {
        this.end_pos = end_pos;
    }

    public int getTotalmsecond() {
        return totalmsecond;
    }

    public void setTotalmsecond(int totalmsecond) {
        this.totalmsecond = totalmsecond;
    }

    public String getImgpath() {
        return imgpath;
    }

    public void setImgpath(String imgpath) {
        this.imgpath = imgpath;
    }

    public int getFilterEffect() {
        return filterEffect;
    }

    public void setFilterEffect(int filterEffect) {
        this.filterEffect = filterEffect;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Two segments are equal when they have the same video path; two placeholders without a path
     * are equal too.
     */
    @Override
    public boolean equals(Object o) {
        if (null == o || !(o instanceof VideoSegmentInfo))
            return false;
        String path = ((VideoSegmentInfo) o).videopath;
        // Only the paths are compared; type, positions, speed and generatedId are ignored, so a
        // trimmed copy of a clip equals the original.
        return videopath == null ? path == null : videopath.equals(path);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: every segment without a path hashes to 0.
        return videopath == null ? 0 : videopath.hashCode();
    }

    @Override
    public String toString() {
        // Prints getEnd_pos() rather than the raw field, so an unset end shows the total.
        return "path: " + videopath + " type: " + type + " start: " + start_pos + " end: " + getEnd_pos()
                + " total: " + totalmsecond + " speed: " + speed + " filter: " + filterEffect;
    }
}
