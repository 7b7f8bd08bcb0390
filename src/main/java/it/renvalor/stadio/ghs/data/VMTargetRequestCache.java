/*
 * Indexes requests twice: every request by request id, and the active request of each target by
 * target id. put and retainLast keep the target map in step with the request map.
 */
package it.renvalor.stadio.ghs.data;

import android.util.SparseArray;

import androidx.annotation.NonNull;

public class VMTargetRequestCache {

    private SparseArray<VMTargetRequest> mTargetRequests = new SparseArray<>();
    private SparseArray<VMTargetRequest> mRequests = new SparseArray<>();

    public VMTargetRequestCache() {
    }

    /**
     * An inactive request drops whatever entry its target has in the target map.
     */
    public void put(@NonNull VMTargetRequest targetRequest) {
        if (targetRequest.isActive())
            mTargetRequests.put(targetRequest.getTargetId(), targetRequest);
        else
            mTargetRequests.remove(targetRequest.getTargetId());
        mRequests.put(targetRequest.getRequestId(), targetRequest);
    }

    public VMTargetRequest get(int requestId) {
        return mRequests.get(requestId);
    }

    public VMTargetRequest getActiveRequest(int targetId) {
        return mTargetRequests.get(targetId);
    }

    /**
     * Checks isActive again because a stored request can change status after put; getActiveRequest
     * does not re-check and may return a request that has since finished.
     */
    public boolean hasActiveRequest(int targetId) {
        VMTargetRequest active = mTargetRequests.get(targetId);
        return active != null && active.isActive();
    }

    public void removeAll() {
        mRequests.clear();
        mTargetRequests.clear();
    }

    /**
     * SparseArray keeps its keys sorted, so this drops the lowest request ids: with 10 requests,
     * retainLast(4) removes 6. The target map is then rebuilt from the survivors that are still
     * active; if two of them share a target, the higher id wins because it is put last.
     */
    public void retainLast(int count) {
        final int size = mRequests.size();
        if (size > count) {
            mRequests.removeAtRange(0, size - count);
            mTargetRequests.clear();
            for (int i = 0, cnt = mRequests.size(); i < cnt; i++) {
                VMTargetRequest request = mRequests.valueAt(i);
                if (request.isActive())
                    mTargetRequests.put(request.getTargetId(), request);
            }
        }
    }

    public int size() {
        return mRequests.size();
    }

    /**
     * Reuses array when it is long enough; slots past size keep their old contents.
     */
    public VMTargetRequest[] toArray(VMTargetRequest[] array) {
        int size = mRequests.size();
        if (array == null || array.length < size) {
            array = new VMTargetRequest[size];
        }
        for (int i = 0; i < size; i++) {
            array[i] = mRequests.valueAt(i);
        }
        return array;
    }

}
