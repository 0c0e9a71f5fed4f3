/*
 * Keeps a set of subtitles ordered by CreateTimeComparator and edits it in place. It answers which
 * subtitles are visible at a given time and cuts a time range out of the timeline. Cutting deletes
 * subtitles inside the range, trims or shifts those that overlap it, and moves later subtitles
 * earlier by the range length. Only start and end times are ever modified, so the create-time
 * ordering of the set stays valid while entries are changed.
 */
package com.zalnera.editeruisdk.activity.subtitle;

import com.zalnera.editersdk.SubtitleInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

public class SubtitleManageModel implements Serializable {
    /**
     * Two subtitles with the same create time and case-insensitively equal identifiers count as
     * one entry. An add that compares equal to an entry already present leaves that entry in
     * place.
     */
    private TreeSet<SubtitleInfo> mSubtitlesSortedByCreateTime;
    private SubtitleInfo mTempModel = new SubtitleInfo();

    /**
     * Reused by every getSubtitlesAtTime call, so each call clears and overwrites the list
     * returned by the previous call.
     */
    private ArrayList<SubtitleInfo> mOutputSubtitles = new ArrayList<>();

    public SubtitleManageModel() {
        mSubtitlesSortedByCreateTime = new TreeSet<>(new CreateTimeComparator());
    }

    /**
     * Each entry is passed through new SubtitleInfo(model), so this set holds new instances rather
     * than the objects of params. A null params gives an empty model.
     */
    public SubtitleManageModel(SubtitleManageModel params) {
        this();
        if (params != null) {
            SortedSet<SubtitleInfo> subtitles = params.getSubtitles();
            for (SubtitleInfo model : subtitles) {
                this.addOrSaveSubtitle(new SubtitleInfo(model));
            }
        }
    }

    public void addOrSaveSubtitle(SubtitleInfo subtitle) {
        mSubtitlesSortedByCreateTime.add(subtitle);
    }

    public void removeSubtitle(SubtitleInfo subtitle) {
        mSubtitlesSortedByCreateTime.remove(subtitle);
    }


    public ArrayList<SubtitleInfo> getSubtitlesAtTime(long timeMilliSeconds) {
        mOutputSubtitles.clear();
        for (SubtitleInfo model : mSubtitlesSortedByCreateTime) {
            // Both bounds are strict. A subtitle spanning 1000–3000 is not returned at exactly
            // 1000 or 3000.
            if (model.startTimeMilliSeconds < timeMilliSeconds && model.endTimeMilliSeconds > timeMilliSeconds) {
                mOutputSubtitles.add(model);
            }
        }

        return mOutputSubtitles;
    }

    public void removeTimePeriodSubtitles(long beginMilliSeconds) {
        // Integer.MAX_VALUE stands for the end of the timeline. Subtitles starting at or after
        // beginMilliSeconds are removed, and one spanning across it is trimmed to end there.
        removeOrModifyTimePeriodSubtitles(beginMilliSeconds, Integer.MAX_VALUE);
    }

    public void removeOrModifyTimePeriodSubtitles(long startMilliSeconds, long endMilliseconds) {
        // Iterates over a copy because the loop removes entries from the set. Removing from the
        // set while walking its own iterator would throw ConcurrentModificationException.
        ArrayList<SubtitleInfo> subtitles = new ArrayList<SubtitleInfo>(mSubtitlesSortedByCreateTime);
        // Example, cutting 2000–5000 (delta 3000): 1000–8000 becomes 1000–5000, 1000–3000 becomes
        // 1000–2000, 3000–8000 becomes 2000–5000, 6000–8000 becomes 3000–5000.
        long deltaTime = endMilliseconds - startMilliSeconds;
        // The branches are tested in order and the first match wins. A subtitle ending at or
        // before startMilliSeconds matches none and is left unchanged.
        for (SubtitleInfo model : subtitles) {
            // 包含在选区内
            if (startMilliSeconds <= model.startTimeMilliSeconds && endMilliseconds >= model.endTimeMilliSeconds) {
                mSubtitlesSortedByCreateTime.remove(model);
            }
            // 包含选择区域
            else if (startMilliSeconds > model.startTimeMilliSeconds && endMilliseconds < model.endTimeMilliSeconds) {
                model.endTimeMilliSeconds = model.endTimeMilliSeconds - deltaTime;
            }
            // 选择区域内包含字幕结尾
            else if (startMilliSeconds > model.startTimeMilliSeconds && model.endTimeMilliSeconds > startMilliSeconds
                    && model.endTimeMilliSeconds <= endMilliseconds) {
                model.endTimeMilliSeconds = startMilliSeconds;
            }
            // 选择区域包含字幕开头
            else if (model.startTimeMilliSeconds >= startMilliSeconds && model.startTimeMilliSeconds < endMilliseconds
                    && endMilliseconds < model.endTimeMilliSeconds) {
                model.startTimeMilliSeconds = startMilliSeconds;
                model.endTimeMilliSeconds = model.endTimeMilliSeconds - deltaTime;
            }
            // 字幕在选择区域之后
            else if (model.startTimeMilliSeconds >= endMilliseconds) {
                model.startTimeMilliSeconds = model.startTimeMilliSeconds - deltaTime;
                model.endTimeMilliSeconds = model.endTimeMilliSeconds - deltaTime;
            }
        }
    }

    public SortedSet<SubtitleInfo> getSubtitles() {
        // Returns the internal set itself, not a copy, so changes made through it change this
        // model.
        return mSubtitlesSortedByCreateTime;
    }

}
