/*
 * Checks Playlist's next and previous index rules on small built playlists, with no screen or
 * service involved. threeTracks builds a three-track list with a chosen repeat mode. Each test
 * then sets the current index, shuffle mode or shuffle order directly before asking for an index,
 * where -1 means there is no track.
 */
package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The navigation rules that the screen and AudioService share.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private static Playlist threeTracks(Playlist.RepeatMode repeat) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        // Descriptions and types are passed as null; only files and titles are given.
        builder.setTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"}, null, null);
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void nextStartsAtTheFirstTrackAndFindsNoneInAnEmptyList() {
        // With no current index set, next gives the first track, 0; in an empty list it gives -1.
        assertEquals(0, threeTracks(Playlist.RepeatMode.OFF).next(Playlist.Trigger.MANUAL));
        assertEquals(-1, new Playlist.Builder(RuntimeEnvironment.getApplication()).build().next(Playlist.Trigger.MANUAL));
    }

    @Test
    public void previousStaysOnTheFirstOrWrapsToTheLast() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(1);
        // Under OFF, previous from 1 gives 0 and then stays at 0 instead of wrapping.
        assertEquals(0, off.previous());
        assertEquals(0, off.previous());
        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(0);
        // Under ALL_TRACKS, previous from 0 wraps to the last index, 2.
        assertEquals(2, all.previous());
    }

    @Test
    public void shuffleFollowsItsOrderBothWaysAndRenewsAStaleOne() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        playlist.setCurrentIndex(2);
        // next follows the order 2, 0, 1 and moves the current index: from 2 it gives 0, then 1,
        // then -1 at the end of the order with repeat off.
        assertEquals(0, playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(1, playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(-1, playlist.next(Playlist.Trigger.MANUAL));
        // The -1 left the current index at 1, so previous steps back in the order to 0.
        assertEquals(0, playlist.previous());

        playlist.shuffleOrder = Arrays.asList(1, 0);
        // A two-entry order for three tracks is treated as stale, and next replaces it with a full
        // three-entry order.
        playlist.next(Playlist.Trigger.MANUAL);
        assertEquals(3, playlist.shuffleOrder.size());
    }
}
