/*
 * Drives AudioCacheService end to end under Robolectric. Each test launches a fresh SystemHost,
 * sends cache intents, and waits with runUntil for a condition on recorded broadcasts, on the
 * service's cache state or on files the service writes. A loopback HttpServer answers the
 * downloads, and the request path decides whether the answer is slow, an error, HTML or audio. The
 * Events receiver keeps every AudioCache broadcast in arrival order but only the most recent
 * download notification.
 */
package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import static com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.CacheItem.CacheItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * AudioCacheService's jobs through its intents and binder, with the service started and bound by
 * the screen as SystemHost wires them, downloading from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix shared by every action and extra name built in these tests, as in X +
     * "extra.FROM_URI".
     */
    static final String X = SystemHost.PKG + ".";
    /**
     * 100 000 zero bytes served as the audio body; the tests compare the downloaded file and the
     * progress maximum against it.
     */
    static final byte[] AUDIO = new byte[100_000];

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds "/slow" answers until tearDown opens it, so no handler stays blocked after a test
     * ends.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * A cached pool, so a handler waiting at the gate does not hold up other requests.
     */
    final ExecutorService pool = Executors.newCachedThreadPool();
    HttpServer server;
    SystemHost host;
    ActivityController<Audio531049> screen;
    Events events;

    @Before
    public void setUp() throws IOException {
        server = serve(gate, pool);
    }

    @After
    public void tearDown() {
        // The gate is released before the server stops, letting waiting handlers finish;
        // shutdownNow then interrupts any still running.
        gate.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- shared with RowMenuTest ----

    /**
     * Loopback server: "/slow..." answers audio once the gate opens, "/error..." 500, "/page..."
     * an HTML page, anything else audio.
     */
    static HttpServer serve(CountDownLatch gate, ExecutorService pool) throws IOException {
        // Port 0 takes a free port, which url reads back from the server address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                // await returns after 20 seconds even if the gate stays closed, and the audio is
                // sent anyway.
                if (path.startsWith("/slow")) gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            boolean page = path.startsWith("/page");
            byte[] body = page ? "<html><body>moved</body></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/x-wav");
            // The fixed body length goes in the headers, and the status is 500 for "/error" paths
            // whatever the body.
            exchange.sendResponseHeaders(path.startsWith("/error") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.setExecutor(pool);
        server.start();
        return server;
    }

    static String url(HttpServer server, String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * The saved playlist the screen loads: the bundled Robin, then the remote tracks.
     */
    static void savePlaylist(Application app, String... remoteUris) throws IOException {
        // Both arrays are one longer than remoteUris, because slot 0 holds the bundled track.
        String[] files = new String[remoteUris.length + 1], types = new String[files.length];
        files[0] = "robin.wav";
        System.arraycopy(remoteUris, 0, files, 1, remoteUris.length);
        Arrays.fill(types, "REMOTE_FILE");
        types[0] = "ASSET";
        // Only two titles are passed, "Robin" for the asset and "Remote" for the first remote
        // file.
        TrackInfoTest.savePlaylist(app, files, new String[]{"Robin", "Remote"}, null, types);
    }

    /**
     * The map saved in the app-private cache file, or an empty one while there is none.
     */
    static AudioCacheMap saved(Context context, String fileName) {
        try {
            // Any failure to read, including a missing file, counts as an empty map, so tests can
            // poll before the first save.
            return AudioCacheMap.readFrom(context.getFileStreamPath(fileName), null);
        } catch (Exception e) {
            return AudioCacheMap.EMPTY;
        }
    }

    /**
     * Records the cache service's broadcasts and the download notification at each PROGRESS.
     */
    static final class Events extends BroadcastReceiver {
        final List<Intent> all = new ArrayList<>();
        Notification progress;

        Events(Context context) {
            // PROGRESS comes from FileDownloader; all other actions are AudioCache broadcasts.
            IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
            for (String name : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED".split(" ")) {
                filter.addAction(X + "AudioCache.broadcast." + name);
            }
            // The filter includes CATEGORY_DEFAULT so it matches intents that carry that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // PROGRESS intents are not stored; each one replaces the snapshot, so progress holds
            // the notification as it was at the last PROGRESS.
            if (intent.getAction().endsWith("PROGRESS")) {
                progress = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            } else {
                all.add(intent);
            }
        }

        List<Intent> of(String name) {
            return all.stream().filter(i -> i.getAction().equals(X + "AudioCache.broadcast." + name)).collect(Collectors.toList());
        }

        List<String> statuses(String uri) {
            // Returns one uri's STATUS_CHANGE values in arrival order, for example QUEUED,
            // DOWNLOADING, DOWNLOADED.
            return of("STATUS_CHANGE").stream().filter(i -> uri.equals(i.getStringExtra(X + "extra.FILE")))
                    .map(i -> i.getStringExtra(X + "extra.STATUS")).collect(Collectors.toList());
        }
    }

    // ---- helpers ----

    private void launch() {
        // A new host for each launch, so a second launch in one test behaves as a fresh start.
        host = new SystemHost();
        screen = host.launch();
        events = new Events(app);
    }

    private String url(String name) {
        return url(server, name);
    }

    private Intent cacheIntent(String action, String uri) {
        // Explicit intent with no data, aimed at AudioCacheService, carrying the source uri.
        return new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(X + "extra.FROM_URI", uri);
    }

    private void download(String uri) {
        app.startService(cacheIntent("DOWNLOAD", uri));
    }

    // ---- tests ----

    @Test
    public void downloadCachesPinsNotifiesAndAutoplays() throws Exception {
        launch();
        String uri = url("robin.wav");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(cacheIntent("DOWNLOAD", uri).putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", autoplay));
        host.runUntil(() -> !events.of("DOWNLOADED").isEmpty());

        // Any extra or missing step in the status sequence fails the test.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), events.statuses(uri));
        String path = host.cache.getPath(uri);
        assertEquals(path, events.of("DOWNLOADED").get(0).getStringExtra(X + "extra.TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.cache.getItem(uri).pinned);
        // Maximum and current progress both equal the 100 000-byte body, so the last PROGRESS
        // reported a complete download.
        assertEquals(AUDIO.length, events.progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(AUDIO.length, events.progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(new File(path).getName(), events.progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        // The foreground notification must be cleared once the download ends.
        assertNull("download notification gone", shadowOf(host.cache).getLastForegroundNotification());

        download(uri);
        host.runUntil(() -> !events.of("ALREADY_IN_CACHE").isEmpty());
        assertEquals(path, events.of("ALREADY_IN_CACHE").get(0).getStringExtra(X + "extra.TO_PATH"));
        // The second request for a cached uri gives ALREADY_IN_CACHE and does not download again,
        // so DOWNLOADED stays at one.
        assertEquals(1, events.of("DOWNLOADED").size());
        assertNull("no download notification for a cached track", shadowOf(host.cache).getLastForegroundNotification());
    }

    @Test
    public void cacheIsSavedLoadedAndMergesTheScreenFile() throws Exception {
        String old = url("old.wav");
        String later = url("later.wav");
        // A map in the screen's own cache file, which launching should merge into the service's
        // cache and then remove.
        AudioCacheMap screenFile = new AudioCacheMap(16, null);
        screenFile.setFileName(old, "old.wav");
        screenFile.setPinned(old, true);
        screenFile.writeTo(app.getFileStreamPath("Audio531049_cache.dat"), null);

        launch();
        host.runUntil(() -> host.cache.isCached(old) && !app.getFileStreamPath("Audio531049_cache.dat").exists());
        // Once merged, the screen file counts as not found.
        assertTrue(AudioCacheService.isNotFound(app, "Audio531049_cache.dat"));

        // An explicit save writes audio_cache.dat and broadcasts SAVED.
        app.startService(new Intent(X + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        host.runUntil(() -> !events.of("SAVED").isEmpty());
        assertTrue(saved(app, "audio_cache.dat").isCached(old));

        host.advance(1000); // changes are told from saves by the clock, which stands still here
        host.cache.setStatus(later, READY); // a change after the save, as CacheSyncTask makes them
        screen.pause().stop().destroy();
        // The service is destroyed directly after the screen; the wait below expects that destroy
        // to save the later change.
        host.cache.onDestroy();
        host.runUntil(() -> saved(app, "audio_cache.dat").isTracked(later));

        launch(); // a new process: SystemHost drops the cache maps held in memory
        host.runUntil(() -> host.cache.isCached(old) && host.cache.isTracked(later));
    }

    @Test
    public void failedRefusedAndOfflineDownloads() {
        launch();
        // "/error" returns 500 and "/page" returns HTML, and both must end as ERROR with the code
        // or content type in the message.
        String error = url("error.mp3");
        String page = url("page.mp3");
        download(error);
        download(page);
        host.runUntil(() -> host.cache.getItem(error).status == ERROR && host.cache.getItem(page).status == ERROR);
        List<String> messages = events.of("ERROR").stream().map(i -> i.getStringExtra(X + "extra.FILE") + ": " + i.getStringExtra(X + "extra.ERROR_MESSAGE")).collect(Collectors.toList());
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.startsWith(error + ": ") && m.contains("500")));
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.startsWith(page + ": ") && m.contains("text/html")));
        // A failed download leaves no file at the cache path.
        assertFalse(new File(host.cache.getPath(error)).exists());
        assertFalse(new File(host.cache.getPath(page)).exists());

        // With no active network the download is refused before it is tracked.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String offline = url("robin.wav");
        download(offline);
        // Nothing is broadcast to wait for, so the test lets pending work run and then checks that
        // nothing happened.
        host.settle();
        assertFalse(host.cache.isTracked(offline));
        assertNull("no download notification when refused", shadowOf(host.cache).getLastForegroundNotification());
    }
}
