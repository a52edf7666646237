/*
 * Shows a track list with player controls and drives playback through a bound AudioService,
 * downloads through a bound AudioCacheService, and playlist loading, expanding and saving through
 * Audio531049_PlaylistManager. onCreate either builds the playlist straight from resource string
 * arrays or asks the playlist manager to load or expand it. Those results come back as local
 * broadcasts to PlaylistManagerReceiver, which reconciles the new playlist with the service's
 * playlist and redraws the RecyclerView. onStart binds both services and registers three
 * receivers; onStop saves the playlist, cancels the cache sync, unbinds and unregisters, so the
 * two methods must stay paired. The playlist, audioService and audioCacheService fields are shared
 * by the click handlers, the context menu actions, the receivers and the background CacheSyncTask.
 */
package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio531049
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Static and shared by every instance; isParentReachable asks it whether a parent screen
     * exists for the "material" key.
     */
    private static final AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Request codes 1 to 3 are used in three ways: as permission request codes for ActivityCompat,
     * as the values kept in pendingRequestCode, and as the keys that saveRingtoneWithPermission
     * and onRequestPermissionsResult map to RingtoneManager types.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_REQUEST = 2;
    private static final int ALARM_SOUND_REQUEST = 3;
    /**
     * Code passed to startActivityForResult when opening the system write-settings screen;
     * onActivityResult matches it to resume the pending sound request.
     */
    private static final int RATIONALE_REQUEST = 50;

    private static boolean firstLaunch = true;

    private AudioService audioService;
    private ServiceConnection audioServiceConnection;
    /**
     * Set only by onServiceConnected and cleared on disconnect or in onStop; while it is false,
     * playTrack binds again instead of refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives, so onStart does not
     * bind twice and onStop still unbinds a bind that has not connected yet.
     */
    private boolean bindRequested = false;

    /**
     * Taken from the binder in cacheServiceConnection; null until then. Context menu actions fall
     * back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection;
    /**
     * Set from bindService's return value in onStart and set again on connection; onStop unbinds
     * only when it is true.
     */
    private boolean cacheBound;
    /**
     * A new task is started on every cache connection and cancelled in onStop, so a sync never
     * outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * activity. Dialog changes from the metadata callbacks are routed through it.
     */
    private final Handler handler = new Handler();
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Mirrors the text last given to setTrackTitle, even when no title view exists. It is saved as
     * "StatusText" and compared with the no_track string to decide whether a title may be replaced
     * or cleared.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Together with pendingTrackIndex, it carries a set-as-sound request across permission dialogs
     * and the settings screen. A value of -1 means nothing is pending, and every path that ends
     * the request resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every blinker tick; the time view is shown when it is true and hidden when it is
     * false, so it blinks while playback is paused.
     */
    private boolean blinkVisible = false;
    private Toast toast = null;
    /**
     * accentColor tints the play, pause, previous and next icons and the title and time text.
     * iconColor tints the shuffle and repeat indicators in their off state. applyThemeColors
     * replaces both values.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private int toolbarColor;
    private Blinker blinker;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Refreshed in onStart from PodcastPreferences; the intents sent from this screen still pass
     * PLAYER_TYPE 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Computed once in onCreate as this class's position in activity_000_classes, or -1 if absent;
     * ActivityNames.getTitle uses it for the fallback share text.
     */
    int parentIndex = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed by
     * whichever comes first, refreshTrackList or onServiceConnected, provided both the playlist
     * and the service are present.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification; it asks for track 0 to
     * start once the playlist and service are both available.
     */
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the options menu existed;
     * onCreateOptionsMenu starts the animation once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private AudioCacheApi pendingAd;
    private int displayRotation = -1;
    /**
     * True while track info dialog 2 is open; the dialog's OK and cancel handlers clear it. It is
     * saved across recreation and it shortens the allowed playlist age in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The item whose metadata fetch runs behind progress dialog 3. It is saved as a parcelable so
     * that a fetch interrupted by recreation is known in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll of the description in dialog 2. It is captured in onSaveInstanceState and
     * applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    private boolean retainingInstance;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The trackInfo strings are what dialog 2 shows; onPrepareDialog hides each section, with its
     * heading and divider, whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata fetch. Cancelling progress dialog 3 or destroying the activity cancels
     * it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the live stream whose metadata fetch last failed; isDifferentFromLastHtml checks it
     * so the same stream is not fetched again. Being volatile, a write made on any thread is seen
     * by the UI thread. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to find the dialog's child views.
     */
    private View trackInfoView;


    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;
    private Runnable progressRunnable;

    /**
     * Builds the two runnables used for playback display. The blinker starts elsewhere, when its
     * runnable is posted after its interval and running is set; resetBlink stops it.
     */
    public Audio531049() {
        blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                            blinkVisible = !blinkVisible;
                        }
            }
        });
        // Copies the service's position into the seek bar and the current-time label. It reposts
        // itself every second only while the service is playing, so after a pause or stop it runs
        // at most one more time.
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                        if ((audioService == null) || (seekBar == null)) return;
                        final int position = audioService.getPosition();
                        // A position of -1 means none is known. The label shows 0:00, and the
                        // progress passed to the seek bar is clamped by ProgressBar to its
                        // minimum.
                        if (position == -1) {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormat.format(position));
                        }

                        if (audioService.isPlaying()) {
                            // Posted on the seek bar's own queue with a delay of 1000 ms, which
                            // gives a refresh once per second.
                            seekBar.postDelayed(this, 1000);
                        }
            }
        };
    }

    /**
     * Most playback UI and every AudioServiceReceiver broadcast are gated on this: both objects
     * must exist and the service's playlist must count as the same as this screen's playlist under
     * isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return playlist != null && audioService != null && playlist.isSameAs(audioService.getPlaylist());
    }



    /**
     * Checks run in order: storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and the device has telephony when the type is ringtone. Each failure
     * shows a long toast and returns. On success the item, the playlist folder and the type go to
     * SetRingtoneService, and its RINGTONE_SET or ERROR result is broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSelectedSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item = null;
            // An index outside the playlist leaves item null, which ends in the "could not get
            // selected item" toast rather than an exception.
            if (this.playlist.isValidIndex(position)) {
                item = this.playlist.getItem(position);
            }
            if (item != null) {
                // A live stream has no fixed file to use as a sound, so it is refused before the
                // service is started.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // A device without telephony cannot use a ringtone.
                if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The item, the folder and the type travel as intent extras, so the service does
                // not need this activity once it has started.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Converts a RingtoneManager type into the localized name used in the storage and live-stream
     * toasts. Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The view lookup is cached. playTrack and onStop null the cache to force a new lookup, and
     * updatePlaybackUi treats a null cache as permission to overwrite the title.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor to index and takes the item from the adapter rather than the
     * playlist. Without a service object it stops there. Otherwise the service gets this playlist
     * with retries reset and autoplay off, and receives a play intent carrying TRACK_INDEX. If the
     * service is not bound, the same intent is used to bind and onServiceConnected refreshes the
     * UI; if it is bound, the UI refreshes at once.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The adapter is read without a null check on recyclerView, so this needs onCreate to have
        // found the recycler view.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (this.audioService == null) {
                return;
            }
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

            intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes updatePlaybackUi treat the title as stale and replace
            // it with the service's now-playing text for the new track.
            this.trackTitleView = null;
            // Reached with serviceBound false only when audioService still holds an object from an
            // earlier connection, for example after onStop has unbound.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        // "phone" is the value of Context.TELEPHONY_SERVICE. Only PHONE_TYPE_NONE counts as no
        // telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");

        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the fully mounted state is accepted, so read-only storage blocks setting a sound;
     * CacheSyncTask, by contrast, also accepts "mounted_ro" for its file checks.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * The menu is built after onCreate, so a request that arrives before refreshMenuItem exists is
     * only recorded in startProgressWhenReady, and onCreateOptionsMenu calls this method again.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener;
     * later calls only swap in the current playlist. It then restores the saved scroll position
     * and, if the service is present, consumes any pending autoplay. Without a service the
     * autoplay flags stay set for onServiceConnected to use.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreScrollPosition();

        if (this.playlist != null) {
            if (this.audioService != null) {
                // autoPlayTrack is cleared even when nothing is played, so an explicit track
                // request is tried only once.
                if (this.autoPlayTrack >= 0) {
                    boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());

                    // Playback starts only if the service is stopped, or paused on a different
                    // playlist; a track paused in this same playlist is left where it is.
                    if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!same))) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());

                    if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!same))) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * A fixed-name preferences file holding the shuffle and repeat modes. The scroll position uses
     * the per-activity file from getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A swatchColor of -1 means no swatch is available, so the toolbar theme's text color is used
     * if the theme resolves; any other value becomes the accent. The icon color starts equal to
     * the accent and is replaced by the theme's secondary color when the toolbar theme resolves.
     * Each control found in the layout is then tinted.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, themeId));
            }
        } else {
            this.accentColor = swatchColor;
        }
        // If the toolbar theme attribute resolves to 0, the shuffle and repeat indicators end up
        // in the same color as the accent.
        this.iconColor = this.accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeId), this.accentColor);
        }

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Asks the playlist manager service to load Audio531049_playlist.json, accepting a file no
     * older than allowedAge milliseconds; onCreate and onRestart pass DateUtils.DAY_IN_MILLIS,
     * which is 86,400,000. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long allowedAge) {
        Intent intent = new Intent("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531049.PlaylistManager.action.LOAD", null, this, Audio531049_PlaylistManager.class);

        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio531049_playlist.json");
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAge);
        startService(intent);
    }

    /**
     * Callers assign loadedPlaylist to this.playlist first, so this compares the loaded list with
     * the service's list. When they differ but isSameAs matches, the loaded list is positioned on
     * the track the service is playing and copies the service's player state. It then becomes the
     * service's playlist with retries reset. When isSameAs fails, the service is left untouched.
     */
    private void syncPlaylistWithService(Playlist loadedPlaylist) {
        if ((this.audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                Playlist current = this.playlist;
                // Field-by-field comparison of the service's playlist with the current one
                boolean same = true;
                // An identical reference skips the comparison; otherwise the lists count as equal
                // only when all ten fields match.
                if (current != servicePlaylist) {
                    if (current != null) {
                        same = ObjectUtils.equal(servicePlaylist.name, current.name)
                                && ObjectUtils.equal(servicePlaylist.id, current.id)
                                && ObjectUtils.equal(servicePlaylist.source, current.source)
                                && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                && ObjectUtils.equal(servicePlaylist.className, current.className)
                                && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                && ObjectUtils.equal(servicePlaylist.advanceMode, current.advanceMode)
                                && ObjectUtils.equal(servicePlaylist.items, current.items)
                                && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A different playlist is playing in the service, so its playback must not be
                    // replaced by this screen's list.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when the item at that index is the
                    // same track the service reports as current.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        // Reset before the search so that a failed lookup leaves -1, which
                        // isValidIndex rejects and no index is set. Example: the service's index
                        // is -1 and its current item equals loaded item 3, so index becomes 3.
                        index = -1;
                        if (currentItem != null) {
                            // Look the playing item up by equality first, then by its uri
                            if (loadedPlaylist.items != null) {
                                int size = loadedPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(loadedPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // The second pass matches the uri ignoring case, for items that are
                            // not equal objects but point to the same file.
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if ((loadedPlaylist.items != null) && (uri != null)) {
                                    int size = loadedPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(loadedPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so that the list and saved state show whether the
                // current track is playing, paused or stopped.
                loadedPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service has no playlist at all, in which case the loaded list
            // is handed over unchanged.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * The intent carries only the file name; the playlist itself is parked in the manager's static
     * slot first, so that slot must be set before the service starts. The PLAYLIST_SAVED broadcast
     * that follows needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531049.PlaylistManager.action.SAVE", null, this, Audio531049_PlaylistManager.class);

        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio531049_playlist.json");

        Audio531049_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Records the first completely visible row, mapping RecyclerView.NO_POSITION (-1) to row 0,
     * plus the player state name and current index. commit writes synchronously, so the values are
     * on disk before onPause returns. It also runs before a manual refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        // Assumes the playlist has a playerState; a null state would throw here.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, defaulting to 0; refreshTrackList calls it
     * after every adapter update.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * A missing key defaults to SEQUENTIAL, so this returns null only when getPrefs returns null.
     * A stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Saved preferences win. Only without them does the mode come from the screen's playlist, then
     * from the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent. Every other mode restores
     * the shuffle drawable and tints it with iconColor, so the indicator shows its on or off state
     * through color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The mode goes to the screen's playlist, which reshuffles when the mode is SHUFFLE, and then
     * to the service's playlist. It is saved under PLAYLIST_MODE, and the toast shows only for a
     * non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist listToUse = null;
        if (this.audioService != null) {
            listToUse = this.audioService.getPlaylist();
        }
        if (listToUse != null) {
            listToUse.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied;

                // The service's list reuses the screen's shuffle order when the sizes match or the
                // service list is empty, so both lists step through the same order. Example: a
                // 10-entry order with 10 service items is copied; with 12 service items the
                // service list shuffles on its own.
                if (playlist != null && playlist.shuffleOrder != null && (listToUse.items == null || listToUse.items.size() == 0 || playlist.shuffleOrder.size() == listToUse.items.size())) {
                    listToUse.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    copied = true;
                } else {
                    copied = false;
                }

                if (!copied) {
                    listToUse.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Saved before the toast so that getSavedShuffleMode, which takes precedence in
        // getShuffleMode, reports the new mode at once.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) showToast(toast);
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and ONE_TRACK both use the accent,
     * and OFF uses iconColor, so the color shows whether repeat is active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This second filter replaces the one set just above, so the accent tint is
                    // what shows.
                    repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    /**
     * Persisted under "REPEAT_MODE", which getSavedRepeatMode reads back. A null or empty toast
     * text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // The service is told first, then the screen's playlist, so both keep the same repeat
        // mode.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) showToast(toast);
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so this returns true;
     * from API 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean permission = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            permission = Settings.System.canWrite(this);
        return (permission);
    }

    /**
     * One Toast is reused, so quick toggles of shuffle or repeat replace the text on screen rather
     * than queuing several toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Runs when a metadata fetch ends, and also directly from onPrepareDialog. It clears the fetch
     * state at once, then on the handler removes progress dialog 3, fills the trackInfo fields,
     * and opens dialog 2, whose onPrepareDialog renders them.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info){
        this.infoTask = null;
        this.pendingItem = null;

        if (this.handler != null)
            this.handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);
                    // info is compared by reference with the value ShoutcastInfo.empty() returns,
                    // so that value takes the plain-title branch with no stream status text.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String eol = System.getProperty("line.separator");

                        // With a song title, the dialog title becomes the item title, two line
                        // separators, then the song title. With an empty song title it is the item
                        // title alone.
                        Audio531049.this.trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title);
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        Audio531049.this.trackInfoShoutcast = (Audio531049.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + Audio531049.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol + Audio531049.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + eol + Audio531049.this.getString(R.string.metadata_max_listeners, info.maxListeners) + eol + Audio531049.this.getString(R.string.metadata_bitrate, info.bitrate));
                    } else {
                        Audio531049.this.trackInfoTitle = item.title;
                        Audio531049.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, so onPrepareDialog hides those
                    // three sections for every item shown this way.
                    Audio531049.this.trackInfoArtist = "";
                    Audio531049.this.trackInfoAlbum = "";
                    Audio531049.this.trackInfoYear = "";
                    Audio531049.this.trackInfoDescription = item.description;
                    Audio531049.this.trackInfoScrollY = 0;

                    Audio531049.this.showingTrackInfo = true;
                    Audio531049.this.showDialog(2);

                    Audio531049.this.isDifferentFromLastHtml(item.uri);
                }
            });
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml, so a null uri counts as not
     * different. Example: with lastBadHtml "a", uri "a" gives false and uri "b" gives true.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        boolean different = false;
        if ((uri != null) && (!uri.equals(this.lastBadHtml))) different = true;
        return (different);
    }

    /**
     * The pause button shows only when the argument is true and this playlist is playing.
     * Otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing){
        boolean visible = (playing) && (isPlayingThisPlaylist());

        // Each button is looked up lazily and cached; onStop does not clear these two, unlike the
        // title view and the seek bar.
        if (this.playButton == null) this.playButton = findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (this.pauseButton == null) this.pauseButton = findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Audio531049_activity_title);
    }

    @Override
    protected boolean isParentReachable(){
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray(){
        // The same array onCreate searches to compute parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView(){
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions are ignored, so no track starts for them; valid positions go straight to
     * playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the position resolves to an item; otherwise the
                // header falls back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony, matching the check
            // setAsSelectedSound makes before starting the service.
            if ((this.ringtoneMenuEnabled) && (hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Groups 11 to 19 are offered only where their handlers in onContextItemSelected act.
            if (item != null) {
                // True only when the service plays this playlist and the touched row is its
                // current track; pause and stop are offered only then.
                boolean current = (this.audioService != null) && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                boolean cached = (this.audioCacheService != null) && this.audioCacheService.isCached(item.uri);
                CacheItem.CacheItemStatus status = (this.audioCacheService != null) ? this.audioCacheService.getItem(item.uri).status : CacheItem.CacheItemStatus.NONE;
                // Download entries appear only for downloadable items that are not live streams
                // and are not yet cached.
                if ((item.isDownloadable()) && (!item.type.isLiveStream()) && (!cached)) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                // Cancel is offered only while a download is queued or running, the same condition
                // case 13 checks again before it acts.
                if ((status == CacheItem.CacheItemStatus.QUEUED) || (status == CacheItem.CacheItemStatus.DOWNLOADING)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (this.audioService != null) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (current) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Restart needs the service, plus either the current track (which seeks to 0) or
                // the cache service (which resets a saved position).
                if ((this.audioService != null) && ((current) || (this.audioCacheService != null))) {
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                if (cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Builds an empty playlist shell with an id, the current modes and this class name, and parks
     * it in the manager's static slot. It then sends EXPAND with the resource array ids for files,
     * titles, descriptions and types, asking for a save afterwards. The refresh animation runs
     * until PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING reaches the receiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531049.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio531049_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        // The same id that onCreate gives the playlist built from resources.
        builder.id = "Audio531049/playlist_0";
        builder.playMode = Playlist.PlayMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Playlist playlist = builder.build();

        // Must happen before startService so that the manager finds the shell when it handles
        // EXPAND.
        Audio531049_PlaylistManager.setLoadedPlaylist(playlist);

        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio531049_track_files);
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio531049_track_titles);
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio531049_track_descriptions);
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio531049_track_types);
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio531049_playlist.json");
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Finds the seek bar again on each call and has three outcomes. If the service plays this
     * playlist and is active, the seek bar, times and title follow the service. If it plays this
     * playlist but is inactive, progress goes to 0. Otherwise every control resets to the no-track
     * state and the list is redrawn.
     */
    private void updatePlaybackUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null) && (isPlayingThisPlaylist())) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isActive()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is kept only when its view is cached and statusText holds a real
                    // title; a cleared view, a null text or the no_track text lets the service's
                    // now-playing text replace it.
                    if ((this.trackTitleView != null) && (this.statusText != null) && (!this.statusText.equals(getString(R.string.no_track)))) {
                    } else {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    // A position of -1 is shown as 0 and 0:00; likewise a duration of -1 shows
                    // 0:00 below.
                    int position = this.audioService.getPosition();
                    if (position == -1) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    } else {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-per-second progress loop only while playing; a paused
                    // service shows a fixed position.
                    if (this.audioService.isPlaying()) this.seekBar.postDelayed(this.progressRunnable, 1000L);
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is reset on each call and acts only on user drags. It seeks only
                // while this playlist plays, but the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (Audio531049.this.audioService != null)) {
                            if (Audio531049.this.isPlayingThisPlaylist())
                                Audio531049.this.audioService.seekTo(progress);
                            Audio531049.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The pause button shows only while the service is playing, and
                // updatePlayPauseButtons checks the playlist match again.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // The seek bar is disabled so the user cannot drag it while another playlist, or
                // nothing, is playing.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Stops the blink and forces the time view visible, so it is never left hidden in the middle
     * of a blink; it needs both the blinker and the view to exist.
     */
    private void resetBlink() {
        if ((this.blinker != null) && (this.currentTimeView != null)) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and sends play for its current index. Pause and stop
     * send their service actions. Previous and next go to the service while this playlist plays;
     * otherwise they only move the local cursor and redraw the list. The shuffle indicator toggles
     * shuffle, and the repeat indicator steps OFF, then ONE_TRACK, then ALL_TRACKS, then back to
     * OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (this.audioService == null) {
                    return;
                }
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                // With no playlist the index falls back to 0.
                intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();

                getActivityTitleForAnalytics();
                return;
            }
            if (viewId == R.id.pause) {
                if (this.audioService == null) {
                    return;
                }
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

                startService(intent);
            } else if (viewId == R.id.stop) {
                if (this.audioService == null) {
                    return;
                }
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                startService(intent);
            } else if (viewId == R.id.prev) {
                // When another playlist is playing, previous and next leave the service's playback
                // alone and move only this screen's cursor.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());

                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());

                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click turns shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each case moves to the next mode in the cycle and shows a toast naming the new
                // mode.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
            }
        }
    }

    /**
     * Creates both service connections, then the controls and list, restores saved state, reads
     * the launch extras, and starts or requests the playlist. Binding waits for onStart, so the
     * connection callbacks always find the views set up here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.audioServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        // The binder exposes the service through serviceReference; the UI is
                        // refreshed as soon as the service is known.
                        Audio531049.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                        Audio531049.this.serviceBound = true;
                        Audio531049.this.updatePlaybackUi();
                        // A service that is already paused on this playlist starts the time blink;
                        // the running guard keeps only one pending start.
                        if ((Audio531049.this.audioService != null) && (Audio531049.this.isPlayingThisPlaylist()) && (Audio531049.this.audioService.getState() == AudioService.State.Paused)) {
                            if (Audio531049.this.blinker != null) {
                                Blinker blinker = Audio531049.this.blinker;
                                if (!blinker.running) {
                                    blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                                    blinker.running = true;
                                }
                            }
                        }
                        // An empty service gets this screen's playlist. When the service holds the
                        // same playlist, the screen adopts the service's instance and gives it to
                        // the adapter, so both share one cursor and one state. A different
                        // playlist in the service is left alone.
                        if ((Audio531049.this.playlist != null) && (Audio531049.this.audioService != null)) {
                            Playlist service = Audio531049.this.audioService.getPlaylist();
                            if ((service == null) || (service.trackCount() == 0)) {
                                Audio531049.this.audioService.setPlaylist(Audio531049.this.playlist);
                                Audio531049.this.audioService.retryCount = 0;
                                Audio531049.this.audioService.setAutoPlay(false);
                            } else if (Audio531049.this.playlist.isSameAs(service)) {
                                Audio531049.this.playlist = service;
                                Audio531049.this.audioService.retryCount = 0;
                                Audio531049.this.audioService.setAutoPlay(false);
                                PlaylistAdapter adapter =
                                        (PlaylistAdapter) Audio531049.this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(service);
                                }
                            }
                            // Any autoplay still pending is consumed here when the service
                            // connects after the playlist exists; both flags are cleared so
                            // refreshTrackList does not play again.
                            if (Audio531049.this.autoPlayTrack >= 0) {
                                Audio531049.this.playTrack(Audio531049.this.autoPlayTrack);
                                Audio531049.this.autoPlayTrack = -1;
                                Audio531049.this.autoPlayPending = false;
                            } else if (Audio531049.this.autoPlayPending) {
                                Audio531049.this.playTrack(0);
                                Audio531049.this.autoPlayPending = false;
                            }
                        }
                        // The icons are drawn again now that getShuffleMode and getRepeatMode can
                        // fall back to the service.
                        Audio531049.this.updateShuffleIcon(Audio531049.this.getShuffleMode());
                        Audio531049.this.updateRepeatIcon(Audio531049.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                        Audio531049.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        // Makes "audio_cache.dat" the service's active cache file. With no cache
                        // loaded it is selected with false. A loaded cache with an empty file name
                        // is switched with true. A cache loaded under another name is first
                        // registered and saved under that name, then switched with false.
                        Audio531049.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                        Audio531049.this.cacheBound = true;
                        final AudioCacheService service = Audio531049.this.audioCacheService;
                        final String fileName = "audio_cache.dat";
                        if (service.cache != null) {
                            if (!fileName.equals(service.currentFile)) {
                                if (service.currentFile == null || service.currentFile.length() <= 0) {
                                    service.selectCache(fileName, true);
                                } else {
                                    AudioCacheService.registerCache(service.currentFile, service.cache);
                                    service.saveCache(service.currentFile);
                                    service.selectCache(fileName, false);
                                }
                            }
                        } else {
                            service.selectCache(fileName, false);
                        }
                        // If this screen's own cache file exists and is not the active one,
                        // AudioCacheLoader is started to merge it with MERGE_AND_DELETE set.
                        String screenCacheFile = "Audio531049_cache.dat";
                        if ((!AudioCacheService.isNotFound(service, screenCacheFile)) && (!screenCacheFile.equals(service.currentFile))) {
                            Intent intent = new Intent(service, AudioCacheLoader.class);
                            intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", screenCacheFile);
                            intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
                            service.startService(intent);
                        }
                        // The sync task reads the activity's fields from its background thread, so
                        // it is started only after the cache service is known.
                        Audio531049.this.cacheSyncTask = new CacheSyncTask();
                        Audio531049.this.cacheSyncTask.activity = Audio531049.this;
                        Audio531049.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                        // A disconnect only clears flags; audioCacheService keeps the last object.
                        Audio531049.this.cacheBound = false;
                        Audio531049.this.pendingAd = null;
            }
        };

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio531049_activity_title);
        // The controls are inflated into the music_controls stub before the button lookups below,
        // so views from the inflated layout can be found by id.
        ViewStub controlLayout = findViewById(R.id.music_controls);
        if (controlLayout != null) {
            controlLayout.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id.
            controlLayout.setInflatedId(View.NO_ID);
            View view = controlLayout.inflate();
            if (view == null) {
                controlLayout.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) this.playButton = findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setOnClickListener(this);
        if (this.pauseButton == null) this.pauseButton = findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
        ImageButton button = findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // Assumes the layout has a recycler view; later calls reach it without null checks.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean fromNotification = false;
        boolean restoringTrackInfo = false;

        // Looks for an entry that, prefixed with the package name and a dot, equals this class
        // name; the index stays -1 when none does. Example: with entries "Main" and "Audio531049",
        // the result is 1.
        if (this.parentIndex == -1) {
            String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);

            int result = -1;

            String currentClassName = getClass().getName();
            String packageNamePrefix = getPackageName() + ".";
            int i = 0;
            for (int length = parentClassNames.length; i < length; i++) {
                String parentClassName = packageNamePrefix + parentClassNames[i];
                if (currentClassName.equals(parentClassName)) {
                    result = i;
                    break;
                }
                result = -1;
            }
            this.parentIndex = result;
        }
        // restoringTrackInfo becomes true when the track info dialog was open or its fetch was
        // still running. This changes the allowed playlist age below.
        if (savedInstanceState != null) {
            // Each key read here must match the key written in onSaveInstanceState, including
            // "LastBad7Html".
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running, which counts as restoring track info
            // even when the dialog was not yet showing.
            if (this.pendingItem != null) restoringTrackInfo = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) setTrackTitle(this.statusText);

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent;
        if (getIntent() != null) {
            intent = getIntent();
            // Launch extras: a track to play and whether the launch came from a notification.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // After recreation or a notification launch nothing autoplays, so playback the user left
        // running is not restarted.
        this.autoPlayPending = ((savedInstanceState == null) && (!fromNotification));
        // When the manager is idle, an expandable playlist is loaded from its file, and a fixed
        // playlist is built from resource arrays and shown at once. When the manager is busy, no
        // second request is sent; the result reaches PlaylistManagerReceiver after onStart
        // registers it.
        if (!Audio531049_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A day is the allowed age of the saved playlist file. When the track info dialog
                // is showing or its fetch is pending, 0 is passed instead.
                loadPlaylist((!this.showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The four resource arrays give the file, title, description and type of each
                // track by their shared position.
                Playlist.Builder builder = new Playlist.Builder(this);

                builder.id = "Audio531049/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio531049_track_files),
                        resources.getStringArray(R.array.Audio531049_track_titles),
                        resources.getStringArray(R.array.Audio531049_track_descriptions),
                        resources.getStringArray(R.array.Audio531049_track_types));
                builder.playMode = Playlist.PlayMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();

                this.playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // A recreated activity already restored these flags from the bundle, so only a fresh
            // instance computes them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Resumes the refresh animation when an expand started by an earlier instance is still
            // running.
            if (Audio531049_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) this.displayRotation = display.getRotation();
        // Starts with the theme colors; onToolbarSwatchReady applies them again once the toolbar
        // swatch is known.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id ) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);


                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel has effect only while a fetch is running; removing the dialog
                        // means a later showDialog(3) creates it afresh.
                        if (Audio531049.this.infoTask != null) {
                            Audio531049.this.infoTask.cancel(true);
                            Audio531049.this.infoTask = null;
                            Audio531049.this.pendingItem = null;
                            Audio531049.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Audio531049.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio531049.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return (dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id ) {
            case 2:
                if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                    TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        // An empty field hides its heading and divider along with the text.
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll is posted rather than applied at once, so it runs
                            // after the description text just set.
                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, Audio531049.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // A live stream is fetched with ShoutcastInfoTask unless its uri last failed, in
                // which case the dialog opens right away with no stream status. A non-live item
                // reads metadata from a bundled asset or from its uri. Without a pending item, the
                // progress dialog is removed through the handler.
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A uri recorded as failing skips the network and shows the dialog
                        // straight away, so a bad stream costs one failed fetch per uri.
                        if (isDifferentFromLastHtml(item.uri)) {
                            this.pendingItem = item;
                            final TrackInfoCallback callback = new TrackInfoCallback()
                            {
                                public final void onTrackInfo(String uri, ShoutcastInfo info)
                                {
                                    Audio531049.this.showTrackInfo(item, info);
                                }

                                public final void onTrackInfoError(String uri) {
                                    // The failure is recorded before the dialog opens, so asking
                                    // again for the same stream skips the fetch.
                                    Audio531049.this.lastBadHtml = uri;
                                    Audio531049.this.showTrackInfo(item, null);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);

                            this.infoTask = task;
                            task.execute(item.uri);
                        } else {
                            // Passes the value from ShoutcastInfo.empty(), which showTrackInfo
                            // treats like no info: plain title and no stream status section.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else  {
                        this.pendingItem = item;
                        final TrackInfoCallback callback = new TrackInfoCallback()
                        {
                            public final void onTrackInfo(String uri, ShoutcastInfo info)
                            {
                                Audio531049.this.showTrackInfo(item, info);
                            }

                            public final void onTrackInfoError(String uri) {
                                Audio531049.this.showTrackInfo(item, null);
                            }
                        };
                        // An asset item is opened as a file descriptor from the app's assets,
                        // since it has no remote uri to read.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);

                            this.infoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = this.playlist.folder;
                                // A non-empty playlist folder prefixes the asset path. Example:
                                // folder "sounds" and uri "bird.mp3" open "sounds/bird.mp3".
                                if ((folder != null) && (!"".equals(folder))) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);

                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.infoTask = null;
                                this.pendingItem = null;
                                // When the asset cannot be opened, the dialog still opens with the
                                // item's own title and description, posted so it runs after this
                                // prepare call returns.
                                if (this.handler != null) this.handler.post(new Runnable() {
                                            public void run() {
                                                Audio531049.this.showTrackInfo(item, null);
                                            }
                                        });
                            }
                        } else {
                            // Any other item's metadata is read from its uri by
                            // RemoteMetadataTask.
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);

                            this.infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (this.handler != null) {
                    // With nothing to fetch, the progress dialog is removed on a later turn of the
                    // handler rather than inside its own prepare call.
                    this.handler.post(new Runnable() {
                        public void run() {
                            Audio531049.this.removeDialog(3);
                        }
                    });
                }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes, so the menu
     * reflects preference changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem){
        // The item id holds the track position set in onCreateItemContextMenu; -1 falls through to
        // the superclass.
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {

                // Opening dialog 3 triggers the fetch in onPrepareDialog, which reads pendingItem,
                // so pendingItem must be set before showDialog.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            this.pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Cases 1 to 3 share one flow: with write-settings permission they go straight
                    // to the storage permission step, otherwise the user is sent to the settings
                    // screen and onActivityResult resumes the request.
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(RINGTONE_REQUEST, position);
                        } else {
                            requestWriteSettingsWithPermission(RINGTONE_REQUEST, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(NOTIFICATION_SOUND_REQUEST, position);
                        } else {
                            requestWriteSettingsWithPermission(NOTIFICATION_SOUND_REQUEST, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(ALARM_SOUND_REQUEST, position);
                        } else {
                            requestWriteSettingsWithPermission(ALARM_SOUND_REQUEST, position);
                        }
                    }
                    break;
                case 4: {
                    // The share text describes the touched track; an item with no title or uri
                    // falls back to the parent screen's title.
                    if (!this.shareMenuEnabled) break;
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            String text = buildTrackDescription(item);
                            if (text.length() == 0) text = getString(R.string.listening_to, ActivityNames.getTitle(this, this.parentIndex));
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                    break;
                }
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                            // Builds a PLAY intent for this track, with the playlist id, manager
                            // prefix, title and a PendingIntent that reloads the playlist file,
                            // then gives the download and this play intent to the cache service. A
                            // fresh request code per download stops PendingIntent matching from
                            // reusing an earlier one with another track's extras.
                            int requestCode = RequestCodes.next();
                            Playlist audioPlaylist = this.playlist;
                            String title = item.title;
                            Intent intent = new Intent("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY", null, this, AudioService.class);

                            intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", position);
                            intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                            if (audioPlaylist != null) intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID", audioPlaylist.id);
                            intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio531049_PlaylistManager.getPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio531049_PlaylistManager.createLoadIntent(this, "Audio531049_playlist.json");

                            // The reload intent lets playback rebuild this playlist from its file
                            // when the download finishes, even if this activity is gone.
                            intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    // When the cache service is bound it is called directly;
                                    // otherwise it is started with a DOWNLOAD intent that has
                                    // AUTOPLAY set and carries the same play intent.
                                    this.audioCacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", true);
                                    intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without playback, either directly or through a DOWNLOAD intent
                // with AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(item.uri);
                            } else {
                                Intent intent = new Intent("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", item.uri);
                                intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // The cancel request goes to FileDownloader with the uri, the current time and the
                // active cache file name; it needs the bound cache service to read the item's
                // status.
                case 13:
                    if ((this.playlist != null) && (this.audioCacheService != null)) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            AudioCacheService service = this.audioCacheService;
                            String uri = item.uri;
                            if ((service.cache != null) && (uri != null) && (uri.length() > 0)) {
                                CacheItem.CacheItemStatus status = service.cache.getStatus(uri);
                                // Only a queued or running download can be cancelled
                                if ((status == CacheItem.CacheItemStatus.QUEUED) || (status == CacheItem.CacheItemStatus.DOWNLOADING)) {
                                    Intent intent = new Intent("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
                                    intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                                    intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Case 14 falls through to case 15, so both play the touched track.
                case 14:

                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and, below, stop act only when the touched row is the current track of
                    // the playlist the service is playing; any other row does nothing.
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if ((same) && (this.playlist.isCurrentIndex(position))) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if ((same) && (this.playlist.isCurrentIndex(position))) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                // For the current track the service seeks to 0 and any saved position is reset.
                // For another track only its saved position is reset, which needs the cache
                // service. The list is redrawn when either happened.
                case 18:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());

                        boolean restart = false;
                        if ((same) && (this.playlist.isCurrentIndex(position))) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.savePosition(this.playlist.getTrackUri(position), 0);
                            }
                            restart = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.savePosition(this.playlist.getTrackUri(position), 0);
                            restart = true;
                        }
                        if (restart) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the track's cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCache(item.uri);
                            } else {
                                Intent intent = new Intent("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }
    /**
     * Builds the text wrapped in the listening_to string. The title comes first, followed by a
     * parenthesised list of the artist, album and year that are present, then the uri for web
     * items. Example: title "Robin", artist "A", no album, year "2001" gives "Robin (A, 2001)".
     * Without a title only the uri is used; a null item gives empty text.
     */
    private String buildTrackDescription(AudioItem item){
        String text = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            // The artist, album and year are added only after a non-empty title.
            if ((title != null) && (title.length() > 0)) {
                text = title;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if ((haveArtist) || (haveAlbum) || (haveYear)) {
                    text = text + " (";
                    if (haveArtist) {
                        text = text + artist;
                        if (haveAlbum) text = text + ", " + album;
                        if (haveYear) text = text + ", " + year;
                    } else if (haveAlbum) {
                        text = text + album;
                        if (haveYear) text = text + ", " + year;
                    } else if (haveYear) text = text + year;
                    text = text + ")";
                }
                if (item.hasWebUri()) {
                    if (text.length() > 0) text = text + " ";
                    text = text + item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                // With no title, a non-empty uri stands in; if it is also empty the text stays
                // empty.
                text = item.uri;
            }
        }
        // The result is always the listening_to format applied to the built text.
        return getString(R.string.listening_to, text);
    }

    /**
     * Keeps the request as pending and asks the user to grant write-settings. OK opens the system
     * screen for this package with RATIONALE_REQUEST. Cancel, any other button, or dismissing the
     * dialog clears the pending request.
     */
    private void requestWriteSettingsWithPermission(int requestCode, int position){
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;

        String explanation = getString(R.string.write_settings_permission_request);

        showConfirmDialog(explanation, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    // The request stays pending while the settings screen is open, so
                    // onActivityResult can continue it.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones"));
                        Audio531049.this.startActivityForResult(intent, RATIONALE_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio531049.this.pendingRequestCode = -1;
                        Audio531049.this.pendingTrackIndex = -1;
                        break;
                    default:
                        Audio531049.this.pendingRequestCode = -1;
                        Audio531049.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                Audio531049.this.pendingRequestCode = -1;
                Audio531049.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Keeps the request as pending and checks storage permission. If granted, the sound is set now
     * and the pending values cleared. If the system wants a rationale, a confirm dialog runs
     * first. Otherwise permission is requested straight away. Requests end in
     * onRequestPermissionsResult.
     */
    private void saveRingtoneWithPermission(int requestCode, int position){
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial, so the explanation is shown before the system prompt
            // appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String explanation = getString(R.string.file_save_permission_request);
                showConfirmDialog(explanation, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            // The request reuses the stored pendingRequestCode, so
                            // onRequestPermissionsResult maps it back to a sound type.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio531049.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"}, Audio531049.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio531049.this.pendingRequestCode = -1;
                                Audio531049.this.pendingTrackIndex = -1;
                                break;
                            default:
                                Audio531049.this.pendingRequestCode = -1;
                                Audio531049.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio531049.this.pendingRequestCode = -1;
                        Audio531049.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The system prompt's result reaches onRequestPermissionsResult with requestCode,
                // where the pending track index is still stored.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes and sound types differ for alarms: ALARM_SOUND_REQUEST is 3 but
            // TYPE_ALARM is 4. Any other type makes getSoundTypeName throw.
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setAsSelectedSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_REQUEST:
                    setAsSelectedSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_REQUEST:
                    setAsSelectedSound(position, RingtoneManager.TYPE_ALARM);
            }
            // Cleared because the request is now handed to SetRingtoneService; any later result
            // comes back only as a broadcast.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener){
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // The cases here are the request codes passed to requestPermissions, mapped to sound
        // types as in saveRingtoneWithPermission. An empty grantResults array, as
        // when the request is interrupted, sets nothing. The pending code and index are cleared on
        // every path, including unknown codes.
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSelectedSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSelectedSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSelectedSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is ignored; the permission is checked again after return, since that is
        // what decides whether the request can continue.
        if (requestCode == RATIONALE_REQUEST) {
            // Both pending values must still be set, so a request cleared while the settings
            // screen was open is not continued.
            if (canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    saveRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Binds the playback service with a START action and starts and binds the cache service.
     * Registers the three local receivers only when their fields are null, matching the
     * unregistration in onStop, and finally syncs the controls with whatever is already playing.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so that a bind already requested, or already done by playTrack,
        // is not repeated.
        if ((!this.serviceBound) && (!this.bindRequested)) {
            this.bindRequested = true;
            Intent intent = new Intent("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so unbinding in onStop does not by itself
        // end it.
        if (!this.cacheBound) {
            Intent intent = new Intent("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(intent);
            // cacheBound follows bindService's return, so a failed bind leaves it false and onStop
            // skips unbinding.
            this.cacheBound = bindService(intent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // These actions are the playback broadcasts that AudioServiceReceiver tells apart;
        // TRACK_CHANGED is among those it receives without acting on.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");

            filter.addAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.audioServiceReceiver = new AudioServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531049.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531049.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531049.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }
        // The service may not be connected yet, in which case this shows the no-track state until
        // onServiceConnected refreshes it.
        updatePlaybackUi();
    }

    /**
     * Reverses onStart. An expandable playlist is saved unless a save is already running, the
     * cache sync is cancelled, both services are unbound, the receivers are unregistered, and the
     * cached views and the refresh animation are dropped.
     */
    @Override
    public void onStop(){
        super.onStop();
        // Skipping the save while the manager is saving avoids starting a second save of the same
        // file.
        if ((this.playlistExpandable) && (!Audio531049_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind that was requested but never connected is unbound too, so the pending connection
        // does not outlive the screen.
        if ((this.serviceBound) || (this.bindRequested)) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached title and seek bar are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saving the scroll position here covers leaving the screen as well as recreation;
        // refreshTrackList reads it back.
        super.onPause();
        saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Only expandable playlists are refreshed. EXPANDED expands again from resources, SAVED
     * reloads the saved file within a day, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            // The manager's stored status tells which of its operations last completed for this
            // playlist.
            PlaylistStatus status = Audio531049_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the pending fetch, the failing uri, the refresh flags and
     * the title under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The description scroll is measured only while dialog 2 is showing; otherwise
        // TrackInfoScrollY is not written and onCreate reads its default of 0.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Share becomes a permanent toolbar icon when enabled, otherwise it is removed. The refresh
     * item is kept and captured for the animation only when needRefreshAction is set, and a start
     * that was deferred runs now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Capturing the item here is what lets startRefreshAnimation expand it instead of only
        // setting the deferred flag.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) startRefreshAnimation();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument call to the superclass receives the already-inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onToolbarSwatchReady(int dominantSwatchColor, int toolbarTextColor) {
        // -1 means no swatch was found, so the control bar keeps its layout background.
        if (dominantSwatchColor != -1) {
            this.toolbarColor = dominantSwatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(this.toolbarColor);
        }
        // The toolbar text color drives the accent; applyThemeColors falls back to the theme when
        // it is -1.
        applyThemeColors(toolbarTextColor);
    }

    /**
     * Share builds text from the service's now-playing text and web uri while it is active,
     * otherwise from the playlist's current track, and otherwise uses the parent screen's title.
     * Repeat entries act only with a playlist. Shuffle entries return false, so the superclass
     * also sees them. Refresh saves the scroll position and expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
            {
                String text = "";

                // The no_track placeholder is never shared as if it were a title.
                if ((this.audioService != null) && (this.audioService.isActive())) {
                    String title = this.audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasWebUri())) {
                        if (text.length() > 0) text = text + " ";
                        text = text + currentItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    // Used when nothing is active but the playlist has a current track;
                    // buildTrackDescription already wraps the text in listening_to.
                    text = buildTrackDescription(this.playlist.getCurrentItem());
                }
                // Ensures the share sheet never gets empty text.
                if (text.length() == 0) text = getString(R.string.listening_to, ActivityNames.getTitle(this, this.parentIndex));

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                // handled stays false after changing the mode, so the return value comes from the
                // superclass.
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                getEventName();

                getActivityTitleForAnalytics();

                handled = true;
                break;
            // This entry only shows the no_current_track toast and scrolls nothing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running metadata fetch so its callback does not reach a destroyed activity, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        // Clearing the reference here makes every audioService check in later callbacks fail.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Runs in the background and checks, for each tracked track in the playlist, that the cache
     * records match the files on disk and the player state. It returns true when any record
     * changed, so onPostExecute redraws the list. The loop stops early once onStop cancels the
     * task.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio531049 activity;

        @Override
        protected final Boolean doInBackground(Void... params){
            boolean mustUpdateTrackList = false;
            if  ((activity.playlist != null) && (activity.audioCacheService != null)) {
                String externalStorageState = Environment.getExternalStorageState();
                // Unlike isExternalStorageMounted, read-only storage also counts here, because the
                // files only need to be checked for existence.
                boolean externalStorageAvailable = ("mounted".equals(externalStorageState)) || ("mounted_ro".equals(externalStorageState));
                boolean networkAvailable = NetworkChecker.isAvailable();
                int numTracks;
                if (activity.audioService != null) {
                    // The current item is looked up only when the service plays this playlist,
                    // since a track match is meaningful only then.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else{
                        // Only a placeholder: with samePlaylist false the final status update is
                        // skipped and every PLAYING or STREAMING record is stopped, whatever this
                        // item holds.
                        currentItem = AudioItem.empty();
                    }
                    numTracks = activity.playlist.trackCount();
                    // isCancelled is checked before each track so cancellation takes effect
                    // between tracks.
                    for(int i = 0; (i < numTracks) && (!isCancelled()); i ++){
                        AudioItem currentTrack = activity.playlist.getItem(i);
                        if (currentTrack != null) {
                            String trackUri = currentTrack.uri;
                            // Both uris are normalised and compared ignoring case, so the same
                            // file written two ways still matches the current item.
                            boolean sameTrack = ((currentItem != null) && (currentTrack.uri != null) && (currentItem.uri != null)) && (AudioItem.normalizeUri(currentTrack.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)));
                            if (activity.audioCacheService.isTracked(trackUri)){
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                // A pinned track whose file is gone is unpinned. A downloaded
                                // track is pinned if its file exists, and otherwise reset to NONE.
                                // A downloaded track always marks the list for redraw.
                                if (cacheItem.pinned) {
                                    boolean cacheFileExists = externalStorageAvailable && ((activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(trackUri))).exists());
                                    if(!cacheFileExists){
                                        activity.audioCacheService.setPinned(trackUri, false);
                                        mustUpdateTrackList = true;
                                    }
                                }
                                else if(cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // The file counts as present only when storage is available,
                                    // the cache item names a file and that path exists.
                                    boolean cacheFileExists = externalStorageAvailable && ((activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(trackUri))).exists());
                                    if (cacheFileExists){
                                        activity.audioCacheService.setPinned(trackUri, true);
                                    }
                                    else {
                                            activity.audioCacheService.setStatus(trackUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    mustUpdateTrackList = true;
                                }
                                // Read from the record fetched before any status change above, so
                                // a track just reset to NONE still shows its old status here.
                                CacheItem.CacheItemStatus cacheItemStatus = cacheItem.status;
                                if(networkAvailable && cacheItemStatus == CacheItem.CacheItemStatus.QUEUED){
                                    if ((currentTrack.isDownloadable()) && (!currentTrack.type.isLiveStream())) {
                                        activity.audioCacheService.enqueueDownload(currentTrack.uri);
                                    }
                                } else if (((cacheItemStatus == CacheItem.CacheItemStatus.PLAYING) || (cacheItemStatus == CacheItem.CacheItemStatus.STREAMING)) && ((!samePlaylist) || (!sameTrack))) {
                                    // A PLAYING or STREAMING record for anything other than the
                                    // service's current track is stale and becomes STOPPED.
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheItemStatus.STOPPED);
                                    mustUpdateTrackList = true;
                                }
                            }
                            // The current track's record then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change when
                            // stopped.
                            if ((samePlaylist) && (sameTrack)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheItemStatus.STREAMING);
                                        mustUpdateTrackList = true;
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheItemStatus.PLAYING);
                                        mustUpdateTrackList = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheItemStatus.PAUSED);
                                    mustUpdateTrackList = true;
                                }
                            }
                        }
                    }
                }
                else{
                    // Without the playback service only the file checks run; no downloads are
                    // queued and no playback states are changed.
                    numTracks = activity.playlist.trackCount();
                    for(int index = 0; (index < numTracks) && (!isCancelled()); index = index + 1)
                    {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String trackUri = track.uri;
                            if (activity.audioCacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                boolean cacheFileExists;
                                if (cacheItem.pinned) {
                                    cacheFileExists = externalStorageAvailable && ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) && (new File(activity.audioCacheService.getPath(trackUri)).exists());
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setPinned(trackUri, false);
                                        mustUpdateTrackList = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    cacheFileExists = externalStorageAvailable && ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) && (new File(activity.audioCacheService.getPath(trackUri)).exists());
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setPinned(trackUri, true);
                                    } else {
                                            activity.audioCacheService.setStatus(trackUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    mustUpdateTrackList = true;
                                }
                            }
                        }
                    }
                }
            }
            return mustUpdateTrackList;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task finished uncancelled and some record changed.
         */
        @Override
        protected final void onPostExecute(Boolean mustUpdateTrackList)
        {
            if ((!isCancelled()) && (mustUpdateTrackList) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's playlist
     * with the modes from preferences, reconcile it with the service, and redraw. NOT_LOADED falls
     * back to expanding from resources. An ERROR with ERROR_EXPANDING stops the refresh animation,
     * and SAVED needs no action.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            // LOADED also saves the playlist, refreshes the playback UI and starts the blink when
            // paused, which EXPANDED does not.
            if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531049.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided against the old screen playlist before it is replaced. The service is
                // updated only if it has no playlist or is playing the same playlist as this
                // screen.
                if ((Audio531049.this.audioService == null) || ((Audio531049.this.audioService.getPlaylist() != null) && (!Audio531049.this.audioService.getPlaylist().isSameAs(Audio531049.this.playlist)))) {
                    updateService = false;
                }
                // Modes are read before the swap, so the user's choices override whatever the
                // loaded file holds.
                Playlist.RepeatMode repeatMode = Audio531049.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio531049.this.getShuffleMode();
                Playlist loadedPlaylist = Audio531049_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio531049.this.playlist = loadedPlaylist;
                    Audio531049.this.playlist.repeatMode = repeatMode;
                    Audio531049.this.playlist.shuffleMode = shuffleMode;
                    Audio531049.this.syncPlaylistWithService(Audio531049.this.playlist);
                    Audio531049.this.refreshTrackList();
                    Audio531049.this.updateShuffleIcon(Audio531049.this.getShuffleMode());
                    Audio531049.this.updateRepeatIcon(Audio531049.this.getRepeatMode());
                    // Saving right after a load writes the playlist back with the user's current
                    // modes.
                    Audio531049.this.savePlaylist();
                    if (updateService) {
                        Audio531049.this.audioService.setPlaylist(Audio531049.this.playlist);
                        Audio531049.this.audioService.retryCount = 0;
                    }
                    Audio531049.this.updatePlaybackUi();
                    if ((Audio531049.this.audioService != null) && (Audio531049.this.isPlayingThisPlaylist()) && (Audio531049.this.audioService.getState() == AudioService.State.Paused))
                    {
                        if (Audio531049.this.blinker != null) {
                            Blinker blinker = Audio531049.this.blinker;
                            if (!blinker.running) {
                                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                                blinker.running = true;
                            }
                        }
                    }
                }
                return;
            }
            // A missing or unusable saved file makes the manager report NOT_LOADED, and the list
            // is then rebuilt from the resource arrays.
            if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio531049.this.expandPlaylist();
                return;
            }
            // Same install steps as LOADED without the save, since the expand request already
            // asked for a save after expanding.
            if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531049.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if ((Audio531049.this.audioService == null) || ((Audio531049.this.audioService.getPlaylist() != null) && (!Audio531049.this.audioService.getPlaylist().isSameAs(Audio531049.this.playlist)))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio531049.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio531049.this.getShuffleMode();
                Playlist loadedPlaylist = Audio531049_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio531049.this.playlist = loadedPlaylist;
                    Audio531049.this.playlist.repeatMode = repeatMode;
                    Audio531049.this.playlist.shuffleMode = shuffleMode;
                    Audio531049.this.syncPlaylistWithService(Audio531049.this.playlist);
                    Audio531049.this.refreshTrackList();
                    Audio531049.this.updateShuffleIcon(Audio531049.this.getShuffleMode());
                    Audio531049.this.updateRepeatIcon(Audio531049.this.getRepeatMode());
                    if (updateService) {
                        Audio531049.this.audioService.setPlaylist(Audio531049.this.playlist);
                        Audio531049.this.audioService.retryCount = 0;
                    }
                }
                // Runs even when the manager's slot is empty, so the animation never keeps
                // spinning after an expand completes.
                Audio531049.this.stopRefreshAnimation();
                return;
            }
            // The first test is implied by the second, so only the ERROR action enters.
            if ((!"com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531049.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531049.PlaylistManager.broadcast.ERROR".equals(action))) {
                String statusName = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A status name that matches no constant makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio531049.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the player controls from the playback service's broadcasts, but only while the
     * service plays this screen's playlist, so another screen's playback leaves these controls
     * alone.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            // Checked first, so broadcasts from another playlist's playback change nothing on this
            // screen.
            if (Audio531049.this.isPlayingThisPlaylist()) {
                if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                    intent.getIntExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra makes valueOf throw NullPointerException, and an
                    // unknown name makes it throw IllegalArgumentException.
                    switch (AudioService.State.valueOf(state)) {
                        case Playing:
                            Audio531049.this.updatePlaybackUi();
                            Audio531049.this.updatePlayPauseButtons(true);
                            Audio531049.this.resetBlink();
                            break;
                        case Preparing:
                            if (Audio531049.this.audioService != null) {
                                Audio531049.this.setTrackTitle(Audio531049.this.audioService.getNowPlayingText());
                            }
                            Audio531049.this.updatePlayPauseButtons(true);
                            Audio531049.this.resetBlink();
                            if (Audio531049.this.seekBar != null) {
                                Audio531049.this.seekBar.setProgress(0);
                            }
                            Audio531049.this.setCurrentTime("0:00");
                            break;
                        // On pause the play button shows and the time label starts blinking,
                        // guarded by running so only one start is posted.
                        case Paused:
                            Audio531049.this.updatePlayPauseButtons(false);
                            if (Audio531049.this.blinker != null) {
                                Blinker blinker = Audio531049.this.blinker;
                                if (!blinker.running) {
                                    blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                                    blinker.running = true;
                                }
                            }
                            break;
                        case Stopped:
                            if (Audio531049.this.seekBar == null) {
                                Audio531049.this.seekBar = Audio531049.this.findViewById(R.id.seekbar);
                            }
                            if (Audio531049.this.seekBar != null) {
                                Audio531049.this.seekBar.setProgress(0);
                            }
                            Audio531049.this.setCurrentTime("0:00");
                            Audio531049.this.updatePlayPauseButtons(false);
                            Audio531049.this.resetBlink();
                            // On stop the title is cleared, unless it already shows no_track.
                            if ((Audio531049.this.statusText != null) && (!Audio531049.this.statusText.equals(Audio531049.this.getString(R.string.no_track)))) {
                                Audio531049.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the rows show the current track's new
                    // state.
                    RecyclerView.Adapter adapter = Audio531049.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio531049.this.seekBar != null) {
                        // A missing SEEK_POSITION extra moves the bar and the label to 0.
                        int progress = intent.getIntExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                        Audio531049.this.seekBar.setProgress(progress);
                        Audio531049.this.setCurrentTime(TimeFormat.format(progress));
                    }
                } else if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayText = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. With the service stopped and a real title
                    // showing, the text is blanked instead, matching how a Stopped broadcast
                    // clears the title.
                    if ((nowPlayText == null) || (nowPlayText.length() == 0)) {
                        nowPlayText = Audio531049.this.getString(R.string.no_track);
                    } else if ((Audio531049.this.audioService != null) &&
                            (Audio531049.this.audioService.getState() == AudioService.State.Stopped) &&
                            (Audio531049.this.statusText != null) &&
                            (!Audio531049.this.statusText.equals(Audio531049.this.getString(R.string.no_track)))) {
                        nowPlayText = "";
                    }
                    Audio531049.this.setTrackTitle(nowPlayText);
                } else if (!"com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)) {
                    // An ERROR with a message replaces the title with that message; without one
                    // the title is kept.
                    if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                        String errorMsg = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                        if (errorMsg != null) Audio531049.this.setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache broadcasts need no handling in this screen.
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
