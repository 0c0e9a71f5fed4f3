/*
 * Orders subtitles by creation time, oldest first, and is the ordering used by the set in
 * SubtitleManageModel. Nulls sort before any subtitle, and two nulls compare equal.
 */
package com.zalnera.editeruisdk.activity.subtitle;

import com.zalnera.editersdk.SubtitleInfo;

import java.io.Serializable;
import java.util.Comparator;

public class CreateTimeComparator implements Comparator<SubtitleInfo>, Serializable {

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
                if (lhs.createTimeMilliSeconds < rhs.createTimeMilliSeconds) {
                    result = -1;
                } else if (lhs.createTimeMilliSeconds > rhs.createTimeMilliSeconds) {
                    result = 1;
                } else if (!lhs.equals(rhs)) {
                    result = lhs.identifier.compareToIgnoreCase(rhs.identifier);
                }
            }
        }

        return result;
    }
}
