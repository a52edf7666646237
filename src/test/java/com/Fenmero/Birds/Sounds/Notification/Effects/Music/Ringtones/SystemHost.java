package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric, as Android would: it creates the
 * services, hands them the intents started with startService, startForegroundService or a
 * PendingIntent, registers their binders for the screen's binds, and tells the media player each
 * track's length. Used by the start example and the tests.
 */
final class SystemHost {
    static final String PKG = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones";
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, Service> services = new HashMap<>();
    private int startId;
    final AudioService audio;
    final AudioCacheService cache;
    final MediaProvider media = new MediaProvider();

    SystemHost() {
        freshProcess();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal("media", media);
        audio = service(AudioService.class);
        cache = service(AudioCacheService.class);
        bindable(AudioService.class, PKG + ".audio.action.START", audio);
        bindable(AudioCacheService.class, PKG + ".AudioCache.action.START", cache);
    }

    /**
     * Each test runs as a newly started app: Robolectric keeps static fields between tests, so the
     * process-wide singletons are dropped here.
     */
    private static void freshProcess() {
        try {
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            Field caches = AudioCacheService.class.getDeclaredField("caches");
            caches.setAccessible(true);
            caches.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audio531049_PlaylistManager.setLoadedPlaylist(null);
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (S) service;
    }

    private void bindable(Class<? extends Service> type, String action, Service service) {
        Intent intent = new Intent(action, null, app, type);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    /**
     * Launches the screen as the launcher does and lets it settle.
     */
    ActivityController<Audio531049> launch(Intent intent) {
        ActivityController<Audio531049> controller = Robolectric.buildActivity(Audio531049.class, intent).setup();
        settle();
        return controller;
    }

    ActivityController<Audio531049> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).setClassName(app, PKG + ".Audio531049"));
    }

    /**
     * Rotates the screen to landscape as Android does: the screen is made again, the old screen's
     * managed dialogs are dismissed and the ones that were showing are shown again, prepared, on
     * the new screen. Robolectric does neither. Returns the new screen's controller.
     */
    ActivityController<Audio531049> rotate(ActivityController<Audio531049> controller) {
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(controller.get()), "dialogForId");
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller = controller.configurationChange(config).visible();
        for (Map.Entry<Integer, Dialog> dialog : dialogs.entrySet()) {
            boolean showing = dialog.getValue().isShowing();
            dialog.getValue().dismiss();
            if (showing) controller.get().showDialog(dialog.getKey());
        }
        settle();
        return controller;
    }

    /**
     * Hands every started intent to its service and runs the main looper.
     */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Pumps until the condition holds, for about ten seconds at most; background workers run on
     * their own threads meanwhile. The loop counts tries, since the clock stands still here.
     */
    void runUntil(BooleanSupplier condition) {
        for (int tries = 0; ; tries++) {
            pump();
            if (condition.getAsBoolean()) return;
            if (tries > 1000) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Pumps until nothing is started and no service worker or AsyncTask thread is busy for a
     * short while, so background work and what it posts back have finished.
     */
    void settle() {
        for (int quiet = 0; quiet < 10; ) {
            pump();
            quiet = shadowApp.peekNextStartedService() == null && !workersBusy() ? quiet + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        pump();
    }

    private static boolean workersBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            Thread.State state = thread.getState();
            if ((name.startsWith("IntentService[") || name.startsWith("AsyncTask #"))
                    && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the clock on, running what falls due, such as media player progress.
     */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /**
     * The row's context menu as a long press builds it.
     */
    static ContextMenuBuilder contextMenu(Audio531049 activity, int position) {
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.recycler);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        return menu;
    }

    /**
     * The entry of that group, chosen as the window hands a choice to the screen.
     */
    static boolean choose(Audio531049 activity, ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) return activity.onContextItemSelected(item);
        }
        throw new AssertionError("no entry in group " + group);
    }

    /**
     * The device's media store, as far as setting a sound needs it: rows kept in memory, inserted,
     * deleted by path, and typed by their mime_type.
     */
    static final class MediaProvider extends ContentProvider {
        final Map<Long, ContentValues> rows = new HashMap<>();
        private long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.put(++lastId, new ContentValues(values));
            return ContentUris.withAppendedId(uri, lastId);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            rows.values().removeIf(row -> (MediaStore.MediaColumns.DATA + "=?").equals(selection)
                    && args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
