package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The track info dialog from a long press (context menu group 6), for a bundled asset, a remote
 * file and a live stream whose servers the test runs on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Some Artist - Song, Part 2</body></html>";
    private static final String EOL = System.lineSeparator();
    private final List<HttpServer> servers = new ArrayList<>();
    private final CountDownLatch release = new CountDownLatch(1);

    @After
    public void stopServers() {
        release.countDown();
        for (HttpServer server : servers) server.stop(0);
    }

    @Test
    public void assetInfoShowsEachRowsTitleAndDescriptionInTurn() {
        SystemHost host = new SystemHost();
        Audio531049 activity = launch(host, 4).get();

        Dialog dialog = openInfo(host, activity, 0);
        assertEquals("Robin", text(dialog, R.id.title_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog = openInfo(host, activity, 1);

        assertEquals("Blackbird", text(dialog, R.id.title_text));
        assertEquals("Placeholder tone for the blackbird's song.", text(dialog, R.id.description_text));
        for (int id : new int[]{R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading,
                R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    @Test
    public void remoteFileInfoShowsTitleAndDescription() throws IOException {
        SystemHost host = new SystemHost();
        savePlaylist(host.app, new String[]{"http://127.0.0.1:" + server(null) + "/owl.mp3"},
                new String[]{"Owl"}, new String[]{"An owl from the web"}, new String[]{"REMOTE_FILE"});

        Dialog dialog = openInfo(host, launch(host, 1).get(), 0);

        assertEquals("Owl", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("An owl from the web", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamInfoShowsTheServersStatus() throws IOException {
        SystemHost host = new SystemHost();
        saveStreams(host.app, statusServer());
        Audio531049 activity = launch(host, 1).get();

        Dialog dialog = openInfo(host, activity, 0);

        assertEquals("Stream 0" + EOL + EOL + "Some Artist - Song, Part 2", text(dialog, R.id.title_text));
        assertEquals(String.join(EOL, "Online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Max listeners: 100", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
        assertEquals("Live birds 0", text(dialog, R.id.description_text));
    }

    @Test
    public void serverThatFailsLeavesTitleAndDescription() throws IOException {
        SystemHost host = new SystemHost();
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        saveStreams(host.app,
                server(page("<html><body>Not a status page</body></html>")), // answers something else
                server(null),                                                  // 404 for /7.html
                closed);                                                       // nobody listens
        Audio531049 activity = launch(host, 3).get();
        for (int row = 0; row < 3; row++) {
            Dialog dialog = openInfo(host, activity, row);
            assertEquals("Stream " + row, text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            assertEquals("Live birds " + row, text(dialog, R.id.description_text));
            dialog.dismiss();
        }
    }

    @Test
    public void cancelledFetchShowsNoInfo() throws Exception {
        SystemHost host = new SystemHost();
        CountDownLatch asked = new CountDownLatch(1);
        saveStreams(host.app, server(exchange -> {
            asked.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            page(STATUS_PAGE).handle(exchange);
        }));
        Audio531049 activity = launch(host, 1).get();

        SystemHost.choose(activity, SystemHost.contextMenu(activity, 0), 6);
        TrackInfoTask task = activity.infoTask;
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        release.countDown();
        host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        host.settle();

        assertNull(infoDialog());
    }

    @Test
    public void rotationKeepsTheOpenDialogsTexts() throws IOException {
        SystemHost host = new SystemHost();
        saveStreams(host.app, statusServer());
        ActivityController<Audio531049> controller = launch(host, 1);
        Dialog before = openInfo(host, controller.get(), 0);
        String[] texts = {text(before, R.id.title_text), text(before, R.id.shoutcast_text), text(before, R.id.description_text)};

        controller = host.rotate(controller);

        Dialog after = infoDialog();
        assertFalse(before.isShowing());
        assertSame(shadowOf(controller.get()).getDialogById(2), after);
        assertEquals(texts[0], text(after, R.id.title_text));
        assertEquals(texts[1], text(after, R.id.shoutcast_text));
        assertEquals(texts[2], text(after, R.id.description_text));
    }

    /**
     * Launches the screen and waits until it shows the loaded playlist's rows.
     */
    static ActivityController<Audio531049> launch(SystemHost host, int rows) {
        ActivityController<Audio531049> controller = host.launch();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        host.runUntil(() -> list.findViewHolderForAdapterPosition(rows - 1) != null);
        return controller;
    }

    /**
     * Long-presses the row, chooses "Track info", checks the progress dialog shows while the info is
     * fetched and is removed for the info dialog. (Robolectric's removeDialog only forgets a dialog,
     * where Android also dismisses it.)
     */
    static Dialog openInfo(SystemHost host, Audio531049 activity, int row) {
        SystemHost.choose(activity, SystemHost.contextMenu(activity, row), 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.runUntil(() -> infoDialog() != null);
        assertNull(shadowOf(activity).getDialogById(3));
        return infoDialog();
    }

    /**
     * The showing info dialog (layout audio_track_info), or null.
     */
    static Dialog infoDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) return dialog;
        }
        return null;
    }

    /**
     * The text of a view the dialog shows, or null when the view is hidden.
     */
    static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Saves the playlist file the screen loads: one live stream per port, at 127.0.0.1:PORT/stream,
     * titled "Stream N" with the description "Live birds N".
     */
    static void saveStreams(Application app, int... ports) throws IOException {
        String[] files = new String[ports.length], titles = new String[ports.length];
        String[] descriptions = new String[ports.length], types = new String[ports.length];
        for (int i = 0; i < ports.length; i++) {
            files[i] = "http://127.0.0.1:" + ports[i] + "/stream";
            titles[i] = "Stream " + i;
            descriptions[i] = "Live birds " + i;
            types[i] = "LIVE_STREAM";
        }
        savePlaylist(app, files, titles, descriptions, types);
    }

    static void savePlaylist(Application app, String[] files, String[] titles, String[] descriptions, String[] types) throws IOException {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio531049/playlist_0";
        builder.folder = "audio";
        builder.className = Audio531049.class.getName();
        builder.setTracks(files, titles, descriptions, types);
        new Playlist.Serializer(builder.build()).save(app, "Audio531049_playlist.json");
    }

    /**
     * A SHOUTcast server: /7.html gives the status page to browsers and the stream to others.
     */
    private int statusServer() throws IOException {
        return server(exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            page(agent != null && agent.startsWith("Mozilla/") ? STATUS_PAGE : "ICY 200 OK\u0000\u0001").handle(exchange);
        });
    }

    /**
     * Starts a loopback server answering /7.html with the handler (none: 404) and returns its port.
     */
    private int server(HttpHandler statusPage) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        if (statusPage != null) server.createContext("/7.html", statusPage);
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    private static HttpHandler page(String body) {
        return exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }
}
