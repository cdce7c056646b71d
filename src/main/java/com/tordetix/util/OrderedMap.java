/*
 * Keeps each entry in four places: valueMap for lookups by key, keyList and valueList as parallel
 * vectors for positional reads, and indexMap mapping each key to its current position so remove
 * can find it without a scan. put, remove and clear update all four under the map's lock. They
 * also drop the cached snapshot arrays, which keys and values rebuild on demand.
 */
package com.tordetix.util;

import java.util.Hashtable;

// Hashtable-backed map that keeps keys and values in insertion order
public final class OrderedMap
implements KeyValueStore {
    private Hashtable valueMap;
    private Hashtable indexMap;
    private ObjectVector keyList;
    private ObjectVector valueList;
    /**
     * Snapshots returned by keys and values. The same array is handed out until the next put,
     * remove or clear, so all callers share it.
     */
    private Object[] keysCache;
    private Object[] valuesCache;

    public OrderedMap() {
        this.valueMap = new Hashtable();
        this.indexMap = new Hashtable();
        this.keyList = new ObjectVector(this, (byte)0);
        this.valueList = new ObjectVector(this, (byte)0);
    }

    @Override
    public final Object get(Object key) {
        return this.valueMap.get(key);
    }

    @Override
    public final Object keyAt(int index) {
        return this.keyList.elementAt(index);
    }

    @Override
    public final Object valueAt(int index) {
        return this.valueList.elementAt(index);
    }

    @Override
    public final boolean containsKey(Object key) {
        return this.valueMap.containsKey(key);
    }

    @Override
    public final boolean containsValue(Object value) {
        // Hashtable.contains tests values, not keys.
        return this.valueMap.contains(value);
    }

    @Override
    public final synchronized void clear() {
        this.valueMap.clear();
        this.indexMap.clear();
        this.keyList.removeAllElements();
        this.valueList.removeAllElements();
        this.keysCache = null;
        this.valuesCache = null;
    }

    @Override
    public final Object[] values() {
        if (this.valuesCache == null) {
            this.valuesCache = this.valueList.copyElements();
        }
        return this.valuesCache;
    }

    @Override
    public final int size() {
        return this.keyList.size();
    }

    @Override
    public final Object[] keys() {
        if (this.keysCache == null) {
            this.keysCache = this.keyList.copyElements();
        }
        return this.keysCache;
    }

    @Override
    public final synchronized void remove(Object key) {
        Integer index = (Integer)this.indexMap.get(key);
        if (index != null) {
            this.keyList.removeElementAt(index);
            this.valueList.removeElementAt(index);
            this.valueMap.remove(key);
            this.indexMap.remove(key);
            // shift the stored positions of the following keys
            int position = index;
            // For example, removing b from [a, b, c] moves c to position 1, and its stored index
            // is rewritten from 2 to 1.
            while (position < this.keyList.size()) {
                this.indexMap.put(this.keyList.elementAt(position), new Integer(position));
                ++position;
            }
        }
        this.keysCache = null;
        this.valuesCache = null;
    }

    @Override
    public final synchronized void put(Object key, Object value) {
        // Removing first makes a re-put move the key to the end: putting a, b, c and then a again
        // gives the order b, c, a, with a holding the new value.
        this.remove(key);
        this.keyList.addElement(key);
        this.valueList.addElement(value);
        this.indexMap.put(key, new Integer(this.keyList.size() - 1));
        this.valueMap.put(key, value);
        this.keysCache = null;
        this.valuesCache = null;
    }
}
