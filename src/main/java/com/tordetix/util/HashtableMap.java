/*
 * Implements KeyValueStore by passing every key-based operation to one Hashtable. keys and values
 * copy the current contents into new arrays in the table's enumeration order. The positional keyAt
 * and valueAt never return an element: each prints a stack trace and returns null.
 */
package com.tordetix.util;

import java.util.Enumeration;
import java.util.Hashtable;

public final class HashtableMap implements KeyValueStore {
    private Hashtable entries = new Hashtable();

    @Override
    public final Object keyAt(int index) {
        // The exception is created and caught at once only to print a stack trace, so a caller
        // always gets null for any index.
        try {
            throw new Exception("SHashtable: 错误调用public Object getKey(int index)");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public final void clear() {
        this.entries.clear();
    }

    @Override
    public final void remove(Object key) {
        this.entries.remove(key);
    }

    @Override
    public final void put(Object key, Object value) {
        this.entries.put(key, value);
    }

    @Override
    public final int size() {
        return this.entries.size();
    }

    @Override
    public final Object valueAt(int index) {
        try {
            throw new Exception("SHashtable: 错误调用public Object getValue(int index)");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public final Object get(Object key) {
        return this.entries.get(key);
    }

    @Override
    public final boolean containsValue(Object value) {
        // Hashtable.contains tests values rather than keys, which matches the meaning of
        // containsValue.
        return this.entries.contains(value);
    }

    @Override
    public final synchronized Object[] keys() {
        // Fills a fresh array sized from the current entry count, so callers can change the result
        // without touching the table.
        Object[] result = new Object[this.entries.size()];
        Enumeration keyEnum = this.entries.keys();
        int i = 0;
        while (keyEnum.hasMoreElements()) {
            result[i++] = keyEnum.nextElement();
        }
        return result;
    }

    @Override
    public final boolean containsKey(Object key) {
        return this.entries.containsKey(key);
    }

    @Override
    public final synchronized Object[] values() {
        // Same copying as keys, but over the stored values, so a value stored under two keys
        // appears twice.
        Object[] result = new Object[this.entries.size()];
        Enumeration valEnum = this.entries.elements();
        int i = 0;
        while (valEnum.hasMoreElements()) {
            result[i++] = valEnum.nextElement();
        }
        return result;
    }
}
