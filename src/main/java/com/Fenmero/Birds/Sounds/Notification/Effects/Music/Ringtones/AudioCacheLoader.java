/*
 * Works one request at a time on the IntentService's worker thread, turning a cache file name into
 * a loaded AudioCacheMap that AudioCacheService can hand out. The cancelled flag links onDestroy
 * to the read in progress, so readFrom stops between entries by throwing CancellationException. A
 * non-null request ends in a broadcast whether the read succeeds or throws a caught exception.
 */
package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads the app-private cache file named by FILENAME, registers the map under that name
 * (AudioCacheService.registerCache) and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy; a load in progress then stops between entries and reports CANCELLED.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled.set(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // No broadcast is sent for a null intent, since there is no file name or flag to report.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        // ERROR is the default, so a null or empty FILENAME skips the read and is reported as
        // ERROR.
        String action = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";
        try {
            if (fileName != null && fileName.length() > 0) {
                File file = getFileStreamPath(fileName);
                if (file.exists()) {
                    // registerCache runs only after a complete read, so a cancelled or failing
                    // read registers nothing.
                    AudioCacheMap cache = AudioCacheMap.readFrom(file, cancelled);
                    AudioCacheService.registerCache(fileName, cache);
                    action = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";
                } else {
                    action = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
                }
            }
        } catch (FileNotFoundException e) {
            // Covers a file that vanishes between exists() and opening it. This catch must come
            // before the IOException one, because FileNotFoundException is a subclass of it.
            action = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (CancellationException e) {
            action = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED";
        } catch (IOException | JSONException | RuntimeException e) {
            action = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        // The flag is copied from the request, false when absent.
        result.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
