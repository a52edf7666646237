package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with the media player, moving on by the playlist's rules, and
 * reports its state through local broadcasts. Clients bind it through ServiceBinder and start it
 * with the actions below.
 */
public class AudioService extends Service {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones";
    static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PACKAGE + ".extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 531049;
    /**
     * How often a track that the media player fails on is tried again.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * The running instance, for the playlist manager's static callbacks.
     */
    private static AudioService instance;

    /**
     * Retries used on the current track; clients reset it before each play.
     */
    public int retryCount;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private State state = State.Stopped;
    /**
     * The index of the track in the media player, which may differ from the playlist's current
     * index while a client has already moved it.
     */
    private int playerIndex = -1;
    private String nowPlayingText = "";
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /**
     * Whether the track in the media player comes over the network.
     */
    private boolean streaming;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.Audio531049_activity_title), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) play(playlist.previous());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int index = playlist.next(Playlist.Trigger.MANUAL);
                if (index != -1) play(index);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * A play request for a playlist the service does not hold sends the request's load intent and
     * plays once the playlist manager hands the list over. The paused track resumes where it was.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && loadIntent != null) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            autoPlay = true;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) setNowPlayingText(title);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoPlay = false;
                broadcastError(e.toString());
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (state == State.Paused && index == playerIndex) {
            mediaPlayer.start();
            setState(State.Playing);
        } else {
            play(index == -1 ? playlist.next(Playlist.Trigger.MANUAL) : index);
        }
    }

    static void onPlaylistLoaded(Playlist loaded) {
        onPlaylistReady(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistReady(expanded);
    }

    /**
     * Called from the playlist manager's thread; the service takes the list on the main thread if
     * it is waiting for it.
     */
    private static void onPlaylistReady(final Playlist ready) {
        final AudioService service = instance;
        if (service == null || ready == null) return;
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (service.autoPlay && ready.id != null && ready.id.equals(service.pendingPlaylistId)) {
                    service.autoPlay = false;
                    service.pendingPlaylistId = null;
                    service.setPlaylist(ready);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Opens and prepares the track at index; it starts once prepared. A bundled asset is read from
     * the playlist's assets folder, a remote file that the screen's cache holds from its cached
     * copy, anything else by its uri.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) return;
        releasePlayer();
        playlist.setCurrentIndex(index);
        playerIndex = index;
        broadcast(new Intent(PACKAGE + ".broadcast.TRACK_CHANGED"));
        setNowPlayingText(item.title);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(player -> {
            player.start();
            setState(State.Playing);
        });
        mediaPlayer.setOnCompletionListener(player -> onTrackEnded());
        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            onTrackFailed(getString(R.string.error_unable_to_play, item.title));
            return true;
        });
        mediaPlayer.setOnSeekCompleteListener(player -> {
            Intent intent = new Intent(PACKAGE + ".broadcast.POSITION_CHANGED");
            intent.putExtra(PACKAGE + ".extra.SEEK_POSITION", getPosition());
            broadcast(intent);
        });
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        streaming = !item.isAsset() && (cache == null || !cache.isCached(item.uri));
        try {
            if (item.isAsset()) {
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                mediaPlayer.setDataSource(streaming ? item.uri : cache.getPath(item.uri));
            }
            setState(State.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            stop();
            broadcastError(getString(R.string.error_unable_to_play, item.title));
        }
    }

    /**
     * A track that the media player fails on is tried again while retries are left; then
     * playback stops and the error is reported.
     */
    private void onTrackFailed(String message) {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            play(playerIndex);
            return;
        }
        stop();
        broadcastError(message);
    }

    /**
     * An automatic list goes on to the next track by the playlist's rules; at the end, or in a
     * manual list, playback stops.
     */
    private void onTrackEnded() {
        int next = playlist != null && playlist.advanceMode == Playlist.PlayMode.AUTOMATIC
                ? playlist.next(Playlist.Trigger.AUTOMATIC) : -1;
        if (next == -1) {
            stop();
        } else {
            retryCount = 0;
            play(next);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            mediaPlayer.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        setNowPlayingText("");
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        Intent intent = new Intent(PACKAGE + ".broadcast.STATE_CHANGED");
        intent.putExtra(PACKAGE + ".extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcast(intent);
        if (newState == State.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == State.Paused) {
            stopForeground(false);
        } else if (newState == State.Stopped) {
            stopForeground(true);
        }
    }

    /**
     * Tapping it opens the playlist's activity, marked as coming from the notification.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        if (playlist != null && playlist.className != null) {
            Intent open = new Intent().setClassName(this, playlist.className)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(PACKAGE + ".broadcast.ERROR");
        intent.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The position in milliseconds, -1 while nothing is playing or paused.
     */
    public int getPosition() {
        return (state == State.Playing || state == State.Paused) ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, -1 while unknown.
     */
    public int getDuration() {
        return (state == State.Playing || state == State.Paused) ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int milliseconds) {
        if (state == State.Playing || state == State.Paused) {
            mediaPlayer.seekTo(milliseconds);
        }
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isActive() {
        return state != State.Stopped;
    }

    /**
     * Whether the current track comes over the network rather than from the app's assets or the
     * cache.
     */
    public boolean isStreaming() {
        return isActive() && streaming;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) playlist.playerState = state;
    }

    /**
     * The track in the media player, or the playlist's current one while stopped.
     */
    public AudioItem getCurrentItem() {
        if (playlist == null) return null;
        return playlist.getItem(isActive() ? playerIndex : playlist.getCurrentIndex());
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    /**
     * Whether a play request waits for its playlist to be loaded; false drops a waiting request.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
