package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its play settings. The navigation rules (next, previous, shuffle
 * and repeat) live here, so the screen and AudioService move through a list the same way.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * AUTOMATIC goes on to the next track when one ends; MANUAL stops after each track.
     */
    public enum PlayMode { MANUAL, AUTOMATIC }

    /**
     * What asks for the next track: the user (MANUAL) or the end of the current one (AUTOMATIC).
     */
    public enum Trigger { MANUAL, AUTOMATIC }

    private static final String SETTING_CLASS_NAME = "className";
    private static final String SETTING_FOLDER = "folder";
    private static final String SETTING_SOURCE = "source";
    private static final String SETTING_ADVANCE_MODE = "advanceMode";
    private static final String SETTING_SHUFFLE_MODE = "shuffleMode";
    private static final String SETTING_REPEAT_MODE = "repeatMode";

    public String id;
    public String name;
    public String className;
    /**
     * The assets folder that bundled tracks are read from, "" for the assets root.
     */
    public String folder = "";
    public Builder.Source source;
    public PlayMode advanceMode = PlayMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Tracks the list held before it was expanded; expansion keeps them ahead of the new ones.
     */
    public List<AudioItem> tracks = new ArrayList<>();
    public Bundle metadata = new Bundle();
    /**
     * The play settings as they were when the list was built, carried through an expansion.
     */
    public Bundle settings = new Bundle();
    public Bundle extras = new Bundle();
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist that the serializer loaded.
     */
    public Playlist(Serializer serializer, Context context) {
        copyFrom(serializer.playlist);
    }

    private void copyFrom(Playlist other) {
        id = other.id;
        name = other.name;
        className = other.className;
        folder = other.folder;
        source = other.source;
        advanceMode = other.advanceMode;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        items = new ArrayList<>(other.items);
        shuffleOrder = other.shuffleOrder != null ? new ArrayList<>(other.shuffleOrder) : null;
        tracks = new ArrayList<>(other.tracks);
        metadata = new Bundle(other.metadata);
        settings = new Bundle(other.settings);
        extras = new Bundle(other.extras);
        currentIndex = other.currentIndex;
    }

    /**
     * Read from the app's resources: whether lists go through the playlist manager.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Waits for a load or save that is running on another thread, so that a playlist read after
     * this call is complete.
     */
    public static void ensureLoaded() {
        synchronized (Serializer.LOCK) {
            // Holding the lock once is enough: loads and saves run while holding it.
        }
    }

    /**
     * Two lists are the same playlist when they have the same id.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public int trackCount() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < trackCount();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index clears the current track (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Makes a new random play order of all tracks.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < trackCount(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * The order tracks are played in: the shuffle order while shuffling (made when missing or out
     * of date), else the list order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != trackCount()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < trackCount(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the track after the current one and returns its index. A track that ends on its own
     * with ONE_TRACK is played again; past the last track ALL_TRACKS wraps to the first, while OFF
     * returns -1 and leaves the current track as it is. Without a current track the first one in
     * play order comes next.
     */
    public int next(Trigger trigger) {
        if (trackCount() == 0) {
            return -1;
        }
        if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one and returns its index. Before the first track
     * ALL_TRACKS wraps to the last; otherwise the first track stays current.
     */
    public int previous() {
        if (trackCount() == 0) {
            return -1;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1) ? order.size() - 1 : 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * The tracks of the four parallel track arrays, in order. A missing title, description or type
     * reads as empty. Returns null when the expander is cancelled between two tracks.
     */
    static List<AudioItem> makeTracks(String[] files, String[] titles, String[] descriptions, String[] types, Expander expander) {
        List<AudioItem> made = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (expander != null && expander.isCancelled()) {
                return null;
            }
            made.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i), AudioItem.Type.fromName(valueAt(types, i))));
        }
        return made;
    }

    private static String valueAt(String[] values, int index) {
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Builds a playlist. The class name defaults to the activity that makes it, the folder to the
     * bundled sounds' assets folder.
     */
    public static class Builder {
        public enum Source { RESOURCES }

        public String id;
        public String name;
        public String className;
        public String folder = "audio";
        public Source source;
        public PlayMode playMode = PlayMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            if (context instanceof Activity) {
                className = context.getClass().getName();
                name = String.valueOf(((Activity) context).getTitle());
            }
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            items.addAll(makeTracks(files, titles, descriptions, types, null));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.className = className;
            playlist.folder = folder;
            playlist.source = source;
            playlist.advanceMode = playMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            playlist.settings.putString(SETTING_CLASS_NAME, className);
            playlist.settings.putString(SETTING_FOLDER, folder);
            playlist.settings.putString(SETTING_SOURCE, source != null ? source.name() : null);
            playlist.settings.putString(SETTING_ADVANCE_MODE, playMode.name());
            playlist.settings.putString(SETTING_SHUFFLE_MODE, shuffleMode.name());
            playlist.settings.putString(SETTING_REPEAT_MODE, repeatMode.name());
            return playlist;
        }
    }

    /**
     * Builds a playlist's tracks from the track arrays, on the playlist manager's thread. The
     * tracks, metadata, settings and extras of the list it expands are set before expand().
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile State state = State.PENDING;
        public List<AudioItem> tracks;
        public Bundle metadata;
        public Bundle settings;
        public Bundle extras;
        private final String id;
        private final String name;
        private Playlist playlist;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            List<AudioItem> made = makeTracks(files, titles, descriptions, types, this);
            if (made == null || isCancelled()) {
                state = State.CANCELLED;
                return this;
            }
            Playlist expanded = new Playlist();
            expanded.id = id;
            expanded.name = name;
            if (tracks != null) {
                expanded.tracks = new ArrayList<>(tracks);
                expanded.items.addAll(tracks);
            }
            expanded.items.addAll(made);
            if (metadata != null) expanded.metadata = new Bundle(metadata);
            if (extras != null) expanded.extras = new Bundle(extras);
            if (settings != null) {
                expanded.settings = new Bundle(settings);
                expanded.className = settings.getString(SETTING_CLASS_NAME);
                expanded.folder = settings.getString(SETTING_FOLDER, "");
                String source = settings.getString(SETTING_SOURCE);
                expanded.source = source != null ? Builder.Source.valueOf(source) : null;
                expanded.advanceMode = PlayMode.valueOf(settings.getString(SETTING_ADVANCE_MODE, PlayMode.AUTOMATIC.name()));
                expanded.shuffleMode = ShuffleMode.valueOf(settings.getString(SETTING_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
                expanded.repeatMode = RepeatMode.valueOf(settings.getString(SETTING_REPEAT_MODE, RepeatMode.OFF.name()));
            }
            if (expanded.shuffleMode == ShuffleMode.SHUFFLE) {
                expanded.shuffle();
            }
            playlist = expanded;
            state = State.FINISHED;
            return this;
        }

        public Playlist getPlaylist() {
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Loads and saves a playlist as plain JSON in the app's private files. timestamp is when the
     * data was saved.
     */
    public static class Serializer {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        static final Object LOCK = new Object();

        public volatile State state = State.PENDING;
        public long timestamp;
        private Playlist playlist;

        /**
         * For loading.
         */
        public Serializer() {
        }

        /**
         * For saving the given playlist.
         */
        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is absent and IOException when it cannot be
         * read or is not JSON. JSON that holds no playlist marks the serializer FAILED.
         */
        public void load(Context context, String name) throws IOException {
            synchronized (LOCK) {
                if (isCancelled()) return;
                state = State.RUNNING;
                File file = context.getFileStreamPath(name);
                if (!file.exists()) {
                    state = State.FAILED;
                    throw new FileNotFoundException(file.getPath());
                }
                String text;
                try (InputStream in = new FileInputStream(file)) {
                    byte[] data = new byte[(int) file.length()];
                    int read = 0;
                    while (read < data.length) {
                        int n = in.read(data, read, data.length - read);
                        if (n < 0) break;
                        read += n;
                    }
                    text = new String(data, 0, read, StandardCharsets.UTF_8);
                }
                try {
                    JSONObject json = new JSONObject(text);
                    if (!json.has("id") || !json.has("items") || !json.has("timestamp")) {
                        state = State.FAILED;
                        return;
                    }
                    Playlist loaded = fromJson(json);
                    if (isCancelled()) return;
                    timestamp = json.getLong("timestamp");
                    playlist = loaded;
                    state = State.FINISHED;
                } catch (JSONException | IllegalArgumentException e) {
                    state = State.FAILED;
                    throw new IOException("Not a playlist: " + name, e);
                }
            }
        }

        /**
         * Writes to a temporary file first, so a failed save leaves the old file whole.
         */
        public void save(Context context, String name) throws IOException {
            synchronized (LOCK) {
                state = State.RUNNING;
                File file = context.getFileStreamPath(name);
                File temp = new File(file.getPath() + ".tmp");
                try {
                    timestamp = System.currentTimeMillis();
                    JSONObject json = toJson(playlist);
                    json.put("timestamp", timestamp);
                    try (FileOutputStream out = new FileOutputStream(temp)) {
                        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    if (!temp.renameTo(file)) {
                        throw new IOException("Unable to write " + file);
                    }
                    state = State.FINISHED;
                } catch (JSONException | IOException e) {
                    temp.delete();
                    state = State.FAILED;
                    throw e instanceof IOException ? (IOException) e : new IOException(e);
                }
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("className", playlist.className);
            json.put("folder", playlist.folder);
            json.put("source", playlist.source != null ? playlist.source.name() : null);
            json.put("advanceMode", playlist.advanceMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            if (playlist.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }
            json.put("items", itemsToJson(playlist.items));
            json.put("tracks", itemsToJson(playlist.tracks));
            return json;
        }

        private static JSONArray itemsToJson(List<AudioItem> items) throws JSONException {
            JSONArray array = new JSONArray();
            for (AudioItem item : items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("type", item.type.name());
                array.put(entry);
            }
            return array;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.getString("id");
            playlist.name = json.optString("name", null);
            playlist.className = json.optString("className", null);
            playlist.folder = json.optString("folder", "");
            String source = json.optString("source", null);
            playlist.source = source != null ? Builder.Source.valueOf(source) : null;
            playlist.advanceMode = PlayMode.valueOf(json.optString("advanceMode", PlayMode.AUTOMATIC.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.items = itemsFromJson(json.getJSONArray("items"));
            JSONArray tracks = json.optJSONArray("tracks");
            if (tracks != null) playlist.tracks = itemsFromJson(tracks);
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                playlist.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    playlist.shuffleOrder.add(order.getInt(i));
                }
            }
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static List<AudioItem> itemsFromJson(JSONArray array) throws JSONException {
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            return items;
        }
    }
}
