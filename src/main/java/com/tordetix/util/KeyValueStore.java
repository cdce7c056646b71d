package com.tordetix.util;

/**
 * Map-like store. getKey2 and getValue2 take a position index rather than a key.
 */
public interface KeyValueStore {
    Object getKey2(int arg1);

    void clear();

    void remove(Object arg1);

    void put(Object arg1, Object arg2);

    int size();

    Object getValue2(int arg1);

    Object get(Object arg1);

    boolean containsValue(Object arg1);

    Object[] keys();

    boolean containsKey(Object arg1);

    Object[] values();
}
