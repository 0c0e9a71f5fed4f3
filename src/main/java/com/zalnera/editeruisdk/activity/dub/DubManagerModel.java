/*
 * Keeps the dubs of one video ordered by start time and finds the dub that covers a given playback
 * time. The set is sorted by DubStartTimeComparator. getModelByTime reuses its last hit when it
 * can, and otherwise probes the set with headSet. Replacing the whole set, or deleting the cached
 * dub, clears that hit.
 */
package com.zalnera.editeruisdk.activity.dub;

import com.zalnera.editersdk.DubInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public class DubManagerModel implements Serializable {
    /**
     * Ordered by start time, then by id; a dub that compares as 0 against a member is not added
     * again.
     */
    private SortedSet<DubInfo> mDubInfos;

    public DubManagerModel() {
        mDubInfos = new TreeSet<>(new DubStartTimeComparator());
    }

    /**
     * Adding an instance already in the set changes nothing, so saving an edited dub depends on
     * the caller having changed that same object.
     */
    public void addOrSaveDubModels(DubInfo model) {
        mDubInfos.add(model);
    }

    public void setDubModels(Collection<DubInfo> models) {
        mDubInfos.clear();
        mDubInfos.addAll(models);
        mNowDub = null;
    }

    /**
     * Last dub returned by getModelByTime, reused while the asked time stays inside its start..end
     * range.
     */
    private DubInfo mNowDub;
    /**
     * Reusable probe; only its startPosition is set, as the headSet bound.
     */
    private DubInfo mTempDub = new DubInfo();

    public DubInfo getModelByTime(long time) {
        if (mNowDub == null || mNowDub.startPosition > time || mNowDub.endPosition < time) {
            mNowDub = null;
            // The probe at time+10 puts every dub starting before it into headSet, and the last is
            // the latest-starting one, kept only if it ends at or after time+10. A dub 1000–3000
            // at time 2000 gives probe 2010 and a hit; at time 2995 the probe is 3005, past its
            // end, so null.
            mTempDub.startPosition = time + 10;
            SortedSet<DubInfo> models = mDubInfos.headSet(mTempDub);
            if (models.size() > 0 && models.last().endPosition >= mTempDub.startPosition) {
                mNowDub = models.last();
                return mNowDub;
            }
        }
        return mNowDub;
    }

    public ArrayList<DubInfo> getAllModels() {
        // A copy in start order; changing the list does not touch the set.
        return new ArrayList<>(mDubInfos);
    }

    public void deleteModel(DubInfo model) {
        mDubInfos.remove(model);
        // Compared by identity, so the cache is cleared only when that exact instance is deleted.
        if (model == mNowDub) {
            mNowDub = null;
        }
    }
}
