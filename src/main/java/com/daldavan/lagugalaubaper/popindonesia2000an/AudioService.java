package com.daldavan.lagugalaubaper.popindonesia2000an;

/**
 * A minimal stand-in for the app's player, which isn't part of this code. It only keeps the
 * playlist the playlist manager hands it for playback.
 */
final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
