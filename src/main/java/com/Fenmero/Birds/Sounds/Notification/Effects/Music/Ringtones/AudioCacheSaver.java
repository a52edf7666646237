package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCache) to the app-private
 * file of that name, and broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 0x5A7E;

    /**
     * Set by onDestroy; a save in progress then stops between entries and reports CANCELLED.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService into the foreground with a quiet
     * notification on the "audio_cache" channel, which AudioCacheService creates.
     */
    static void startForegroundNotice(Service service, int notificationId) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        service.startForeground(notificationId, notification);
    }

    /**
     * Every start comes from startForegroundService, so each one enters the foreground at once,
     * before the request waits in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotice(this, NOTIFICATION_ID);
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
        String fileName = intent.getStringExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        String action = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache != null) {
                cache.writeTo(getFileStreamPath(fileName), cancelled);
                action = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED";
            }
        } catch (CancellationException e) {
            action = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED";
        } catch (IOException | JSONException | RuntimeException e) {
            action = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";
        } finally {
            stopForeground(true);
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
