package com.daldavan.lagugalaubaper.popindonesia2000an;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL to CacheItem for one cache file, least recently used first. Every method locks the map,
 * because the saver reads it on its worker thread while the service changes it on the main thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String url, String filePath, boolean deleted);
    }

    /**
     * Shared by all. With room for no entry, anything put in is dropped at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) return false;
                if (eldest.getValue().cached) {
                    String path = pathOf(eldest.getValue());
                    boolean deleted = new File(path).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) listener.onFileDeleted(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    /**
     * Adds the entry when missing, and tells statusListener only when the status changes.
     */
    public synchronized void setStatus(String url, CacheItem.Status status) {
        CacheItem item = entry(url);
        if (item.status == status) return;
        item.status = status;
        if (statusListener != null) statusListener.onStatusChanged(url, status);
    }

    public synchronized void setSizeAndStatus(String url, int size, CacheItem.Status status) {
        entry(url).size = size;
        setStatus(url, status);
    }

    public synchronized void setSize(String url, int size) {
        entry(url).size = size;
    }

    public synchronized void setCached(String url, boolean cached) {
        entry(url).cached = cached;
    }

    public synchronized void setFileName(String url, String fileName) {
        entry(url).fileName = fileName;
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * Returns a copy, so the caller never touches an entry outside the lock.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * The app's external cache folder. The map has no Context, so it is built from the external
     * storage root.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.daldavan.lagugalaubaper.popindonesia2000an/cache").getPath();
    }

    /**
     * "" for a URL without a file name.
     */
    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        return item != null ? pathOf(item) : "";
    }

    /**
     * The URL whose path that is, "" when none.
     */
    public synchronized String getKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (pathOf(entry.getValue()).equals(path)) return entry.getKey();
        }
        return "";
    }

    /**
     * A name no entry has yet: the URL's hash in hex with the URL's file extension, and "-1", "-2"
     * and so on before the extension while that is taken.
     */
    public synchronized String generateFileName(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String suffix = extension.isEmpty() ? "" : "." + extension;
        String base = Integer.toHexString(url.hashCode());
        String name = base + suffix;
        for (int i = 1; hasFileName(name); i++) {
            name = base + "-" + i + suffix;
        }
        return name;
    }

    /**
     * Copies in each entry of other that this map lacks. Its own entries are kept as they are.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
    }

    /**
     * Plain UTF-8 text, one line an entry, least recently used first: URL, file name, size, status
     * and cached flag, split by tabs. The text is built under the lock and written outside it.
     */
    public void write(OutputStream out) throws IOException {
        StringBuilder text = new StringBuilder();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                text.append(entry.getKey()).append('\t').append(item.fileName).append('\t')
                        .append(item.size).append('\t').append(item.status.name()).append('\t')
                        .append(item.cached).append('\n');
            }
        }
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds the entries that write wrote, without telling statusListener. A line that isn't in that
     * form throws IOException.
     */
    public synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) throw new IOException("Bad cache line: " + line);
            try {
                CacheItem item = entry(fields[0]);
                item.fileName = fields[1];
                item.size = Integer.parseInt(fields[2]);
                item.status = CacheItem.Status.valueOf(fields[3]);
                item.cached = Boolean.parseBoolean(fields[4]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache line: " + line, e);
            }
        }
    }

    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private boolean hasFileName(String name) {
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(name)) return true;
        }
        return false;
    }

    private String pathOf(CacheItem item) {
        return item.fileName.isEmpty() ? "" : new File(getDirectory(), item.fileName).getPath();
    }
}
