package com.ixtato.soolkingbebeallonovandro;

import android.app.Application;

/**
 * Hands the app's context to the classes that have none of their own.
 */
public class AudioCacheApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Application.onCreate runs before any service starts, so both statics are set before they
        // are read.
        NetworkUtils.context = this;
        AudioCacheMap.directory = getDir("audio_cache", MODE_PRIVATE);
    }
}
