/*
 * Writes the map held by AudioCacheService under the request's FILENAME to the app-private file of
 * that name. The work runs on the IntentService worker thread while the service runs in the
 * foreground. The result is one local broadcast, SAVED or ERROR.
 */
package com.daldavan.lagugalaubaper.popindonesia2000an;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes AudioCacheService.getCache(FILENAME) to the private file FILENAME. The result is
 * broadcast with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so this comes at once. AudioCacheService's channel
        // and id keep a single download notification for the app.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
    }

    /**
     * AudioCacheUpdater uses this too. The notification has only the system download icon, on
     * AudioCacheService.NOTIFICATION_CHANNEL.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FILENAME");
        String action = "com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheSaver.broadcast.SAVED";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // No map is stored under this name, so there is nothing to write. The file is left
        // untouched and ERROR is reported.
        if (map == null) {
            action = "com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheSaver.broadcast.ERROR";
        } else {
            // With MODE_PRIVATE, openFileOutput truncates the old file, so the text replaces the
            // earlier save instead of being appended.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            } catch (IOException e) {
                action = "com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent messageIntent = new Intent(action);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the extras sends FILENAME back, so a receiver can match this result to the save
        // it asked for.
        messageIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    }
}
