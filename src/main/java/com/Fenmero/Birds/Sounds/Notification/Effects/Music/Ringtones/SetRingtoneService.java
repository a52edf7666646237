/*
 * Each intent runs on the IntentService worker thread along one path: choose the public folder
 * from the type, derive a file name from the item's uri, copy the bundled asset or download the
 * remote file into it, replace the media store row for that path, then make the new row the system
 * default for the type. Success and every handled failure both end in a local broadcast and a
 * toast. The toast goes through a main-thread Handler, which onCreate must create before any
 * intent is handled. Apart from that Handler, no state carries over from one intent to the next.
 */
package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public folder for its sound type, registers it with the media store and
 * makes it the default ringtone, notification or alarm sound. The result is broadcast locally as
 * RINGTONE_SET or ERROR and shown in a short toast.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM";
    /**
     * Used only for assets, as a prefix to the asset path; copyTrack ignores it for remote items.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER";
    /**
     * One of RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";
    /**
     * Applies to both the connect and the read timeout of download, so each may wait up to 15
     * seconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private Handler mainHandler;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent arrives, because showToast posts to it from the worker
        // thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends handling with no broadcast and no toast.
        if (intent == null) {
            return;
        }
        // A missing type reads as 0, which both switch helpers route to their default branch, so
        // it gets the alarm folder and the alarm name.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);

        // Declared outside the try so the catch block can remove a partly written copy.
        File file = null;
        try {
            File directory = Environment.getExternalStoragePublicDirectory(getPublicDirectoryType(type));
            // The isDirectory check comes first because mkdirs returns false for a folder that
            // already exists, which would otherwise count as a failure.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Could not create " + directory);
            }
            // The same item always maps to the same name, so setting it again overwrites the
            // earlier copy, and registerSound replaces its row.
            file = new File(directory, getFileName(item));
            copyTrack(item, folder, file);
            Uri newUri = registerSound(file, item.title, type);
            if (newUri == null) {
                fail(getString(R.string.error_setting_sound, getSoundTypeName(type),
                        getString(R.string.error_media_store_insert)));
                return;
            }
            // Writing the system default can throw SecurityException when the app may not change
            // system settings; the catch below handles it like a failed copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);

            Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
            // An intent's categories must all appear in a receiver's filter, so receivers have to
            // list CATEGORY_DEFAULT to get this broadcast.
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            // With no title the toast names the file, for example "robin.mp3".
            showToast(getString(R.string.sound_set, item.title != null ? item.title : file.getName(),
                    getSoundTypeName(type)));
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Could not set " + item.uri + " as sound type " + type, e);
            // Only an IOException deletes the file. A SecurityException raised after the copy
            // finished leaves the copy on disk.
            if (e instanceof IOException && file != null) {
                // A copy that broke off leaves a partial file behind.
                file.delete();
            }
            // A message-less exception is reported by its class name, for example
            // "SecurityException".
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            fail(getString(R.string.error_setting_sound, getSoundTypeName(type), reason));
        }
    }

    /**
     * The public folder for RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static String getPublicDirectoryType(int type) {
        // TYPE_ALARM and any unlisted value share the default branch.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            default:
                return Environment.DIRECTORY_ALARMS;
        }
    }

    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * The last segment of the item's uri: "birds/robin.mp3" gives "robin.mp3", and
     * "http://host/a/robin.mp3?x=1" gives "robin.mp3". A uri without one gives "sound".
     */
    static String getFileName(AudioItem item) {
        String uri = AudioItem.normalizeUri(item.uri);
        String name = item.isAsset() ? uri.substring(uri.lastIndexOf('/') + 1) : Uri.parse(uri).getLastPathSegment();
        if (name != null) {
            // Uri.getLastPathSegment returns the decoded segment, so "a%2Fb.mp3" comes back as
            // "a/b.mp3"; replacing the slash gives "a_b.mp3" and keeps the file inside the chosen
            // folder.
            name = name.replace('/', '_').trim();
        }
        // "." or ".." as a name would point at the folder itself or its parent, so they fall back
        // to "sound" as well.
        return name == null || name.length() == 0 || ".".equals(name) || "..".equals(name) ? "sound" : name;
    }

    /**
     * Copies a bundled asset from folder + "/" + uri (uri alone for an empty folder), and
     * downloads anything else.
     */
    private void copyTrack(AudioItem item, String folder, File target) throws IOException {
        if (item.isAsset()) {
            // For example, folder "birds" and uri "robin.mp3" open the asset "birds/robin.mp3".
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            copy(getAssets().open(path), target);
        } else {
            download(item.uri.trim(), target);
        }
    }

    private static void download(String address, File target) throws IOException {
        // openConnection does not connect yet; the request goes out at getResponseCode.
        HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
        http.setConnectTimeout(TIMEOUT_MILLIS);
        http.setReadTimeout(TIMEOUT_MILLIS);
        try {
            int code = http.getResponseCode();
            // Only 200 is accepted, so 404 fails with "HTTP 404 for <address>", which then becomes
            // the reason shown in the toast.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + address);
            }
            copy(http.getInputStream(), target);
        } finally {
            http.disconnect();
        }
    }

    /**
     * Writes all of in to target, replacing it, and closes in.
     */
    private static void copy(InputStream in, File target) throws IOException {
        try {
            // FileOutputStream truncates an existing file. If opening it throws, the outer finally
            // still closes in.
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Replaces any media store row for the file's path with a new one flagged for the type, and
     * returns the new row's uri, or null when the media store refuses it.
     */
    private Uri registerSound(File file, String title, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : file.getName());
        String mimeType = getMimeType(file.getName());
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // For the three known types exactly one of these flags is true; for type 0 all three are
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The content uri is the external or the internal audio table, chosen by whether the path
        // lies on external storage.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // The row for this path is deleted before the insert, so setting the same file repeatedly
        // leaves a single row that carries the current flags.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(contentUri, values);
    }

    /**
     * The audio type for the file's extension, for example "audio/mpeg" for "robin.MP3", or null
     * when the extension is unknown.
     */
    static String getMimeType(String fileName) {
        // A name without a dot has no type. A trailing dot yields an empty extension, which goes
        // to MimeTypeMap.
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        // Lower-casing with Locale.US makes "MP3" match "mp3" whatever the device locale.
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
        switch (extension) {
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/x-wav";
            case "ogg":
                return "audio/ogg";
            case "m4a":
                return "audio/mp4";
            default:
                // MimeTypeMap can also return null, and registerSound then leaves MIME_TYPE unset.
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
    }

    private void fail(String message) {
        // The error broadcast has no extras; the failure message appears only in the toast.
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        showToast(message);
    }

    /**
     * onHandleIntent runs on a worker thread, so the toast is posted to the main thread.
     */
    private void showToast(final String text) {
        // The application context is used because the service may already be finished when the
        // post runs.
        mainHandler.post(() -> Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show());
    }
}
