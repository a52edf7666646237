package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports through local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry all the request's extras. The
 * file is written beside the target with a ".part" suffix and renamed once it is complete, so a
 * failed or cancelled download never leaves a partial file under TO_PATH.
 */
public class FileDownloader extends IntentService {

    /**
     * The least number of bytes between two PROGRESS broadcasts; large files report every 2%.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * Cancel requests per uri that the worker has not reached yet. A CANCEL is counted here as
     * soon as it arrives in onStartCommand and uncounted when the worker reaches it in the queue,
     * so it stops the running download of its uri and any download of that uri queued before it,
     * but none queued after it.
     */
    private final Map<String, Integer> pendingCancels = new HashMap<>();

    /**
     * Set by onDestroy; a running download then stops and reports CANCELLED.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            if (fromUri != null) {
                synchronized (pendingCancels) {
                    Integer count = pendingCancels.get(fromUri);
                    pendingCancels.put(fromUri, count != null ? count + 1 : 1);
                }
            }
        }
        // The cancel request is queued too, so the service stops only after it has been reached.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            synchronized (pendingCancels) {
                Integer count = pendingCancels.get(fromUri);
                if (count != null && count > 1) {
                    pendingCancels.put(fromUri, count - 1);
                } else {
                    pendingCancels.remove(fromUri);
                }
            }
            return;
        }
        download(intent);
    }

    private boolean isCancelled(String fromUri) {
        if (destroyed) {
            return true;
        }
        synchronized (pendingCancels) {
            return pendingCancels.containsKey(fromUri);
        }
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
        String toPath = request.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
        if (fromUri == null || fromUri.length() <= 0 || toPath == null || toPath.length() <= 0) {
            broadcastError(request, getString(R.string.download_failed, "no source or destination"));
            return;
        }
        if (isCancelled(fromUri)) {
            send(resultOf(request, "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED"));
            return;
        }
        send(resultOf(request, "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING"));

        File target = new File(toPath);
        File temp = new File(toPath + ".part");
        URLConnection connection = null;
        try {
            File parent = target.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            connection = open(fromUri, request.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER"));
            String refusal = refusalOf(connection, request.getStringArrayListExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES"));
            if (refusal != null) {
                broadcastError(request, refusal);
                return;
            }

            long total = Math.max(0, connection.getContentLength());
            long step = Math.max(PROGRESS_STEP, total / 50);
            long done = 0;
            long reported = 0;
            boolean cancelled = isCancelled(fromUri);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16 * 1024];
                int count;
                while (!cancelled && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (done - reported >= step) {
                        broadcastProgress(request, done, total);
                        reported = done;
                    }
                    cancelled = isCancelled(fromUri);
                }
            }
            if (cancelled) {
                temp.delete();
                send(resultOf(request, "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED"));
                return;
            }
            if (total > 0 && done < total) {
                throw new IOException("incomplete download (" + done + " of " + total + " bytes)");
            }
            if (done != reported) {
                broadcastProgress(request, done, total);
            }
            if (target.exists() && !target.delete()) {
                throw new IOException("unable to replace " + toPath);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("unable to write " + toPath);
            }
            send(resultOf(request, "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException | RuntimeException e) {
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            broadcastError(request, getString(R.string.download_failed, reason));
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            // Gone already after a successful rename.
            temp.delete();
        }
    }

    /**
     * Opens the uri, sending the Accept header when one is given.
     */
    private URLConnection open(String fromUri, String accept) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (accept != null && accept.length() > 0) {
            connection.setRequestProperty("Accept", accept);
        }
        return connection;
    }

    /**
     * The error message for an answer that must not be saved: an HTTP status outside 2xx, or a
     * Content-Type that is one of the unacceptable types (parameters and case are ignored). Null
     * when the answer is acceptable.
     */
    private String refusalOf(URLConnection connection, List<String> unacceptableTypes) throws IOException {
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            int code = http.getResponseCode();
            if (code < 200 || code > 299) {
                String message = http.getResponseMessage();
                return getString(R.string.download_failed_http, code, message != null ? message : "");
            }
        }
        String contentType = connection.getContentType();
        if (contentType == null || unacceptableTypes == null) {
            return null;
        }
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String unacceptable : unacceptableTypes) {
            if (type.equalsIgnoreCase(unacceptable)) {
                return getString(R.string.download_failed_content_type, type);
            }
        }
        return null;
    }

    private Intent resultOf(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        return intent;
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = resultOf(request, "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", totalBytes);
        send(intent);
    }

    private void broadcastError(Intent request, String errorMessage) {
        Intent intent = resultOf(request, "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
