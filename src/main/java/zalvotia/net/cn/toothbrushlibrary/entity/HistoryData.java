/*
 * Immutable pairing of a stored record's index with its session; both are fixed at construction,
 * and the session object is kept as passed, not copied.
 */
package zalvotia.net.cn.toothbrushlibrary.entity;

import java.io.Serializable;

/**
 * One stored brushing record: its index on the toothbrush and the session it holds.
 */
public class HistoryData implements Serializable {
    private final int index;
    private final WorkData workData;

    public HistoryData(int index, WorkData workData) {
        this.index = index;
        this.workData = workData;
    }

    public int getIndex() {
        return index;
    }

    public WorkData getWorkData() {
        return workData;
    }
}
