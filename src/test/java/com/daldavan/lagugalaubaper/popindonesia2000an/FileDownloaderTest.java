/*
 * Drives the FileDownloader intent service under Robolectric against a local HTTP server, then
 * checks the files it writes and the local broadcasts it sends. setUp starts a server on a free
 * loopback port that counts requests and records the Accept header. It answers /song.mp3 with a 2
 * MiB audio body, /missing with 404 and any other path with an HTML page, and setUp also registers
 * a receiver for the five downloader broadcast actions. Each test builds a request intent and runs
 * it through handle, which idles the main looper so queued broadcasts reach the receiver. It then
 * compares the recorded action names, extras and files.
 */
package com.daldavan.lagugalaubaper.popindonesia2000an;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Prefix of the downloader's action names and, through X, of its extra keys; the broadcast
     * filter and every request or cancel intent here are built from it.
     */
    private static final String P = "com.daldavan.lagugalaubaper.popindonesia2000an.";
    private static final String X = P + "extra.";
    // FileDownloader's smallest chunk: one PROGRESS.
    private static final byte[] BODY = new byte[2 * 1024 * 1024];

    private final Context context = RuntimeEnvironment.getApplication();
    private final File dir = context.getCacheDir();
    private final List<Intent> received = new ArrayList<>();
    private final List<String> actions = new ArrayList<>();
    /**
     * Records each broadcast intent, and in actions only the part after the action's last dot, so
     * ...FileDownloader.broadcast.PROGRESS is stored as PROGRESS; tests compare these short names
     * in arrival order.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private HttpServer server;
    /**
     * Written on the server's handler thread and read by the test thread, hence volatile; counting
     * every hit lets a test prove that no download was attempted.
     */
    private volatile int requests;
    private volatile String accept;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            boolean song = path.equals("/song.mp3");
            byte[] body = song ? BODY : "<html/>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", song ? "audio/mpeg" : "text/html; charset=utf-8");
            // /missing still sends the HTML body, but with status 404; the declared length is
            // always the body's length.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these five actions are recorded, so any other broadcast from the service would not
        // show up in actions.
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Stops at once, with no grace period; setUp binds a new server on a new port for the next
        // test.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent request(String fromUri, String toPath) {
        return new Intent(context, FileDownloader.class).putExtra(X + "FROM_URI", fromUri).putExtra(X + "TO_PATH", toPath);
    }

    private FileDownloader handle(Intent intent) {
        // create and handleIntent run onHandleIntent synchronously on this thread, but
        // LocalBroadcastManager delivers through the main looper, so idling it is what fills
        // received and actions before the assertions.
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent().get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void downloadWritesBodyAndBroadcastsEachStep() throws Exception {
        File to = new File(dir, "out.mp3");
        String from = url("/song.mp3");
        // The tag extra is not a downloader key; the loop below expects it copied onto every
        // broadcast, together with the source URI and the absolute target path.
        handle(request(from, to.getPath()).putExtra("tag", "x").putExtra(X + "ACCEPT_HEADER", "audio/*"));

        assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
        assertEquals("audio/*", accept);
        // With a body exactly one chunk long, exactly one PROGRESS is expected between the start
        // and finish broadcasts.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions);
        for (Intent intent : received) {
            assertEquals("x", intent.getStringExtra("tag"));
            assertEquals(from, intent.getStringExtra(X + "FROM_URI"));
            assertEquals(to.getAbsolutePath(), intent.getStringExtra(X + "TO_PATH"));
        }
        // received.get(1) is that PROGRESS broadcast; after its one chunk both counters equal
        // 2097152.
        assertEquals(BODY.length, received.get(1).getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(BODY.length, received.get(1).getLongExtra(X + "TOTAL_BYTES", 0));
    }

    @Test
    public void errorAnswersAndMissingUriBroadcastErrorOnly() {
        File to = new File(dir, "out");
        // The three requests share one target and one action list: /missing gives DOWNLOADING then
        // an ERROR naming 404, /page is refused because text/html is listed as unacceptable, and a
        // null source fails before any DOWNLOADING, making five entries.
        handle(request(url("/missing"), to.getPath()));
        handle(request(url("/page"), to.getPath()).putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
        handle(request(null, to.getPath()));

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), actions);
        assertTrue(received.get(1).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertTrue(received.get(3).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(context.getString(R.string.error_invalid_parameters), received.get(4).getStringExtra(X + "ERROR_MESSAGE"));
        // None of the failures may leave a file at the target.
        assertFalse(to.exists());
    }

    @Test
    public void folderTargetTakesUrlNameAndNoOverwriteKeepsFile() throws Exception {
        File existing = new File(dir, "song.mp3");
        Files.write(existing.toPath(), new byte[] {1});
        // A folder as TO_PATH makes the downloader take the URL's last segment, song.mp3, and with
        // OVERWRITE false the existing one-byte file there counts as already downloaded.
        handle(request(url("/song.mp3"), dir.getPath()).putExtra(X + "OVERWRITE", false));

        // No HTTP request and a lone DOWNLOADED broadcast show the server was skipped; the file
        // keeps its single byte.
        assertEquals(0, requests);
        assertEquals(Arrays.asList("DOWNLOADED"), actions);
        assertEquals(existing.getAbsolutePath(), received.get(0).getStringExtra(X + "TO_PATH"));
        assertEquals(1, existing.length());
    }

    @Test
    public void cancelMatchesCurrentUriAndEmptyUriCancelsNothing() throws Exception {
        Files.write(new File(dir, "song.mp3").toPath(), new byte[] {1});
        String from = url("/song.mp3");
        // This run finishes without a request, as in the previous test, and only serves to give
        // the service a current source URI for the cancels below.
        FileDownloader service = handle(request(from, dir.getPath()).putExtra(X + "OVERWRITE", false));
        for (String cancelUri : new String[] {from, ""}) {
            actions.clear();
            Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(X + "FROM_URI", cancelUri);
            // Cancels go through onStartCommand; the handled download's URI is expected to produce
            // CANCELLED, and an empty URI to produce none.
            service.onStartCommand(cancel, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(cancelUri.equals(from), actions.contains("CANCELLED"));
        }
    }

    @Test
    public void listenerReturningTrueStopsDownloadAndDeletesFile() throws Exception {
        File to = new File(dir, "part.mp3");
        // ProgressReporter is an inner class, so it needs a FileDownloader instance; with its
        // cancelled flag set before the call, download must leave no partial file behind.
        FileDownloader.ProgressReporter reporter = new FileDownloader().new ProgressReporter(url("/song.mp3"), null);
        reporter.cancelled = true;
        UrlDownloader.download(url("/song.mp3"), to, null, null, reporter);
        assertFalse(to.exists());
    }
}
