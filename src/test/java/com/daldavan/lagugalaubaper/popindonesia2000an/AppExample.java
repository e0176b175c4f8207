/*
 * Runs a single download of the url system property through the app's services under Robolectric
 * and reports the result. A receiver prints every listed AudioCache broadcast and keeps the
 * TO_PATH of DOWNLOADED ones. Because Robolectric only records startService calls, the loop takes
 * recorded intents one at a time and runs them itself, stopping when none are left, then prints
 * the size of the downloaded file.
 */
package com.daldavan.lagugalaubaper.popindonesia2000an;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: `mvn -B test -Dtest=AppExample -Durl=URL`. Robolectric is the Android host here; this
 * does only Android's part: it starts AudioCacheService with a DOWNLOAD of the URL, runs each
 * service the app starts with the intent it was started with, and lets the main looper deliver the
 * local broadcasts, which it prints.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    private static final String P = "com.daldavan.lagugalaubaper.popindonesia2000an";
    /**
     * Last path from a DOWNLOADED broadcast; stays null if none arrived, which skips the final
     * size line.
     */
    private String downloadedPath;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"LOADED", "ERROR", "CANCELLED", "DELETED", "DOWNLOADED",
                "ALREADY_IN_CACHE", "STATUS_CHANGE", "DOWNLOADING", "SAVED"}) {
            filter.addAction(P + ".AudioCache.broadcast." + action);
        }
        // A filter must list every category an intent carries, so intents sent with the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println(intent.getAction()
                        + " FROM_URI=" + intent.getStringExtra(P + ".extra.FROM_URI")
                        + " TO_PATH=" + intent.getStringExtra(P + ".extra.TO_PATH")
                        + " STATUS=" + intent.getStringExtra(P + ".extra.STATUS"));
                if (intent.getAction().endsWith(".DOWNLOADED")) {
                    downloadedPath = intent.getStringExtra(P + ".extra.TO_PATH");
                }
            }
        }, filter);

        // Names AudioCacheService explicitly; with no url property the FROM_URI extra is null.
        app.startService(new Intent(P + ".AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + ".extra.FROM_URI", System.getProperty("url")));

        Map<Class<?>, Service> running = new HashMap<>();
        // Start ids are counted here, shared by all non-IntentService services: 1 for the first
        // start, 2 for the next.
        int startId = 0;
        Intent started;
        // Each call takes the oldest start not yet taken; intents queued while running one are
        // picked up by later turns.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().handleIntent().destroy();
            } else {
                Service service = running.get(type);
                // One instance per class, as for a real started service, so later starts reach the
                // same object and its state.
                if (service == null) {
                    service = Robolectric.buildService(type, started).create().get();
                    running.put(type, service);
                }
                service.onStartCommand(started, 0, ++startId);
            }
            // Runs broadcasts and posts queued during that start before the next intent is taken,
            // so services they start join the queue.
            shadowOf(Looper.getMainLooper()).idle();
        }

        if (downloadedPath != null) {
            System.out.println("Downloaded " + downloadedPath + " (" + new File(downloadedPath).length() + " bytes)");
        }
    }
}
