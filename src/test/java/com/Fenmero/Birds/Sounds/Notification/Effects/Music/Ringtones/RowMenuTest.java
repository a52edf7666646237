/*
 * Tests which entries of groups 11 to 19 the row menu offers and what choosing them does, driving
 * the screen through SystemHost and serving the remote tracks from a local HTTP server built by
 * CacheTest. Each test first calls launch, which sets the server, remote, host and screen that the
 * helpers below then use. The gate latch is handed to the server, and a test counts it down at the
 * point where a held download of slow.wav may finish. While the gate stays shut, a test can watch
 * the DOWNLOADING and QUEUED states.
 */
package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import static com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.CacheItem.CacheItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The row menu's entries of groups 11 to 19 on the start command's screen, showing a saved
 * playlist of the bundled Robin (row 0, playing at start) and a remote track (row 1).
 */
@RunWith(RobolectricTestRunner.class)
public class RowMenuTest {
    /**
     * Counted down by tests to let a held download finish, and again in tearDown, so anything
     * still waiting on it is let go even when a test fails before releasing it.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    final ExecutorService pool = Executors.newCachedThreadPool();
    HttpServer server;
    SystemHost host;
    Audio531049 screen;
    String remote;

    /**
     * Opens the screen on Robin and the remote tracks, rows 1 and on; remote is row 1's.
     */
    private void launch(String... remoteNames) throws Exception {
        server = CacheTest.serve(gate, pool);
        // Each name becomes a URL on this server, in order: launch("slow.wav", "robin.wav") gives
        // rows 1 and 2.
        String[] remotes = Arrays.stream(remoteNames).map(name -> CacheTest.url(server, name)).toArray(String[]::new);
        // At least one name is needed; with none this throws ArrayIndexOutOfBoundsException.
        remote = remotes[0];
        host = new SystemHost();
        // Saved before the launch so the screen starts on this playlist.
        CacheTest.savePlaylist(host.app, remotes);
        screen = host.launch().get();
        host.runUntil(() -> host.audio.isPlaying());
    }

    @After
    public void tearDown() {
        gate.countDown();
        if (server != null) server.stop(0);
        pool.shutdownNow();
    }

    /**
     * The row's menu as a long press builds it, once the list has laid the row out.
     */
    private ContextMenuBuilder menu(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Rows are laid out on later passes of the looper, and contextMenu dereferences the view
        // holder, so it waits until the holder exists.
        host.runUntil(() -> list.findViewHolderForAdapterPosition(row) != null);
        return SystemHost.contextMenu(screen, row);
    }

    /**
     * Only groups 11 to 19 are kept; the TreeSet sorts them and drops repeats, so the comparison
     * with set ignores entry order.
     */
    private Set<Integer> entries(int row) {
        Menu menu = menu(row);
        Set<Integer> groups = new TreeSet<>();
        for (int i = 0; i < menu.size(); i++) {
            int group = menu.getItem(i).getGroupId();
            if (group >= 11 && group <= 19) groups.add(group);
        }
        return groups;
    }

    private static Set<Integer> set(Integer... groups) {
        return new TreeSet<>(Arrays.asList(groups));
    }

    private void choose(int row, int group) {
        // Fails unless the screen reports the choice as handled; the pump then hands the service
        // intents that the choice started to their services.
        assertTrue(SystemHost.choose(screen, menu(row), group));
        host.pump();
    }

    /**
     * True only while audio plays and the current item is this URI, so a paused or different track
     * gives false.
     */
    private boolean playing(String uri) {
        return host.audio.isPlaying() && uri.equals(host.audio.getCurrentItem().uri);
    }

