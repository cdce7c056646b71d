/*
 * Keeps named byte blocks in a set of numbered record stores with an index store beside them, and
 * leaves the store calls to a subclass through the abstract hooks. Each name maps to a CacheEntry
 * holding its slot, record id and priority. put writes the block and updates the per-slot byte
 * counters, and get reads the block back. When no slot has room, the slot that largestSlot picks
 * is wiped along with its entries. load rebuilds the table and counters from the index store, and
 * save writes them back when the dirty flag set by each accepted put is on.
 */
package com.tordetix.loader;

import com.tordetix.net.Packet;
import com.tordetix.util.ByteReader;
import com.tordetix.cache2.GameConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.game.rms.RecordStore;

public abstract class PartitionedCache
{
  private byte slotCount;
  /**
   * Caps the size of a single block, since put drops larger ones, and also the byte total of one
   * slot in findSlot.
   */
  protected int maxEntrySize;
  /**
   * When set, overwriting a name deletes its old record and lowers the slot's byte total before
   * the new block is written.
   */
  private boolean sizeTracking;
  /**
   * Set by every accepted put and cleared by load and save; save does nothing while it is false.
   */
  protected boolean dirty;
  protected Hashtable entries;
  protected String[] slotNames;
  private String indexName;
  /**
   * Per-slot byte total that findSlot compares against maxEntrySize; put adds each block's length
   * here and in slotDeadBytes.
   */
  protected int[] slotBytes;
  /**
   * largestSlot subtracts this from slotBytes to rank slots for eviction; put lowers it by the
   * incoming block's length when a name is overwritten.
   */
  protected int[] slotDeadBytes;

  public PartitionedCache(byte slotCount, int maxEntrySize, String namePrefix, boolean sizeTracking)
  {
    this.slotCount = slotCount;
    this.maxEntrySize = maxEntrySize;
    this.sizeTracking = sizeTracking;
    this.dirty = false;
    this.entries = new Hashtable();

    this.slotNames = new String[slotCount];
    this.indexName = (namePrefix + "info");
    this.slotBytes = new int[slotCount];
    this.slotDeadBytes = new int[slotCount];

    // Slot numbers are padded to as many digits as slotCount has, so with 12 slots the store names
    // end in 01 through 12.
    int nameDigits = String.valueOf(slotCount).length();
    for (int i = 0; i < slotCount; i++) {
      this.slotNames[i] = namePrefix;
      this.slotBytes[i] = 0;
      this.slotDeadBytes[i] = 0;

      String paddedSlotIndex = "0000" + (i + 1);
      paddedSlotIndex = paddedSlotIndex.substring(paddedSlotIndex.length() - nameDigits);
      this.slotNames[i] += paddedSlotIndex;
    }
  }

  /**
   * Returns the lowest slot whose byte total plus size stays within maxEntrySize, or -1 when none
   * fits; with a limit of 1000, totals of 900 and 200 and a size of 150, slot 1 is chosen.
   */
  protected final byte findSlot(int size)
  {
    for (int i = 0; i < this.slotCount; i++) {
      if (this.slotBytes[i] + size <= this.maxEntrySize) {
        return (byte)i;
      }
    }
    return -1;
  }

  /**
   * Removes the index store and every slot store and ignores failures such as a missing store; the
   * in-memory table and counters are left as they are.
   */
  public final synchronized void deleteAll()
  {
    try { RecordStore.deleteRecordStore(this.indexName); } catch (Exception ignored) {
    }
    for (int j = 0; j < this.slotCount; j++) {
      try {
        RecordStore.deleteRecordStore(this.slotNames[j]);
      } catch (Exception ignored) {
      }
    }
  }

  protected abstract void writeSlot(String storeName, byte[] block); 

