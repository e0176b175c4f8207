/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent actions built from a shared prefix. Each step records a status both in a
 * volatile field and in private shared preferences, so other components can poll it through the
 * static readers. Each outcome goes out as a local broadcast: loaded, not loaded, expanded, saved
 * or error. The latest loaded or expanded playlist sits in a static field that outlives the
 * service, so expand and save requests work on whatever an earlier load left there. A cancel
 * intent is handled in onStartCommand before it reaches the queue.
 */
package com.daldavan.lagugalaubaper.popindonesia2000an;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread; volatile makes those writes visible there.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Loader loader;
    private volatile boolean cancelled;
    /**
     * Shared by all service instances and by callers of getLoadedPlaylist and setLoadedPlaylist;
     * replaced by successful load and expand requests.
     */
    private static Playlist loadedPlaylist;

    public PlaylistManager() {
        super(PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns the last status written by setStatus, or UNKNOWN if none is stored; valueOf maps the
     * stored text back, so it must match a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the same stored status as readStatus; true only for LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Same stored status; true only for SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only while the status is not SAVING, so a save in
        // progress is left running; the expander is cancelled only if it is still pending or
        // running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.Loader.LoaderState.LOADING || loader.state == Playlist.Loader.LoaderState.SAVING)) {
            loader.state = Playlist.Loader.LoaderState.CANCELLED;
        }
        if (expander != null &&
            (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING ||
             expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A max age of 0 switches off the age check in loadPlaylist, so a playlist loaded this way is
     * accepted however old; an intent without the extra falls back to one day.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(getLoadAction(), null, context, PlaylistManager.class);
        intent.putExtra(getFilenameExtra(), fileName);
        intent.putExtra(getMaxAgeExtra(), 0L);
        return intent;
    }

    static String getFilenameExtra() {
        return PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    }

    static String getMaxAgeExtra() {
        return PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    }

    static String getLoadAction() {
        return getActionPrefix() + ".action.LOAD";
    }

    /**
     * Also names the shared preferences file that holds the status, so saveStatus and the static
     * readers depend on the same value.
     */
    static String getActionPrefix() {
        return PACKAGE_NAME + ".Audioplayer_1578456967_8801415c25_595fec7459.PlaylistManager";
    }

    public static String getPrefix() {
        return getActionPrefix() + ".";
    }

    private static final String PACKAGE_NAME = "com.daldavan.lagugalaubaper.popindonesia2000an";

    @Override
    protected void onHandleIntent(Intent intent) {

        // Without an intent there is nothing to do, and no status is written.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (getLoadAction().equals(action)) {
            // LOADING is stored before the filename check so pollers see the request even when it
            // fails at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(getFilenameExtra());
            final long maxAge = intent.getLongExtra(getMaxAgeExtra(), Constants.ONE_DAY_IN_MILLISECONDS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Checked after loading, so a cancel during the load reports CANCELLED_LOADING even if
            // a playlist was built.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Null covers STALE, NOT_FOUND, ERROR_LOADING and an IDLE loader, which leaves
            // LOADING; the status extra lets receivers tell them apart.
            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + ".broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(getPlaylistStatusExtra(), status.name());
                broadcast.putExtra(getFilenameExtra(), filename);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                Intent intentBroadcast = new Intent();
                intentBroadcast.setAction(getActionPrefix() + ".broadcast.PLAYLIST_LOADED");
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Kept in the static field so a later expand or save request can use it.
                loadedPlaylist = playlist;
                intentBroadcast.putExtra(getFilenameExtra(), filename);
                intentBroadcast.putExtra(getPlaylistIdExtra(), playlist.playlistId);
                broadcastManager.sendBroadcast(intentBroadcast);
            }
        } else if (getExpandAction().equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            String playlistId = null;
            Playlist playlist = null;

            // Expanding needs an earlier loaded playlist; without one it fails with
            // ERROR_EXPANDING and no playlist id.
            if (loadedPlaylist != null) {
                playlistId = loadedPlaylist.playlistId;

                final int filesResId = intent.getIntExtra(getFilesResIdExtra(), 0);
                final int titlesResId = intent.getIntExtra(getTitlesResIdExtra(), 0);
                final int descriptionsResId = intent.getIntExtra(getDescriptionsResIdExtra(), 0);
                final int trackTypesResId = intent.getIntExtra(getTrackTypesResIdExtra(), 0);
                final String filename = intent.getStringExtra(getFilenameExtra());
                // Saving afterwards needs the flag and a filename that is not empty; a missing
                // filename still passes here and is then rejected by savePlaylist with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = intent.getBooleanExtra(getSaveAfterExpandingExtra(), false) && !"".equals(filename);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.playlistId);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        // The expander is stored in the field before build, so a cancel or
                        // onDestroy on the main thread can stop it mid-build.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.playlistId, loadedPlaylist.name);
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] genres = resources.getStringArray(trackTypesResId);
                        expander.folder = loadedPlaylist.folder;
                        expander.type = loadedPlaylist.type;
                        expander.extension = loadedPlaylist.extension;
                        expander.prefix = loadedPlaylist.prefix;
                        playlist = expander
                                .withResources(filenames, titles, descriptions, genres)
                                .build();
                    }
                }

                // Checked after build, so a cancel that arrives during build wins over its result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(getActionPrefix() + ".broadcast.PLAYLIST_EXPANDED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers of PLAYLIST_EXPANDED can
                        // fetch the new playlist through getLoadedPlaylist.
                        loadedPlaylist = playlist;
                        intentBroadcast.putExtra(getPlaylistIdExtra(), playlist.playlistId);
                        broadcastManager.sendBroadcast(intentBroadcast);

                        // Runs after the broadcast, so the status moves on from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        } else if (getSaveAction().equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            // Saves whatever is in the static field; if nothing has been loaded, savePlaylist
            // reports ERROR_SAVING.
            final Playlist playlist = loadedPlaylist;
            final String filename = intent.getStringExtra(getFilenameExtra());

            savePlaylist(playlist, filename);
        } else if (getCancelAction().equals(action)) {
            // The cancel work was done in onStartCommand; here the queued intent only has to be
            // consumed.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the calling thread, because queued intents wait for the current one;
            // the flags let a running load or expand notice the cancel, and then stopSelf is
            // requested.
            if (getCancelAction().equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static String getCancelAction() {
        return getActionPrefix() + ".action.CANCEL";
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled and, for a positive
     * maxAgeInMilliseconds, its loadedAt time is neither in the future nor older than that limit;
     * also tells AudioService about a fresh playlist.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeInMilliseconds) {

        Playlist playlist = null;

        loader = new Playlist.Loader();
        try {
            // Taken just before loading and used as the current time in the age check.
            final long savedAt = System.currentTimeMillis();

            loader.load(this, filename);

            if (loader.isCancelled() || loader.state == Playlist.Loader.LoaderState.IDLE) {
                playlist = null;
            } else {
                final long ageInMilliSeconds = savedAt - loader.loadedAt;
                // Example: with a one-day limit, a playlist loaded 25 hours ago has an age of
                // 90000000 ms, above 86400000, so the result is null and the status is STALE.
                if (maxAgeInMilliseconds > 0 && (ageInMilliSeconds < 0 || ageInMilliSeconds > maxAgeInMilliseconds)) {
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException one, its superclass, or NOT_FOUND
            // would never be set.
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends with ERROR_SAVING before any file work.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A fresh loader wraps the playlist and replaces the field, so onDestroy sees it, though
        // it leaves it alone while the status is SAVING.
        loader = new Playlist.Loader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the in-memory copy, used in broadcasts and in onDestroy, and the stored copy
     * read by the static readers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    static final class Constants {

        static final long ONE_DAY_IN_MILLISECONDS = 86400000L;

        private Constants() {
        }
    }

    static String getSaveAction() {
        return getActionPrefix() + ".action.SAVE";
    }

    static String getTrackTypesResIdExtra() {
        return PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    }

    static String getPlaylistIdExtra() {
        return PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    }

    //this should only be called by the save playlist
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + ".broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(getFilenameExtra(), filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor edits = prefs.edit();
            if (null != edits) {
                edits.putString(key, status.name());
                // commit writes synchronously, so the stored status is in place before the
                // following broadcast goes out.
                edits.commit();
            }
        }
    }

    /**
     * Carries the current status in every case so receivers can tell which step failed; filename
     * and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(getActionPrefix() + ".broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(getPlaylistStatusExtra(), status.name());
        if (filename != null) {
            error.putExtra(getFilenameExtra(), filename);
        }
        if (playlistId != null) {
            error.putExtra(getPlaylistIdExtra(), playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    static String getPlaylistStatusExtra() {
        return PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    }

    static String getExpandAction() {
        return getActionPrefix() + ".action.EXPAND";
    }

    static String getTitlesResIdExtra() {
        return PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    }

    static String getDescriptionsResIdExtra() {
        return PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    }

    static String getFilesResIdExtra() {
        return PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    }

    static String getSaveAfterExpandingExtra() {
        return PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }
}
