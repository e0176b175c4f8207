/*
 * Runs AudioCacheService under Robolectric against a local HTTP server that serves the request
 * path as an audio/mpeg body, or a 404 for paths containing "missing". Each test starts the
 * service, sends commands by calling onStartCommand directly, and uses run to deliver local
 * broadcasts and to execute the IntentServices the service starts. The recorder reduces each
 * AudioCache broadcast to a short string, so tests compare the exact order of events, and the
 * foreground notification shows whether downloads are still pending.
 */
package com.daldavan.lagugalaubaper.popindonesia2000an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.daldavan.lagugalaubaper.popindonesia2000an.";

    /** AudioCache broadcasts as "ACTION" or "STATUS_CHANGE STATUS". */
    private final List<String> got = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(P + "extra.STATUS");
            // 21 is the length of "AudioCache.broadcast.", so the full SAVED action becomes
            // "SAVED"; a STATUS extra is appended after a space.
            got.add(intent.getAction().substring(P.length() + 21) + (status == null ? "" : " " + status));
        }
    };
    private LocalBroadcastManager broadcasts;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // FileDeleteTask then deletes at once and posts its result to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is the path itself, so the file for a.mp3 holds "/a.mp3", 6 bytes, and
            // every length is known in advance.
            byte[] body = exchange.getRequestURI().getPath().getBytes();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            boolean found = !exchange.getRequestURI().getPath().contains("missing");
            // -1 tells HttpServer there is no body; this 404 is what drives the ERROR status in
            // the error test.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // FileDownloader broadcasts are not listed, so the cancel sent in the last test is not
        // recorded.
        for (String action : "STATUS_CHANGE DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED ERROR".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(recorder, filter);
        Intent start = new Intent(P + "AudioCache.action.START");
        // START runs with id 1 before the binder is taken, so each test works with an already
        // started service.
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        // The binder holds the service object itself, so tests call its methods directly besides
        // sending intents.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(start)).getService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        broadcasts.unregisterReceiver(recorder);
        // Delay 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void command(String action, String extra, String value) {
        // Every command reuses start id 2 and reaches this instance directly rather than going
        // through startService.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 2);
    }

    /** Delivers local broadcasts, and runs each service started meanwhile with its intent. */
    @SuppressWarnings("unchecked")
    private void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Each started intent is run as an IntentService whose whole job finishes in handleIntent,
        // and idling afterwards delivers its broadcasts before the next one.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(started.getComponent().getClassName());
            Robolectric.buildIntentService((Class<? extends IntentService>) type, started).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadCachesEachUrlThenSavesAndLeavesForeground() throws Exception {
        // The switch does work of its own; its broadcasts are delivered and cleared so the
        // assertions see only the downloads.
        service.switchCache("a.cache", false);
        run();
        got.clear();
        String a = url("a.mp3"), b = url("b.mp3");
        command("DOWNLOAD", "FROM_URI", a);
        command("DOWNLOAD", "FROM_URI", b);
        // Queuing a download puts the service in the foreground before anything has run.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        run();
        // Both URLs are queued before either downloads, the downloads run one after the other, and
        // SAVED comes once after the last.
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE QUEUED",
                "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED",
                "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED"), got);
        for (String url : List.of(a, b)) {
            File file = new File(service.getCachePath(), service.getCacheItem(url).fileName);
            assertTrue(service.isCached(url) && file.isFile() && file.getName().endsWith(".mp3"));
            // getItemPath joins the cache directory and the generated file name.
            assertEquals(file.getPath(), service.getItemPath(url));
        }
        assertNull(shadowOf(service).getLastForegroundNotification());

        got.clear();
        command("DOWNLOAD", "FROM_URI", a);
        command("DOWNLOAD", "FROM_URI", "");
        run();
        // The cached URL reports READY then ALREADY_IN_CACHE; the empty URL adds no broadcast.
        assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), got);
        // Neither request started a download, so neither brings the notification back.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheFileOfACachedUrl() throws Exception {
        String url = url("d.mp3");
        File file = new File(service.getCachePath(), "d.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // The entry and its file are set up directly instead of through a download.
        service.cacheMap.setFileName(url, "d.mp3");
        service.setItemFlag(url, true);
        command("DELETE", "FROM_URI", url);
        run();
        assertEquals(List.of("DELETED"), got);
        assertFalse(file.exists() || service.isCached(url));
    }

    @Test
    public void savedMapIsLoadedBackAfterARestart() throws Exception {
        service.switchCache("s.cache", false);
        run();
        got.clear();
        String url = url("s.mp3");
        service.cacheMap.setFileName(url, "s.mp3");
        service.setItemFlag(url, true);
        command("SAVE_CACHE", "FILENAME", "s.cache");
        run();
        // Clearing the static copy of s.cache makes the next switch read the saved file instead of
        // reusing the map in memory.
        AudioCacheService.putCache("s.cache", null);
        service.switchCache("s.cache", false);
        // Loading is asynchronous: right after the switch the URL is not yet known, and LOADED
        // comes only after run.
        assertFalse(service.isCached(url));
        run();
        assertEquals(List.of("SAVED", "LOADED"), got);
        assertTrue(service.isCached(url));
        assertEquals("s.mp3", service.getCacheItem(url).fileName);

        got.clear();
        // A cache file that doesn't exist broadcasts ERROR.
        command("LOAD_CACHE", "FILENAME", "none.cache");
        run();
        assertEquals(List.of("ERROR"), got);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        service.switchCache("o.cache", false);
        String url = url("o.mp3");
        // Queued while o.cache is current; the cache switches before the download runs.
        assertTrue(service.download(url));
        service.switchCache("c.cache", false);
        run();
        assertTrue(got.contains("DOWNLOADED"));
        // The result goes into o.cache, both its saved file and its static map, not into the now
        // current c.cache.
        assertFalse(service.hasItem(url));
        AudioCacheMap saved = new AudioCacheMap(1, null);
        saved.read(new FileInputStream(RuntimeEnvironment.getApplication().getFileStreamPath("o.cache")));
        assertTrue(saved.isCached(url) && AudioCacheService.getCache("o.cache").isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(url).status);
    }

    @Test
    public void errorAndCancelSetTheStatusAndTheLastEndsForeground() throws Exception {
        String missing = url("missing.mp3"), cancelled = url("c.mp3");
        command("DOWNLOAD", "FROM_URI", missing);
        command("DOWNLOAD", "FROM_URI", cancelled);
        // Only the first FileDownloader intent runs; the second stays queued so the cancel can be
        // sent for it.
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(FileDownloader.class, first).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(missing).status);
        // Still in the foreground because the second download is pending.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // FileDownloader's CANCELLED carries the extras of the request it cancelled.
        Intent second = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // putExtras copies the request's extras, FROM_URI among them, into the broadcast.
        broadcasts.sendBroadcast(new Intent(P + "FileDownloader.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(second));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(cancelled).status);
        // With no download left, the service leaves the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
