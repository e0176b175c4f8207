/*
 * Runs PlaylistManager save, load, expand and cancel jobs under Robolectric and checks both the
 * status the service stores and the local broadcasts it sends. listen registers a receiver that
 * turns each broadcast into one string made of the action's last part plus any status and playlist
 * id extras, such as PLAYLIST_LOADED p1. assertRun starts a fresh service per intent, runs it,
 * reads the stored status with readStatus and compares the recorded strings. The loaded playlist
 * is static state set and read through setLoadedPlaylist and getLoadedPlaylist, so each test sets
 * it before the jobs that use it.
 */
package com.daldavan.lagugalaubaper.popindonesia2000an;

import static com.daldavan.lagugalaubaper.popindonesia2000an.PlaylistManager.*;
import static com.daldavan.lagugalaubaper.popindonesia2000an.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(getActionPrefix() + ".broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Status and id are optional, so PLAYLIST_SAVED carries neither while a failed
                // load gives ERROR ERROR_LOADING with its status only.
                String status = intent.getStringExtra(getPlaylistStatusExtra());
                String id = intent.getStringExtra(getPlaylistIdExtra());
                broadcasts.add(intent.getAction().replace(getActionPrefix() + ".broadcast.", "")
                        + (status == null ? "" : " " + status) + (id == null ? "" : " " + id));
            }
        }, filter);
    }

    @Test
    public void saveWritesTheLoadedPlaylistAndLoadReadsItBackWhenFresh() throws Exception {
        // Saving writes the static loaded playlist to the file named list; clearing it afterwards
        // proves that the next load rebuilt it from that file.
        setLoadedPlaylist(playlist("p1"));
        assertRun(intent(getSaveAction()).putExtra(getFilenameExtra(), "list"), SAVED, "PLAYLIST_SAVED");

        setLoadedPlaylist(null);
        assertRun(createLoadIntent(app, "list"), FRESH, "PLAYLIST_LOADED p1");
        // Header fields and both tracks round-trip; the second track had no description and reads
        // back as an empty field.
        assertEquals("p1|Pop|music|audio|.mp3|pop_ / a|A|first|x / b|B||y", describe(getLoadedPlaylist()));

        try (OutputStream out = app.openFileOutput("old", Context.MODE_PRIVATE)) {
            // Hand-written file whose first line is a save time one day plus one second in the
            // past, followed by playlist fields, so loading it is refused as STALE instead of
            // being read.
            out.write((System.currentTimeMillis() - Constants.ONE_DAY_IN_MILLISECONDS - 1000 + "\np0\nOld\nf\nt\ne\nx\n").getBytes());
        }
        assertRun(intent(getLoadAction()).putExtra(getFilenameExtra(), "old"), STALE, "PLAYLIST_NOT_LOADED STALE");
        // A file that does not exist gives NOT_FOUND, an empty name is a loading error, and a save
        // with no filename extra fails with ERROR_SAVING.
        assertRun(createLoadIntent(app, "missing"), NOT_FOUND, "PLAYLIST_NOT_LOADED NOT_FOUND");
        assertRun(createLoadIntent(app, ""), ERROR_LOADING, "ERROR ERROR_LOADING");
        assertRun(intent(getSaveAction()), ERROR_SAVING, "ERROR ERROR_SAVING");
    }

    @Test
    public void expandBuildsTheLoadedPlaylistFromStringArraysAndCanSaveIt() {
        setLoadedPlaylist(playlist("p2"));
        // Expanding keeps the header of the loaded playlist and takes its tracks from four
        // string-array resources; with the save flag set it also writes the result to expanded, so
        // the final stored status is SAVED.
        Intent expand = expandIntent().putExtra(getSaveAfterExpandingExtra(), true).putExtra(getFilenameExtra(), "expanded");
        assertRun(expand, SAVED, "PLAYLIST_EXPANDED p2", "PLAYLIST_SAVED");

        // Tracks follow the eight entries of the files array; the shorter description and
        // track-type arrays leave empty fields at the end.
        assertEquals("p2|Pop|music|audio|.mp3|pop_ / AIM|Home|Home|Work / Windows Live|Mobile|Work|Other"
                + " / Yahoo|Work|Other|Custom / Skype|Work Fax|Custom| / QQ|Home Fax|| / Google Talk|Pager||"
                + " / ICQ|Other|| / Jabber|Custom||", describe(getLoadedPlaylist()));
        // The expanded playlist is handed to AudioService as the very same object.
        assertSame(getLoadedPlaylist(), AudioService.playlist);

        setLoadedPlaylist(null);
        // With no loaded playlist there is nothing to expand.
        assertRun(expandIntent(), ERROR_EXPANDING, "ERROR ERROR_EXPANDING");
    }

    @Test
    public void cancelEndsTheNextLoadOrExpandAndKeepsTheOldPlaylist() {
        Playlist old = playlist("p3");
        setLoadedPlaylist(old);
        assertRun(intent(getSaveAction()).putExtra(getFilenameExtra(), "list"), SAVED, "PLAYLIST_SAVED");

        broadcasts.clear();
        // Each job gets its own service, which is sent CANCEL and only then handles the job, so
        // the cancel is already pending when the job starts.
        for (Intent job : new Intent[] {createLoadIntent(app, "list"), expandIntent()}) {
            // The controller's startCommand skips onStartCommand, so CANCEL is started directly.
            IntentServiceController<PlaylistManager> controller = controller(job);
            controller.get().onStartCommand(intent(getCancelAction()), 0, 1);
            controller.handleIntent();
        }

        // The cancelled load carries no id, the cancelled expand carries p3, the last stored
        // status comes from the expand, and the earlier playlist object survives both.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING p3"), broadcasts);
        assertEquals(CANCELLED_EXPANDING, readStatus(app));
        assertSame(old, getLoadedPlaylist());
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        // Robolectric gives each test a new application with empty preferences, so nothing is
        // stored yet and the status reads as UNKNOWN.
        assertEquals(UNKNOWN, readStatus(app));
        SharedPreferences prefs = app.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
        StringBuilder answers = new StringBuilder();
        for (PlaylistStatus status : new PlaylistStatus[] {LOADING, EXPANDING, SAVING, SAVED}) {
            // Stores the status in the form readStatus reads, the enum name under STATUS in
            // preferences named after the action prefix; commit writes it before the read.
            prefs.edit().putString("STATUS", status.name()).commit();
            assertEquals(status, readStatus(app));
            answers.append(isLoadingOrExpanding(app) ? "L" : "-").append(isSavingOrExpanding(app) ? "S" : "-")
                    .append(isExpanding(app) ? "E " : "- ");
        }
        // One letter per check for each status: LOADING counts as loading only, EXPANDING as all
        // three, SAVING as saving only, and SAVED as none.
        assertEquals("L-- LSE -S- --- ", answers.toString());
    }

    private static Playlist playlist(String id) {
        // Two files, titles and track types but a single description, giving the load test a track
        // with no description.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Pop");
        expander.folder = "music";
        expander.type = "audio";
        expander.extension = ".mp3";
        expander.prefix = "pop_";
        return expander.withResources(new String[] {"a", "b"}, new String[] {"A", "B"}, new String[] {"first"}, new String[] {"x", "y"}).build();
    }

    private Intent intent(String action) {
        return new Intent(action, null, app, PlaylistManager.class);
    }

    private Intent expandIntent() {
        return intent(getExpandAction())
                .putExtra(getFilesResIdExtra(), android.R.array.imProtocols)
                .putExtra(getTitlesResIdExtra(), android.R.array.phoneTypes)
                .putExtra(getDescriptionsResIdExtra(), android.R.array.emailAddressTypes)
                .putExtra(getTrackTypesResIdExtra(), android.R.array.organizationTypes);
    }

    /**
     * Only creates the service and leaves handleIntent to the caller, so a cancel can be sent in
     * between.
     */
    private static IntentServiceController<PlaylistManager> controller(Intent intent) {
        return Robolectric.buildIntentService(PlaylistManager.class, intent).create();
    }

    /**
     * Runs the intent on a new service, then checks the stored status and the broadcasts sent.
     */
    private void assertRun(Intent intent, PlaylistStatus status, String... expected) {
        broadcasts.clear();
        controller(intent).handleIntent();
        assertEquals(status, readStatus(app));
        assertEquals(Arrays.asList(expected), broadcasts);
    }

    private static String describe(Playlist p) {
        // Flattens a playlist for comparison: header fields joined by |, then each track's file,
        // title, description and track type after a / separator; all four arrays are indexed up to
        // files.length.
        StringBuilder s = new StringBuilder(String.join("|", p.playlistId, p.name, p.folder, p.type, p.extension, p.prefix));
        for (int i = 0; i < p.files.length; i++) {
            s.append(" / ").append(String.join("|", p.files[i], p.titles[i], p.descriptions[i], p.trackTypes[i]));
        }
        return s.toString();
    }
}
