/*
 * Drives AudioService directly as a started and bound service, with no screen. bindWithAPlaylist
 * creates it, records each state and error it broadcasts locally, and hands it three tracks: an
 * asset, a URL and a live stream. Tests then issue commands through send(), which clears the
 * recorded states and idles the main looper, so states holds only what that command caused. The
 * media player shadow gives every track DURATION milliseconds, so idling past that makes a track
 * end.
 */
package com.mivorio.dev546104.app954432;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * One second per track, so idling the looper past it ends a track.
     */
    private static final int DURATION = 1000;

    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * The receiver appends to these lists in the order broadcasts arrive; send() clears states but
     * never errors, so errors collects over a whole test.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    @Before
    public void bindWithAPlaylist() {
        // The device's media player knows every track: the host's part.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // One receiver takes both actions, and adding CATEGORY_DEFAULT lets intents carrying that
        // category still match the filter.
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
                    errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
                }
                else {
                    states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                }
            }
        }, filter);
        // The playlist is built from parallel arrays: index 0 is the asset "A Tone", 1 the URL "A
        // Song", and 2 the live "Live Radio"; the tests refer to the tracks by these indexes.
        playlist = new Playlist.PlaylistExpander("Audio515554", "Audio515554/playlist_3")
                .expand(new String[] {"tone.wav", "http://localhost:8000/a.mp3", "http://localhost:8000/"},
                        new String[] {"A Tone", "A Song", "Live Radio"}, new String[] {"", "", ""},
                        new String[] {"asset", "url", "live"})
                .build();
        // The playlist reaches the service through the binder's service reference, as a bound
        // client would reach it.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent());
        ((AudioService) binder.serviceReference.get()).setPlaylist(playlist);
    }

    private void send(String action, Integer index) {
        // The explicit component targets AudioService; the index extra is left off when index is
        // null, as it is for pause, stop, next and previous.
        Intent intent = new Intent(action, null, service, AudioService.class);
        if (index != null) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        states.clear();
        // Starts with flags 0 and start id 1; idling afterwards lets posted preparation and
        // broadcasts finish before the assertions run.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playingATrackPreparesItThenPlaysWithItsTitle() {
        send(service.getPlayAction(), 0);
        // The message lists any error broadcasts, so a failed prepare explains itself.
        assertEquals(errors.toString(), List.of("Preparing", "Playing"), states);
        assertEquals("A Tone", service.getNowPlayingText());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(DURATION, service.getDuration());
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, service.getPosition());
    }

    @Test
    public void pauseResumeAndStop() {
        // Index 1 is the URL track, so the service reports streaming.
        send(service.getPlayAction(), 1);
        assertTrue(service.isStreaming());
        send(service.getPauseAction(), null);
        assertEquals(List.of("Paused"), states);
        // Playing the paused track again only resumes it: "Playing" comes without "Preparing".
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Playing"), states);
        send(service.getStopAction(), null);
        assertEquals(List.of("Stopped"), states);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousAtTheListsEnds() {
        send(service.getPlayAction(), 2);
        // On the last track with repeat off, next moves nowhere and broadcasts no state.
        send(service.getNextAction(), null);
        assertEquals("repeat off stays on the last track", List.of(), states);
        send(service.getPlayAction(), 0);
        send(service.getPreviousAction(), null);
        assertEquals(0, playlist.getCurrentIndex());

        // With repeat all, previous wraps from 0 to 2 and next wraps back to 0; the states come
        // from that final wrap alone, because send() cleared them first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPreviousAction(), null);
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getNextAction(), null);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing"), states);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Idling past DURATION ends the track; repeat one restarts index 0, while a manual next
        // still moves to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
        assertEquals("a track that ends is played again", 0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getNextAction(), null);
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the end of the last track stops the service.
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
        assertTrue("the list ends", service.isStopped());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceInItsOwnOrder() {
        // The mode is set on the playlist itself and shuffle() is called by hand, not through the
        // service.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        send(service.getPlayAction(), 1);
        Set<Integer> visited = new HashSet<>();
        visited.add(playlist.getCurrentIndex());
        // advance and previous return false at the ends of the shuffled order; every step must add
        // a new index, and the two walks from track 1 together must reach all three tracks.
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(visited.add(playlist.getCurrentIndex()));
        }
        playlist.setCurrentIndex(1);
        while (playlist.previous()) {
            assertTrue(visited.add(playlist.getCurrentIndex()));
        }
        assertEquals(Set.of(0, 1, 2), visited);
    }

    @Test
    public void shuffleWithRepeatOffPlaysEveryTrackOnceFromAnyStart() {
        String[] uris = {"http://localhost:8000/1.mp3", "http://localhost:8000/2.mp3", "http://localhost:8000/3.mp3", "http://localhost:8000/4.mp3"};
        // Four URL tracks give enough orders for a shuffle fault to show.
        Playlist four = new Playlist.PlaylistExpander("Audio515554", "Audio515554/playlist_3")
                .expand(uris, new String[] {"1", "2", "3", "4"}, new String[] {"", "", "", ""}, new String[] {"url", "url", "url", "url"})
                .build();
        four.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setPlaylist(four);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // One round more than there are tracks: the extra round plays the track on which the
        // previous round's order ended.
        for (int round = 0; round <= four.size(); round++) {
            // each track in turn, then the track where the last round stopped
            int start = (round < four.size()) ? round : four.getCurrentIndex();
            send(service.getPlayAction(), start);
            Set<Integer> played = new HashSet<>(Set.of(start));
            // next is sent until the index stops changing, which marks the end of the order under
            // repeat off; every index before that must be new, and all four must be reached.
            for (int last = start; ; last = four.getCurrentIndex()) {
                send(service.getNextAction(), null);
                if (four.getCurrentIndex() == last) {
                    break;
                }
                assertTrue(played.add(four.getCurrentIndex()));
            }
            assertEquals("from track " + start, Set.of(0, 1, 2, 3), played);
        }
    }

    @Test
    public void aLoadedPlaylistAutoPlaysFromTheStartIndex() {
        // Without autoplay, a loaded playlist leaves the service stopped.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());

        service.setAutoPlay(true);
        // With autoplay on, startIndex chooses the track, so 1 plays "A Song".
        service.startIndex = 1;
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("A Song", service.getNowPlayingText());
    }

    @Test
    public void aTrackThatCannotBePlayedReportsAnError() {
        // The shadow throws when this URL is set as a data source, so preparing track 1 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/a.mp3"), new IOException("not found"));
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Stopped"), states);
        assertEquals(1, errors.size());
        // The error message starts with the track title, the service ends Stopped, and no
        // foreground notification is left.
        assertTrue(errors.get(0), errors.get(0).startsWith("A Song"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
