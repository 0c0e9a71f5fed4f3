/*
 * Orders subtitles by end time, earliest first, with nulls first and two nulls equal. On equal end
 * times the later-created subtitle comes first. On equal create times, a case-insensitive
 * identifier comparison decides. Example: two subtitles both end at 5000, one created at 100 and
 * one at 200; the one created at 200 sorts first, because that branch returns -1.
 */
package com.zalnera.editeruisdk.activity.subtitle;

import com.zalnera.editersdk.SubtitleInfo;

import java.io.Serializable;
import java.util.Comparator;

public class EndTimeComparator implements Comparator<SubtitleInfo>, Serializable {

    @Override
    public int compare(SubtitleInfo lhs, SubtitleInfo rhs) {
        // -1 - less than, 1 - greater than, 0 - equal
        int result = 0;
        if ((lhs != null) || (rhs != null)) {
            if (lhs == null) {
                result = -1;
            } else if (rhs == null) {
                result = 1;
            } else {
                if (lhs.endTimeMilliSeconds > rhs.endTimeMilliSeconds) {
                    result = 1;
                } else if (lhs.endTimeMilliSeconds < rhs.endTimeMilliSeconds) {
                    result = -1;
                } else if (lhs.createTimeMilliSeconds > rhs.createTimeMilliSeconds) {
                    result = -1;
                } else if (lhs.createTimeMilliSeconds < rhs.createTimeMilliSeconds) {
                    result = 1;
                } else if (!lhs.equals(rhs)) {
                    result = lhs.identifier.compareToIgnoreCase(rhs.identifier);
                }
            }
        }
        return result;
    }

}
