package com.daldavan.lagugalaubaper.popindonesia2000an;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that finished for a cache file other than the service's current one. The
 * result is broadcast with the request's extras, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT come
 * back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so this comes at once, on AudioCacheService's
        // channel and id.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.KEY");
        String path = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.PATH");
        String action = "com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheUpdater.broadcast.ERROR";
        if ("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && key != null && path != null) {
            try {
                // The stored map, else the one saved in the file, else a new one.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                    try (InputStream in = openFileInput(filename)) {
                        map.read(in);
                    } catch (FileNotFoundException e) {
                        // nothing saved yet
                    }
                }
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    map.write(out);
                }
                AudioCacheService.putCache(filename, map);
                action = "com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                // broadcast as ERROR
            }
        }

        Intent messageIntent = new Intent(action);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    }
}
