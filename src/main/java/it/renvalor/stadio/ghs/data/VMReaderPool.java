/*
 * Keeps VMReader objects in a SparseArray indexed by their id, so put replaces any reader that has
 * the same id and a lookup by an unknown id gives null. getAtIndex and getReaders walk the readers
 * in ascending id order, which is the order SparseArray keeps its keys in.
 */
package it.renvalor.stadio.ghs.data;

import android.util.SparseArray;

import androidx.annotation.NonNull;

public class VMReaderPool {

    private SparseArray<VMReader> mReaders = new SparseArray<>();

    public VMReaderPool() {

    }

    public VMReader get(int deviceID) {
        return mReaders.get(deviceID);
    }

    public String getReaderDescr(int deviceID) {
        VMReader obj = mReaders.get(deviceID);
        if (obj == null) {
            return null;
        }
        return obj.getDescr();
    }

    public VMReader getAtIndex(int index) {
        return mReaders.valueAt(index);
    }

    public void put(@NonNull VMReader reader) {
        mReaders.put(reader.getId(), reader);
    }

    public void remove(@NonNull VMReader reader) {
        mReaders.remove(reader.getId());
    }

    public void clear() {
        mReaders.clear();
    }

    public int size() {
        return mReaders.size();
    }

    /**
     * Returns a new array on each call; with no readers the array is empty, not null.
     */
    public VMReader[] getReaders() {
        int size = mReaders.size();
        if (size > 0) {
            VMReader[] result = new VMReader[size];
            for (int i = 0; i < size; i++) {
                result[i] = mReaders.valueAt(i);
            }
            return result;
        } else {
            return new VMReader[0];
        }
    }

}
