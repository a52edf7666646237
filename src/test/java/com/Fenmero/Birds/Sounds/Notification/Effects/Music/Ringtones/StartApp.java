/*
 * Runs one scripted session of the player screen under native Robolectric graphics and prints each
 * state it reaches. A playlist file, if one is given, is copied into the app's files before
 * SystemHost launches the screen. Each action from the actions property is then dispatched against
 * the current controller's activity. Every action is followed by settle and show, so background
 * work and what it posts back are done before the screen is printed. Rotate replaces the
 * controller, and for that reason the activity is fetched again on each pass. Finally the window's
 * decor view is drawn into a PNG.
 */
package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start example: opens the player screen as Android would, with SystemHost playing the
 * system's part, then carries out the actions of -Dactions (comma separated: tap:ROW, play,
 * pause, prev, next, shuffle, repeat, seek:MS, wait:MS, longpress:ROW, menu:ROW:GROUP,
 * option:ID_NAME, grant (the system grants the permissions last asked for), restart, rotate, ok
 * (presses the showing dialog's OK button)), printing what the screen shows after each, with the
 * activities it started, and writing target/screen.png. -Dplaylist=FILE starts with that saved
 * playlist, as a later start would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * With no actions set, only the started screen is printed and drawn.
     */
    @Test
    public void start() throws Exception {
        SystemHost host = new SystemHost();
        // An empty value, the default, means the screen starts without a saved playlist.
        String playlist = System.getProperty("playlist", "");
        if (!playlist.isEmpty()) {
            // Files.copy replaces nothing: it throws FileAlreadyExistsException if that file
            // already exists.
            Files.copy(Paths.get(playlist), host.app.getFileStreamPath("Audio531049_playlist.json").toPath());
        }
        ActivityController<Audio531049> controller = host.launch();
        System.out.println("== started");
        show(controller.get(), host);
        String actions = System.getProperty("actions", "");
        // An empty property or a trailing comma gives blank entries, which are skipped.
        for (String action : actions.split(",")) {
            if (action.trim().isEmpty()) continue;
            // "menu:1:12" splits into ["menu", "1", "12"]; a missing argument throws
            // ArrayIndexOutOfBoundsException.
            String[] part = action.trim().split(":");
            System.out.println("== " + action.trim());
            Audio531049 activity = controller.get();
            switch (part[0]) {
                case "tap":
                    RecyclerView list = activity.findViewById(R.id.recycler);
                    // The row must already be laid out; otherwise the holder is null and this
                    // throws.
                    list.findViewHolderForAdapterPosition(Integer.parseInt(part[1])).itemView.performClick();
                    break;
                case "play": case "pause": case "prev": case "next":
                    // The transport buttons are looked up by resource name equal to the action,
                    // e.g. "next" finds the view with id next in the app package.
                    activity.findViewById(activity.getResources().getIdentifier(part[0], "id", SystemHost.PKG)).performClick();
                    break;
                case "shuffle":
                    activity.findViewById(R.id.indicator_shuffle).performClick();
                    break;
                case "repeat":
                    activity.findViewById(R.id.indicator_repeat).performClick();
                    break;
                case "seek":
                    // As a finger moves it: the progress is set with fromUser true.
                    ReflectionHelpers.callInstanceMethod(ProgressBar.class, activity.findViewById(R.id.seekbar), "setProgressInternal",
                            from(int.class, Integer.parseInt(part[1])), from(boolean.class, true), from(boolean.class, false));
                    break;
                case "wait":
                    // Moves the main looper's clock on, so playback progress and timed posts fall
                    // due.
                    host.advance(Long.parseLong(part[1]));
                    break;
                case "longpress":
                    // Only lists the entries with their group ids; nothing is chosen.
                    ContextMenuBuilder menu = SystemHost.contextMenu(activity, Integer.parseInt(part[1]));
                    for (int i = 0; i < menu.size(); i++) {
                        System.out.println("entry " + menu.getItem(i).getGroupId() + ": " + menu.getItem(i).getTitle());
                    }
                    break;
                case "menu":
                    // SystemHost.choose throws AssertionError if the row's menu has no entry in
                    // that group.
                    SystemHost.choose(activity, SystemHost.contextMenu(activity, Integer.parseInt(part[1])), Integer.parseInt(part[2]));
                    break;
                case "option":
                    // The options item is found by its id name, e.g. option:some_id clicks
                    // R.id.some_id.
                    org.robolectric.Shadows.shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(part[1], "id", SystemHost.PKG));
                    break;
                case "grant":
                    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                    host.shadowApp.grantPermissions(request.requestedPermissions);
                    // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so
                    // every permission is reported granted.
                    int[] granted = new int[request.requestedPermissions.length];
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                    break;
                case "restart":
                    controller.pause().stop();
                    // Settling while stopped lets work begun on pause and stop finish before the
                    // screen comes back.
                    host.settle();
                    controller.restart().resume();
                    break;
                case "rotate":
                    // The new controller is kept so that later actions, show and the screenshot
                    // use the recreated screen.
                    controller = host.rotate(controller);
                    break;
                case "ok":
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    break;
                default:
                    throw new IllegalArgumentException("unknown action " + action);
            }
            host.settle();
            show(controller.get(), host);
        }
        View decor = controller.get().getWindow().getDecorView();
        // Sized to the decor view as laid out, and drawn with real pixels because of the native
        // graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }

    private static String screenText(ProgressDialog dialog) {
        // A dialog with no message prints "null".
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void show(Audio531049 activity, SystemHost host) {
        StringBuilder text = new StringBuilder();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        text.append("title: ").append(toolbar.getTitle()).append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Covers only the rows currently laid out as children, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.row_title);
            boolean marked = row.findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
            // A visible row_state marks the row with " > ", and the selected row gets "
            // (current)".
            text.append(marked ? " > " : "   ").append(title.getText()).append(row.isSelected() ? " (current)" : "").append('\n');
        }
        text.append("now playing: ").append(((TextView) activity.findViewById(R.id.track_title)).getText())
                .append(" [").append(host.audio.getState()).append(host.audio.isStreaming() ? ", streaming" : "").append("]\n");
        text.append("playlist manager: ").append(Audio531049_PlaylistManager.readStatus(activity)).append('\n');
        text.append("time: ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText()).append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog can be one that was dismissed, so only a showing dialog is printed.
        if (dialog != null && dialog.isShowing()) {
            text.append("dialog:");
            for (int id : new int[]{R.id.title_text, R.id.shoutcast_text, R.id.description_text}) {
                TextView line = dialog.findViewById(id);
                if (line != null && line.getVisibility() == View.VISIBLE) {
                    // Line breaks and the spaces around them collapse into " / ", e.g. "Robin\n
                    // wav" prints as "Robin / wav".
                    text.append(" | ").append(line.getText().toString().replaceAll("\\s*\\n\\s*", " / "));
                }
            }
            if (dialog instanceof ProgressDialog) text.append(" ").append(screenText((ProgressDialog) dialog));
            text.append('\n');
        }
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
            if (sound != null) {
                // The sound URI's id is looked up in the in-memory media store to print the file
                // path stored in that row.
                text.append("default sound ").append(type).append(": ").append(sound).append(' ')
                        .append(host.media.rows.get(ContentUris.parseId(sound)).getAsString(MediaStore.MediaColumns.DATA)).append('\n');
            }
        }
        // Each started activity is taken off the queue, so a later show prints only those started
        // since.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            text.append("opens: ").append(started.getAction()).append(", type ").append(started.getType())
                    .append(", text ").append(started.getStringExtra(Intent.EXTRA_TEXT)).append('\n');
        }
        // Nothing here clears the latest toast, so it is printed again after each later action
        // until another toast replaces it.
        if (ShadowToast.getLatestToast() != null) {
            text.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(text);
    }
}
