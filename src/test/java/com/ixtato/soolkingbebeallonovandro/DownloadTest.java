/*
 * Robolectric tests of downloading songs into the cache from a JDK HttpServer bound to a free
 * loopback port. The server counts requests and answers .mp3 paths with 50000 bytes sent in two
 * halves, holding after the first half until the gate latch opens. It answers .html paths with a
 * small HTML page and anything else with 404. Tests start a download through the controller's
 * onStartCommand or directly through the cache, then poll the host with settle until the item
 * reaches a status. They then check notifications, broadcasts, the bytes on disk and the lines
 * written to the cache file.
 */
package com.ixtato.soolkingbebeallonovandro;

import static com.ixtato.soolkingbebeallonovandro.CacheModelTest.last;
import static com.ixtato.soolkingbebeallonovandro.CacheModelTest.loadSong;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * All zeros apart from index 7, which start sets to 7; the mp3 answer sends exactly these
     * bytes.
     */
    static final byte[] BYTES = new byte[50000];

    final AudioCacheHost host = new AudioCacheHost();
    /**
     * Counts every request the server receives, so tests can show that nothing was fetched.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * The server sends the first half of the song, then waits for this gate.
     */
    CountDownLatch gate = new CountDownLatch(0);
    HttpServer server;
    String song;

    @Before
    public void start() throws IOException {
        BYTES[7] = 7;
        // Port 0 asks the system for a free port, which is read back below to build the song URL;
        // a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".mp3")) {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                // The announced length is the whole 50000 bytes, but only the first 25000 follow
                // before the gate, so the client sees a partial body and keeps waiting.
                exchange.sendResponseHeaders(200, BYTES.length);
                exchange.getResponseBody().write(BYTES, 0, BYTES.length / 2);
                exchange.getResponseBody().flush();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    // On interrupt the flag is restored and the handler still writes the second
                    // half.
                    Thread.currentThread().interrupt();
                }
                exchange.getResponseBody().write(BYTES, BYTES.length / 2, BYTES.length - BYTES.length / 2);
            } else if (path.endsWith(".html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                // A length of 0 makes the JDK server send the body chunked, with no
                // Content-Length.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write("<html></html>".getBytes());
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        song = "http://127.0.0.1:" + server.getAddress().getPort() + "/songs/song.mp3";

        host.out = new PrintStream(OutputStream.nullOutputStream());
        host.start();
    }

    @After
    public void stop() {
        // Opening the gate first lets a handler still waiting on it finish before the server is
        // stopped with no delay.
        gate.countDown();
        server.stop(0);
    }

    List<Notification> notifications() {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    void download(String uri, PendingIntent autoplay) {
        // Builds the DOWNLOAD intent a caller would send. AUTOPLAY is true exactly when an
        // autoplay intent is given, and the call uses flags 0 and start id 100.
        host.controller.get().onStartCommand(new Intent("com.example.player.AudioCache.action.DOWNLOAD")
                .putExtra("com.example.player.extra.FROM_URI", uri)
                .putExtra("com.example.player.extra.AUTOPLAY", autoplay != null)
                .putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplay), 0, 100);
    }

    /**
     * Runs the host until the song's status is status, or fails.
     */
    void settleUntil(CacheItem.CacheStatus status) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, about five seconds in all, settling after
        // each sleep; the assert then fails showing the last status. The item must exist, or
        // getStatus throws.
        for (int i = 0; i < 500 && host.cache.getItem(song).getStatus() != status; i++) {
            Thread.sleep(10);
            host.settle(false);
        }
        assertEquals(status, host.cache.getItem(song).getStatus());
    }

    @Test
    public void downloadsIntoCacheWithProgressAndAutoplay() throws Exception {
        // Holds the server after the first 25000 bytes so progress can be seen mid-download.
        gate = new CountDownLatch(1);
        // The finished download should be recorded in this cache file, which is checked at the
        // end.
        host.cache.setCurrentFile("download");
        // Autoplay means this broadcast gets sent; the test later expects test.PLAY among the
        // app's broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        download(song, play);
        settleUntil(CacheItem.CacheStatus.DOWNLOADING);
        // The first notification may still show zero progress, so the loop polls until the bytes
        // read are reported.
        for (int i = 0; i < 500 && notifications().get(0).extras.getInt(Notification.EXTRA_PROGRESS) == 0; i++) {
            Thread.sleep(10);
            host.settle(false);
        }
        Notification shown = notifications().get(0);
        assertEquals("song.mp3", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With the server held, progress is 25000 out of a maximum of 50000.
        assertEquals(BYTES.length / 2, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(BYTES.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        gate.countDown();
        host.settle(true);
        String path = host.cache.getCachePath(song);
        assertArrayEquals(BYTES, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, last(host, "DOWNLOADED").getStringExtra("com.example.player.extra.TO_PATH"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, host.cache.getItem(song).getStatus());
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The progress notification is removed once the download is done.
        assertTrue(notifications().isEmpty());
        // The cache file now holds a line with the URI, the saved path and a true flag.
        assertTrue(Files.readString(new File(host.app.getFilesDir(), "download").toPath()).contains(song + "\t" + path + "\ttrue"));
    }

    @Test
    public void songInCacheIsNotFetchedAgain() throws IOException {
        File file = new File(AudioCacheMap.directory, "song.mp3");
        Files.write(file.toPath(), BYTES);
        song = CacheModelTest.SONG;
        // The song is loaded as already downloaded at file's path, so download should answer from
        // the cache.
        loadSong(host, "in-cache", file.getPath());

        download(song, null);
        host.settle(true);

        // The ALREADY_IN_CACHE broadcast gives the existing path, no request reaches the test
        // server, and no notification appears.
        assertEquals(file.getPath(), last(host, "ALREADY_IN_CACHE").getStringExtra("com.example.player.extra.TO_PATH"));
        assertEquals(0, requests.get());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void htmlAnswerAndMissingPageAreErrors() {
        // Two failing URIs on the same server: page.html gets a text/html answer and missing gets
        // a 404.
        for (String uri : new String[] {song.replace("song.mp3", "page.html"), song.replace("song.mp3", "missing")}) {
            // Clearing the broadcasts keeps last from finding the previous round's ERROR.
            host.broadcasts.clear();
            // download returns true when it accepts the request, even though the fetch fails
            // later.
            assertTrue(host.cache.download(uri, false, false, null));
            host.settle(true);

            assertFalse(last(host, "ERROR").getStringExtra("com.example.player.extra.FILE").isEmpty());
            assertEquals(CacheItem.CacheStatus.ERROR, host.cache.getItem(uri).getStatus());
            // No file is left at the item's cache path after the error.
            assertFalse(new File(host.cache.getCachePath(uri)).exists());
        }
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void noNetworkStartsNothing() {
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        // With no active network, download refuses at once: it returns false, no request is made
        // and nothing is shown.
        assertFalse(host.cache.download(song, false, false, null));
        host.settle(true);

        assertTrue(notifications().isEmpty());
        assertEquals(0, requests.get());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        gate = new CountDownLatch(1);
        host.cache.download(song, false, false, null);
        settleUntil(CacheItem.CacheStatus.DOWNLOADING);

        // Cancels while the server is held halfway. The host settles before the gate opens, so the
        // cancel is seen during the transfer.
        host.cache.cancelDownload(song);
        host.settle(false);
        gate.countDown();
        host.settle(true);

        // Once the server has sent the rest, the item must be CANCELLED, its partial file removed
        // and its notification gone.
        assertEquals(CacheItem.CacheStatus.CANCELLED, host.cache.getItem(song).getStatus());
        assertFalse(new File(host.cache.getCachePath(song)).exists());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInItsFile() throws Exception {
        gate = new CountDownLatch(1);
        host.cache.setCurrentFile("started-in");
        host.cache.download(song, false, false, null);
        // The download starts while started-in is current, and the cache switches to switched-to
        // before the download finishes.
        host.cache.setCurrentFile("switched-to");
        host.settle(false);

        gate.countDown();
        host.settle(true);

        String path = last(host, "DOWNLOADED").getStringExtra("com.example.player.extra.TO_PATH");
        assertNotNull(path);
        // The finished download is written to the file it started in, while the now-current file
        // does not count the song as cached.
        assertTrue(Files.readString(new File(host.app.getFilesDir(), "started-in").toPath()).contains(song + "\t" + path + "\ttrue"));
        assertFalse(host.cache.isCached(song));
    }
}
