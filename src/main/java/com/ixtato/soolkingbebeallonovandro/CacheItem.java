package com.ixtato.soolkingbebeallonovandro;

/**
 * One song of the cache: where its file is, whether that file is downloaded, and the status and
 * progress of its download.
 */
public class CacheItem {
    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * Volatile so a write from one thread is seen by the next read in another. No lock covers
     * several fields together.
     */
    volatile String path = "";
    volatile boolean flag;
    volatile CacheStatus status = CacheStatus.READY;
    volatile int progress;

    /**
     * A new instance on each call, so changing it never touches a cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getPath() {
        return path;
    }

    public boolean getFlag() {
        return flag;
    }

    public CacheStatus getStatus() {
        return status;
    }
}
