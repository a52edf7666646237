/*
 * Sets a track as the ringtone, notification or alarm sound from its context menu, and acts as the
 * user on each system screen in between. Those screens are the rationale dialog, the
 * write-settings screen and the storage permission request. Permission state is arranged through
 * the shadow application, the package manager and AppOpsManager before the screen asks. Each test
 * launches through TrackInfoTest.launch, chooses a menu group with SystemHost.choose and answers
 * with the helpers. assertSet then waits for the success toast and checks the copied file, the
 * default sound URI and the media store row. Refusals and unusable tracks are checked by the
 * absence of any SetRingtoneService start and of any default URI.
 */
package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * A track set as ringtone, notification or alarm sound from a long press (context menu groups 1,
 * 2, 3), the test answering the system's permission screens as the user would.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * JUnit makes a new instance per test, so each test starts from a new SystemHost.
     */
    private final SystemHost host = new SystemHost();
    @Test
    public void ringtoneWithStorageAlreadyGranted() throws IOException {
        // With storage already granted, choosing group 1 on row 0 needs no dialog or request
        // before Robin is set.
        host.shadowApp.grantPermissions(STORAGE);
        Audio531049 activity = TrackInfoTest.launch(host, 4).get();

        SystemHost.choose(activity, SystemHost.contextMenu(activity, 0), 1);

        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "robin.wav", "Robin", "is_ringtone", "ringtone");
    }

    @Test
    public void notificationSoundAfterRationaleAndStorageRequest() throws IOException {
        // The rationale flag makes the screen show its dialog first; only after the positive
        // answer does it request storage.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Audio531049 activity = TrackInfoTest.launch(host, 4).get();

        SystemHost.choose(activity, SystemHost.contextMenu(activity, 1), 2);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        answerStorageRequest(activity, PackageManager.PERMISSION_GRANTED);

        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "blackbird.wav", "Blackbird", "is_notification", "notification sound");
    }

    @Test
    public void alarmSoundAfterWriteSettingsScreenAndStorageRequest() throws IOException {
        // Write settings are refused, so after its dialog the screen opens the system's
        // write-settings screen and waits for the result.
        setCanWrite(false);
        Audio531049 activity = TrackInfoTest.launch(host, 4).get();

        SystemHost.choose(activity, SystemHost.contextMenu(activity, 2), 3);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = writeSettingsScreen(activity);
        // The settings screen is opened for this package only.
        assertEquals("package:" + SystemHost.PKG, settings.intent.getDataString());
        // Write access is allowed before the result comes back, so the screen's check on return
        // sees it and goes on to the storage request.
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answerStorageRequest(activity, PackageManager.PERMISSION_GRANTED);

        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "nightingale.wav", "Nightingale", "is_alarm", "alarm sound");
    }

    @Test
    public void declinedPermissionSetsNothing() {
        Audio531049 activity = TrackInfoTest.launch(host, 4).get();

        SystemHost.choose(activity, SystemHost.contextMenu(activity, 0), 2);
        answerStorageRequest(activity, PackageManager.PERMISSION_DENIED);
        // The denied request is kept so the test can later prove that no further request was made.
        ShadowActivity.PermissionsRequest storageRequest = shadowOf(activity).getLastRequestedPermission();

        setCanWrite(false);
        SystemHost.choose(activity, SystemHost.contextMenu(activity, 0), 3);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        // The negative answer means no write-settings screen is started.
        assertNull(writeSettingsScreen(activity));

        SystemHost.choose(activity, SystemHost.contextMenu(activity, 0), 1);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Back from the system's screen without having allowed it.
        shadowOf(activity).receiveResult(writeSettingsScreen(activity).intent, Activity.RESULT_CANCELED, null);

        // The same request object means neither later refusal led to a new storage request.
        assertSame(storageRequest, shadowOf(activity).getLastRequestedPermission());
        assertFalse(ringtoneServiceStarted());
        // Settling runs any queued work before the defaults are read, so a late write would still
        // be seen.
        host.settle();
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
    }

    @Test
    public void unmountedStorageOrLiveStreamOnlyToasts() throws IOException {
        // A two-track list is saved whose second track is a live stream.
        TrackInfoTest.savePlaylist(host.app, new String[]{"robin.wav", "http://127.0.0.1:9/stream"},
                new String[]{"Robin", "Radio"}, new String[]{"", ""}, new String[]{"ASSET", "LIVE_STREAM"});
        host.shadowApp.grantPermissions(STORAGE);
        Audio531049 activity = TrackInfoTest.launch(host, 2).get();

        // With external storage removed, the screen only shows a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        SystemHost.choose(activity, SystemHost.contextMenu(activity, 0), 2);
        assertEquals("Unable to set notification sound: no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted again, so the live-stream toast comes from the track's type, not from
        // storage.
        SystemHost.choose(activity, SystemHost.contextMenu(activity, 1), 3);
        assertEquals("Unable to set a live stream as alarm sound", ShadowToast.getTextOfLatestToast());

        assertFalse(ringtoneServiceStarted());
    }

    /**
     * Waits for the service's toast, then checks the default for the type is the media store row
     * of the track copied into the type's public folder, flagged as that kind of sound.
     */
    private void assertSet(int type, String folder, String fileName, String title, String flag, String typeName) throws IOException {
        // Polls until the toast reads, for example, "Robin set as ringtone", since the service
        // works apart from the screen.
        host.runUntil(() -> (title + " set as " + typeName).equals(ShadowToast.getTextOfLatestToast()));
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), fileName);
        try (InputStream track = host.app.getAssets().open("audio/" + fileName)) {
            // The copy in the type's public folder must match the bundled asset under audio/ byte
            // for byte.
            assertArrayEquals(track.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertEquals("media", uri.getAuthority());
        // Android 15's RingtoneManager sets nothing for a uri whose type is not audio/*; Robolectric's
        // stand-in does not ask, so the test does.
        assertTrue(host.app.getContentResolver().getType(uri).startsWith("audio/"));
        // The row is looked up in host.media by the id at the end of the URI, and its path, title
        // and type flag are checked.
        ContentValues row = host.media.rows.get(ContentUris.parseId(uri));
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(flag));
    }

    private void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs the work the button's click handler posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the screen's storage permission request as the system's dialog does.
     */
    private void answerStorageRequest(Audio531049 activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request's first permission must be storage.
        assertEquals(STORAGE, request.requestedPermissions[0]);
        // Granting through the shadow application before the callback makes later permission
        // checks agree with the answer.
        if (result == PackageManager.PERMISSION_GRANTED) host.shadowApp.grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    /**
     * The system's write-settings screen the screen started for a result, or null.
     */
    private static ShadowActivity.IntentForResult writeSettingsScreen(Audio531049 activity) {
        ShadowActivity.IntentForResult started;
        // Drains every started-for-result intent until it finds a write-settings one; the others
        // are consumed and lost, and null comes back when there are none.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.intent.getAction())) return started;
        }
        return null;
    }

    private void setCanWrite(boolean allowed) {
        // Write access is set through the app op, and canWrite is asserted so that a mode that did
        // not take effect fails here.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(host.app));
    }

    private boolean ringtoneServiceStarted() {
        // Matches started services by component class name, whatever the intent's action.
        return host.shadowApp.getAllStartedServices().stream()
                .anyMatch(intent -> SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()));
    }
}
