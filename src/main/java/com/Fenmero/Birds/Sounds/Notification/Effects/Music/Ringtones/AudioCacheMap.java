package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The audio cache: a map from uri to CacheItem, kept in the order the uris started to be tracked.
 * All access is synchronized on the map, so it may be used from background threads; the
 * listeners are called after the lock is released, on the calling thread.
 */
public class AudioCacheMap {

    /**
     * Told about a cached file that was deleted (or could not be deleted) because its entry was
     * dropped to keep the map within its capacity.
     */
    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean deleted);
    }

    /**
     * A shared map that always stays empty: every change made to it is ignored.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheApi.CacheStatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * The most entries kept; zero or less means no limit. Pinned entries are never dropped, so a
     * map full of pinned entries may grow past it.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Adds copies of the entries of other whose uris this map does not track yet. Entries
     * already tracked here are kept as they are.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this || this == EMPTY) {
            return;
        }
        Map<String, CacheItem> incoming = other.snapshot();
        List<String[]> dropped;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            dropped = trim(null);
        }
        deleteDropped(dropped);
    }

    /**
     * NONE for a uri that is not tracked.
     */
    public synchronized CacheItem.CacheItemStatus getStatus(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    /**
     * A copy of the uri's entry, or the shared CacheItem.empty() when the uri is not tracked.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean isTracked(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * True when a downloaded file is recorded for the uri: the entry has a file name and is
     * either pinned or has status DOWNLOADED. Whether the file still exists is not checked.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.fileName != null && item.fileName.length() > 0
                && (item.pinned || item.status == CacheItem.CacheItemStatus.DOWNLOADED);
    }

    /**
     * The cache directory, "/" and the entry's file name; empty when the uri has no file name.
     */
    public String getPath(String uri) {
        String fileName = getFileName(uri);
        return fileName.length() > 0 ? getCacheDirectory() + "/" + fileName : "";
    }

    /**
     * Empty when the uri is not tracked or has no file name yet.
     */
    public synchronized String getFileName(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * The folder for downloaded files, on external storage under this app's Android/data folder.
     * It is not created here.
     */
    public String getCacheDirectory() {
        File directory = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones/files/audio_cache");
        return directory.getAbsolutePath();
    }

    /**
     * Starts tracking the uri when it is not tracked yet.
     */
    public void setStatus(String uri, CacheItem.CacheItemStatus status) {
        if (status != null) {
            change(uri, true, item -> item.status = status);
        }
    }

    /**
     * Only changes a tracked uri.
     */
    public void setProgress(String uri, int progress) {
        change(uri, false, item -> item.progress = progress);
    }

    /**
     * Starts tracking the uri when it is not tracked yet.
     */
    public void setProgressStatus(String uri, int progress, CacheItem.CacheItemStatus status) {
        if (status != null) {
            change(uri, true, item -> {
                item.progress = progress;
                item.status = status;
            });
        }
    }

    /**
     * Pinning starts tracking an untracked uri; unpinning only changes a tracked one.
     */
    public void setPinned(String uri, boolean pinned) {
        change(uri, pinned, item -> item.pinned = pinned);
    }

    /**
     * Stores a playback position in milliseconds. Only changes a tracked uri.
     */
    public void setPosition(String uri, int positionMs) {
        change(uri, false, item -> item.position = positionMs);
    }

    /**
     * Starts tracking the uri when it is not tracked yet. A null name is stored as "".
     */
    public void setFileName(String uri, String fileName) {
        change(uri, true, item -> item.fileName = fileName != null ? fileName : "");
    }

    /**
     * A file name for the uri that is safe on any file system: the readable part of the uri's
     * last path segment, "_", 16 hex digits of the uri's SHA-1 and the segment's extension. For
     * example "http://a/b/Bird%20Song.mp3?x=1" gives "Bird_Song_" + hash + ".mp3". The same uri
     * always gives the same name, and different uris practically never share one.
     */
    public String createFileName(String uri) {
        String segment = uri != null ? uri : "";
        int end = segment.length();
        int query = segment.indexOf('?');
        int fragment = segment.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        segment = segment.substring(segment.lastIndexOf('/', end - 1) + 1, end);
        try {
            segment = URLDecoder.decode(segment, "UTF-8");
        } catch (IOException | IllegalArgumentException ignored) {
        }

        String extension = "";
        int dot = segment.lastIndexOf('.');
        if (dot > 0 && segment.length() - dot <= 9 && segment.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            extension = segment.substring(dot).toLowerCase(Locale.US);
            segment = segment.substring(0, dot);
        }
        String stem = segment.replaceAll("[^A-Za-z0-9_-]+", "_").replaceAll("^_+|_+$", "");
        if (stem.length() > 40) {
            stem = stem.substring(0, 40);
        }
        String hash = hashOf(uri != null ? uri : "");
        return (stem.length() > 0 ? stem + "_" : "") + hash + extension;
    }

    private static String hashOf(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                hex.append(String.format(Locale.US, "%02x", digest[i] & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return String.format(Locale.US, "%08x", text.hashCode());
        }
    }

    private interface Change {
        void apply(CacheItem item);
    }

    /**
     * Applies a change to the uri's entry under the lock, creating the entry first when create is
     * set and dropping old entries past the capacity. The listeners are told afterwards, outside
     * the lock: statusListener only when the status really changed.
     */
    private void change(String uri, boolean create, Change change) {
        if (uri == null || uri.length() <= 0 || this == EMPTY) {
            return;
        }
        CacheItem.CacheItemStatus before;
        CacheItem.CacheItemStatus after;
        List<String[]> dropped = null;
        synchronized (this) {
            CacheItem item = items.get(uri);
            if (item == null) {
                if (!create) {
                    return;
                }
                item = new CacheItem();
                items.put(uri, item);
                dropped = trim(uri);
            }
            before = item.status;
            change.apply(item);
            after = item.status;
        }
        AudioCacheApi.CacheStatusListener listener = statusListener;
        if (before != after && listener != null) {
            listener.onStatusChanged(uri, after);
        }
        deleteDropped(dropped);
    }

    /**
     * Removes the oldest unpinned entries (other than keep) while the map is past its capacity.
     * Must be called holding the lock. Returns the dropped uris with their file names.
     */
    private List<String[]> trim(String keep) {
        List<String[]> dropped = new ArrayList<>();
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (capacity > 0 && items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().pinned && !entry.getKey().equals(keep)) {
                iterator.remove();
                dropped.add(new String[]{entry.getKey(), entry.getValue().fileName});
            }
        }
        return dropped;
    }

    /**
     * Deletes the files of dropped entries and tells deleteListener about each file that existed.
     */
    private void deleteDropped(List<String[]> dropped) {
        if (dropped == null) {
            return;
        }
        for (String[] entry : dropped) {
            if (entry[1] == null || entry[1].length() <= 0) {
                continue;
            }
            File file = new File(getCacheDirectory(), entry[1]);
            if (file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(entry[0], file.getAbsolutePath(), deleted);
                }
            }
        }
    }

    /**
     * Copies of all entries, oldest first.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    private static void checkCancelled(AtomicBoolean cancelled) {
        if (cancelled != null && cancelled.get()) {
            throw new CancellationException();
        }
    }

    /**
     * Writes the map as JSON, {"capacity": 1024, "items": [{"uri", "status", "pinned",
     * "fileName", "progress", "position"}, ...]} oldest entry first, in UTF-8. It writes a
     * temporary file beside the target and renames it, so a failed write leaves the old file
     * whole.
     * Throws CancellationException when cancelled (which may be null) is set between entries.
     */
    public void writeTo(File file, AtomicBoolean cancelled) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
            checkCancelled(cancelled);
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("uri", entry.getKey());
            json.put("status", item.status.name());
            json.put("pinned", item.pinned);
            json.put("fileName", item.fileName != null ? item.fileName : "");
            json.put("progress", item.progress);
            json.put("position", item.position);
            array.put(json);
        }
        JSONObject root = new JSONObject();
        root.put("capacity", capacity);
        root.put("items", array);
        checkCancelled(cancelled);

        // A temporary file of its own, so two writers of the same file cannot mix their bytes.
        File directory = file.getAbsoluteFile().getParentFile();
        if (directory != null) {
            directory.mkdirs();
        }
        File temp = File.createTempFile(file.getName() + ".save", ".tmp", directory);
        boolean renamed = false;
        try {
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(root.toString().getBytes("UTF-8"));
            }
            renamed = temp.renameTo(file);
            if (!renamed) {
                throw new IOException("Unable to replace " + file.getPath());
            }
        } finally {
            if (!renamed) {
                temp.delete();
            }
        }
    }

    /**
     * Reads a map written by writeTo. Its listeners are unset. A missing or non-positive capacity
     * reads as the default one; entries without a uri are skipped. Throws
     * FileNotFoundException when the file is missing, and CancellationException when cancelled
     * (which may be null) is set between entries.
     */
    public static AudioCacheMap readFrom(File file, AtomicBoolean cancelled) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        }
        JSONObject root = new JSONObject(bytes.toString("UTF-8"));
        int capacity = root.optInt("capacity", 0);
        AudioCacheMap map = new AudioCacheMap(capacity > 0 ? capacity : AudioCacheService.getDefaultCapacity(), null);
        JSONArray array = root.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            checkCancelled(cancelled);
            JSONObject json = array.optJSONObject(i);
            String uri = json != null ? json.optString("uri", "") : "";
            if (uri.length() <= 0) {
                continue;
            }
            CacheItem item = new CacheItem();
            item.status = CacheItem.CacheItemStatus.fromName(json.optString("status", ""));
            item.pinned = json.optBoolean("pinned", false);
            item.fileName = json.optString("fileName", "");
            item.progress = json.optInt("progress", 0);
            item.position = json.optInt("position", 0);
            map.items.put(uri, item);
        }
        return map;
    }
}
