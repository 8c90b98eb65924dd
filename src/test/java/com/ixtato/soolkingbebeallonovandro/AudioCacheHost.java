/*
 * Drives AudioCacheService inside Robolectric, either from a list of text steps or directly from
 * other tests through its package-private members. The service is created once in start, and its
 * CacheController comes from the binder. settle then repeatedly idles the main looper, drains the
 * single AsyncTask thread, idles the service worker loopers, delivers the services started by the
 * app, and destroys any service that stopped itself for its last start id. One startId counter
 * numbers every start command, so the numbers never repeat across services.
 */
package com.ixtato.soolkingbebeallonovandro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

/**
 * Plays Android's part for AudioCacheService: starts and binds it, hands every intent that a
 * service starts to one running instance of that service, and runs the app's loopers until the
 * work in flight has ended. Run the steps of -Dsteps with
 * {@code mvn -q test -Dtest=AudioCacheHost -Dsteps="current:a download:URI wait item:URI"}.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {
    /**
     * Suffixes of the "com.example.player.AudioCache.broadcast." actions that the local receiver
     * records.
     */
    static final String[] APP_BROADCASTS = {
        "ALREADY_IN_CACHE", "CANCELLED", "DELETED", "DOWNLOADED", "DOWNLOADING", "ERROR", "LOADED",
        "SAVED", "STATUS_CHANGE"
    };

    PrintStream out = System.out;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast, in the order received; tests read it and clear it.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    ServiceController<AudioCacheService> controller;
    CacheController cache;

    /**
     * One controller per service class, so later intents for that class go to the same running
     * instance, as on a device.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The start id most recently delivered to each class, compared with the id the service passes
     * to stopSelf.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final ExecutorService asyncTasks = Executors.newSingleThreadExecutor();
    private int startId;

    @Test
    public void run() {
        start();
        // Steps are split on whitespace. An unset or blank property yields a single empty string,
        // which is skipped.
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (!step.isEmpty()) {
                step(step);
            }
        }
        // The last settle passes true, so downloads still queued run to their end before the
        // folders are listed.
        settle(true);
        list("cache folder", AudioCacheMap.directory);
        list("files folder", app.getFilesDir());
    }

    void start() {
        // AsyncTasks such as FileDeleteTask then run on asyncTasks, whose one thread settle can
        // wait on.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);

        IntentFilter filter = new IntentFilter();
        for (String name : APP_BROADCASTS) {
            filter.addAction("com.example.player.AudioCache.broadcast." + name);
        }
        // The broadcasts built in these files add CATEGORY_DEFAULT, and a filter matches an intent
        // only when it lists every category the intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                out.println("broadcast " + intent.getAction() + describe(intent.getExtras()));
            }
        }, filter);

        // Receives the autoplay PendingIntent built by the play step, to show when the service
        // fires it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                out.println("autoplay sent for " + intent.getStringExtra("uri"));
            }
        }, new IntentFilter("host.PLAY"), Context.RECEIVER_EXPORTED);

        Intent intent = new Intent("com.example.player.AudioCache.action.START");
        controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, ++startId);
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(intent);
        cache = (CacheController) binder.getService();
        // settle(false) lets the work begun at startup finish without running any download.
        settle(false);
    }

    /**
     * Sends an intent to AudioCacheService as the app does.
     */
    void send(String action, String extra, String value) {
        Intent intent = new Intent("com.example.player.AudioCache.action." + action);
        // With a null value no extra is added, as in SAVE_CACHE with no FILENAME, which
        // CacheFilesTest uses to save the current file.
        if (value != null) {
            intent.putExtra("com.example.player.extra." + extra, value);
        }
        // onStartCommand is called directly on the existing instance rather than through the
        // controller, with the next shared start id.
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    void step(String step) {
        out.println("> " + step);
        String[] parts = step.split(":", 2);
        String argument = parts.length > 1 ? parts[1] : null;
        switch (parts[0]) {
            case "current": cache.setCurrentFile(argument); break;
            case "download": out.println("download: " + cache.download(argument, false, false, null)); break;
            case "play":
                // The request code comes from the URI's hash, so different URIs get different
                // PendingIntents rather than sharing one.
                PendingIntent play = PendingIntent.getBroadcast(app, argument.hashCode(),
                        new Intent("host.PLAY").putExtra("uri", argument), PendingIntent.FLAG_IMMUTABLE);
                out.println("download: " + cache.download(argument, false, true, play));
                break;
            case "status": cache.setStatus(argument.split(":", 2)[1], CacheItem.CacheStatus.valueOf(argument.split(":", 2)[0])); break;
            case "flag": cache.setFlag(argument.split(":", 2)[1], Boolean.parseBoolean(argument.split(":", 2)[0])); break;
            case "cancel": cache.cancelDownload(argument); break;
            case "delete": send("DELETE", "FROM_URI", argument); break;
            case "save": send("SAVE_CACHE", "FILENAME", argument); break;
            case "load": send("LOAD_CACHE", "FILENAME", argument); break;
            case "merge": cache.mergeAndDelete(argument); break;
            case "item":
                CacheItem item = cache.getItem(argument);
                out.println("item " + argument + ": path=" + item.getPath() + " flag=" + item.getFlag()
                        + " status=" + item.getStatus() + " cached=" + cache.isCached(argument)
                        + " ready=" + cache.isReady(argument));
                break;
            case "offline":
                ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
                // With no active network info, NetworkUtils.isAvailable returns false.
                shadowOf(manager).setActiveNetworkInfo(null);
                break;
            case "wait": break;
            case "stop": controller.destroy(); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
        // Only the wait step lets downloads run; every other step settles without them. Every
        // notification posted so far is printed afterwards, not only new ones.
        settle(step.equals("wait"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            out.println("notification" + describe(notification.extras));
        }
    }

    /**
     * Runs the loopers, the started services and the AsyncTasks until nothing is left to do.
     * Downloads go on unless downloads is true.
     */
    void settle(boolean downloads) {
        boolean busy = true;
        while (busy) {
            // Runs everything posted to the main thread, which includes the local broadcasts and
            // AsyncTask results.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The executor has one thread, so waiting on an empty task waits for every task
                // queued before it.
                asyncTasks.submit(() -> { }).get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The FileDownloader worker thread is found by name. With downloads false its
                // looper is skipped, so its queued requests stay pending.
                boolean downloader = looper.getThread().getName().contains("FileDownloader");
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()
                        && (downloads || !downloader) && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            // Intents started by any service are queued in the shadow application until they are
            // delivered here. Each delivery counts as work, since the service may post more.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                deliver(intent);
            }
            for (Class<?> type : new ArrayList<>(running.keySet())) {
                ShadowService shadow = shadowOf(running.get(type).get());
                // An IntentService stops itself with the id of the intent it just handled. Only a
                // match with the last delivered id means no later intent is still queued, so only
                // then is the instance destroyed and dropped.
                if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.get(type)) {
                    running.remove(type).destroy();
                }
            }
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = running.get(type);
            if (service == null) {
                // The first intent for a class creates its service, and later intents reuse it.
                service = Robolectric.buildService(type).create();
                running.put(type, service);
            }
            lastStartIds.put(type, ++startId);
            service.get().onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String describe(Bundle extras) {
        StringBuilder text = new StringBuilder();
        if (extras != null) {
            // Keys are sorted so the output is stable. Only plain values are printed, and each key
            // is cut to its last dotted part: "com.example.player.extra.FILENAME" prints as
            // "FILENAME=load".
            for (String key : new TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean) {
                    text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(value);
                }
            }
        }
        return text.toString();
    }

    private void list(String name, File folder) {
        out.println(name + ":");
        // listFiles returns null for a folder that does not exist, and then only the heading is
        // printed.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                out.println("  " + file.getName() + " " + file.length() + " bytes");
            }
        }
    }
}
