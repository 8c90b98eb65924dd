package com.ixtato.soolkingbebeallonovandro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * An IntentService that is started with startForegroundService, so it enters the foreground at
 * once, as Android requires of it.
 */
abstract class ForegroundIntentService extends IntentService {
    private final int notificationId;

    ForegroundIntentService(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Posted on every start, before the intent is queued, so it is always within the time
        // Android allows after startForegroundService.
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }
}
