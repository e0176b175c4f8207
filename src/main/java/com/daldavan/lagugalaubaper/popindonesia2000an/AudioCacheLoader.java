/*
 * Fills a new map from the app-private file named by the request and answers with a single local
 * broadcast: LOADED, FILE_NOT_FOUND or ERROR. IntentService handles requests one at a time on its
 * worker thread.
 */
package com.daldavan.lagugalaubaper.popindonesia2000an;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the map saved in the private file FILENAME and stores it with AudioCacheService.putCache.
 * The result is broadcast with the request's extras, so FILENAME and MERGE_AND_DELETE come back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FILENAME");
        String action = "com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheLoader.broadcast.LOADED";
        // The size limit also applies while reading. If the file has more lines than
        // getMaxCacheSize, the earliest ones are evicted, and files marked cached are deleted. No
        // delete listener is set, so nothing is told about this.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try (InputStream in = openFileInput(filename)) {
            map.read(in);
            // This line runs only when read finished without throwing. A map left half-filled by a
            // bad line is discarded, and any map already stored under this name stays as it was.
            AudioCacheService.putCache(filename, map);
        } catch (FileNotFoundException e) {
            action = "com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheLoader.broadcast.ERROR";
        }

        Intent messageIntent = new Intent(action);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    }
}
