package com.daldavan.lagugalaubaper.popindonesia2000an;

/**
 * One URL's entry in an AudioCacheMap. The cached flag, not the status, tells whether its file is
 * on disk.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    int size;
    Status status = Status.READY;
    boolean cached;

    /**
     * The item for a URL that isn't in the map: no file, not cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.size = size;
        item.status = status;
        item.cached = cached;
        return item;
    }
}
