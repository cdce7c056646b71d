package com.tordetix.script;

/**
 * Token used internally by {@link ResourceCache} to remember
 * which id was assigned to a cartridge that is still loading,
 * and when the load was requested.
 */
final class LoadStamp {

    int id;
    /**
     * Set from System.currentTimeMillis; update drops stamps 60 s old.
     */
    long timestamp;

    public LoadStamp(int id, long timestamp) {
        this.id = id;
        this.timestamp = timestamp;
    }
}
