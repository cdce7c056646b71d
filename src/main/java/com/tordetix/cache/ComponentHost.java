package com.tordetix.cache;

/**
 * Holder of cached resources. ResourceCache hands each requested resource to its host from
 * drainCallbacks, under the name it was requested by.
 */
public interface ComponentHost {
    void onResourceReady(String name, Object resource);
}
