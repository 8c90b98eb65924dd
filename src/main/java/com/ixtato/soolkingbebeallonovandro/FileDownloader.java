/*
 * Runs downloads one at a time on the IntentService worker thread, while onStartCommand records
 * requests and cancels on the main thread. The threads share two concurrent sets keyed by URI:
 * waiting holds URIs that are queued or running, and cancelled holds URIs asked to stop. The
 * worker checks cancelled before connecting and before each buffer read. A finished, cancelled or
 * failed request clears both entries for its URI after its final broadcast.
 */
package com.ixtato.soolkingbebeallonovandro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time in the order asked. Each broadcast carries
 * the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT):
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. The action CANCEL stops a download
 * of FROM_URI that is waiting or running.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.example.player.FileDownloader.action.CANCEL";

    private final Set<String> waiting = ConcurrentHashMap.newKeySet();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
        // Requests are recorded when they arrive, before they are queued, so a CANCEL sent while
        // earlier work runs still finds them. A CANCEL for a URI that is not waiting is ignored.
        // Every intent, CANCEL included, goes to super and is queued; onHandleIntent then drops
        // the cancels.
        if (!CANCEL.equals(intent.getAction())) {
            waiting.add(uri);
        } else if (waiting.contains(uri)) {
            cancelled.add(uri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL.equals(intent.getAction())) {
            return;
        }

        String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.example.player.extra.TO_PATH"));
        try {
            // Short-circuit: a request cancelled while still queued never opens a connection and
            // is reported as CANCELLED.
            boolean complete = !cancelled.contains(uri) && download(intent, uri, file);
            broadcast(complete ? "DOWNLOADED" : "CANCELLED", intent);
        } catch (IOException e) {
            // The message is put on the request intent itself, so the ERROR broadcast carries it
            // along with all of the request's extras.
            broadcast("ERROR", intent.putExtra("com.example.player.extra.ERROR_MESSAGE", e.toString()));
        }
        cancelled.remove(uri);
        waiting.remove(uri);
    }

    /**
     * Returns false when the download was cancelled; its partial file is then gone.
     */
    private boolean download(Intent intent, String uri, File file) throws IOException {
        URLConnection connection = new URL(uri).openConnection();
        connection.setRequestProperty("Accept", intent.getStringExtra("com.example.player.extra.ACCEPT_HEADER"));

        String type = connection.getContentType();
        ArrayList<String> unacceptable =
                intent.getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");
        // Only the media type is compared, without its parameters: "audio/mpeg; charset=x" becomes
        // "audio/mpeg". A rejected type throws before any file is created.
        if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
            throw new IOException("Unacceptable content type " + type + " from " + uri);
        }

        // An unknown length of -1 is reported as a total of 0.
        long total = Math.max(connection.getContentLengthLong(), 0L);
        try (InputStream in = connection.getInputStream()) {
            // DOWNLOADING is sent only after getInputStream succeeds, so a failed connection goes
            // straight to ERROR.
            broadcast("DOWNLOADING", intent);
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int count;
                while (!cancelled.contains(uri) && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    // putExtra changes the request intent, so later broadcasts, the final one
                    // included, carry the latest counts. A 20000-byte body read in full 8192-byte
                    // chunks reports done as 8192, 16384 and then 20000.
                    broadcast("PROGRESS", intent
                            .putExtra("com.example.player.extra.PROGRESS_BYTES", done)
                            .putExtra("com.example.player.extra.TOTAL_BYTES", total));
                }
            } catch (IOException e) {
                // A read or write failure removes the partial file before the exception reaches
                // onHandleIntent.
                file.delete();
                throw e;
            }
        }
        // The loop ends either at end of stream or on a cancel, and this check tells the two
        // apart. A cancel that lands after the last read still deletes the complete file.
        if (cancelled.contains(uri)) {
            file.delete();
            return false;
        }
        return true;
    }

    private void broadcast(String event, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.example.player.FileDownloader.broadcast." + event)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(request));
    }
}
