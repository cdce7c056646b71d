/*
 * A Vector that records the OrderedMap that created it and can return an exact-length array copy
 * of its elements.
 */
package com.tordetix.util;

import java.util.Vector;

final class ObjectVector
extends Vector {
    final OrderedMap owner;

    private ObjectVector(OrderedMap orderedMap) {
        super();
        this.owner = orderedMap;
    }

    ObjectVector(OrderedMap orderedMap, byte marker) {
        this(orderedMap);
    }

    /**
     * Copies under the vector's own lock and leaves out any unused capacity.
     */
    public final synchronized Object[] copyElements() {
        Object[] elements = new Object[this.elementCount];
        System.arraycopy(this.elementData, 0, elements, 0, this.elementCount);
        return elements;
    }
}
