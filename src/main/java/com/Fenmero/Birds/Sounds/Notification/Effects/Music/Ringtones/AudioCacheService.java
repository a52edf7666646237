/*
 * Keeps an in-memory audio cache keyed by source URI, hands the file work to separate downloader,
 * loader, saver and updater services, and reports every result as a local broadcast. Public calls
 * such as download and deleteCache change the current AudioCacheMap and start a worker service
 * with an intent. The workers answer through local broadcasts, which the four inner receivers
 * registered in onCreate handle. These paths share state: the current cache and its file name, a
 * static registry of caches by file name, the set of URIs being downloaded, a count of active
 * downloads that keeps the service in the foreground, and change and save timestamps that decide
 * whether a save is needed.
 */
package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the audio cache in a background Service and reports its changes through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static registry shared by every instance of the service, mapping a cache file name to its
     * AudioCacheMap. registerCache creates it lazily as a ConcurrentHashMap, so it stays null
     * until the first registration, and getCache allows for that.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Capacity given to every AudioCacheMap this service builds, whether it is the initial map,
     * the replacement made in onCreate, or the empty map selectCache creates for a file that is
     * not registered yet.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * URIs whose download this service has started or has been told is running. Every finish
     * handler sets it back to null once its last entry is removed, and isDownloading treats null
     * as an empty set.
     */
    private Set<String> downloading;

    /**
     * Creates the set on first use; adding a URI that is already tracked changes nothing because
     * it is a set.
     */
    private void trackDownload(String fromUri) {
        if (downloading == null) {
            downloading = new ArraySet<>();
        }
        downloading.add(fromUri);
    }

    /**
     * Obtained in onCreate. It creates the notification channel, and PROGRESS updates use it to
     * repost the foreground notification under the same id that startForeground uses.
     */
    private NotificationManager notificationManager;

    /**
     * Each call counts one more active download and posts the notification as the foreground
     * notification under the shared id. The finish handlers count down and leave the foreground at
     * zero. Example: two downloads raise the count to 2; the first DOWNLOADED leaves 1 and the
     * notification stays; the second brings it to 0, which saves pending changes and calls
     * stopForeground.
     */
    private void showForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and reused, so each progress update changes the same builder and only its text
     * and bar differ between posts. The "audio_cache" channel id matches the channel onCreate
     * creates on Android O and later, and setOnlyAlertOnce keeps repeated progress posts silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Times in milliseconds of the last status change and of the last confirmed save. Both start
     * at 0, so a new service has nothing pending until the status listener or a load sets
     * lastChangeTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Changes are pending only when the last change is newer than the last save. Example: a change
     * at 1000 and a save confirmed at 1500 give false; another change at 1600 gives true again.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Name of a file waiting to be loaded once the running save ends; empty means nothing is
     * waiting. The saver receiver loads it after a save ends with any outcome, and loadCache
     * clears it when that name is the one being loaded.
     */
    private String pendingFile = "";
    /**
     * Saves under currentFile, not under a name passed in. It runs when the last active download
     * ends and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            saveCache(currentFile);
        }
    }

    /**
     * Name of the file the saver is writing. A second save of the same name is ignored while this
     * is set, and the saver receiver only accepts replies whose name matches it. onCreate,
     * onDestroy and each saver reply reset it to empty.
     */
    private String savingFile;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Does nothing for a missing name or cache, or while the same file is already being saved. The
     * intent carries only the name, so the map is first put in the static registry under that
     * name. ContextCompat starts the saver as a foreground service on Android O and later and as a
     * plain service before that.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }

        if (fileName.equals(savingFile)) {
            return;
        }

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache);
        saverIntent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        savingFile = fileName;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Name of the file the loader is reading. A repeated loadCache for the same name is ignored
     * until one of the loader receiver's handlers clears it.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Starts the loader with a plain startService and returns at once; the result arrives later as
     * a loader broadcast handled by AudioCacheLoaderReceiver. Empty or null names, and a name
     * already being loaded, start nothing.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (fileName.equals(loadingFile)) {
            return;
        }

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        loadingFile = fileName;
        startService(loaderIntent);
        // A pending load of this same file is now under way, so the pending slot is emptied and
        // the saver receiver won't load it a second time.
        if (fileName.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * Reads a per-file flag kept in the private "AudioCacheService" preferences under "notfound_"
     * plus the name, and returns false when the flag is unset. The name is expected to be non-null
     * because its length is read before anything else; an empty name gives false.
     */
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() <= 0) {
            return false;
        }

        boolean notFound = false;
        SharedPreferences savedNotFound = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (savedNotFound != null) {
            notFound = savedNotFound.getBoolean("notfound_" + fileName, false);
        }
        return notFound;
    }
    /**
     * Sets that flag to true for the name. apply updates the in-memory preferences at once and
     * writes to disk in the background, so an isNotFound call in the same process sees the flag
     * straight away.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        SharedPreferences savedNotFound = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (savedNotFound == null) {
            return;
        }

        SharedPreferences.Editor editor = savedNotFound.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + fileName, true);
            editor.apply();
        }
    }

    /**
     * Like the other receiver fields, it is null while unregistered: onCreate creates and
     * registers it only when null, and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Ignores empty or null names. A null cache removes the entry, so registerCache(name, null)
     * takes the name out of the registry.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            caches.put(fileName, cache);
        } else {
            caches.remove(fileName);
        }
    }
    /**
     * Returns null for an empty or null name, for an unknown name, or when nothing has been
     * registered yet.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0 && caches != null) {
            cache = caches.get(fileName);
        }
        return cache;
    }

    /**
     * Makes the cache for fileName current. If no cache is registered under it, an empty map with
     * this service's listeners is created, registered and made current, and a load is started; the
     * loader's LOADED reply later calls this method again with merge set. If a map is registered,
     * it takes over both listeners, and with merge the current map's entries are merged into it
     * before it replaces the current map. currentFile is set in both branches, so later saves and
     * download tags use this name.
     */
    final void selectCache(String fileName, boolean merge) {
        AudioCacheMap loadedCache = getCache(fileName);
        if (loadedCache == null) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(fileName, cache);
            loadCache(fileName);
        } else {
            loadedCache.deleteListener = deleteListener;
            loadedCache.statusListener = statusListener;
            if (merge && cache != null && loadedCache != cache) {
                loadedCache.mergeFrom(cache);
            }
            cache = loadedCache;
        }
        currentFile = fileName;
    }

    /**
     * Given to every map this service creates or adopts. It turns a delete result into a DELETED
     * broadcast, or into an ERROR broadcast carrying a localized message that includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (fromUri, path, deleted) -> {
        if (deleted) {
            broadcastDeleted(fromUri, path);
        } else {
            String errorMessage = getString(R.string.unable_to_delete_file, path);
            broadcastErrorFor(fromUri, errorMessage);
        }
    };

    /**
     * Runs for status changes reported by the map it is attached to. It sets lastChangeTime so
     * that hasPendingChanges turns true, broadcasts STATUS_CHANGE with the status name and the
     * key, then forwards to the optional listener. Inside the lambda, this refers to the enclosing
     * service.
     */
    private AudioCacheApi.CacheStatusListener statusListener = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);
        this.broadcaster.sendBroadcast(intent);

        if (this.listener != null) {
            this.listener.onStatusChanged(key, status);
        }
    };

    /**
     * Optional extra status callback; when it is null, forwarding is skipped.
     */
    private CacheStatusListener listener;

    /**
     * Name under which the current cache is saved and which download intents carry as the cache
     * file name. It stays empty until selectCache sets it, and saves and loads without a name fall
     * back to it.
     */
    String currentFile = "";
    /**
     * Field initializers run in textual order, so deleteListener, declared above, is already set
     * when this map is built. The map gets statusListener only in onCreate, which also replaces it
     * when it is null or the EMPTY instance.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Set in onCreate. Every broadcast method sends through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcaster;


    /**
     * This query and the ones below return an empty item, false or an empty string when cache is
     * null, which is its state after onDestroy. The setters below do nothing in that case.
     */
    public CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public boolean isTracked(String fromUri) {
        return cache != null && cache.isTracked(fromUri);
    }

    public boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    public String getPath(String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    public String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    public String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    public void setStatus(String fromUri, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public void setProgressStatus(String fromUri, int progress, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setProgressStatus(fromUri, progress, status);
        }
    }

    public void setPinned(String fromUri, boolean pinned) {
        if (cache != null) {
            cache.setPinned(fromUri, pinned);
        }
    }

    /**
     * Stores a playback position in milliseconds on the URI's entry. An untracked URI is left
     * untracked.
     */
    public void savePosition(String fromUri, int positionMs) {
        if (cache != null) {
            cache.setPosition(fromUri, positionMs);
        }
    }

    /**
     * Plain queued download: a cached file that still exists is reused, nothing autoplays, and no
     * PendingIntent is sent.
     */
    public boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Acts only when a network is available and the URI is cached, and then returns true before
     * any asynchronous delete has finished, even if the stored path turns out to be empty. An
     * existing file is handed to FileDeleter. A file that is already gone just has its entry
     * unpinned and reset to READY, with no broadcast.
     */
    public boolean deleteCache(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable()
                && cache.isCached(fromUri)) {
            String path = cache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File cachedFile = new File(path);
                if (cachedFile.exists()) {
                    // The callback reads the cache field when it runs, so it updates whichever map
                    // is current at that time. On success it unpins the entry, marks it READY and
                    // broadcasts DELETED; on failure it broadcasts a localized error for the URI.
                    FileDeleter deleter = new FileDeleter(deleted -> {
                        if (deleted) {
                            cache.setPinned(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            String errorMessage = getString(R.string.unable_to_delete_file, path);
                            broadcastErrorFor(fromUri, errorMessage);
                        }
                    });
                    deleter.execute(path);
                } else {
                    cache.setPinned(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true at once for a URI that is already downloading, so a repeated request starts
     * nothing new. It returns false only for a missing URI or cache, or when no network is
     * available. Otherwise it reuses a cached file, or goes foreground, marks the entry QUEUED,
     * picks a target file name, starts FileDownloader and records the URI.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isDownloading(fromUri)) {
            return true;
        }

        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // When the map lists the URI but its file no longer exists, the shortcut is skipped and
        // the URI is downloaded again.
        if (!overwrite && cache.isCached(fromUri)) {
            String cachedPath = cache.getPath(fromUri);
            File cacheFile = new File(cachedPath);
            if (cacheFile.exists()) {
                cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                broadcastAlreadyInCache(fromUri, cachedPath);
                return true;
            }
        }

        if (!NetworkChecker.isAvailable()) {
            return false;
        }

        // The notification is posted, and counted in activeDownloads, before the downloader
        // starts; each handler that ends a tracked download counts it down again.
        Notification notification = getNotificationBuilder()
                .setContentText("").build();

        showForeground(notification);

        cache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);

        // The result of mkdirs is ignored; it is also false when the directory already exists.
        File cacheDir = new File(cache.getCacheDirectory());
        cacheDir.mkdirs();
        String cacheFileName = cache.createFileName(fromUri);

        // The generated name is stored on the entry before the intent is built, because the intent
        // reads the destination path from getPath.
        cache.setFileName(fromUri, cacheFileName);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cache.getPath(fromUri));
        downloadIntent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoPlay);
        // Tags the download with the cache that is current now. The receiver compares this tag
        // with currentFile when the reply arrives; if another cache has become current meanwhile,
        // a completed download is passed to the updater for the tagged file.
        downloadIntent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            downloadIntent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        // The downloader always gets OVERWRITE as false; the overwrite argument only decides
        // whether the cached-file shortcut above is taken.
        downloadIntent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // We accept any audio, but we want to fail at this point if it's HTML
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // The downloader is started with a plain startService, while the saver and updater are
        // started as foreground services.
        startService(downloadIntent);

        // Recorded only after a successful start, so that isDownloading turns later requests for
        // the same URI into no-ops.
        trackDownload(fromUri);

        return true;
    }

    /**
     * Always saves the current map, under the given name, which may differ from currentFile; empty
     * or null names do nothing.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Null-tolerant membership test: false when no download is tracked or the URI is null.
     */
    final boolean isDownloading(String fromUri) {
        return downloading != null && fromUri != null && downloading.contains(fromUri);
    }

    /**
     * Like every broadcast below, it goes only to receivers inside the app through broadcaster and
     * carries CATEGORY_DEFAULT, which the filters registered in onCreate also add.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Error not tied to any URI: FILE is empty and no message is attached. Load, save and merge
     * failures, and downloader errors without a message, use it.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Error tied to one URI, carrying a message that is already localized.
     */
    final void broadcastErrorFor(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file and also after a merge, where the name is the
     * file that was absorbed.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns a new binder wrapping this service on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }


    /**
     * Handles the downloader's five broadcasts. isCurrent is true when the reply carries the name
     * of the cache that is current now; a reply without it is still applied when the current map
     * tracks the URI. DOWNLOADED, CANCELLED and ERROR each end a tracked download: the URI leaves
     * downloading, activeDownloads drops, and at zero the pending changes are saved and the
     * foreground notification is removed.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");

            boolean isCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentFile);

            if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                // DOWNLOADING marks the entry, makes sure the URI is in downloading, and relays
                // the event as the cache's own DOWNLOADING broadcast with the source URI and
                // target path.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isTracked(fromUri))) {
                    String path = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    trackDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean downloadTracked = false;
                    if (isCurrent || cache.isTracked(fromUri)) {
                        String path = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // The entry is pinned and marked DOWNLOADED before any autoplay intent is
                        // sent.
                        cache.setPinned(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A PendingIntent that has been cancelled is ignored; the download
                                // still counts as finished.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the URI is removed below, because the removal would make
                        // isDownloading return false.
                        downloadTracked = isCurrent || isDownloading(fromUri);
                        if (downloading != null) {
                            downloading.remove(fromUri);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        if (downloadTracked) {
                            --activeDownloads;
                            // The floor at zero keeps the counter from going negative when more
                            // finish events arrive than downloads were counted.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // The download belongs to another cache file, so let the updater record it there.
                        String cachedFilePath = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0 &&
                                cachedFilePath != null && cachedFilePath.length() > 0) {
                            // Both branches can run for one reply: a download tagged with another
                            // file whose URI the current map also tracks is applied above and also
                            // handed to the updater here. The updater's later SAVED, ERROR or
                            // CANCELLED broadcast reaches AudioCacheUpdaterReceiver.
                            final Intent updaterIntent = new Intent("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // Every original extra, AUTOPLAY and AUTOPLAY_INTENT among them, is
                            // copied before KEY, PATH and the cache file name are added.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", cachedFilePath);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updaterIntent);
                        }
                    }
                }
            }

            // PROGRESS changes no status; it only refreshes the notification with the file name
            // and a progress bar.
            if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isTracked(fromUri))) {
                    long currentBytes = intent.getLongExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                    long maxBytes = intent.getLongExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);

                    String cachedFilename = "";
                    String path = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    if (path != null) {
                        // Takes the last path segment, falling back to a backslash when there is
                        // no slash. Example: "/music/a.mp3" gives "a.mp3"; "dir\b.mp3" has no
                        // slash, so the backslash gives "b.mp3"; "c.mp3" has neither and is used
                        // whole.
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            cachedFilename = path.substring(index + 1);
                        } else {
                            cachedFilename = path;
                        }
                    }

                    // Byte counts are narrowed to int for setProgress; both default to 0 when
                    // their extras are absent.
                    Notification notification = getNotificationBuilder()
                            .setContentText(cachedFilename)
                            .setProgress((int)maxBytes, (int)currentBytes, false).build();
                    // Notifying with the id used by startForeground replaces the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // CANCELLED marks the entry CANCELLED, then ends the download only when it is tracked
            // or the reply belongs to the current file.
            if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isTracked(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    // A reply for the current file counts as tracked even when its URI is not in
                    // downloading, so it always counts down.
                    if (isCurrent || isDownloading(fromUri)) {
                        if (downloading != null) {
                            downloading.remove(fromUri);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // ERROR marks the entry ERROR and relays the downloader's message tied to the URI, or
            // sends the generic error when there is no message, then ends a tracked download as
            // the other handlers do.
            if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                boolean downloadTracked = false;
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isTracked(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", fromUri);
                        broadcaster.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    downloadTracked = isCurrent || isDownloading(fromUri);
                    if (downloadTracked) {
                        if (downloading != null) {
                            downloading.remove(fromUri);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads recorded into a cache file that is not current.
     * SAVED sends the autoplay intent if one was requested and always broadcasts DOWNLOADED. If
     * the downloader receiver already ended the download, because the current map also tracked the
     * URI, isDownloading is false here and the counter is not lowered a second time. ERROR and
     * CANCELLED only end a download that is still tracked, and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");

                if (intent.getBooleanExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                if (isDownloading(key)) {
                    if (downloading != null) {
                        downloading.remove(key);
                        if (downloading.isEmpty()) {
                            downloading = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            }

            if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String errorKey = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (errorKey != null && errorKey.length() > 0 && isDownloading(errorKey)) {
                    if (downloading != null) {
                        downloading.remove(errorKey);
                        if (downloading.isEmpty()) {
                            downloading = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (downloading != null) {
                        downloading.remove(key);
                        if (downloading.isEmpty()) {
                            downloading = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * Handles the loader's replies. A plain LOADED is applied only when its name is still
     * currentFile, so replies for a file that is no longer current are dropped. A LOADED with
     * MERGE_AND_DELETE absorbs another file: the current map's entries are merged into the loaded
     * map, which then becomes current under currentFile, and the other file is deleted, flagged as
     * not found and removed from the registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }

                boolean mergeAndDelete = intent.getBooleanExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // Merging the current file into itself is refused.
                    if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFile)) {
                        return;
                    }

                    // When no map is registered under that name, the merge is skipped and control
                    // falls through to the plain handling below.
                    AudioCacheMap otherCache = getCache(fileName);
                    if (otherCache != null) {
                        otherCache.deleteListener = deleteListener;
                        otherCache.statusListener = statusListener;
                        if (otherCache != cache && cache != null) {
                            otherCache.mergeFrom(cache);
                        }
                        cache = otherCache;
                        // Registering the absorbed map under currentFile means its data is saved
                        // under the current name from now on.
                        registerCache(currentFile, cache);

                        // getFileStreamPath resolves the name inside the app's private files
                        // directory. The delete callback ignores its result, so a failed delete
                        // goes unreported.
                        File fileToDelete = getFileStreamPath(fileName);
                        String path = fileToDelete.getAbsolutePath();
                        if (fileToDelete.exists()) {
                            FileDeleter deleter = new FileDeleter(deleted -> {
                            });
                            deleter.execute(path);
                        }
                        // After this, isNotFound returns true for the absorbed name.
                        markNotFound(AudioCacheService.this, fileName);
                        if (fileName != null && fileName.length() > 0 && caches != null) {
                            caches.remove(fileName);
                        }
                        // Setting the change time makes the merged map count as unsaved, so the
                        // next saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        return;
                    }
                }

                if (fileName.equals(currentFile)) {
                    // With merge set, if the registered map differs from the current one, the
                    // current one's entries are merged into it before it becomes current.
                    selectCache(fileName, true);
                    if (fileName.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFile = "";
                }
            }

            // A cancel only counts when it is for the file being loaded; the loading name is
            // cleared so the same file can be requested again.
            if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }

            // For a merge request, the missing file is only flagged as not found. Otherwise, if it
            // is the file being loaded, the load ends with the generic ERROR broadcast.
            if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            // Errors from merge loads are silent; a plain load of the file being loaded ends with
            // the generic ERROR broadcast.
            if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

        }
    }

    /**
     * Each outcome for the file named in savingFile clears it and starts any pending load; replies
     * for other names are ignored. Only SAVED sets lastSaveTime, so after CANCELLED or ERROR the
     * changes stay pending and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(savedIntent);
                    // savingFile is cleared before the pending load starts, so a save requested
                    // later for the same file is not ignored.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)){
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Order matters here: broadcaster is set first because every receiver registers through it; on
     * Android O and later the "audio_cache" channel is created before any startForeground uses
     * that id; the current map is made usable; then each receiver is registered once and its
     * matching file name reset.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            // Low importance with badge, lights and vibration turned off keeps download progress
            // quiet, and VISIBILITY_SECRET hides the notification on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // EMPTY is compared by identity, so only that exact shared instance is replaced.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        // The map built by the field initializer got deleteListener from its constructor; it gets
        // statusListener here.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            broadcaster.registerReceiver(saverReceiver, filter);
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcaster.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent's action, which must be present since equals is called on it. START
     * and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFile when no name is given, and SAVE_CACHE with ONLY_IF_CHANGED skips the save when
     * nothing is pending. START_NOT_STICKY means the system does not restart the service after
     * killing it unless it is started again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
        } else if (action.equals("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

            // When both names are missing, fileName stays null or empty and saveCache ignores it.
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }

            if (!intent.getBooleanExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

            // The same fallback as for saving; with no name at all, loadCache returns without
            // doing anything.
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }

            loadCache(fileName);
        } else if (action.equals("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first, so no worker reply reaches a service being torn down.
     * Pending changes are then saved under currentFile while cache is still set, because saveCache
     * hands over the current map and startSaver does nothing for a null one. After that the
     * listeners are detached and the field is cleared.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            // The map may stay in the static registry after this service is gone, so detaching
            // both listeners keeps it from calling back into this instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }
}
