/*
 * Drives the Audio531049 screen through a SystemHost by clicking views and menu items, then checks
 * both the widgets and host.audio, the AudioService that plays the tracks. openScreen gives each
 * test a freshly launched screen whose first track is already playing. The helpers read text and
 * visibility by view id. click pairs performClick with host.settle so that work the click starts
 * has finished before anything is asserted. Time moves only through host.advance, so progress,
 * blinking, end-of-track and retry behaviour are all checked against the media player's clock.
 */
package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/**
 * The player screen with the real AudioService, joined as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Gives access to the app's AudioService as audio, moves time with advance and runs queued
     * work with settle.
     */
    private SystemHost host;
    private Audio531049 screen;

    @Before
    public void openScreen() {
        host = new SystemHost();
        // host.launch brings the screen up; the tests keep only the activity, not the controller.
        ActivityController<Audio531049> controller = host.launch();
        screen = controller.get();
    }

    private String text(int id) {
        // The cast means an id that is not a TextView fails with ClassCastException, not with an
        // assertion message.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as hidden; the blink check passes
        // whichever of the two the screen uses.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Settling lets the service and the screen finish reacting to the click, so the caller's
        // assertions see the new state.
        host.settle();
    }

    /**
     * The media player's clock moves a few milliseconds while the host waits for workers.
     */
    private static void assertNear(int expected, int actual) {
        // Accepts expected up to expected + 199 and never less than expected; for example,
        // expected 2000 accepts 2000 to 2199 but rejects 1999, so the actual position may run
        // ahead but never lag behind.
        assertTrue(expected + " ~ " + actual, actual >= expected && actual < expected + 200);
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, and
        // .itemView then throws NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void screenOpensWithARowPerTrackAndPlaysTheFirst() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // There is one adapter row per track, four in all, and row 3 holds Wren.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Wren", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Bird Sounds", screen.getSupportActionBar().getTitle().toString());
        assertEquals(AudioService.State.Playing, host.audio.getState());
        assertEquals("Robin", text(R.id.track_title));
    }

    @Test
    public void tapPlaysTheRowAndTheControlsFollow() {
        // A tap needs host.settle before the service's state reflects the new track.
        row(2).performClick();
        host.settle();
        assertEquals(AudioService.State.Playing, host.audio.getState());
        assertEquals("Nightingale", text(R.id.track_title));
        // The total time is shown as m:ss, so 0:03 means three whole seconds.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(row(2).isSelected());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_state).getVisibility());
        // After 2000 ms the label reads 0:02 and the seek bar is near 2000, so the seek bar's
        // progress is counted in milliseconds.
        host.advance(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertNear(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void pauseBlinksAndPlayResumesWhereItWas() {
        // Moving 1000 ms before pausing makes pausedAt non-zero, so a resume can be told apart
        // from a restart at zero.
        host.advance(1000);
        click(R.id.pause);
        int pausedAt = host.audio.getPosition();
        assertEquals(AudioService.State.Paused, host.audio.getState());
        assertTrue(shown(R.id.play));
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        host.advance(500);
        assertFalse(shown(R.id.time_current));
        host.advance(500);
        assertTrue(shown(R.id.time_current));
        click(R.id.play);
        assertEquals(AudioService.State.Playing, host.audio.getState());
        assertNear(pausedAt, host.audio.getPosition());
        // Resuming keeps the same track (index 0) as well as the position.
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void stopResetsTheControls() {
        host.advance(1000);
        // The stop item goes through the activity's options menu handler, and settling lets the
        // service report Stopped.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.State.Stopped, host.audio.getState());
        // Stopping resets the seek bar to 0, the label to 0:00 and the title to the no_track
        // string.
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void previousAndNextMoveThroughTheServiceOrTheList() {
        // Next from Robin (index 0) gives Blackbird, and prev returns to Robin without stopping
        // playback.
        click(R.id.next);
        assertEquals("Blackbird", host.audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Robin", host.audio.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, host.audio.getState());

        // With another playlist in the service only the screen's list moves.
        Playlist.Builder other = new Playlist.Builder(screen).setTracks(new String[]{"wren.wav"}, new String[]{"Other"}, null, null);
        // Setting id before build gives the service a playlist whose id differs from the screen's,
        // so next only moves the screen's selection while the service keeps playing Robin.
        other.id = "other";
        host.audio.setPlaylist(other.build());
        click(R.id.next);
        assertTrue(row(1).isSelected());
        assertEquals("Robin", host.audio.getNowPlayingText());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true; a progress of 2000 is taken as 2000
        // ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertNear(2000, host.audio.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void theEndOfATrackFollowsRepeatAndShuffle() {
        // The same Playlist object is read after every step, so the screen's clicks and the
        // service must change this one object.
        Playlist playlist = host.audio.getPlaylist();
        row(3).performClick();
        host.settle();
        // From the last row with repeat off, running 3000 ms past the start ends the track and the
        // service stops.
        host.advance(3000);
        assertEquals("off stops after the last track", AudioService.State.Stopped, host.audio.getState());

        // Each repeat click moves one step through OFF, then ONE_TRACK, then ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        row(1).performClick();
        host.settle();
        host.advance(3000);
        assertEquals("one track replays it", 1, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, host.audio.getState());
        // Under ONE_TRACK only the track's end replays the track; a manual next still moves from 1
        // to 2.
        click(R.id.next);
        assertEquals("next still moves on", 2, playlist.getCurrentIndex());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        row(3).performClick();
        host.settle();
        host.advance(3000);
        // Under ALL_TRACKS the end of the last track (index 3) wraps to index 0.
        assertEquals("all tracks wraps", 0, playlist.getCurrentIndex());

        click(R.id.indicator_shuffle);
        // The order is set after the click so it replaces the random order; from index 0, the next
        // entry in 0, 3, 1, 2 is 3.
        playlist.shuffleOrder = Arrays.asList(0, 3, 1, 2);
        host.advance(3000);
        assertEquals("shuffle follows the order", 3, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatAreSavedShownAndFollowed() {
        click(R.id.indicator_shuffle);
        // Turning shuffle on shows a toast and builds a shuffle order with one entry per track,
        // four here.
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals(4, host.audio.getPlaylist().shuffleOrder.size());
        click(R.id.indicator_repeat);
        // The second repeat click shows the repeat-one icon, checked through the resource id the
        // drawable was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        // Both modes are stored as their enum names under PLAYLIST_MODE and REPEAT_MODE in the
        // preferences file that prefs opens.
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));

        // These menu items set a mode directly instead of cycling it: shuffle_mode_off gives
        // SEQUENTIAL and repeat_mode_single gives ONE_TRACK.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        // onPrepareOptionsMenu is called explicitly so that the items' checked state is refreshed
        // from the current modes.
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    private android.content.SharedPreferences prefs() {
        // The preferences file name is SystemHost.PKG followed by ".AudioActivity", opened as
        // MODE_PRIVATE.
        return screen.getSharedPreferences(SystemHost.PKG + ".AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void shareTellsWhatIsPlayingOrChosen() {
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        // Share sends a plain-text ACTION_SEND whose text names the playing track.
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Robin", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Entry 4 of row 2's context menu shares that row's title, Nightingale, not the track that
        // is playing.
        SystemHost.choose(screen, SystemHost.contextMenu(screen, 2), 4);
        assertEquals("Listening to Nightingale", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        // With the service stopped and index -1 there is no current track, so the shared text
        // falls back to the screen's title, Bird Sounds.
        host.audio.getPlaylist().setCurrentIndex(-1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Bird Sounds", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theNotificationOpensTheScreenWithoutPlayingAgain() throws Exception {
        Notification notification = shadowOf(host.audio).getLastForegroundNotification();
        assertEquals("Robin", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent is read back from its PendingIntent; it targets
        // Audio531049 and carries fromNotification set to true.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio531049.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        // Opening the screen from that intent after a stop leaves the service Stopped, so the
        // notification does not restart playback.
        host.launch(open);
        assertEquals(AudioService.State.Stopped, host.audio.getState());
    }

    @Test
    public void aTrackThatCannotBeOpenedOrPlayedStopsWithAnError() {
        Playlist playlist = host.audio.getPlaylist();
        // An asset that cannot be opened makes the service stop at once and the title show
        // error_unable_to_play with the track's title.
        playlist.items.set(1, new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET));
        row(1).performClick();
        host.settle();
        assertEquals(AudioService.State.Stopped, host.audio.getState());
        assertEquals(screen.getString(R.string.error_unable_to_play, "Missing"), text(R.id.track_title));

        // The failing media reports an unknown error 500 ms in; the provider returns it only for
        // the broken URL and returns a normal track for every other source.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(SystemHost.TRACK_MILLIS, 0);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource("http://127.0.0.1/broken.mp3")) ? failing
                : new ShadowMediaPlayer.MediaInfo(SystemHost.TRACK_MILLIS, 0));
        playlist.items.set(2, new AudioItem("http://127.0.0.1/broken.mp3", "Broken", "", AudioItem.Type.REMOTE_FILE));
        row(2).performClick();
        host.settle();
        // At 600 ms the error has fired once; the service has retried and is still Playing.
        host.advance(600);
        assertEquals("tried again", 1, host.audio.retryCount);
        assertEquals(AudioService.State.Playing, host.audio.getState());
        // Two more 600 ms steps let the retries fail as well, after which the service stops and
        // shows the error title.
        host.advance(600);
        host.advance(600);
        assertEquals(AudioService.State.Stopped, host.audio.getState());
        assertEquals(screen.getString(R.string.error_unable_to_play, "Broken"), text(R.id.track_title));
        row(0).performClick();
        // The count is checked right after the click, with no settle, so the screen itself resets
        // retries before the play request is handled.
        assertEquals("the screen resets the retries before playing", 0, host.audio.retryCount);
    }
}
