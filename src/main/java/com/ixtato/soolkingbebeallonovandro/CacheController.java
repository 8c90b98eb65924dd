package com.ixtato.soolkingbebeallonovandro;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache: the state of each song, and the downloads,
 * deletes and cache files behind it.
 */
public interface CacheController {
    /**
     * Told of every status change of an item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setStatus(String key, CacheItem.CacheStatus status);

    CacheItem getItem(String key);

    String getCachePath(String key);

    boolean isCached(String key);

    boolean isReady(String key);

    void setFlag(String key, boolean flag);

    void setProgress(String key, int progressValue);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadIfMissing(String uri);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    /**
     * Switching saves the old current file and then loads the new one, as CacheFilesTest checks.
     */
    void setCurrentFile(String filename);

    /**
     * Merges the named file into the active cache and deletes the file. A second call for the gone
     * file starts no service.
     */
    void mergeAndDelete(String filename);
}
