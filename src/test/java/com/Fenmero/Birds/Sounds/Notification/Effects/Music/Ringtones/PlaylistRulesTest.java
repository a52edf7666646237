package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The navigation rules that the screen and AudioService share, and the time labels.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private static Playlist threeTracks(Playlist.RepeatMode repeat) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.setTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"}, null, null);
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void nextStopsOrWrapsAtTheEnd() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        assertEquals("without a current track the first comes next", 0, off.next(Playlist.Trigger.MANUAL));
        off.setCurrentIndex(2);
        assertEquals(-1, off.next(Playlist.Trigger.AUTOMATIC));
        assertEquals("the last track stays current", 2, off.getCurrentIndex());

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertEquals(0, all.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(-1, new Playlist.Builder(RuntimeEnvironment.getApplication()).build().next(Playlist.Trigger.MANUAL));
    }

    @Test
    public void oneTrackRepeatsOnlyWhenTheTrackEndsByItself() {
        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertEquals(1, one.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(2, one.next(Playlist.Trigger.MANUAL));
    }

    @Test
    public void previousStaysOnTheFirstOrWrapsToTheLast() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(1);
        assertEquals(0, off.previous());
        assertEquals(0, off.previous());
        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(0);
        assertEquals(2, all.previous());
    }

    @Test
    public void shuffleFollowsItsOrderBothWaysAndRenewsAStaleOne() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(1, playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(-1, playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(0, playlist.previous());

        playlist.shuffleOrder = Arrays.asList(1, 0);
        playlist.next(Playlist.Trigger.MANUAL);
        assertEquals(3, playlist.shuffleOrder.size());
    }

    @Test
    public void timesShowMinutesAndSecondsWithHoursWhenNeeded() {
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("10:05", TimeFormat.format(605000));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
