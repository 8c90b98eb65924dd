/*
 * Robolectric tests of the audio cache's item model: reading and setting an item's status and flag
 * through the host's cache client, deleting a cached song while offline, reporting a song whose
 * path cannot be deleted, and merging two AudioCacheMap instances. Each test gets a started
 * AudioCacheHost with its printed output discarded. After each request the test calls settle so
 * queued work and broadcasts have happened, then reads the newest matching broadcast through last
 * and checks the cache state.
 */
package com.ixtato.soolkingbebeallonovandro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheModelTest {
    /**
     * A loopback URL used only as a cache key and in cache-file lines; no test starts a server at
     * this address.
     */
    static final String SONG = "http://127.0.0.1/songs/song.mp3";

    final AudioCacheHost host = new AudioCacheHost();

    @Before
    public void start() {
        // Discards what the host prints.
        host.out = new PrintStream(OutputStream.nullOutputStream());
        host.start();
    }

    static Intent last(AudioCacheHost host, String action) {
        // Each match overwrites found, so the result is the latest matching broadcast, or null
        // when none matched. Callers read extras from it directly, so a missing broadcast fails
        // the test with a NullPointerException.
        Intent found = null;
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals("com.example.player.AudioCache.broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Makes name, unused by any other test since the cache registry outlives a test, the current
     * cache file, loaded from a file that holds the song, downloaded at path.
     */
    static void loadSong(AudioCacheHost host, String name, String path) throws IOException {
        // Writes one tab-separated line into the app's files directory under name: the URI, the
        // path, a true flag and the DOWNLOADED status.
        Files.writeString(new File(host.app.getFilesDir(), name).toPath(), SONG + "\t" + path + "\ttrue\tDOWNLOADED\n");
        host.cache.setCurrentFile(name);
        // Settling lets the switch to the new file, and its load, take effect before the caller
        // checks the cache.
        host.settle(false);
    }

    @Test
    public void boundClientReadsAndSetsItems() {
        assertFalse(host.cache.isReady(SONG));

        host.cache.setStatus(SONG, CacheItem.CacheStatus.QUEUED);
        host.cache.setFlag(SONG, true);
        // Neither the STATUS_CHANGE broadcast nor the new state is checked until the host has
        // settled.
        host.settle(false);

        Intent change = last(host, "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra("com.example.player.extra.STATUS"));
        assertEquals(SONG, change.getStringExtra("com.example.player.extra.FILE"));
        assertEquals(CacheItem.CacheStatus.QUEUED, host.cache.getItem(SONG).getStatus());
        assertTrue(host.cache.isReady(SONG));
        assertTrue(host.cache.isCached(SONG));
        // The item counts as ready and cached although no path was ever set, and its cache path is
        // then the empty string.
        assertEquals("", host.cache.getCachePath(SONG));
    }

    @Test
    public void deletesCachedSongOffline() throws IOException {
        File song = new File(AudioCacheMap.directory, "song.mp3");
        Files.write(song.toPath(), new byte[] {1, 2, 3});
        loadSong(host, "deleted", song.getPath());
        // Clearing the shadow's active network makes the device look offline for the delete.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        host.send("DELETE", "FROM_URI", SONG);
        host.settle(false);

        Intent deleted = last(host, "DELETED");
        assertEquals(SONG, deleted.getStringExtra("com.example.player.extra.FROM_URI"));
        // The DELETED broadcast names both the URI and the path that was removed.
        assertEquals(song.getPath(), deleted.getStringExtra("com.example.player.extra.TO_PATH"));
        assertFalse(song.exists());
        assertFalse(host.cache.isCached(SONG));
    }

    @Test
    public void fileThatCannotBeDeletedIsAnError() throws IOException {
        File folder = new File(AudioCacheMap.directory, "folder");
        // The song's path is a directory holding a file, and File.delete cannot remove a non-empty
        // directory, so deleting it must fail.
        assertTrue(new File(folder, "inside").mkdirs());
        loadSong(host, "undeletable", folder.getPath());

        host.send("DELETE", "FROM_URI", SONG);
        host.settle(false);

        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                last(host, "ERROR").getStringExtra("com.example.player.extra.ERROR_MESSAGE"));
        // After the failed delete the item stays cached.
        assertTrue(host.cache.isCached(SONG));
    }

    @Test
    public void mergeKeepsTheOtherMapsItemsAndDeletesTheFileItDrops() throws IOException {
        File dropped = new File(AudioCacheMap.directory, "old.mp3");
        Files.write(dropped.toPath(), new byte[] {1});
        String[] told = new String[1];
        // The listener records its last call as key, path and result, so the test can check which
        // file the merge dropped and what result was reported.
        AudioCacheMap map = new AudioCacheMap((key, path, result) -> told[0] = key + " " + path + " " + result);
        map.setFlag(SONG, true);
        map.setPath(SONG, dropped.getPath());
        map.setStatus("kept", CacheItem.CacheStatus.QUEUED);
        // The other map gets no listener; only the receiving map's listener is expected to hear
        // about the dropped file.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFlag(SONG, true);
        other.setPath(SONG, "/elsewhere/new.mp3");

        // SONG is in both maps with different paths, while kept exists only in map.
        map.merge(other);

        assertEquals("/elsewhere/new.mp3", map.getPath(SONG));
        assertTrue(map.hasItem("kept"));
        assertFalse(dropped.exists());
        // The old file was deleted, and the listener got SONG, its old path and true.
        assertEquals(SONG + " " + dropped.getPath() + " true", told[0]);
    }
}
