package com.dorvavex.danladikm;

/** What learns of the cache items' status changes. */
public interface CacheStatusListener {

    interface Listener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
