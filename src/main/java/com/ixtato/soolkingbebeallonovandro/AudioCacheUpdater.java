package com.ixtato.soolkingbebeallonovandro;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in the cache file AUDIO_CACHE_FILENAME that it was started for: KEY
 * is marked downloaded at PATH in that file's registered map, else in the one read from the file,
 * and the file is written. Answers SAVED with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT), or ERROR with KEY.
 */
public class AudioCacheUpdater extends ForegroundIntentService {

    public AudioCacheUpdater() {
        // Notification id 3. AudioCacheSaver uses 2.
        super("AudioCacheUpdater", 3);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.player.extra.KEY");

        String action = "com.example.player.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The registered map is preferred, so its holders see the change.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A map read here is written back to the file but never registered.
                map = new AudioCacheMap(null);
                // A missing file throws FileNotFoundException, an IOException, so the answer is
                // ERROR.
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                }
            }

            // The status is set last, so a status listener sees the flag and path already in
            // place.
            map.setFlag(key, true);
            map.setPath(key, intent.getStringExtra("com.example.player.extra.PATH"));
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
            action = "com.example.player.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | IllegalArgumentException e) {
            // answered with ERROR
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
        stopForeground(true);
    }
}
