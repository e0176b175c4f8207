/*
 * Holds a fixed track list and two ways to make one. Loader reads and writes the line-per-value
 * file, and PlaylistExpander builds a list from four string arrays. Both pass the private
 * constructor the same flat value list: six header fields, then four values per track. Each helper
 * has a volatile state that another thread can set to CANCELLED. Their loops check it between
 * values and stop early.
 */
package com.daldavan.lagugalaubaper.popindonesia2000an;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A named list of tracks: track i is files[i], titles[i], descriptions[i] and trackTypes[i].
 * Saved as plain text, one value a line: the save time, the six fields, then the four values of
 * each track in turn.
 */
final class Playlist {

    final String playlistId;
    final String name;
    final String folder;
    final String type;
    final String extension;
    final String prefix;
    final String[] files;
    final String[] titles;
    final String[] descriptions;
    final String[] trackTypes;

    Playlist(Loader loader, Context context) {
        // Needs a loader whose load ended LOADED. Otherwise values may hold fewer than six
        // entries, and get throws IndexOutOfBoundsException.
        this(loader.values);
    }

    /**
     * Takes the values in file order, without the save time.
     */
    private Playlist(List<String> values) {
        playlistId = values.get(0);
        name = values.get(1);
        folder = values.get(2);
        type = values.get(3);
        extension = values.get(4);
        prefix = values.get(5);
        // Example: 14 values give (14 − 6) / 4 = 2 tracks. The first track is at indices 6–9 and
        // the second at 10–13. The value count is always six plus a multiple of four, because load
        // rejects anything else and build adds four values per file.
        int count = (values.size() - 6) / 4;
        files = new String[count];
        titles = new String[count];
        descriptions = new String[count];
        trackTypes = new String[count];
        for (int i = 0; i < count; i++) {
            int at = 6 + 4 * i;
            files[i] = values.get(at);
            titles[i] = values.get(at + 1);
            descriptions[i] = values.get(at + 2);
            trackTypes[i] = values.get(at + 3);
        }
    }

    static final class Loader {

        enum LoaderState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            CANCELLED
        }

        /**
         * Volatile because the manager sets CANCELLED on the main thread while load runs on its
         * worker thread.
         */
        volatile LoaderState state = LoaderState.IDLE;
        long loadedAt;
        /**
         * Null for a Loader made to load. save reads it, so saving needs the Loader(Playlist)
         * constructor.
         */
        private final Playlist playlist;
        /**
         * load never clears this list, so each Loader serves a single load.
         */
        private final List<String> values = new ArrayList<>();

        Loader() {
            this(null);
        }

        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Ends LOADED, or CANCELLED when that was set while reading.
         */
        void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                try {
                    // readLine returns null on an empty file, and parseLong(null) throws
                    // NumberFormatException. An empty file therefore also ends as an IOException.
                    loadedAt = Long.parseLong(in.readLine());
                } catch (NumberFormatException e) {
                    throw new IOException("No save time in " + filename, e);
                }
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    // Checked before each value. On cancel, the method returns with values holding
                    // only the lines read so far and the size check skipped. try-with-resources
                    // still closes the reader.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    values.add(line);
                }
            }
            // Example: 9 values leave a remainder of (9 − 6) % 4 = 1 and are rejected. Exactly 6
            // values make a playlist with no tracks.
            if (values.size() < 6 || (values.size() - 6) % 4 != 0) {
                throw new IOException("Incomplete playlist in " + filename);
            }
            state = LoaderState.LOADED;
        }

        void save(Context context, String filename) throws IOException {
            // IDLE is set only after the writer closes. If a write throws, state stays SAVING.
            state = LoaderState.SAVING;
            try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                // load reads this first line back as loadedAt.
                out.write(System.currentTimeMillis() + "\n");
                for (String field : new String[] {playlist.playlistId, playlist.name, playlist.folder, playlist.type, playlist.extension, playlist.prefix}) {
                    out.write(field + "\n");
                }
                for (int i = 0; i < playlist.files.length; i++) {
                    // Each value must hold no line break, since load takes one line as one value.
                    out.write(playlist.files[i] + "\n" + playlist.titles[i] + "\n" + playlist.descriptions[i] + "\n" + playlist.trackTypes[i] + "\n");
                }
            }
            state = LoaderState.IDLE;
        }
    }

    static final class PlaylistExpander {

        enum ExpanderState {
            PENDING,
            RUNNING,
            CANCELLED,
            DONE
        }

        String folder;
        String type;
        String extension;
        String prefix;
        /**
         * Volatile because the manager cancels on the main thread while build runs on its worker
         * thread.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        private final String playlistId;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Keeps the arrays themselves, not copies, and returns this so build can be chained.
         */
        PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * One track per file, with "" where another array is shorter. Null once cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.RUNNING;
            List<String> values = new ArrayList<>(Arrays.asList(playlistId, name, folder, type, extension, prefix));
            // files alone sets the track count. Entries beyond files.length in the other arrays
            // are ignored.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                values.addAll(Arrays.asList(files[i], valueAt(titles, i), valueAt(descriptions, i), valueAt(trackTypes, i)));
            }
            state = ExpanderState.DONE;
            return new Playlist(values);
        }

        /**
         * Example: with three titles, i = 4 gets "".
         */
        private static String valueAt(String[] values, int i) {
            return i < values.length ? values[i] : "";
        }
    }
}
