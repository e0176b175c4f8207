/*
 * Streams an HTTP response body into a file while a listener tracks progress and may cancel.
 * download opens the connection, rejects non-2xx codes and listed MIME types, and passes the
 * expected length to setTotalBytes before any progress report. It then copies the body in 8 KiB
 * reads, calling publishProgress each time the byte count passes another chunk boundary. A
 * completion flag decides in the finally whether the partial file is deleted, and the connection
 * is disconnected on every exit.
 */
package com.daldavan.lagugalaubaper.popindonesia2000an;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public class UrlDownloader {

    public interface ProgressListener {

        /**
         * Read once per download; zero or a negative value makes every read report, since written
         * then always reaches nextProgress.
         */
        int getChunkSize();

        /** Returns true once the download is cancelled. */
        boolean publishProgress(long currentBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Fetches fromUri into toFile. A cancel from the listener deletes the partial file and
     * returns normally; a failed read or write deletes it and throws.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            // Any status outside 200–299, 3xx included, throws before toFile is opened, so the
            // file is left alone.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", so the collection must hold lower-case entries to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }

            // getContentLength is -1 when the length is unknown.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            long chunkSize = listener.getChunkSize();

            boolean complete = false;
            InputStream in = null;
            OutputStream out = null;
            try {
                in = connection.getInputStream();
                out = new FileOutputStream(toFile);
                byte[] buffer = new byte[8192];
                long written = 0;
                long nextProgress = chunkSize;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    written += read;
                    // With a chunk of 100000 and full 8192-byte reads, the first report comes
                    // after 13 reads at 106496 bytes and the next threshold is 200000; a read
                    // crossing two thresholds still reports only once.
                    if (written >= nextProgress) {
                        nextProgress += chunkSize;
                        if (listener.publishProgress(written)) {
                            // Returning here leaves complete false, which is how the finally below
                            // knows to delete the file.
                            return;
                        }
                    }
                }
                // Closed here so a failed flush still deletes the file and throws.
                out.close();
                complete = true;
            } finally {
                closeQuietly(in);
                closeQuietly(out);
                // complete is set only after the copy and the close succeed, so a cancel or any
                // exception from opening, reading or writing deletes toFile.
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            // Runs after the inner cleanup, and also when the status or content-type check throws.
            connection.disconnect();
        }
    }

    /**
     * Close errors are swallowed so cleanup inside a finally cannot replace an exception or return
     * already under way.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
