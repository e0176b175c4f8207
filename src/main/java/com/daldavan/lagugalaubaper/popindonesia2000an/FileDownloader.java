/*
 * Downloads one URL per queued intent to a file or directory path, holding a Wi-Fi lock during the
 * transfer and reporting each stage through local broadcasts. onHandleIntent runs on the service's
 * worker thread and calls downloadFile, which hands UrlDownloader a ProgressReporter.
 * onStartCommand runs on the main thread, so it can handle a CANCEL intent while a download is in
 * progress. Both threads share fromUri, timestamp, cancelled and progressReporter, which is why
 * those fields are volatile. Every broadcast first copies the extras of the request that caused
 * it, so receivers can match events to their own requests.
 */
package com.daldavan.lagugalaubaper.popindonesia2000an;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * These hold the URL and timestamp of the request most recently started by onHandleIntent.
     * onStartCommand reads them to decide whether a cancel request applies to that download.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Set by onDestroy or by a matching cancel. onHandleIntent checks it after downloadFile
     * returns.
     */
    private volatile boolean cancelled;

    /**
     * The listener for the current download, kept so cancel paths can flag it; UrlDownloader stops
     * when publishProgress returns true.
     */
    volatile ProgressReporter progressReporter;
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or when it already exists and overwrite is false.
     * Returns null for null arguments, or after an IOException, once ERROR has been broadcast.
     * Throws if no file name can be derived.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null) return null;
        if (toPath == null) return null;

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // we need to figure out a file name
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // An existing file is returned without downloading and without a DOWNLOADING broadcast;
        // the caller then reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock however it was acquired. If acquire fails, the failure is only logged and
                // the download goes ahead without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toPathAbsolute = toFile.getAbsolutePath();

            broadcastDownloading(fromUri, toPathAbsolute, originalIntent);
            try {
                // The reporter gets its own copy of the request intent. It is stored in the field
                // before the download starts so onStartCommand or onDestroy can flag it.
                progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
                UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes,
                        progressReporter);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
                return null;
            }
        } finally {
            // Runs on every exit, including the IOException return and any runtime exception from
            // the download.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    /**
     * Announces the start of a transfer with the resolved absolute path. FROM_URI and TO_PATH are
     * put after the copied extras, so they replace any same-named request extras.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.daldavan.lagugalaubaper.popindonesia2000an.FileDownloader.broadcast.DOWNLOADING");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            Bundle bundle = originalIntent.getExtras();
            if (bundle != null) {
                messageIntent.putExtras(bundle);
            }
        }

        messageIntent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FROM_URI", fromUri);
        messageIntent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Carries the exception message as ERROR_MESSAGE.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent messageIntent = new Intent();

        messageIntent.setAction("com.daldavan.lagugalaubaper.popindonesia2000an.FileDownloader.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            Bundle bundle = originalIntent.getExtras();
            if (bundle != null) {
                messageIntent.putExtras(bundle);
            }
        }

        messageIntent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FROM_URI", fromUri);
        messageIntent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(messageIntent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent messageIntent = new Intent();

        messageIntent.setAction("com.daldavan.lagugalaubaper.popindonesia2000an.FileDownloader.broadcast.CANCELLED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            Bundle bundle = originalIntent.getExtras();
            if (bundle != null) {
                messageIntent.putExtras(bundle);
            }
        }

        messageIntent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(messageIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast. The service is created before it receives any intent,
        // so the broadcast helpers can rely on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging the reporter makes an in-flight download stop at its next progress callback,
        // and the worker then reports it as cancelled.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation wins over success: CANCELLED is sent instead of DOWNLOADED even when a file
        // was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null result here means an ERROR broadcast has already been sent.
        if (downloaded != null) {
            broadcastDownloaded(fromUri, downloaded.getAbsolutePath(), intent);
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.daldavan.lagugalaubaper.popindonesia2000an.FileDownloader.broadcast.DOWNLOADED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            Bundle bundle = originalIntent.getExtras();
            if (bundle != null) {
                messageIntent.putExtras(bundle);
            }
        }

        messageIntent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FROM_URI", fromUri);
        messageIntent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(messageIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A cancel with no FROM_URI stops whatever is running. Otherwise the URL must be
            // non-empty and equal the current one, and the timestamp must not be older.
            if (action != null && action.equals("com.daldavan.lagugalaubaper.popindonesia2000an.FileDownloader.action.CANCEL")) {
                String cancelFromUri = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.TIMESTAMP", 0);
                boolean timestampOk = true;
                // A cancel that predates the current request is ignored. For example, with the
                // current timestamp 200, a cancel stamped 150 does nothing; a zero on either side
                // skips the check.
                if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) {
                    timestampOk = false;
                }

                if (cancelFromUri == null
                        || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && timestampOk)) {
                    cancelled = true;
                    //noinspection ControlFlowStatementWithoutBraces
                    if (progressReporter != null) progressReporter.cancelled = true;

                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Passed to UrlDownloader as its progress listener. Its return value from publishProgress is
     * how cancellation reaches the transfer loop.
     */
    final class ProgressReporter implements UrlDownloader.ProgressListener {

        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // Returns 5% of the total, but at least 2 MiB. A 100 MiB file gives 5,242,880 bytes; a
            // 10 MiB file gives 524,288, so the result is 2,097,152. An unknown total of 0 also
            // gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final boolean publishProgress(long currentBytes) {
            // After cancellation no further PROGRESS broadcasts are sent; true tells the
            // downloader to stop.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, currentBytes, totalBytes, originalIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Used by getChunkSize and sent as TOTAL_BYTES in each progress broadcast.
            this.totalBytes = totalBytes;
        }

    }

    /**
     * Reports bytes done so far and the expected total, which stays 0 until setTotalBytes is
     * called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.daldavan.lagugalaubaper.popindonesia2000an.FileDownloader.broadcast.PROGRESS");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            Bundle bundle = originalIntent.getExtras();
            if (bundle != null) {
                messageIntent.putExtras(bundle);
            }
        }

        messageIntent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FROM_URI", fromUri);
        messageIntent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.PROGRESS_BYTES", progressBytes);
        messageIntent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(messageIntent);
    }

}
