/*
 * Static helpers that each open a named record store, perform one operation and close it in a
 * finally block, turning any exception into -1, null or false instead of throwing. writeRecord and
 * readRecord treat the first record whose leading byte is 0 as a single save slot, adding that
 * byte on write and stripping it on read. saveRecord and loadRecord delegate to them, while
 * addRecord, readRecordById and deleteRecord work on raw records by id.
 */
package com.tordetix.util;

import javax.game.rms.RecordEnumeration;
import javax.game.rms.RecordStore;

public final class RecordStoreUtil {
    /**
     * Returns the new record id, or -1 if opening or adding fails, including when data is null;
     * the store is created if it is missing.
     */
    public static int addRecord(String storeName, byte[] data) {
        RecordStore store = null;
        int recordId = -1;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store != null) {
                recordId = store.addRecord(data, 0, data.length);
            }
        }
        catch (Exception ex) {
            // a failure is reported as -1
        }
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception ex) {
                    // closing errors are ignored
                }
            }
        }
        return recordId;
    }

    // reads the first record whose leading flag byte is 0, without that byte
    public static byte[] readRecord(String storeName) {
        RecordStore store = null;
        try {
            // The store is opened without creating it, so a missing store throws and the method
            // returns null instead of creating an empty store.
            store = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration enumeration = store.enumerateRecords();
            byte[] record = null;
            if (enumeration != null) {
                while (enumeration.hasNextElement()) {
                    byte[] candidate = enumeration.nextRecord();
                    if (candidate != null && candidate.length > 0 && candidate[0] == 0) {
                        record = candidate;
                        break;
                    }
                }
                enumeration.destroy();
            }
            if (record == null) {
                return null;
            }
            // A record that holds only the flag byte yields an empty array, which is different
            // from the null returned when no record matches.
            byte[] result = new byte[record.length - 1];
            System.arraycopy(record, 1, result, 0, record.length - 1);
            return result;
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception ex) {
                    // closing errors are ignored
                }
            }
        }
    }

    /**
     * Unlike readRecord, this opens the store with creation on, so asking for a missing store
     * creates it; any exception from opening or from getRecord gives null.
     */
    public static byte[] readRecordById(String storeName, int recordId) {
        byte[] record = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store != null) {
                record = store.getRecord(recordId);
            }
        }
        catch (Exception ex) {
            // a failure is reported as null
        }
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception ex) {
                    // closing errors are ignored
                }
            }
        }
        return record;
    }

    /**
     * Deletes the whole store with every record in it; errors are swallowed.
     */
    public static void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        }
        catch (Exception ex) {
            // a missing store is ignored
        }
    }

    /**
     * Returns false only when an exception is thrown; if openRecordStore returns null, nothing is
     * deleted and the result stays true.
     */
    public static boolean deleteRecord(String storeName, int recordId) {
        boolean deleted = true;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store != null) {
                store.deleteRecord(recordId);
            }
        }
        catch (Exception ex) {
            deleted = false;
        }
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception ex) {
                    // closing errors are ignored
                }
            }
        }
        return deleted;
    }

    // stores the data behind a leading flag byte of 0, overwriting the first record already flagged so
    public static boolean writeRecord(String storeName, byte[] data) {
        boolean written = true;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration enumeration = store.enumerateRecords();
            // A value of -1 means no flagged record was found, so the data goes into a new record.
            int recordId = -1;
            if (enumeration != null) {
                while (enumeration.hasNextElement()) {
                    // Records are fetched by id here because the matching id is needed for
                    // setRecord below.
                    int candidateId = enumeration.nextRecordId();
                    byte[] existing = store.getRecord(candidateId);
                    if (existing != null && existing.length > 0 && existing[0] == 0) {
                        recordId = candidateId;
                        break;
                    }
                }
                enumeration.destroy();
            }
            // The layout is one flag byte followed by the data: 3 data bytes become a 4-byte
            // record starting with 0, and readRecord strips it back to 3.
            byte[] record = new byte[data.length + 1];
            System.arraycopy(data, 0, record, 1, data.length);
            record[0] = 0;
            if (recordId == -1) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(recordId, record, 0, record.length);
            }
        }
        catch (Exception ex) {
            // A failure returns false here; the finally block still runs and closes the store
            // before the method returns.
            return false;
        }
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception ex) {
                    // closing errors are ignored
                }
            }
        }
        return written;
    }

    public static boolean saveRecord(String storeName, byte[] data) {
        return RecordStoreUtil.writeRecord(storeName, data);
    }

    public static byte[] loadRecord(String storeName) {
        return RecordStoreUtil.readRecord(storeName);
    }
}
