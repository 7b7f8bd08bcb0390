/*
 * Tracks targets in two id-keyed maps, alive and dead, plus an optional sorted allow-list of
 * target ids. put moves a target into the alive map, while remove and clear move targets into the
 * dead map, so an id sits in at most one map. A removed target can still be found through
 * getDeadOrAlive, but get, getAtIndex, size and getTargets see only alive targets.
 */
package it.renvalor.stadio.ghs.data;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VMTargetPool {

    private SparseArray<VMTarget> mAliveTargets = new SparseArray<>();
    private SparseArray<VMTarget> mDeadTargets = new SparseArray<>();

    private List<Integer> mAllowedTargets;

    public VMTargetPool() {

    }

    /**
     * Sorts the passed array in place, so a caller's array comes back reordered, then keeps an
     * unmodifiable sorted copy. The sorted order is what lets isTargetAllowed use binary search;
     * for (7, 3, 5) the list becomes [3, 5, 7].
     */
    public void setAllowedTargets(@NonNull int... allowedTargets) {
        Arrays.sort(allowedTargets);
        List<Integer> allowedTargetsWrapper = new ArrayList<>();
        for (int target : allowedTargets) {
            allowedTargetsWrapper.add(target);
        }
        mAllowedTargets = Collections.unmodifiableList(allowedTargetsWrapper);
    }

    public List<Integer> allowedTargets() {
        return mAllowedTargets;
    }

    public boolean hasAllowedTargets() {
        return mAllowedTargets != null && mAllowedTargets.size() > 0;
    }

    /**
     * With no list, or an empty one, every id is refused. Otherwise binarySearch returns a
     * non-negative index only on a hit: for [3, 5, 7], 5 gives 1 and 4 gives -2, so 4 is refused.
     */
    public boolean isTargetAllowed(int targetId) {
        if (mAllowedTargets == null || mAllowedTargets.size() == 0)
            return false;

        return Collections.binarySearch(mAllowedTargets, targetId) >= 0;
    }

    public VMTarget get(int id) {
        return mAliveTargets.get(id);
    }

    public String getTargetDescr(int id) {
        VMTarget obj = mAliveTargets.get(id);
        if (obj == null) {
            return null;
        }
        return obj.getDescr();
    }

    public VMTarget getAtIndex(int index) {
        return mAliveTargets.valueAt(index);
    }

    public VMTarget getDeadOrAlive(int id) {
        VMTarget target = mAliveTargets.get(id);
        if (target == null)
            target = mDeadTargets.get(id);
        return target;
    }

    public boolean isAlive(int id) {
        return mAliveTargets.indexOfKey(id) >= 0;
    }

    public boolean isDead(int id) {
        return mDeadTargets.indexOfKey(id) >= 0;
    }

    public void put(@NonNull VMTarget target) {
        mDeadTargets.remove(target.getId());
        mAliveTargets.put(target.getId(), target);
    }

    public void remove(@NonNull VMTarget target) {
        mAliveTargets.remove(target.getId());
        mDeadTargets.put(target.getId(), target);
    }

    /**
     * Copies every alive entry into the dead map before emptying the alive map, so no target is
     * forgotten; entries leave the dead map only through put.
     */
    public void clear() {
        int aliveSize = mAliveTargets.size();
        for (int i = 0; i < aliveSize; i++) {
            int key = mAliveTargets.keyAt(i);
            mDeadTargets.put(key, mAliveTargets.get(key));
        }
        mAliveTargets.clear();
    }

    public int size() {
        return mAliveTargets.size();
    }

    public int deadOrAliveSize() {
        return mAliveTargets.size() + mDeadTargets.size();
    }

    public VMTarget[] getTargets() {
        int targetsSize = mAliveTargets.size();
        VMTarget[] result = new VMTarget[targetsSize];
        for (int i = 0; i < targetsSize; i++) {
            result[i] = mAliveTargets.valueAt(i);
        }
        return result;
    }

    /**
     * Alive targets come first, then dead ones, each group in ascending id order; no id repeats
     * because the two maps never share a key.
     */
    public VMTarget[] getDeadOrAliveTargets() {
        int targetsSize = mAliveTargets.size();
        int deadTargetsSize = mDeadTargets.size();

        VMTarget[] result = new VMTarget[targetsSize + deadTargetsSize];

        int cursor = 0;
        for (int i = 0; i < targetsSize; i++) {
            result[cursor++] = mAliveTargets.valueAt(i);
        }
        for (int i = 0; i < deadTargetsSize; i++) {
            result[cursor++] = mDeadTargets.valueAt(i);
        }
        return result;
    }

}
