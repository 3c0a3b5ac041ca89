package com.dorvavex.danladikm;

/** One entry of the download cache: its file in the cache folder, status and saved position. */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem DEFAULT = new CacheItem();

    public String fileName;
    public volatile Status status = Status.NONE;
    /** Set once the downloaded file is in the cache. */
    public volatile boolean merged;
    public volatile int progress;

    /** The item of a key that the cache doesn't hold. */
    public static CacheItem getDefault() {
        return DEFAULT;
    }
}
