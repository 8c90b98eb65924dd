/*
 * Keeps the cache state of each song in a concurrent map and moves it to and from a tab-separated
 * UTF-8 text stream. Entries are created lazily by the setters. The getters never add an entry: a
 * missing key yields a fresh empty CacheItem. setStatus tells statusListener only about real
 * changes, and merge tells deleteListener after it deletes a replaced downloaded file. The static
 * directory must be set before createPath or getDirectory is called.
 */
package com.ixtato.soolkingbebeallonovandro;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file by key, the song's URI. A cache file holds one item a line: key,
 * path, downloaded flag and status, separated by tabs.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The folder that downloads go to, set by AudioCacheApplication when the app starts.
     */
    static File directory;

    DeleteListener deleteListener;
    CacheController.StatusListener statusListener;

    /**
     * ConcurrentHashMap rejects null keys and values, so a null key in any setter or getter throws
     * NullPointerException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * computeIfAbsent stores the new empty item, so two threads writing a new key at the same
     * moment share one CacheItem rather than overwriting each other's.
     */
    private CacheItem item(String key) {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    /**
     * Nothing is stored for a missing key, so writes to the returned object are lost and hasItem
     * stays false.
     */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).flag;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public void setPath(String key, String path) {
        item(key).path = path;
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        // changed is worked out before the write, so a new key counts as changed even for READY,
        // the default status: setStatus("k", READY) on a missing key fires the listener, and a
        // second identical call does not.
        boolean changed = !hasItem(key) || getStatus(key) != status;
        item(key).status = status;

        // The listener is read once into a local, so a reassignment from another thread between
        // the check and the call cannot lead to a call on null.
        CacheController.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public String getDirectory() {
        return directory.getAbsolutePath();
    }

    /**
     * A file in the download folder named from the URI's last segment.
     */
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = Integer.toHexString(uri.hashCode());
        }
        return new File(directory, name).getAbsolutePath();
    }

    /**
     * Copies other's items in; they win over this map's for the same key. A downloaded file that
     * this map drops for one at another path is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem kept = entry.getValue();
            CacheItem dropped = items.put(entry.getKey(), kept);
            // A file is deleted only when both items are downloaded and the paths differ. A
            // replacement at the same path keeps the file, since the kept item still uses it.
            if (dropped != null && dropped.flag && kept.flag && !dropped.path.equals(kept.path)) {
                File file = new File(dropped.path);
                // A failed delete still counts as success when the file is already absent.
                boolean result = file.delete() || !file.exists();

                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), dropped.path, result);
                }
            }
        }
    }

    void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // The limit of -1 keeps trailing empty fields, so a line with an empty path such as
            // "k\t\tfalse\tREADY" still yields four fields. A bad line ends the read, but items
            // from earlier lines stay in the map.
            String[] fields = line.split("\t", -1);
            if (fields.length != 4) {
                throw new IOException("Malformed cache line: " + line);
            }
            // Lines fill existing entries through item, so a key repeated later in the stream
            // overwrites the earlier values; progress is never read or written.
            CacheItem item = item(fields[0]);
            item.path = fields[1];
            item.flag = Boolean.parseBoolean(fields[2]);
            // valueOf throws IllegalArgumentException for an unknown status name.
            item.status = CacheItem.CacheStatus.valueOf(fields[3]);
        }
    }

    /**
     * Fields are written as they are, in the map's iteration order, so read gets them back only
     * when keys and paths contain no tab or line break.
     */
    void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.path + "\t" + item.flag + "\t" + item.status + "\n");
        }
        // The writer is flushed but not closed, so the caller keeps ownership of the stream and
        // closes it.
        writer.flush();
    }
}
