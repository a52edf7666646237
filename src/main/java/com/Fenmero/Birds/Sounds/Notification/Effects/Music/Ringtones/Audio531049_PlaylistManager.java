/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome to in-app receivers as local broadcasts. A load reads a serialized playlist, checks
 * its age and keeps the result in a static field. Expand and save both work on whatever that
 * static field holds, so a load or setLoadedPlaylist must come first. Each step records its
 * PlaylistStatus in a field and in shared preferences, where readStatus and the is-helpers read it
 * from other components. A cancel request is acted on in onStartCommand, outside the worker queue,
 * by flagging the service and its current serializer or expander.
 */
package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio531049_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531049.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String PREFERENCES = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531049.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Used only when a load intent carries no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	private LocalBroadcastManager broadcastManager;

	/**
	 * onHandleIntent runs on the worker thread while onStartCommand and onDestroy run on the main
	 * thread, so the fields they share are volatile. playlistLoader holds the serializer of the
	 * latest load or save.
	 */
	private volatile Playlist.Serializer playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single intent or service instance; LOAD and EXPAND
	 * replace it, while SAVE and getLoadedPlaylist read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set by a cancel and never reset, so later load or expand intents handled by this instance
	 * are reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Sends a max age of 0, which loadPlaylist treats as accepting saved data of any age.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio531049_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio531049_PlaylistManager() {
		super("Audio531049_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.Serializer.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);	
	}

	@Override
	public void onDestroy() {
		// A serializer is left alone while the status is SAVING, because savePlaylist reuses
		// playlistLoader for writing and a save in progress would otherwise be marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.state == Playlist.Serializer.State.PENDING
					|| playlistLoader.state == Playlist.Serializer.State.RUNNING)) {
				playlistLoader.state = Playlist.Serializer.State.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.state == Playlist.Expander.State.PENDING
				|| playlistExpander.state == Playlist.Expander.State.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Each branch sets its starting status first, so readers of the stored status see the
			// work in progress.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day only when the extra is missing; createLoadIntent always
				// sends 0.
				final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillisec);
					// Cancellation wins over any result: even a playlist that loaded is dropped
					// and reported as CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (loadedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful, uncancelled load replaces the shared playlist that
						// EXPAND and SAVE use.
						Audio531049_PlaylistManager.loadedPlaylist = loadedPlaylist;
						
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// EXTRA_STATUS tells receivers why nothing loaded: NOT_FOUND, STALE or
						// ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the playlist left by an earlier load or expand; without one, the request
				// fails with ERROR_EXPANDING.
				Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// Each resource id defaults to 0 when the sender leaves it out.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilenameToSave = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; if saving is requested, savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(playlistFilenameToSave))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expanding so a cancel from the main
							// thread can reach this expander while expand runs.
							playlistExpander = new Playlist.Expander(playlistToExpand.id, playlistToExpand.name);
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							final Playlist.Expander expander = playlistExpander;
							// The expander starts from the loaded playlist's tracks, metadata,
							// settings and extras before the four resource arrays are passed to
							// expand.
							expander.tracks = playlistToExpand.tracks;
							expander.metadata = playlistToExpand.metadata;
							expander.settings = playlistToExpand.settings;
							expander.extras = playlistToExpand.extras;
							expandedPlaylist = expander.expand(files, titles, descriptions,
									trackTypes).getPlaylist();
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancelled check above has already reported this request.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						// A cancel that arrived while expand ran is reported here even if a
						// playlist was produced.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist goes to AudioService and becomes the shared
						// playlist before the broadcast is sent, so a receiver calling
						// getLoadedPlaylist sees it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio531049_PlaylistManager.loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so receivers get that broadcast
							// first and then a separate SAVED or error broadcast.
							savePlaylist(expandedPlaylist, playlistFilenameToSave);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the shared playlist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist loadedPlaylist = Audio531049_PlaylistManager.loadedPlaylist;
				savePlaylist(loadedPlaylist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads, is not cancelled and is fresh enough; other
	 * paths return null with NOT_FOUND, STALE or ERROR_LOADING set. A cancelled load sets no
	 * status here, leaving LOADING, and the caller reports the cancel.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisec) {
		// Stored in the field before reading so onStartCommand and onDestroy can cancel it
		// mid-load.
		playlistLoader = new Playlist.Serializer();
		Playlist loadedPlaylist = null;
		try {
			// The clock is read before loading, so time spent reading does not add to the data's
			// age.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, playlistFilename);
			if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.Serializer.State.FAILED) {
				// Example: with the default max age of 86,400,000 ms, data stamped 90,000,000 ms
				// before now is STALE. A timestamp later than now gives a negative age, which is
				// STALE unless the max age is zero or less.
				final long ageOfData = now - playlistLoader.timestamp;
				// A max age of zero or less accepts data of any age.
				if (maxAgeMillisec <= 0 || (ageOfData >= 0 && ageOfData <= maxAgeMillisec)) {
					loadedPlaylist = new Playlist(playlistLoader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (playlistLoader.state == Playlist.Serializer.State.FAILED) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException exception) {
			// FileNotFoundException is a subclass of IOException, so it is caught first to report
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException exception) {
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// Rejects a null playlist or a null or empty filename before any write.
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel from onStartCommand marks this serializer
			// cancelled, while onDestroy skips it because the status is SAVING.
			playlistLoader = new Playlist.Serializer(playlist);
			try {
				playlistLoader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistFilename);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFilename, null);
			}
		}
	}

	/**
	 * The field feeds this instance's broadcasts; the stored copy lets other components read the
	 * latest status through readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String playlistFilename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Each error broadcast carries the current status name, so setStatus must run before it;
	 * filename and id are added only when not null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	/**
	 * Returns UNKNOWN when no status has been stored; otherwise parses the stored enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			stat = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before setStatus returns
				// and a later readStatus sees it.
				prefsEditor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) { return (readStatus(context) == PlaylistStatus.EXPANDING); }

	/**
	 * EXPANDING counts as loading here and as saving in isSaving; an expand intent can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}
	public static String getPrefix() { return PREFIX; }

}