    @Test
    public void menuShowsOnlyTheEntriesThatApply() throws Exception {
        launch("slow.wav");
        assertTrue(playing("robin.wav"));
        // The bundled Robin track on row 0 offers 14, 16, 17 and 18, while the uncached remote on
        // row 1 offers 11, 12, 14 and 18.
        assertEquals(set(14, 16, 17, 18), entries(0));
        assertEquals(set(11, 12, 14, 18), entries(1));

        choose(1, 12);
        host.runUntil(() -> host.cache.getItem(remote).status == DOWNLOADING);
        // While the download runs, 13, the entry the cancel test uses, joins the row's entries.
        assertEquals(set(11, 12, 13, 14, 18), entries(1));

        gate.countDown();
        host.runUntil(() -> host.cache.isCached(remote));
        // Once cached, 11, 12 and 13 are gone and 19, the entry the delete test uses, appears.
        assertEquals(set(14, 18, 19), entries(1));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopyOnceDownloaded() throws Exception {
        launch("slow.wav");
        choose(1, 11);
        host.runUntil(() -> host.cache.getItem(remote).status == DOWNLOADING);
        // Robin keeps playing while the chosen track is still downloading.
        assertTrue(playing("robin.wav"));

        gate.countDown();
        host.runUntil(() -> playing(remote));
        assertTrue(host.cache.isCached(remote));
        // Reads the service's private player so that the source it was given can be compared with
        // the cached file's path.
        MediaPlayer player = ReflectionHelpers.getField(host.audio, "mediaPlayer");
        assertEquals(DataSource.toDataSource(host.cache.getPath(remote)), shadowOf(player).getDataSource());
        // Plays the downloaded copy, not the stream.
        assertFalse(host.audio.isStreaming());
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        launch("slow.wav", "robin.wav");
        // Same server and name as remotes[1], so this is row 2's URL.
        String queued = CacheTest.url(server, "robin.wav");
        CacheTest.Events events = new CacheTest.Events(host.app);
        choose(1, 12);
        choose(2, 12);
        host.runUntil(() -> host.cache.getItem(remote).status == DOWNLOADING);
        // The first download is held by the gate, so the second waits in the queue.
        assertEquals(QUEUED, host.cache.getItem(queued).status);

        // The queued one is cancelled first, then the running one; the gate opens only after both,
        // so no download can complete before its cancel.
        choose(2, 13);
        choose(1, 13);
        gate.countDown();
        host.runUntil(() -> host.cache.getItem(remote).status == CANCELLED && host.cache.getItem(queued).status == CANCELLED);
        assertFalse(new File(host.cache.getPath(remote)).exists());
        assertFalse(new File(host.cache.getPath(queued)).exists());
        assertTrue(events.of("DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteRemovesFileAndUnpins() throws Exception {
        // robin.wav is not held by the gate, so this download finishes without a countDown.
        launch("robin.wav");
        CacheTest.Events events = new CacheTest.Events(host.app);
        choose(1, 12);
        host.runUntil(() -> host.cache.isCached(remote));
        // Taken before the delete, so the check below looks at the file that existed.
        String path = host.cache.getPath(remote);

        choose(1, 19);
        host.runUntil(() -> !events.of("DELETED").isEmpty());
        assertFalse(new File(path).exists());
        // After the delete the item is READY again and unpinned, no longer counted as cached.
        assertEquals(READY, host.cache.getItem(remote).status);
        assertFalse(host.cache.getItem(remote).pinned);
        assertFalse(host.cache.isCached(remote));
    }

    @Test
    public void restartSeeksThePlayingTrackToZeroAndClearsItsStoredPosition() throws Exception {
        launch("track.wav");
        choose(1, 11);
        host.runUntil(() -> playing(remote));
        // Stores 1500 ms while playback goes on, so that a restart has a stored position to clear.
        host.cache.savePosition(remote, 1500);
        host.advance(1000);
        assertTrue(host.audio.getPosition() >= 1000);
        assertEquals(1500, host.cache.getItem(remote).position);

        // No wait follows, because choose already pumped the seek and the stored reset.
        choose(1, 18);
        assertTrue(playing(remote));
        // Back at the start; each drawn frame moves the clock on by a few milliseconds.
        assertTrue(String.valueOf(host.audio.getPosition()), host.audio.getPosition() < 100);
        assertEquals(0, host.cache.getItem(remote).position);
    }
}
