/*
 * Exercises Audio531049_PlaylistManager, the service that loads, expands, saves and cancels the
 * screen's playlist file. It does this by recording the manager's local broadcasts and reading the
 * status it stores. listen registers one receiver for the five broadcast actions before each test.
 * seen pumps the host and turns the recorded intents into a short string of action suffixes and
 * statuses. Some tests reach the manager through the launched screen; others build it with
 * Robolectric and call onHandleIntent directly, so each request runs at once on the test thread.
 * broadcasts.clear between steps makes each seen check cover a single step.
 */
package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen's playlist through Audio531049_PlaylistManager: load, expand, save, refresh, cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The name is resolved in the app's private files directory through getFileStreamPath.
     */
    private static final String FILE = "Audio531049_playlist.json";
    /**
     * Each action name is PREFIX + "broadcast." + the suffix that seen prints.
     */
    private static final String PREFIX = Audio531049_PlaylistManager.getPrefix();

    private SystemHost host;
    /**
     * Holds the intents in arrival order; seen never clears it, so the tests do.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        host = new SystemHost();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches only if the filter holds every category the intent carries, so this
        // lets through intents sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered with the local broadcast manager against host.app, so it
        // hears only in-process broadcasts.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String seen() {
        // Pumping first delivers broadcasts still queued on the main looper.
        host.pump();
        StringBuilder names = new StringBuilder();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            // Keeps the text after the last dot; for example, PREFIX + "broadcast.ERROR" with
            // status ERROR_EXPANDING becomes "ERROR(ERROR_EXPANDING)", and the last trailing space
            // is trimmed.
            names.append(action.substring(action.lastIndexOf('.') + 1));
            String status = intent.getStringExtra(Audio531049_PlaylistManager.EXTRA_STATUS);
            names.append(status != null ? "(" + status + ") " : " ");
        }
        return names.toString().trim();
    }

    private PlaylistStatus status() {
        // Reads the status the manager last stored for the app.
        return Audio531049_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void firstStartExpandsTheTrackArraysAndSavesThem() {
        host.launch();
        // With no saved file, the load reports NOT_FOUND; the track arrays are then expanded and
        // the result is saved.
        assertEquals("PLAYLIST_NOT_LOADED(NOT_FOUND) PLAYLIST_EXPANDED PLAYLIST_SAVED", seen());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(host.app.getFileStreamPath(FILE).exists());
        assertEquals(4, host.audio.getPlaylist().trackCount());
    }

    @Test
    public void aLaterStartLoadsTheSavedListWithItsCurrentTrack() {
        ActivityController<Audio531049> first = host.launch();
        // Moving to Blackbird and turning shuffle on before destroy is what the second launch must
        // restore: the track from the file and shuffle from the preferences.
        first.get().findViewById(R.id.next).performClick();
        host.settle();
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        first.pause().stop().destroy();
        // Settling after destroy lets the save finish before the next launch loads the file.
        host.settle();
        broadcasts.clear();

        Audio531049 again = host.launch().get();
        assertTrue(seen().startsWith("PLAYLIST_LOADED"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist shown = host.audio.getPlaylist();
        assertEquals(4, shown.trackCount());
        assertEquals("Blackbird", shown.getCurrentItem().title);
        assertEquals("the saved preference applies", Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
        assertTrue(((android.support.v7.widget.RecyclerView) again.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(1).itemView.isSelected());
    }

    @Test
    public void theAgeOfTheSavedFileDecidesFreshOrStale() throws Exception {
        // An empty playlist is saved with the screen's playlist id so that a load has a real file
        // to read.
        Playlist playlist = new Playlist.Builder(host.app).build();
        playlist.id = "Audio531049/playlist_0";
        new Playlist.Serializer(playlist).save(host.app, FILE);
        JSONObject saved = new JSONObject(read());
        // The saved timestamp is moved back 5000 ms, so the file is about 5 seconds old.
        write(saved.put("timestamp", saved.getLong("timestamp") - 5000).toString());
        Audio531049_PlaylistManager manager = Robolectric.buildService(Audio531049_PlaylistManager.class).create().get();

        // A limit of 4000 ms is older than the file, so the load reports STALE; 6000 ms is newer,
        // so it loads and the status is FRESH.
        manager.onHandleIntent(load(4000L));
        assertEquals("PLAYLIST_NOT_LOADED(STALE)", seen());
        broadcasts.clear();
        manager.onHandleIntent(load(6000L));
        assertEquals("PLAYLIST_LOADED", seen());
        assertEquals(PlaylistStatus.FRESH, status());
        broadcasts.clear();
        // createLoadIntent sets no age limit here, and the 5-second-old file still loads.
        manager.onHandleIntent(Audio531049_PlaylistManager.createLoadIntent(host.app, FILE));
        assertEquals("PLAYLIST_LOADED", seen());
    }

    private Intent load(long maxAge) {
        // Builds a load request for FILE with the given maximum age in milliseconds.
        return new Intent(Audio531049_PlaylistManager.ACTION_LOAD)
                .putExtra(Audio531049_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audio531049_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerRunning() {
        Audio531049 screen = host.launch().get();
        broadcasts.clear();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item is visible, and while an expansion runs its action view is expanded as
        // a spinner.
        assertTrue(refresh.isVisible());
        screen.onOptionsItemSelected(refresh);
        assertTrue("spinner runs", refresh.isActionViewExpanded());
        host.settle();
        assertFalse("spinner stops", refresh.isActionViewExpanded());
        // A refresh only expands and saves; it sends no load broadcast.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", seen());

        broadcasts.clear();
        screen.onOptionsItemSelected(refresh);
        // The loaded playlist is cleared after the request is made but before it runs, so the
        // expansion fails and the spinner still stops.
        Audio531049_PlaylistManager.setLoadedPlaylist(null);
        host.settle();
        assertEquals("ERROR(ERROR_EXPANDING)", seen());
        assertFalse("an expansion error stops it", refresh.isActionViewExpanded());
    }

    @Test
    public void leavingSavesAndComingBackReloads() {
        ActivityController<Audio531049> controller = host.launch();
        broadcasts.clear();
        // pause and stop trigger a save; restart and resume trigger a reload.
        controller.pause().stop();
        host.settle();
        assertEquals("PLAYLIST_SAVED", seen());
        broadcasts.clear();
        controller.restart().resume();
        host.settle();
        assertTrue(seen().startsWith("PLAYLIST_LOADED"));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        Audio531049_PlaylistManager manager = Robolectric.buildService(Audio531049_PlaylistManager.class).create().get();
        // Cancel goes through onStartCommand, not onHandleIntent, so it is recorded before the
        // requests that follow are handled.
        manager.onStartCommand(new Intent(Audio531049_PlaylistManager.ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(load(0L));
        Audio531049_PlaylistManager.setLoadedPlaylist(new Playlist.Builder(host.app).build());
        manager.onHandleIntent(new Intent(Audio531049_PlaylistManager.ACTION_EXPAND));
        // Both the later load and the later expand report cancellation, and the stored status is
        // the last of the two.
        assertEquals("ERROR(CANCELLED_LOADING) ERROR(CANCELLED_EXPANDING)", seen());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void aPlayThatWaitsForTheListStartsOnTheExpandedTracks() {
        // AudioService receives the load as a PendingIntent along with the playlist id and track
        // index 1, so that it can request the list itself.
        PendingIntent load = PendingIntent.getService(host.app, 0, Audio531049_PlaylistManager.createLoadIntent(host.app, FILE), 0);
        host.audio.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio531049/playlist_0").putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, load), 0, 1);
        host.settle();
        // No file exists yet, so the load the service started reports NOT_FOUND and the play
        // waits.
        assertEquals("PLAYLIST_NOT_LOADED(NOT_FOUND)", seen());
        Playlist bare = new Playlist.Builder(host.app).build();
        bare.id = "Audio531049/playlist_0";
        // A bare playlist with the same id stands as the loaded list, and the four track array
        // resources are expanded into it.
        Audio531049_PlaylistManager.setLoadedPlaylist(bare);
        host.service(Audio531049_PlaylistManager.class).onHandleIntent(new Intent(Audio531049_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio531049_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio531049_track_files)
                .putExtra(Audio531049_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio531049_track_titles)
                .putExtra(Audio531049_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio531049_track_descriptions)
                .putExtra(Audio531049_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio531049_track_types));
        host.settle();
        // Once the expansion arrives, the waiting play starts at index 1, which is Blackbird.
        assertEquals("Blackbird", host.audio.getPlaylist().getCurrentItem().title);
        assertEquals(AudioService.State.Playing, host.audio.getState());
    }

    @Test
    public void badRequestsAndFilesEndInErrorsNotCrashes() throws IOException {
        Audio531049_PlaylistManager manager = Robolectric.buildService(Audio531049_PlaylistManager.class).create().get();
        // Four bad requests are handled in one go: an empty file name gives ERROR, a non-JSON file
        // and a JSON file without playlist fields give PLAYLIST_NOT_LOADED, and a save with no
        // loaded playlist gives ERROR(ERROR_SAVING).
        manager.onHandleIntent(new Intent(Audio531049_PlaylistManager.ACTION_LOAD).putExtra(Audio531049_PlaylistManager.EXTRA_FILENAME, ""));
        write("not json at all");
        manager.onHandleIntent(load(0L));
        write("{\"something\": \"else\"}");
        manager.onHandleIntent(load(0L));
        Audio531049_PlaylistManager.setLoadedPlaylist(null);
        manager.onHandleIntent(new Intent(Audio531049_PlaylistManager.ACTION_SAVE).putExtra(Audio531049_PlaylistManager.EXTRA_FILENAME, FILE));
        assertEquals("ERROR(ERROR_LOADING) PLAYLIST_NOT_LOADED(ERROR_LOADING) PLAYLIST_NOT_LOADED(ERROR_LOADING) ERROR(ERROR_SAVING)", seen());

        broadcasts.clear();
        write("not json at all");
        // A corrupt file at launch makes the screen expand the arrays again, and it ends up with
        // four tracks.
        host.launch();
        assertTrue("the screen expands afresh", seen().startsWith("PLAYLIST_NOT_LOADED(ERROR_LOADING) PLAYLIST_EXPANDED"));
        assertEquals(4, host.audio.getPlaylist().trackCount());
    }

    private String read() throws IOException {
        // Reads the whole saved file as UTF-8.
        return new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), "UTF-8");
    }

    private void write(String text) throws IOException {
        File file = host.app.getFileStreamPath(FILE);
        // FileOutputStream truncates the file, so each write replaces the whole content.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
