/*
 * Orders dubs by start position for the sorted set in DubManagerModel, with nulls first and ties
 * broken by id ignoring case.
 */
package com.zalnera.editeruisdk.activity.dub;

import com.zalnera.editersdk.DubInfo;

import java.io.Serializable;
import java.util.Comparator;

public class DubStartTimeComparator implements Comparator<DubInfo>, Serializable {
    @Override
    public int compare(DubInfo o1, DubInfo o2) {
        if (o1 == null && o2 == null)
            return 0;
        else if (o1 == null)
            return -1;
        else if (o2 == null)
            return 1;

        if (o1.startPosition < o2.startPosition) {
            return -1;
        } else if (o1.startPosition > o2.startPosition) {
            return 1;
        }
        // Same start but not equal: the ids decide, so two such dubs whose ids match ignoring case
        // compare as 0 and a TreeSet keeps only one.
        if (!o1.equals(o2))
            return o1.id.compareToIgnoreCase(o2.id);
        return 0;
    }
}
