package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records a finished download in a cache file other than the current one. SET_DOWNLOADED marks
 * KEY as downloaded (status DOWNLOADED, pinned, file name = last segment of PATH) in the cache
 * named by AUDIO_CACHE_FILENAME, using the map registered under that name or else the file's
 * contents, and saves that file. It broadcasts SAVED, ERROR or CANCELLED with all the request's
 * extras (KEY and PATH among them).
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0xD47E;

    /**
     * Set by onDestroy; an update in progress then stops between entries and reports CANCELLED.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Every start comes from startForegroundService, so each one enters the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForegroundNotice(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled.set(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR";
        String key = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
        String path = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
        String cacheFileName = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
        try {
            if ("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                    && key != null && key.length() > 0 && path != null && path.length() > 0
                    && cacheFileName != null && cacheFileName.length() > 0) {
                File file = getFileStreamPath(cacheFileName);
                AudioCacheMap cache = AudioCacheService.getCache(cacheFileName);
                if (cache == null) {
                    cache = file.exists() ? AudioCacheMap.readFrom(file, cancelled)
                            : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
                cache.setFileName(key, lastSegment(path));
                cache.setPinned(key, true);
                cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                cache.writeTo(file, cancelled);
                action = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (CancellationException e) {
            action = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED";
        } catch (IOException | JSONException | RuntimeException e) {
            action = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR";
        } finally {
            stopForeground(true);
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            result.putExtras(intent.getExtras());
        }
        result.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", key);
        result.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The part after the last '/', or after the last '\' when there is no '/'; the whole path
     * when it has neither.
     */
    private static String lastSegment(String path) {
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        return path.substring(index + 1);
    }
}
