package com.ixtato.soolkingbebeallonovandro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService. Answers
 * LOADED, FILE_NOT_FOUND or ERROR, each with the FILENAME and MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

        String action = "com.example.player.AudioCacheLoader.broadcast.LOADED";
        // A missing file answers FILE_NOT_FOUND, and a map is registered only when the whole file
        // has parsed.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            AudioCacheService.registerCache(filename, map);
        } catch (FileNotFoundException e) {
            action = "com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            action = "com.example.player.AudioCacheLoader.broadcast.ERROR";
        }

        // The answer carries every extra of the request, so FILENAME and MERGE_AND_DELETE come
        // back unchanged.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
