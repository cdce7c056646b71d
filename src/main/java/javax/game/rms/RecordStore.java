/*
 * Keeps each store's records in a TreeMap keyed by Integer id and reads the file once, when the
 * first opener arrives. The whole file is written again after every add, set and delete.
 * openStores maps each name to its one live instance, and openCount counts its openers; the last
 * close removes the store from the map, so the next open reads the file again. Record bytes are
 * copied in and out, so callers never share arrays with the store.
 */
package javax.game.rms;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.TreeMap;

import javax.game.app.Display;

/**
 * MIDP record store: numbered byte records, kept in one private file of the host's context per
 * store and rewritten on every change. Record ids start at 1 and are never reused. An open store
 * is shared by every opener until the last close.
 */
public final class RecordStore {
    private static final Hashtable openStores = new Hashtable();
    private String name;
    private String fileName;
    private int openCount;
    private int nextId = 1;
    private TreeMap records = new TreeMap();

    private RecordStore(String name) throws IOException {
        this.name = name;
        // Encoding keeps characters such as "/" out of the file name, so "a/b" becomes rms_a%2Fb.
        this.fileName = "rms_" + URLEncoder.encode(name, "UTF-8");
    }

    /** Without create, a store that does not exist throws FileNotFoundException. */
    public static synchronized RecordStore openRecordStore(String name, boolean create)
            throws IOException {
        RecordStore store = (RecordStore) openStores.get(name);
        if (store == null) {
            store = new RecordStore(name);
            // A new store reads an existing file; with create, it instead writes an empty one
            // (next id 1, no records) so the file exists from then on.
            if (Display.context.getFileStreamPath(store.fileName).exists())
                store.load();
            else if (create)
                store.save();
            else
                throw new FileNotFoundException(name);
            // The store is cached only after load or save succeeds, so a failure leaves nothing in
            // openStores.
            openStores.put(name, store);
        }
        // Every open counts, including reopening a cached store, so each opener must call
        // closeRecordStore once.
        store.openCount++;
        return store;
    }

    public static synchronized void deleteRecordStore(String name) throws IOException {
        // A fresh instance is built only to get the file name; any open instance is removed from
        // openStores without being told.
        RecordStore store = new RecordStore(name);
        openStores.remove(name);
        if (!Display.context.deleteFile(store.fileName))
            throw new FileNotFoundException(name);
    }

    public final void closeRecordStore() {
        synchronized (RecordStore.class) {
            // The store leaves the cache when its count reaches zero.
            if (--this.openCount <= 0)
                openStores.remove(this.name);
        }
    }

    public final synchronized int addRecord(byte[] data, int offset, int numBytes)
            throws IOException {
        // nextId is saved in the file, so an id is never handed out again, even after its record
        // is deleted and the app restarts.
        int id = this.nextId++;
        // If save throws, the record and the advanced nextId stay in memory but are not in the
        // file.
        this.records.put(new Integer(id), copy(data, offset, numBytes));
        save();
        return id;
    }

    public final synchronized void deleteRecord(int id) throws IOException {
        if (this.records.remove(new Integer(id)) == null)
            throw new IOException("invalid record id " + id);
        save();
    }

    public final synchronized void setRecord(int id, byte[] data, int offset, int numBytes)
            throws IOException {
        // getRecord is called only for its check: an unknown id throws before anything is
        // replaced.
        getRecord(id);
        this.records.put(new Integer(id), copy(data, offset, numBytes));
        save();
    }

    public final synchronized byte[] getRecord(int id) throws IOException {
        byte[] record = (byte[]) this.records.get(new Integer(id));
        if (record == null)
            throw new IOException("invalid record id " + id);
        // A copy is returned, so changing it does not change the stored record.
        return copy(record, 0, record.length);
    }

    /** Walks the records present now, in id order. */
    public final synchronized RecordEnumeration enumerateRecords() {
        // TreeMap keys come out in ascending order, so the enumeration lists the lowest id first.
        Object[] keys = this.records.keySet().toArray();
        int[] ids = new int[keys.length];
        for (int i = 0; i < ids.length; i++)
            ids[i] = ((Integer) keys[i]).intValue();
        return new RecordEnumeration(this, ids);
    }

    private static byte[] copy(byte[] data, int offset, int numBytes) {
        byte[] record = new byte[numBytes];
        // System.arraycopy throws when offset and numBytes reach past the end of data, and nothing
        // is stored in that case.
        System.arraycopy(data, offset, record, 0, numBytes);
        return record;
    }

    // file layout: next id, record count, then id, length and bytes per record
    private void load() throws IOException {
        DataInputStream in = new DataInputStream(Display.context.openFileInput(this.fileName));
        try {
            // Fields are read in the order save writes them; a truncated file throws EOFException
            // from readInt or readFully.
            this.nextId = in.readInt();
            for (int count = in.readInt(); count > 0; count--) {
                int id = in.readInt();
                byte[] record = new byte[in.readInt()];
                in.readFully(record);
                this.records.put(new Integer(id), record);
            }
        } finally {
            in.close();
        }
    }

    private void save() throws IOException {
        // MODE_PRIVATE replaces the file, so every save writes all records again.
        DataOutputStream out = new DataOutputStream(Display.context.openFileOutput(this.fileName, Context.MODE_PRIVATE));
        try {
            out.writeInt(this.nextId);
            out.writeInt(this.records.size());
            for (Object key : this.records.keySet()) {
                byte[] record = (byte[]) this.records.get(key);
                out.writeInt(((Integer) key).intValue());
                out.writeInt(record.length);
                out.write(record);
            }
        } finally {
            out.close();
        }
    }
}
