package com.ixtato.soolkingbebeallonovandro;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered for FILENAME to that cache file. Answers SAVED, or ERROR when no map
 * is registered or the write fails, with the FILENAME.
 */
public class AudioCacheSaver extends ForegroundIntentService {

    public AudioCacheSaver() {
        // Notification id 2. AudioCacheUpdater uses 3.
        super("AudioCacheSaver", 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);

        String action = "com.example.player.AudioCacheSaver.broadcast.ERROR";
        // With no registered map the answer is ERROR and the file is left untouched.
        if (map != null) {
            // MODE_PRIVATE replaces the file's whole content.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                action = "com.example.player.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // answered with ERROR
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
        // Removes the notice that onStartCommand posted.
        stopForeground(true);
    }
}