  public final synchronized void put(String cacheName, byte[] data, int priority) {
    // Blocks over maxEntrySize are dropped without a write and without marking the cache dirty.
    if (data.length > this.maxEntrySize) {
      return;
    }
    CacheEntry entry = (CacheEntry)this.entries.get(cacheName);
    if (entry != null) {
      // On overwrite the counters are lowered by the incoming block's length, and the old record
      // is deleted only when sizeTracking is on.
      this.slotDeadBytes[entry.slot] -= data.length;
      if (this.sizeTracking) {
        this.slotBytes[entry.slot] -= data.length;
        removeRecord(this.slotNames[entry.slot], entry.recordId);
      }
    } else {
      entry = new CacheEntry();
      entry.name = cacheName;
    }

    entry.slot = findSlot(data.length);
    entry.priority = priority;
    entry.invalid = false;
    // When no slot has room, the slot from largestSlot is deleted and clearSlot drops all of its
    // entries and zeroes its counters, so the new block starts that store afresh.
    if (entry.slot < 0) {
      entry.slot = largestSlot();
      deleteStore(this.slotNames[entry.slot]);
      clearSlot(entry.slot);
    }
    this.slotBytes[entry.slot] += data.length;
    this.slotDeadBytes[entry.slot] += data.length;
    // The id returned here becomes entry.recordId and is what readRecord and removeRecord receive
    // later. A negative id removes the entry from the index.
    entry.recordId = writeBlock(this.slotNames[entry.slot], data);
    if (entry.recordId >= 0)
      this.entries.put(cacheName, entry);
    else {
      this.entries.remove(cacheName);
    }
    this.dirty = true;
  }

  /**
   * Returns null for unknown names and for names marked by invalidate; otherwise the subclass
   * reads the record from the entry's slot store.
   */
  public final synchronized byte[] get(String cacheName) {
    CacheEntry entry = (CacheEntry)this.entries.get(cacheName);
    if ((entry != null) && (!entry.invalid))
    {
      return readRecord(this.slotNames[entry.slot], entry.recordId); 
    }
    return null;
  }

  protected abstract byte[] readRecord(String storeName, int recordId);

  /**
   * Unknown names report priority 0.
   */
  public final int getPriority(String cacheName)
  {
    CacheEntry entry = (CacheEntry)this.entries.get(cacheName);
    if (entry != null) {
      return entry.priority;
    }
    return 0;
  }

  /**
   * put treats a negative result as a failed write and drops the name from the index.
   */
  protected abstract int writeBlock(String storeName, byte[] data);

  /**
   * Builds a new table that leaves out the entries in this slot instead of removing them during
   * enumeration, then zeroes the slot's counters; it does not delete the store, so callers do that
   * first.
   */
  protected final void clearSlot(int slot)
  {
    Hashtable newTable = new Hashtable();
    Enumeration e = this.entries.elements();
    while (e.hasMoreElements()) {
      CacheEntry entry = (CacheEntry)e.nextElement();
      if (entry.slot != slot) {
        newTable.put(entry.name, entry);
      }
    }
    this.entries = newTable;
    this.slotBytes[slot] = 0;
    this.slotDeadBytes[slot] = 0;
  }

  protected abstract void removeRecord(String storeName, int recordId);

  /**
   * Returns true only when the stored version differs from the current game version; a missing
   * index leaves the cache empty, and a length mismatch deletes all stores.
   */
  public final synchronized boolean load()
  {
    boolean versionChanged = false;
    this.entries.clear();
    for (int i = 0; i < this.slotCount; i++) {
      this.slotBytes[i] = 0;
      this.slotDeadBytes[i] = 0;
    }
    byte[] infoBlock = readRaw(this.indexName);
    if (infoBlock != null)
    {
      // the first 4 bytes hold the length of the whole block
      int blockLen = (int)Packet.readValue(infoBlock, 0, 4);
      // A block whose length disagrees with its prefix cannot be parsed safely, so all stores are
      // removed and the cache stays empty.
      if (blockLen != infoBlock.length) {
        deleteAll();
      } else {
        ByteArrayInputStream byteIn = new ByteArrayInputStream(infoBlock, 4, infoBlock.length - 4);
        DataInputStream dataIn = new DataInputStream(byteIn);
        try {
          // Layout after the length: version, then a byte and dead-byte pair per slot, then the
          // count, then name, slot, record id and priority per entry. This must match save.
          String savedVersion = ByteReader.readUtf(dataIn);
          if (!GameConfig.getGameVersion().equals(savedVersion))
          {
            try { RecordStore.deleteRecordStore(this.indexName); } catch (Exception ignored) {
            }
            for (int m = 0; m < this.slotCount; m++) {
              try {
                RecordStore.deleteRecordStore(this.slotNames[m]);
              }
              catch (Exception ignored)
              {
              }
            }
            versionChanged = true; // returns true when version mismatch
          } else {
            for (int j = 0; j < this.slotCount; j++) {
              this.slotBytes[j] = dataIn.readInt();
              this.slotDeadBytes[j] = dataIn.readInt();
            }

            int count = dataIn.readInt();
            for (int k = 0; k < count; k++)
            {
              CacheEntry entry = new CacheEntry();
              entry.name = ByteReader.readUtf(dataIn);
              entry.slot = dataIn.readByte();
              entry.recordId = dataIn.readInt();
              entry.priority = dataIn.readInt();

              this.entries.put(entry.name, entry);
            }
          }
        }
        catch (Exception ignored)
        {
        }
        finally
        {
          try {
            dataIn.close();
          }
          catch (Exception ignored) {
          }
        }
      }
    }
    // dirty is cleared on every path, so the loaded state is not written back unchanged.
    this.dirty = false;
    return versionChanged;
  }

