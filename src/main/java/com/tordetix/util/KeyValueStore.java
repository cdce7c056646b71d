package com.tordetix.util;

/**
 * Map-like store. keyAt and valueAt take a position index rather than a key.
 */
public interface KeyValueStore {
    Object keyAt(int index);

    void clear();

    void remove(Object key);

    void put(Object key, Object value);

    int size();

    Object valueAt(int index);

    Object get(Object key);

    boolean containsValue(Object value);

    Object[] keys();

    boolean containsKey(Object key);

    Object[] values();
}
