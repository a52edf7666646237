package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page. Execute it with the stream's URL; the callback
 * gets that URL back.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLIS = 5000;
    /**
     * The status page holds at most a few hundred bytes; anything longer is not one.
     */
    private static final int MAX_PAGE_BYTES = 64 * 1024;
    /**
     * SHOUTcast servers answer /7.html only to clients that look like a browser; others get the
     * stream itself.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    public ShoutcastInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    String uriOf(String streamUrl) {
        return streamUrl;
    }

    /**
     * Fetches /7.html at the stream URL's scheme, host and port, for example
     * "http://radio.example:8000/7.html" for "http://radio.example:8000/stream".
     */
    @Override
    ShoutcastInfo fetch(String streamUrl) throws IOException {
        URL url = new URL(streamUrl.trim());
        URL statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return ShoutcastInfo.parse(readPage(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (!Thread.currentThread().isInterrupted() && out.size() < MAX_PAGE_BYTES
                    && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
