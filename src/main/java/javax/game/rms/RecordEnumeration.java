/*
 * Holds a snapshot of ids and a cursor. A record is fetched from the store only when nextRecord
 * runs, so a record deleted after the snapshot throws there.
 */
package javax.game.rms;

import java.io.IOException;

/**
 * Walks the ids a RecordStore held when enumerateRecords was called. Both next calls advance.
 */
public final class RecordEnumeration {
    private RecordStore store;
    private int[] ids;
    private int index;

    RecordEnumeration(RecordStore store, int[] ids) {
        this.store = store;
        this.ids = ids;
    }

    public final boolean hasNextElement() {
        return this.index < this.ids.length;
    }

    public final byte[] nextRecord() throws IOException {
        return this.store.getRecord(this.ids[this.index++]);
    }

    public final int nextRecordId() {
        return this.ids[this.index++];
    }

    public final void destroy() {
        this.store = null;
        // After destroy, hasNextElement returns false and the store reference is dropped.
        this.ids = new int[0];
    }
}