  /**
   * Writes the index only when something changed since the last load or save; failures are
   * swallowed and dirty is still cleared.
   */
  public final synchronized void save()
  {
    if (!this.dirty) {
      return;
    }
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(byteOut);
    try {
      dataOut.writeUTF(GameConfig.getGameVersion());
      for (int i = 0; i < this.slotCount; i++) {
        dataOut.writeInt(this.slotBytes[i]);
        dataOut.writeInt(this.slotDeadBytes[i]);
      }

      dataOut.writeInt(this.entries.size());
      Enumeration e = this.entries.elements();
      while (e.hasMoreElements())
      {
        CacheEntry entry = (CacheEntry)e.nextElement();
        dataOut.writeUTF(entry.name);
        dataOut.writeByte(entry.slot);
        dataOut.writeInt(entry.recordId);
        dataOut.writeInt(entry.priority);
      }
      byte[] infoBlock = byteOut.toByteArray();
      // The length prefix counts its own four bytes because load compares it to the full block
      // length, so 30 bytes of content give a 34-byte block that holds 34.
      byte[] infoBlockWithLen = new byte[infoBlock.length + 4];
      java.lang.System.arraycopy(infoBlock, 0, infoBlockWithLen, 4, infoBlock.length);
      Packet.writeValue(infoBlockWithLen.length, infoBlockWithLen, 4);
      writeSlot(this.indexName, infoBlockWithLen);
    }
    catch (Exception ignored)
    {
    }
    finally
    {
      try {
        dataOut.close();
      }
      catch (Exception ignored)
      {
      }
    }

    this.dirty = false;
  }

  /**
   * The flag affects only get: the entry stays in the index, and save does not write the flag.
   */
  public final void invalidate(String cacheName)
  {
    CacheEntry entry = (CacheEntry)this.entries.get(cacheName);
    if (entry != null)
      entry.invalid = true;
  }

  /**
   * Copies the current names into a new Vector, so later changes to the table do not alter it.
   */
  public final Vector keys()
  {
    Vector keySet = new Vector();
    Enumeration e = this.entries.keys();
    while (e.hasMoreElements()) {
      keySet.addElement((String)e.nextElement());
    }
    return keySet;
  }

  protected abstract byte[] readRaw(String storeName);

  /**
   * Picks the slot with the greatest slotBytes minus slotDeadBytes and keeps the lower index on
   * ties, or returns slot 0 when no difference is positive; for differences 0, 400 and 400 it
   * returns 1.
   */
  protected final byte largestSlot()
  {
    byte maxSlot = 0;
    int maxLive = 0;
    for (int i = 0; i < this.slotCount; i++) {
      if (this.slotBytes[i] - this.slotDeadBytes[i] > maxLive) {
        maxLive = this.slotBytes[i] - this.slotDeadBytes[i];
        maxSlot = (byte)i;
      }
    }
    return maxSlot;
  }

  protected abstract void deleteStore(String storeName);
}
