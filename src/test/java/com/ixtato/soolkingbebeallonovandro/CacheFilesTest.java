/*
 * Tests saving, loading, switching and merging of cache files through AudioCacheHost, whose
 * printed output is discarded. Each test starts a new service in start and drives it through the
 * CacheController or SAVE_CACHE and LOAD_CACHE intents. It settles without downloads after each
 * action. It then checks the files in the app's files folder, the item state and the broadcasts
 * recorded, whose events are reduced to the action suffix and the FILENAME extra.
 */
package com.ixtato.soolkingbebeallonovandro;

import static com.ixtato.soolkingbebeallonovandro.CacheModelTest.SONG;
import static com.ixtato.soolkingbebeallonovandro.CacheModelTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test uses cache file names of its own, since the cache registry outlives a test.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    /**
     * A second song key that the tests write into cache files by hand; nothing is downloaded from
     * it.
     */
    static final String OTHER = "http://127.0.0.1/songs/other.mp3";

    final AudioCacheHost host = new AudioCacheHost();

    @Before
    public void start() {
        host.out = new PrintStream(OutputStream.nullOutputStream());
        host.start();
    }

    String read(String name) throws IOException {
        return Files.readString(new File(host.app.getFilesDir(), name).toPath());
    }

    List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            String action = intent.getAction();
            // Broadcasts without a FILENAME extra show as "null", such as "ERROR null".
            events.add(action.substring(action.lastIndexOf('.') + 1) + " "
                    + intent.getStringExtra("com.example.player.extra.FILENAME"));
        }
        return events;
    }

    @Test
    public void savesNamedAndCurrentFileOnlyIfChanged() throws IOException {
        host.cache.setCurrentFile("save-current");
        host.cache.setStatus(SONG, CacheItem.CacheStatus.QUEUED);
        host.settle(false);

        host.send("SAVE_CACHE", "FILENAME", "save-named");
        host.settle(false);
        // With no FILENAME the service saves the current file, save-current.
        host.send("SAVE_CACHE", null, null);
        host.settle(false);
        host.broadcasts.clear();
        // Called directly because send can only add String extras, and ONLY_IF_CHANGED is a
        // boolean. Nothing has changed since the saves above, so no broadcast is expected.
        host.controller.get().onStartCommand(new Intent("com.example.player.AudioCache.action.SAVE_CACHE")
                .putExtra("com.example.player.extra.ONLY_IF_CHANGED", true), 0, 100);
        host.settle(false);

        assertTrue(read("save-named").startsWith(SONG + "\t"));
        assertTrue(read("save-current").startsWith(SONG + "\t"));
        assertTrue(host.broadcasts.isEmpty());
    }

    @Test
    public void loadsItemsAndReportsMissingFile() throws IOException {
        host.cache.setCurrentFile("load");
        host.settle(false);
        // Written after the switch has settled, so the file holds only this downloaded item when
        // LOAD_CACHE reads it.
        Files.writeString(new File(host.app.getFilesDir(), "load").toPath(), SONG + "\t/songs/song.mp3\ttrue\tDOWNLOADED\n");

        host.send("LOAD_CACHE", null, null);
        host.settle(false);
        assertEquals("load", last(host, "LOADED").getStringExtra("com.example.player.extra.FILENAME"));
        assertTrue(host.cache.isCached(SONG));
        assertEquals("/songs/song.mp3", host.cache.getCachePath(SONG));

        host.broadcasts.clear();
        host.send("LOAD_CACHE", "FILENAME", "load-missing");
        host.settle(false);
        // A missing file leads to exactly one ERROR broadcast, and it carries no FILENAME.
        assertEquals(List.of("ERROR null"), events());
    }

    @Test
    public void switchSavesOldFileThenLoadsNewOne() throws IOException {
        // The path field is empty, which the -1 split limit in AudioCacheMap.read keeps as a
        // fourth field.
        Files.writeString(new File(host.app.getFilesDir(), "switch-b").toPath(), OTHER + "\t\tfalse\tREADY\n");
        // Set before any file is current; the second switch to switch-a shows that this item ended
        // up in switch-a's saved map.
        host.cache.setStatus("picked-up-before", CacheItem.CacheStatus.QUEUED);
        host.cache.setCurrentFile("switch-a");
        host.cache.setStatus(SONG, CacheItem.CacheStatus.QUEUED);
        host.settle(false);
        host.broadcasts.clear();

        host.cache.setCurrentFile("switch-b");
        host.settle(false);
        // Only the last two events are checked: switch-a is saved before switch-b is loaded.
        assertEquals(List.of("SAVED switch-a", "LOADED switch-b"), events().subList(events().size() - 2, events().size()));
        assertTrue(read("switch-a").contains(SONG));
        assertTrue(host.cache.isReady(OTHER));
        assertFalse(host.cache.isReady(SONG));

        host.cache.setCurrentFile("switch-a");
        host.settle(false);
        assertTrue(host.cache.isReady(SONG));
        assertTrue(host.cache.isReady("picked-up-before"));
        assertFalse(host.cache.isReady(OTHER));
    }

    @Test
    public void mergesFileIntoActiveCacheAndDeletesIt() throws IOException {
        File merged = new File(host.app.getFilesDir(), "merge-saved");
        Files.writeString(merged.toPath(), OTHER + "\t/songs/other.mp3\ttrue\tDOWNLOADED\n");
        host.cache.setCurrentFile("merge-active");
        host.cache.setStatus(SONG, CacheItem.CacheStatus.QUEUED);
        host.settle(false);

        host.cache.mergeAndDelete("merge-saved");
        host.settle(false);
        assertTrue(host.cache.isCached(OTHER));
        assertTrue(host.cache.isReady(SONG));
        // After the merge, the active map holds both songs and the merged file is gone.
        assertFalse(merged.exists());

        host.cache.mergeAndDelete("merge-saved");
        // Merging a file that no longer exists starts no service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void stoppingSavesChanges() throws IOException {
        host.cache.setCurrentFile("stop");
        host.cache.setStatus(SONG, CacheItem.CacheStatus.QUEUED);
        host.settle(false);

        // Destroying the service saves the current file without any explicit SAVE_CACHE.
        host.step("stop");

        assertTrue(read("stop").contains(SONG));
    }
}
