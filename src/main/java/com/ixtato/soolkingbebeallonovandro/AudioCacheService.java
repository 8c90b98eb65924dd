/*
 * Keeps the in-memory audio cache map for the current cache file and coordinates the services that
 * download, load, save and update its entries. Requests arrive as start-command actions or through
 * the bound CacheController methods. Work is handed to FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater by intents, and their results come back as local
 * broadcasts to four inner receivers. Those receivers update the map, track in-flight downloads in
 * pendingFiles and activeCount, and republish events under AudioCache broadcast actions. While
 * counted downloads run the service stays in the foreground; when the count reaches zero it saves
 * the map if it changed.
 */
package com.ixtato.soolkingbebeallonovandro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * currentFile, loadingFile, savingFile and pendingFile hold the names the service is working on.
 * The receivers drop loader and saver results whose filename differs from the one they are waiting
 * for. A load requested while a save runs waits in pendingFile until the saver reports back. The
 * static cacheRegistry lets a map survive a switch to another file and be found again by name.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Handles AudioCacheLoader results for two kinds of request, told apart by the
     * MERGE_AND_DELETE extra. A plain load comes from startLoader and must match currentFile; a
     * merge comes from mergeAndDelete and must not.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                        // - check to see if filename is currently loaded
                        // - if not, merge it into the current cache and delete the cache file.

                        boolean success = false;

                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // The loaded map is looked up by name in the static registry. If
                            // nothing is registered under filename, success stays false, the
                            // active cache is left as it is and no LOADED broadcast is sent.
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                // The map is about to become the active cache, so it needs this
                                // service's listeners. Without statusListener, its status changes
                                // would neither bump lastChangeTime nor be broadcast.
                                map.deleteListener = deleteCallback;
                                map.statusListener = statusListener;

                                // Items in the active cache are carried into the loaded map before
                                // that map replaces cache. No merge is done when cache is null or
                                // when the registry returned the active map itself.
                                if (map != cache && cache != null) {
                                    map.merge(cache);
                                }
                                cache = map;

                                // Registering under currentFile, not filename, makes later
                                // getCache and save calls for the current file reach the merged
                                // map. registerCache ignores an empty currentFile, so with no file
                                // selected the merged map is active but unregistered.
                                registerCache(currentFile, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is removed by a FileDeleteTask whose
                                // MergeDeleteCallback ignores the result, so the receiver carries
                                // on whether or not the delete succeeds.
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if ( file.exists() ) {
                                    new FileDeleteTask(new MergeDeleteCallback(AudioCacheService.this, filePath)).execute( filePath );
                                }

                                // The notfound_ flag makes later mergeAndDelete calls for this
                                // name return before starting the loader. Dropping the registry
                                // entry stops getCache from returning the merged map under its old
                                // name.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }

                                success = true;
                            }
                        }

                        if (success) {
                            // Setting lastChangeTime makes hasChanged true, so the merged contents
                            // are written back by the next saveIfChanged or ONLY_IF_CHANGED save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is accepted only while its file is still current. A result
                        // for a file the client has since switched away from is ignored here.
                        if (filename.equals(currentFile)) {
                            // With merge true, switchCache adopts the map now registered under
                            // filename. If that map differs from the active cache, the items set
                            // on the active cache while the load ran are merged into it.
                            switchCache(filename, true);
                            // The deferred entry is cleared in case this file was also queued
                            // behind a save, so the saver receiver does not start a second load of
                            // it.
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                // A cancellation matters only for the file currently loading. Clearing loadingFile
                // lets startLoader accept the same name again, since it refuses a name equal to
                // loadingFile.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);

                    loadingFile = "";
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // For a merge request, an absent file is recorded in preferences so that
                // mergeAndDelete skips the name from then on. For a plain load it is reported as
                // an error, but only for the file being loaded.
                if ( intent.getBooleanExtra(
                        "com.example.player.extra.MERGE_AND_DELETE", false) ) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Errors from merge requests are dropped without a broadcast. An error for the
                // file being loaded is broadcast and clears loadingFile.
                if ( !intent.getBooleanExtra(
                        "com.example.player.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loadingFile)
                ) {
                    broadcastError();

                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results and accepts them only for the name in savingFile. Each of
     * the three outcomes clears savingFile and then starts the load deferred in pendingFile. A
     * file switch that waited on a save therefore proceeds whether the save succeeded, was
     * cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime only advances on success, to the time the save started. A failed
                    // or cancelled save, or a change made while it ran, therefore leaves
                    // hasChanged() true, so the cache is saved again later.
                    lastSaveTime = intent.getLongExtra("com.example.player.extra.TIMESTAMP", 0L);

                    // tell the app that we've successfully saved the audio cache.
                    broadcastSaved(filename);

                    savingFile = "";

                    // A load deferred by switchCache starts here, after the save of the previous
                    // file has ended. pendingFile is cleared even when startLoader ignores the
                    // name because that name is already loading.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);

                        pendingFile = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);

                        pendingFile = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);

                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which applies downloads that finished for a cache
     * file other than the current one. Keys this service still counts as pending are removed and
     * lower activeCount; other keys only produce a DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    String outPath = intent.getStringExtra("com.example.player.extra.PATH");

                    // autoplay the file if necessary
                    if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                        PendingIntent pending = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing
                            }
                        }
                    }

                    // A key is still pending here when its DOWNLOADED event carried another
                    // cache's filename and the active map lacked the key, so
                    // FileDownloaderReceiver left it pending. For example, a download started
                    // under file A stays pending after the client switches to file B, and this
                    // branch then clears it.
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        broadcastDownloaded(key, outPath);

                        // The count is clamped at zero before the save and stopForeground. With
                        // two counted downloads, the first result takes the count from 2 to 1 and
                        // the service stays in the foreground. The second takes it to 0, saves the
                        // map if it changed and removes the notification.
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        // this wasn't initiated by us, just broadcast it
                        broadcastDownloaded(key, outPath);
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates send no broadcast of their own. They only undo the
                // pending bookkeeping for keys this service counted.
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }

                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }

                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event is applied to the active cache when its
     * AUDIO_CACHE_FILENAME matches currentFile, or when the active map already holds the key. This
     * lets a download started under an earlier file still update an active map that shares the
     * item.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");

            // For downloads started by download(), this is the currentFile at the time of the
            // request. A file switch before the result arrives therefore makes the match fail.
            boolean filenameMatches = (filename != null && filename.equals(currentFile));
           if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (filenameMatches || cache.hasItem(key)) ) {
                    String outPath = intent.getStringExtra("com.example.player.extra.TO_PATH");

                    cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);

                    // Downloads started by another component are also tracked as pending, and
                    // counted, from this point.
                    if (!isPending(key)) {
                        // download() raises the count and adds the key before this event can
                        // arrive, so its own downloads are found pending here and are counted
                        // once. Downloads started elsewhere are counted on their first DOWNLOADING
                        // event, and addPending on a set ignores a repeat.
                        ++activeCount;
                    }
                    addPending(key);

                    // broadcast to the app that we are actively downloading a file
                    broadcastDownloading(key, outPath);
                }
            }

            // The active map is updated first. The result is then also forwarded to
            // AudioCacheUpdater when the filename does not match, so a key the active map holds
            // under another file's download is handled both here and by the updater.
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if ( filenameMatches || cache.hasItem(key) ) {
                        String outPath = intent.getStringExtra("com.example.player.extra.TO_PATH");

                        // mark the file as 'downloaded' immediately and trigger any autoplay actions.
                        cache.setFlag(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        // see if we want to auto-start the media player
                        if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                            PendingIntent pending = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // nothing
                                }
                            }
                        }

                        // isPending is read before the key is removed; afterwards it would be
                        // false and the count would not be lowered.
                        boolean countDown = isPending(key);

                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        broadcastDownloaded(key, outPath);

                        if (countDown) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file: hand it to the AudioCacheUpdater.
                    if ( !filenameMatches ) {
                        String outPath = intent.getStringExtra("com.example.player.extra.TO_PATH");

                        // The hand-off needs all three values, so a result without a cache
                        // filename, key or output path is not forwarded. If the key stayed pending
                        // because the active map lacked it, AudioCacheUpdaterReceiver lowers the
                        // count once the updater reports back.
                        if ( filename != null && !filename.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                outPath != null && !outPath.isEmpty()) {
                            final Intent updaterIntent =
                                    new Intent(
                                            "com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class
                                    );

                            if (intent != null) {
                                // All extras of the downloader's result are copied, including
                                // AUTOPLAY and AUTOPLAY_INTENT. The three named extras are then
                                // written on top under the updater's names.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.example.player.extra.KEY", key);
                            updaterIntent.putExtra("com.example.player.extra.PATH", outPath);

                            // On Android O and later, ContextCompat starts it as a foreground
                            // service, which must then call startForeground itself within a
                            // limited time. Before O it is a plain startService.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Progress updates only rewrite the download notification. They touch neither the
            // cache map nor the pending count.
            if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (filenameMatches || cache.hasItem(key))) {
                    // listen for download progress updates
                    long progress = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0L);

                    String outPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    String displayName = "";
                    if (outPath != null) {
                        displayName = outPath;

                        // The display name is the part after the last '/', or after the last '\\'
                        // when there is no '/'. For example "/data/cache/song.mp3" gives
                        // "song.mp3", and a path with neither separator is shown whole.
                        int pos = displayName.lastIndexOf('/');

                        if (pos < 0) {
                            pos = displayName.lastIndexOf('\\');
                        }

                        if (pos >= 0) {
                            displayName = displayName.substring( pos + 1 );
                        }
                    }

                    // getNotificationBuilder returns one shared builder, so the text and progress
                    // set here stay on it for later builds. Notifying with the id passed to
                    // startForeground replaces the foreground notification instead of adding a
                    // second one.
                    final Notification notification =
                            getNotificationBuilder().
                            setContentText( displayName ).
                            setProgress( (int) total, (int) progress, false ).
                            build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (filenameMatches || cache.hasItem(key))) {
                    // The cancelled status is set on the active map even for a download this
                    // service did not count. The count falls only for pending keys.
                    cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (filenameMatches || cache.hasItem(key))) {
                    cache.setStatus(key, CacheItem.CacheStatus.ERROR);

                    String message = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                    // When the downloader sent a message, the ERROR broadcast carries that message
                    // in the FILE extra. Without one, broadcastError sends an empty FILE extra.
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.player.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.player.extra.FILE", message);

                        // send the broadcast
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }

                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty currentFile means no cache file is selected yet. In that state setCurrentFile keeps
     * the preloaded items by switching with merge, and download() passes the empty name as the
     * owning cache.
     */
    private String currentFile = "";

    LocalBroadcastManager broadcastManager;

    /**
     * Declared before cache because field initializers run in textual order. AudioCacheMap's
     * constructor below receives this listener, and it would receive null if cache were declared
     * first. Successful deletes are broadcast as DELETED, and failures as an ERROR carrying the
     * unable_to_delete_file text.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean result) {
            if ( result ) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The active map for currentFile. It is replaced by switchCache and by merge loads, and
     * onDestroy sets it to null, which is why the CacheController methods check it for null.
     */
    AudioCacheMap cache =
        new AudioCacheMap ( deleteCallback );

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file AudioCacheLoader is loading for this service, or empty when idle.
     * startLoader refuses a name equal to it, and plain loader results are matched against it.
     */
    private String loadingFile;

    /**
     * Receives the events from the FileDownloader.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // filename of the cache currently being saved
    private String savingFile;

    /**
     * A file whose load waits for a running save. The saver receiver starts it when the save ends,
     * whatever the outcome.
     */
    private String pendingFile = "";
    /**
     * Millisecond timestamps compared by hasChanged. Both start at 0, so a fresh service reports
     * no change until a status change or a load sets lastChangeTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Number of downloads still in flight that this service tracks in pendingFiles. The service
     * holds foreground while it is above zero.
     */
    private int activeCount;
    /**
     * Keys of downloads counted in activeCount. It is null rather than empty when no key is held:
     * addPending creates it again, and every removal in the receivers sets it back to null once it
     * is empty.
     */
    private Set<String> pendingFiles;

    // caches registered by filename
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * An extra status listener that statusListener forwards to after broadcasting; nothing is
     * forwarded while it is null.
     */
    private CacheController.StatusListener listener;
    /**
     * Installed on whichever map is active. Each status change stamps lastChangeTime, which makes
     * hasChanged true and leads to a save when the download count reaches zero or the service is
     * destroyed.
     */
    private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            // broadcast an update about our status
            broadcastStatusChange(key, status);

            // notify the client if possible
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Static, so entries outlive one service instance within the process. Null or empty names are
     * ignored, and a null map removes the entry for the name. The ConcurrentHashMap is created on
     * first use.
     */
    public static void registerCache(String file, AudioCacheMap map) {
        // make sure we have a place to store this
        if ( file != null && file.length() > 0 ) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if ( cacheRegistry != null ) {
                if ( map != null ) {
                    cacheRegistry.put( file, map );
                } else {
                    cacheRegistry.remove( file );
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCache(String file) {
        if ( file != null && file.length() > 0 && cacheRegistry != null ) {
            return cacheRegistry.get(file);
        }

        return null;
    }

    /**
     * Stores notfound_<filename> = true in the private "AudioCacheService" preferences, the same
     * file and key that mergeAndDelete reads. apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ( filename != null && filename.length() > 0 ) {
            SharedPreferences prefs =
                    context.getSharedPreferences(
                            "AudioCacheService",
                            Context.MODE_PRIVATE
                    );
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * pendingFiles is a set, so adding a key twice leaves one entry. Callers therefore check
     * isPending first to decide whether to raise activeCount.
     */
    private final void addPending(String key) {
        if ( pendingFiles == null ) {
            pendingFiles = new ArraySet<>();
        }

        pendingFiles.add(key);
    }

    /**
     * The broadcast helpers send through LocalBroadcastManager, so only receivers registered in
     * this process see them. Each adds CATEGORY_DEFAULT, so a receiving filter must list that
     * category to match.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.FILENAME", filename);

        // send the broadcast
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.player.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.FROM_URI", key); // technically no longer from uri, but it is to find it
        broadcast.putExtra("com.example.player.extra.TO_PATH", path);

        // send the broadcast
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent both for downloads finished under the current file and for results relayed from
     * AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.player.extra.TO_PATH", toPath);

        // send the broadcast
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.player.extra.TO_PATH", toPath);

        // send the broadcast
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * An ERROR with an empty FILE extra, used where no key or message is at hand.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.player.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.FILE", "");

        // send the broadcast
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Uses the same ERROR action as broadcastError, but puts the key in FILE and the text in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.player.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.example.player.extra.FILE", fromUri);

        // send the broadcast
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.player.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.FILENAME", filename);

        // send the broadcast
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.player.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.FILENAME", filename);

        // send the broadcast
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status travels as the enum's name, so a receiver can rebuild it with
     * CacheItem.CacheStatus.valueOf.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheStatus status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.STATUS", status.name());
        broadcast.putExtra("com.example.player.extra.FILE", key);

        // send the broadcast
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Built on first use and then reused. It posts to the "audio_cache" channel that onCreate
     * creates on Android O and later. The ongoing and alert-once settings keep repeated progress
     * updates from alerting again.
     */
    private final NotificationCompat.Builder getNotificationBuilder() {
        if ( notificationBuilder == null ) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(),
                "audio_cache"
            );

            notificationBuilder.
                setContentTitle( getString( R.string.status_downloading ) ).
                setCategory(Notification.CATEGORY_SERVICE).
                setSmallIcon( android.R.drawable.stat_sys_download ).
                setTicker("").
                setOnlyAlertOnce(true).
                setOngoing(true).
                setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves whatever map is active under the given name. setCurrentFile relies on calling it
     * before switchCache replaces cache.
     */
    private final void saveCache(String filename) {
        startSaver(filename, cache);
    }
    
    /**
     * Makes filename current. If a map is registered for it, that map is adopted and its listeners
     * are attached. Otherwise the active map is kept when merge is true and one exists, or a fresh
     * map is made, and the file is loaded from disk. That load is deferred through pendingFile
     * while a save runs. Example: switching from A to B right after setCurrentFile started saving
     * A puts B in pendingFile, and the saver's result then starts loading B.
     */
    private final void switchCache(String filename, boolean merge) {
        AudioCacheMap map = getCache( filename );
        if ( map == null ) {
            // A first selection keeps the preloaded items; the loaded map takes them over.
            if ( !merge || cache == null ) {
                cache = new AudioCacheMap( deleteCallback );
            }
            cache.statusListener = statusListener;

            registerCache( filename, cache );

            // if switching to a brand new file, then we need to load the cache, once a running
            // save has finished.
            if ( savingFile != null && savingFile.length() > 0 ) {
                pendingFile = filename;
            } else {
                startLoader(filename);
            }
        } else {
            map.deleteListener = deleteCallback;
            map.statusListener = statusListener;

            // transfer any items that may have been preloaded into this cache
            if ( merge && cache != null && map != cache ) {
                map.merge(cache);
            }

            cache = map;
        }

        currentFile = filename;
    }

    /**
     * Saves under currentFile. startSaver ignores the call when currentFile is empty or is already
     * being saved.
     */
    private final void saveIfChanged() {
        if ( hasChanged() ) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * True when something changed after the start time of the last successful save. Example: a
     * save starts at 1000 and is acknowledged, then a status change at 1500 makes this true until
     * another save succeeds.
     */
    private boolean hasChanged() {
        return lastChangeTime>lastSaveTime;
    }

    /**
     * Null-safe membership test on pendingFiles, which is null while no download is pending.
     */
    final boolean isPending(String key) {
        return (pendingFiles!=null && key!=null && pendingFiles.contains(key));
    }

    /**
     * Ignores a null or empty name and a name already being loaded. loadingFile is set before the
     * loader starts, so a second request for the same name in the meantime is dropped.
     */
    final void startLoader(String filename) {
        if ( filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            // start the loading the cache for the filename specified.
            Intent intent = new Intent(
                            AudioCacheService.this,
                            AudioCacheLoader.class
                    );

            intent.putExtra("com.example.player.extra.FILENAME", filename);

            loadingFile = filename;

            startService(intent);

            if ( filename.equals(pendingFile) ) {
                pendingFile = "";
            }
        }
    }

    /**
     * Ignores the call when the name is empty, the map is null or that name is already being
     * saved. The map is registered under the name first, and the intent carries only the name and
     * a start timestamp.
     */
    private final void startSaver(String filename, AudioCacheMap cache) {
        if ( filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(
                            AudioCacheService.this,
                            AudioCacheSaver.class
                    );

            registerCache( filename, cache );

            intent.putExtra("com.example.player.extra.FILENAME", filename);
            intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());

            savingFile = filename;

            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind receive this instance as a CacheController through ServiceBinder.
        return new ServiceBinder<CacheController>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager is fetched first because the receivers registered below and every
        // broadcast helper use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager)
                    getSystemService(
                        Context.NOTIFICATION_SERVICE
                    );

        // Notification channels exist only on Android O and later. This low-importance channel is
        // hidden from the lock screen and shows no badge, lights or vibration.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString( R.string.audio_manager_notification_channel ),
                            NotificationManager.IMPORTANCE_LOW
                    );

            channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel( channel );
        }

        // make sure we start off with a valid cache.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // The field initializer already made a map, so this replaces only a null map or the
            // AudioCacheMap.EMPTY instance before the listener is attached.
            cache = new AudioCacheMap(deleteCallback);
        }

        cache.statusListener = statusListener;

        // start listening for downloads
        if ( downloaderReceiver == null ) {
            // A filter matches only intents whose categories it lists. CATEGORY_DEFAULT is added
            // so that broadcasts tagged with it, like the ones this service sends, are delivered.
            IntentFilter intentFilter = new IntentFilter( "com.example.player.FileDownloader.broadcast.DOWNLOADED" );
            intentFilter.addAction( "com.example.player.FileDownloader.broadcast.DOWNLOADING" );
            intentFilter.addAction( "com.example.player.FileDownloader.broadcast.PROGRESS" );
            intentFilter.addAction( "com.example.player.FileDownloader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.example.player.FileDownloader.broadcast.ERROR" );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null ) {
                broadcastManager.registerReceiver(
                        downloaderReceiver,
                        intentFilter
                );
            }
        }

        // start listening for saves
        if ( saverReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "com.example.player.AudioCacheSaver.broadcast.SAVED" );
            intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR" );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null ) {
                broadcastManager.registerReceiver(
                    saverReceiver,
                    intentFilter
                );

                // Resetting savingFile here, and loadingFile below, when their receivers are
                // registered means no save or load is considered in progress.
                savingFile = "";
            }
        }

        // start listening for loads
        if ( loaderReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "com.example.player.AudioCacheLoader.broadcast.LOADED" );
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR" );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null ) {
                broadcastManager.registerReceiver(
                    loaderReceiver,
                    intentFilter
                );

                loadingFile = "";
            }
        }

        if ( updaterReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "com.example.player.AudioCacheUpdater.broadcast.SAVED" );
            intentFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR" );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null ) {
                broadcastManager.registerReceiver(
                        updaterReceiver,
                        intentFilter
                );
           }
        }
    }

    @Override
    public void onDestroy() {
        // unhook the listeners from the cache
        if ( downloaderReceiver != null ) {
            // Receivers are unregistered first, so no later result touches the cache this method
            // clears.
            broadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if ( saverReceiver != null ) {
            broadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            savingFile = "";
        }

        if ( loaderReceiver != null ) {
            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFile = "";
        }

        if ( updaterReceiver != null ) {
            broadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // The final save runs while cache is still set, because startSaver ignores a null map. Its
        // SAVED result arrives after the saver receiver is gone.
        saveIfChanged();

        // remove any references to this service from the cache
        if (cache != null) {
            // The map may stay in the static registry after the service is gone, so its listeners
            // are cleared to stop it calling back into this instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond what onCreate set up.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ( action.equals("com.example.player.AudioCache.action.START") ) {
            // don't need to do anything here, listeners and cache are preloaded by onCreate()
        } else if ( action.equals("com.example.player.AudioCache.action.SAVE_CACHE") ) {
            // save out the current items in the cache
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            // Without a filename the current file is used. If there is no current file either,
            // saveCache receives the empty or null name and startSaver ignores it.
            if ( filename == null || filename.length() == 0 ) {
                // use the currently loaded filename
                if ( currentFile != null && currentFile.length() > 0 ) {
                    filename = currentFile;
                }
            }

            final boolean onlyIfChanged = intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when hasChanged is false; without that extra the
            // cache is saved unconditionally.
            if ( !onlyIfChanged || hasChanged() ) {
                // if we have a filename then save the current copy of the cache to disk.
                saveCache(filename);
            }
        } else if ( action.equals("com.example.player.AudioCache.action.LOAD_CACHE") ) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            // Falls back to currentFile in the same way. startLoader ignores an empty name or one
            // already loading.
            if ( filename == null || filename.length() == 0 ) {
                // use the currently loaded filename
                if ( currentFile != null && currentFile.length() > 0 ) {
                    filename = currentFile;
                }
            }

            startLoader(filename);
        } else if ( action.equals("com.example.player.AudioCache.action.SET_ITEM") ) {
            // nothing to do here
        } else if ( action.equals("com.example.player.AudioCache.action.DOWNLOAD") ) {
            String uri = intent.getStringExtra( "com.example.player.extra.FROM_URI" );
            boolean overwrite = intent.getBooleanExtra( "com.example.player.extra.OVERWRITE", false );
            boolean autoplay = intent.getBooleanExtra( "com.example.player.extra.AUTOPLAY", false );

            PendingIntent pending = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, pending);
        } else if ( action.equals("com.example.player.AudioCache.action.DELETE") ) {
            String uri = intent.getStringExtra( "com.example.player.extra.FROM_URI" );

            deleteCachedFile(uri);
        }

        // With START_NOT_STICKY, if the process is killed the system does not recreate the service
        // just to deliver a null intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // ensure we can rebind
        return true;
    }

    /**
     * The CacheController accessors delegate to the active map. They fall back to neutral results
     * (an empty item, an empty path, false) when cache is null after onDestroy.
     */
    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if ( cache != null ) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final CacheItem getItem(String key) {
        if ( cache != null ) {
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final String getCachePath(String key) {
        if ( cache != null ) {
            return cache.getPath(key);
        }

        return "";
    }

    @Override
    public final boolean isCached(String key) {
        if ( cache != null ) {
            return cache.isCached(key);
        }

        return false;
    }

    @Override
    public final boolean isReady(String key) {
        if ( cache != null ) {
            // Ready here means the map holds an entry for the key, not that its file is cached on
            // disk.
            return cache.hasItem(key);
        }

        return false;
    }

    @Override
    public final void setFlag(String key, boolean flag) {
        if ( cache != null ) {
            cache.setFlag(key, flag);
        }
    }

    @Override
    public final void setProgress(String key, int progressValue) {
        if ( cache != null ) {
            cache.setProgress(key, progressValue);
        }
    }

    /**
     * Returns true when the download is already pending, the file is already present, or a
     * download has been started. Returns false when cache is null, the uri is empty or no network
     * is available.
     */
    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }

        // The shared builder's text is reset to empty because progress updates leave the last file
        // name on it.
        final Notification notification =
                        getNotificationBuilder().
                        setContentText("").
                        build();

        if ( cache != null && uri != null && uri.length() > 0 ) {
            // if we don't need forced downloading, then see if we already have the file downloaded
            if ( !overwrite && cache.isCached(uri) ) {
                String path = cache.getPath(uri);
                File file = new File( path );
                // An entry marked cached whose file has gone from disk falls through to a new
                // download instead of being reported as present.
                if ( file.exists() ) {
                    // we already have this file in the cache.
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.player.extra.FROM_URI", uri);
                    broadcast.putExtra("com.example.player.extra.TO_PATH", path);

                    // send the broadcast
                    broadcastManager.sendBroadcast(broadcast);

                    return true;
                }
            }

            // Without a network the method returns false and leaves the item's status unchanged.
            if ( NetworkUtils.isAvailable() ) {
                // we have to download this file.
                cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

                File cacheDir = new File(cache.getDirectory());
                cacheDir.mkdirs();

                // The output path is created and stored on the item before FileDownloader starts,
                // and the intent reads it back from the map as TO_PATH.
                String path = cache.createPath(uri);

                cache.setPath(uri, path);

                Intent intent =
                        new Intent(
                                AudioCacheService.this,
                                FileDownloader.class
                        );

                intent.putExtra("com.example.player.extra.FROM_URI", uri);
                intent.putExtra("com.example.player.extra.TO_PATH", cache.getPath(uri)); // output filename
                intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*"); // we are saving audio music files.
                intent.putExtra("com.example.player.extra.AUTOPLAY", autoplay);   // whether to autoplay this after it finishes downloading

                // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME on results with
                // currentFile. That comparison decides whether a result updates the active map or
                // is handed to AudioCacheUpdater.
                intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFile);

                intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());

                // see if there's a pending intent
                if ( autoplayIntent != null ) {
                    intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.example.player.extra.OVERWRITE", false);

                // don't accept html files
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // The count is raised and foreground is entered only for a download that is handed
                // on; the FileDownloader's result lowers it again.
                ++activeCount;

                // addPending runs right after startService within this same call. The DOWNLOADING
                // event arrives later through a broadcast, so it finds the key pending and does
                // not count it again. startForeground uses the notification id that progress
                // updates target.
                startForeground(R.id.audio_download_notification, notification );

                startService(intent);

                // remember this as a key that we are currently downloading.
                addPending(uri);

                return true;
            }
        }

        return false;
    }

    /**
     * Starts a download without overwrite or autoplay, so an item whose file is on disk is only
     * reported as already in the cache.
     */
    @Override
    public final boolean downloadIfMissing(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The request goes to FileDownloader as a
     * CANCEL action, and the pending entry and count are cleared when its CANCELLED event reaches
     * FileDownloaderReceiver.
     */
    @Override
    public final void cancelDownload(String key) {
        if ( cache != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent =
                        new Intent(
                                "com.example.player.FileDownloader.action.CANCEL",
                                null,
                                getApplicationContext(),
                                FileDownloader.class
                        );

                intent.putExtra("com.example.player.extra.FROM_URI", key);
                intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(intent);
            }
        }
    }

    /**
     * Returns true when the key is cached, even though the file deletion itself finishes later in
     * a FileDeleteTask. Returns false for a null cache, an empty key or an item not marked cached.
     */
    @Override
    public final boolean deleteCachedFile(final String key) {
        if ( cache != null && key != null && key.length() > 0 ) {
            // remove the file from the filesystem.
            if ( cache.isCached(key) ) {
                final String filePath = cache.getPath(key);
                if ( filePath != null && filePath.length() > 0 ) {
                    final File file = new File(filePath);
                    if (file.exists()) {
                        new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onResult(boolean result) {
                                    if (result) {
                                        // deleted the file, now update the cache, unless the
                                        // service was destroyed meanwhile, and announce.
                                        if (cache != null) {
                                            cache.setFlag(key, false);
                                            cache.setStatus(key, CacheItem.CacheStatus.READY);
                                        }

                                        // The DELETED broadcast goes out even when cache has
                                        // become null.
                                        broadcastDeleted(key, filePath);
                                    } else {
                                        // just broadcast the error message.
                                        broadcastErrorMessage(key, getString( R.string.unable_to_delete_file, filePath ));
                                    }
                                }
                            }
                        ).execute(filePath);

                        return true;
                    }

                    // doesn't seem to exist anymore
                    cache.setFlag(key, false);
                    // A file already gone from disk is treated as deleted without a broadcast. The
                    // flag is cleared and the item set READY, the same state a successful delete
                    // leaves.
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                }

                // Also reached when the cached item has an empty path, in which case nothing is
                // changed.
                return true;
            }
        }

        return false;
    }

    /**
     * Switches the active cache to another file. Repeating the current name does nothing, and the
     * first selection merges items already preloaded into the new file's map. In other cases the
     * current map is registered and saved under its own name first, then replaced without merging.
     */
    @Override
    public final void setCurrentFile(String filename) {
        if ( filename.length() > 0 ) {
            if ( cache != null ) {
                if ( filename.equals(currentFile) ) {
                    // don't need to do anything here, we are picking up where we left off.
                    return;
                }

                // Example: with currentFile empty and two items preloaded, setCurrentFile("a")
                // keeps both in the map for "a". Later, setCurrentFile("b") saves "a" and starts
                // "b" with its registered map or a fresh one.
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache( filename, true );
                    return;
                }

                registerCache(currentFile, cache);

                // make sure we save this one back to disk before going to the next one.
                saveCache(currentFile);
            }

            // Also reached when cache is null after onDestroy. In that case nothing is saved and
            // switchCache creates a new map.
            switchCache( filename, false );
        }
    }

    /**
     * Merge and delete a saved cache file back into our active cache.
     */
    @Override
    public final void mergeAndDelete(String filename) {
        // Asks AudioCacheLoader to load a saved cache file with MERGE_AND_DELETE.
        // AudioCacheLoaderReceiver then folds that file into the active cache and deletes it.
        if ( filename.length() > 0 ) {
            // if we previously saw that this file was not found, then don't do anything here
            boolean notFound = false;
            if ( filename.length() > 0 ) {
                SharedPreferences prefs =
                        getSharedPreferences(
                                "AudioCacheService",
                                Context.MODE_PRIVATE
                        );
                if ( prefs != null ) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            // The notfound_ flag is set by markNotFound after a successful merge or a not-found
            // result. After either, a name is no longer sent to the loader.
            if ( !notFound ) {
                // the current file is never merged and deleted
                if (!filename.equals(currentFile)) {
                    Intent intent = new Intent(
                            AudioCacheService.this,
                            AudioCacheLoader.class
                    );

                    intent.putExtra("com.example.player.extra.FILENAME", filename);
                    intent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

}
