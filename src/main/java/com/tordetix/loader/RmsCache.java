/*
 * Backs the partitioned cache with device record stores through RecordStoreUtil, and adds a
 * deferred path. putInMemory keeps a block in its entry instead of writing it, and flush later
 * rewrites every entry into emptied stores and saves the index. Failed writes during flush are
 * reported by storing a context string under rms_corrupt for the script interpreter and posting a
 * command to the queue.
 */
package com.tordetix.loader;

import com.tordetix.cache2.CommandQueue;
import com.tordetix.script.ScriptInterpreter2;
import com.tordetix.util.RecordStoreUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.game.rms.RecordStore;

public final class RmsCache extends PartitionedCache
{
  /**
   * Publishes the failing context where scripts can read it, then posts command 999 with argument
   * 0.
   */
  private static void reportCorruption(String context)
  {
    ScriptInterpreter2.putObject("rms_corrupt", context);    
    CommandQueue.post(999, 0);
  }

  public RmsCache(byte storeCount, int maxBlockSize, String namePrefix, boolean sizeTracking)
  {
    super(storeCount, maxBlockSize, namePrefix, sizeTracking);
  }

  @Override
  protected final void writeSlot(String storeName, byte[] block)
  {
    RecordStoreUtil.writeRecord(storeName, block); 
  }

  @Override
  protected final byte[] readRecord(String storeName, int recordId)
  {
    return RecordStoreUtil.readRecordById(storeName, recordId); 
  }

  @Override
  protected final int writeBlock(String storeName, byte[] data)
  {
    return RecordStoreUtil.addRecord(storeName, data);
  }

  @Override
  protected final void removeRecord(String storeName, int recordId) {
    RecordStoreUtil.deleteRecord(storeName, recordId);
  }

  /**
   * Uses the same slot accounting and eviction as put, but the block stays in entry.data and no
   * record is written or removed; the entry keeps whatever record id it had until flush assigns a
   * new one.
   */
  public final synchronized void putInMemory(String cacheName, byte[] data, int priority) {
    if (data.length > this.maxEntrySize) {
      return;
    }
    CacheEntry entry = (CacheEntry)this.entries.get(cacheName);
    if (entry != null) {
      this.slotDeadBytes[entry.slot] -= data.length;
    } else {
      entry = new CacheEntry();
      entry.name = cacheName;
    }

    entry.data = data;
    entry.slot = findSlot(data.length);
    entry.priority = priority;
    entry.invalid = false;
    if (entry.slot < 0) {
      entry.slot = largestSlot();
      // Eviction deletes the store directly, then clearSlot drops the entries mapped to that slot,
      // including any held only in memory.
      try { RecordStore.deleteRecordStore(this.slotNames[entry.slot]); } catch (Exception ignored) {
      }
      clearSlot(entry.slot);
    }
    this.slotBytes[entry.slot] += data.length;
    this.slotDeadBytes[entry.slot] += data.length;
    this.entries.put(cacheName, entry);
    this.dirty = true;
  }

  @Override
  protected final byte[] readRaw(String storeName)
  {
    return RecordStoreUtil.readRecord(storeName);
  }

  @Override
  protected final void deleteStore(String storeName)
  {
    try { RecordStore.deleteRecordStore(storeName); } catch (Exception ignored) {
    }
  }

  /**
   * Drops the payloads that entries hold, so a later flush fetches each one from its slot store by
   * record id.
   */
  public final void releaseMemory()
  {
    Enumeration e = this.entries.elements();
    while (e.hasMoreElements()) {
      ((CacheEntry)e.nextElement()).data = null;
    }
  }

  /**
   * The first pass must finish before deleteAll, because the record ids in entry.recordId are only
   * valid until the stores are removed.
   */
  public final void flush()
  {
    // Nothing is rewritten unless a put or putInMemory has happened since the last load or save.
    if (!this.dirty) {
      return;
    }
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(byteOut);
    try {
      dataOut.writeInt(this.entries.size());
      Enumeration e = this.entries.elements();
      while (e.hasMoreElements()) {
        CacheEntry entry = (CacheEntry)e.nextElement();

        // Entries filled by putInMemory already hold their block; the rest are fetched by their
        // current record id.
        if (entry.data != null)
          continue;
        entry.data = RecordStoreUtil.readRecordById(this.slotNames[entry.slot], entry.recordId);
      }
    }
    catch (Exception ignored)
    {
    }
    finally
    {
      try {
        dataOut.close();
      }
      catch (Exception ignored) {
      }
    }

    // rewrite every in-memory entry into freshly emptied stores
    byteOut = new ByteArrayOutputStream();
    dataOut = new DataOutputStream(byteOut);
    try {
      // From here every record id in the table points into a deleted store until the loop below
      // writes that entry again.
      deleteAll();

      dataOut.writeInt(this.entries.size());
      Enumeration e = this.entries.elements();
      while (e.hasMoreElements()) {
        CacheEntry entry = (CacheEntry)e.nextElement();

        // An entry whose earlier read failed is skipped and keeps its old slot and record id.
        if (entry.data == null)
          continue;
        entry.slot = findSlot(entry.data.length);
        if (entry.slot < 0) {
          entry.slot = largestSlot();
          try { RecordStore.deleteRecordStore(this.slotNames[entry.slot]); } catch (Exception ignored) {
          }
          clearSlot(entry.slot);
        }
        entry.recordId = RecordStoreUtil.addRecord(this.slotNames[entry.slot], entry.data);
        // The payload is released once written; an entry with a negative id stays in the table and
        // is reported by name.
        entry.data = null;
        if (entry.recordId >= 0)
          continue;
        reportCorruption(entry.name);
      }

      // dirty is still set at this point, so save writes the index with the new slots and record
      // ids.
      save();
    }
    catch (Exception e)
    {
      // Any exception during the rewrite is reported once under a fixed context rather than per
      // entry.
      try {
        reportCorruption("saveall error");
      }
      catch (Exception ignored)
      {
      }
    }
    finally
    {
      try {
        dataOut.close();
      }
      catch (Exception ignored) {
      }
    }
  }
}
