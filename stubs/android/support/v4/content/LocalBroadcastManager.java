// Stand-in for the Android Support Library's LocalBroadcastManager, which no registry here serves:
// it delivers an intent, later and on the main thread, to each registered receiver whose filter
// matches it.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new ConcurrentHashMap<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Replaces the instance when the application context differs, unlike the library, which
        // keeps its first instance.
        if (instance == null || instance.context != application) {
            instance = new LocalBroadcastManager(application);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Keeps one filter per receiver, so registering again replaces the earlier filter; the
        // library keeps every registration.
        receivers.put(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public void sendBroadcast(final Intent intent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<BroadcastReceiver> matching = new ArrayList<>();
                for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
                    if (entry.getValue().match(context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                        matching.add(entry.getKey());
                    }
                }
                for (BroadcastReceiver receiver : matching) {
                    // a receiver unregistered by an earlier one in this round is skipped
                    if (receivers.containsKey(receiver)) {
                        receiver.onReceive(context, intent);
                    }
                }
            }
        });
    }
}
