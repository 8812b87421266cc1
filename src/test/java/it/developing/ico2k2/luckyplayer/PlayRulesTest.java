/*
 * Robolectric tests that reach PlayService only through Messages passed to
 * LuckyPlayer.sendMessage, each followed by idle(0) so the main looper handles it. Setup binds the
 * service, lets the binding complete and sends message 118 before any test runs. Songs are named
 * by title and turned into paths through Host.songs(). Results are read from the service's fields
 * and from listeners registered on the app.
 */
package it.developing.ico2k2.luckyplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import it.developing.ico2k2.luckyplayer.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules under jobs 4-9, through the messages between LuckyPlayer and a bound PlayService. */
@RunWith(RobolectricTestRunner.class)
public class PlayRulesTest {
    private LuckyPlayer app;
    private PlayService service;

    @Before
    public void bindService() throws Exception {
        app = (LuckyPlayer) RuntimeEnvironment.getApplication();
        service = Host.install(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.bindPlayService();
        // Lets the binding complete before message 118 is sent.
        idle(0);
        send(118, new Bundle());
    }

    @Test
    public void nextAndPreviousWrapOnlyWithRepeat() throws Exception {
        send(100, new Bundle());
        Bundle group = new Bundle();
        // Queue of three songs in this order, starting at Thunder; the same bundle is reused later
        // with another start song.
        group.putStringArrayList("key: playlist", paths("Thunder", "Rain", "Evening"));
        group.putString("key: songs", path("Thunder"));
        send(121, group);
        // Traced with repeat on: 116 moves Thunder to Rain, then Evening, then wraps to Thunder;
        // 115 from Thunder wraps back to Evening.
        send(116, new Bundle());
        assertPlaying("Rain", true);
        send(116, new Bundle());
        send(116, new Bundle());
        assertPlaying("Thunder", true);
        send(115, new Bundle());
        assertPlaying("Evening", true);

        // With repeat off, 116 at the last song stops there. After 111, the three 115 sends go
        // Evening, Rain, Thunder and then stay at Thunder.
        send(120, flag("key: repeat", false));
        send(116, new Bundle());
        assertPlaying("Evening", false);
        send(111, new Bundle());
        send(115, new Bundle());
        send(115, new Bundle());
        send(115, new Bundle());
        assertPlaying("Thunder", true);

        // Repeat single replays on completion; next still moves on
        send(120, flag("key: repeat single", true));
        // A seek to 194 s plus two seconds of play reaches the end, and Thunder restarts with its
        // position under two seconds.
        seek(194000);
        idle(2000);
        assertPlaying("Thunder", true);
        assertTrue(service.player.getPosition() < 2000);
        send(116, new Bundle());
        assertPlaying("Rain", true);

        // A file outside the library plays with an empty queue: next and previous stop there
        send(120, flag("key: repeat", true));
        Bundle file = new Bundle();
        file.putString("key: songs", path("Ding"));
        send(110, file);
        // With repeat on, 115 leaves Ding playing while 116 stops it.
        send(115, new Bundle());
        assertPlaying("Ding", true);
        send(116, new Bundle());
        assertPlaying("Ding", false);
        // A queue whose named song is not in the library keeps the current song
        group.putString("key: songs", path("Ding"));
        // The three-song queue is stored, yet Ding stays current and stopped.
        send(121, group);
        assertEquals(3, service.playQueue.queueSize());
        assertPlaying("Ding", false);
    }

    @Test
    public void queueCrossesInBatches() throws Exception {
        // 600 songs go straight into the service playlist and the queue names them in reverse, so
        // the expected app.playlist runs 599 down to 0.
        TrackList songs = new TrackList();
        ArrayList<String> reversed = new ArrayList<>();
        List<Integer> reversedIndices = new ArrayList<>();
        for (int i = 0; i < 600; i++) {
            songs.add(new TrackListAdapter.Track("/sdcard/Music/Many/" + i + ".mp3", "Song " + i, "A", "B", 2000, 1000L, 1));
            reversed.add(0, songs.get(i).getUri());
            reversedIndices.add(0, i);
        }
        service.playlist.addAll(songs);
        // calls[0] counts onStart and calls[1] onResult; both must end at one, so the listener
        // sees a single start and result for all 600 entries.
        final int[] calls = new int[2];
        app.addPlaylistListener(new LuckyPlayer.ScanListener() {
            public void onStart() { calls[0]++; }
            public void onResult(Object result) { calls[1]++; }
        });

        Bundle queue = new Bundle();
        queue.putStringArrayList("key: playlist", reversed);
        send(121, queue);
        send(123, new Bundle());
        assertEquals(reversedIndices, app.playlist);
        assertArrayEquals(new int[] { 1, 1 }, calls);
    }

    @Test
    public void statusReportsThePlayerStateWhileBoundAndPlaying() throws Exception {
        final List<LuckyPlayer.PlayerState> states = new ArrayList<>();
        app.addStatusListener(new LuckyPlayer.StatusListener() {
            public void onStateChanged(LuckyPlayer.PlayerState state) { states.add(state); }
            public void onSongChanged(TrackListAdapter.Track song, boolean stream) {}
            public void onAttach() {}
            public void onDetach() {}
        });
        send(100, new Bundle());
        send(120, new Bundle());
        send(120, flag("key: wait end", false));
        // No state arrives before a song plays, whatever the settings messages carry.
        assertEquals(0, states.size());

        Bundle song = new Bundle();
        song.putString("key: songs", path("Rain"));
        send(110, song);
        int before = states.size();
        idle(1000);
        // Twenty states in one second means one every 50 ms while playing.
        assertEquals(20, states.size() - before);
        // Song changes while playing keep one status updater
        for (int i = 0; i < 5; i++)
            send(116, new Bundle());
        Bundle toggles = flag("key: repeat", false);
        toggles.putBoolean("key: repeat single", true);
        toggles.putBoolean("key: shuffle", true);
        send(120, toggles);
        before = states.size();
        idle(1000);
        // Still twenty after five song changes and a settings change, so no second updater was
        // added; the last state carries the new flags.
        assertEquals(20, states.size() - before);
        LuckyPlayer.PlayerState state = states.get(states.size() - 1);
        assertTrue(state.playing);
        assertTrue(state.time >= 1000);
        assertFalse(state.repeat);
        assertTrue(state.repeatSingle);
        assertTrue(state.shuffle);
        assertFalse(state.aloneMode);
        // 111 while playing reports a last state with playing false.
        send(111, new Bundle());
        assertFalse(states.get(states.size() - 1).playing);

        // After 117 no state arrives, even with 111 and a second of idling; after 118, the file
        // outside the library reports aloneMode.
        send(117, new Bundle());
        states.clear();
        send(111, new Bundle());
        idle(1000);
        assertEquals(0, states.size());
        send(118, new Bundle());
        Bundle file = new Bundle();
        file.putString("key: songs", path("Ding"));
        send(110, file);
        assertTrue(states.get(states.size() - 1).aloneMode);
    }

    @Test
    public void bindingEndsOnLowMemoryAndOnShutdown() throws Exception {
        // Low memory drops the binding; binding again connects once idle(0) runs.
        app.onLowMemory();
        assertFalse(app.isBound());
        app.bindPlayService();
        idle(0);
        assertTrue(app.isBound());

        final List<String> events = new ArrayList<>();
        app.addServiceListener(new LuckyPlayer.ServiceListener() {
            public void onConnected() { events.add("connected"); }
            public void onDisconnected() { events.add("disconnected"); }
        });
        // Drops events recorded before 122, so only its effects are checked: a disconnect, no
        // reconnect, and the app unbound.
        events.clear();
        send(122, new Bundle());
        assertTrue(events.contains("disconnected"));
        assertFalse(events.contains("connected"));
        assertFalse(app.isBound());
    }

    private void send(int what, Bundle data) throws Exception {
        Message message = Message.obtain();
        message.what = what;
        message.setData(data);
        // idle(0) then runs the handling the send queued on the main looper, so service state is
        // settled before the next check.
        app.sendMessage(message);
        idle(0);
    }

    private void seek(long millis) throws Exception {
        Bundle time = new Bundle();
        time.putLong("key: time", millis);
        // The seek position travels in milliseconds under key: time, in message 113.
        send(113, time);
    }

    private static Bundle flag(String key, boolean value) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(key, value);
        return bundle;
    }

    /**
     * Each Host.songs() entry holds the path at index 0 and the title at 1; an unknown title
     * throws rather than returning null.
     */
    private static String path(String title) {
        for (String[] song : Host.songs())
            if (song[1].equals(title))
                return song[0];
        throw new IllegalArgumentException(title);
    }

    private static ArrayList<String> paths(String... titles) {
        ArrayList<String> paths = new ArrayList<>();
        for (String title : titles)
            paths.add(path(title));
        return paths;
    }

    private void assertPlaying(String title, boolean playing) {
        // Checks the service's current song title and whether its player is running.
        assertEquals(title, service.currentSong.getTitle());
        assertEquals(playing, service.player.isPlaying());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
