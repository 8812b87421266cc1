/*
 * Checks the rules the library screens rest on, using hand-built tracks and no screens. It covers
 * album grouping and counting, duration formatting, sorting by album, row reuse in the group
 * adapters, MediaLoader's music-only filter and the scan message path. That last path goes from
 * the service's playlist through the app to each registered ScanListener.
 */
package it.developing.ico2k2.luckyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import it.developing.ico2k2.luckyplayer.SongListController.SongListType;
import it.developing.ico2k2.luckyplayer.TrackListAdapter.Track;
import it.developing.ico2k2.luckyplayer.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the library jobs rest on: album groups, durations, album order, the query, the scan messages. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {
    private final LuckyPlayer app = (LuckyPlayer) RuntimeEnvironment.getApplication();

    /**
     * The uri is passed twice to the Track constructor; the tests identify every track by its uri
     * through uris.
     */
    private static Track track(String uri, String artist, String album, int year, long duration, int number) {
        return new Track(uri, uri, artist, album, year, duration, number);
    }

    private static List<String> uris(List<Track> tracks) {
        List<String> uris = new ArrayList<>();
        for (Track track : tracks)
            uris.add(track.getUri());
        return uris;
    }

    @Test
    public void albumsAreGroupedByAlbumAndArtist() {
        Track a1 = track("a1", "Ann", "Hits", 2000, 1000, 1), b1 = track("b1", "Bob", "Hits", 2000, 1000, 1),
                a2 = track("a2", "Ann", "Hits", 2000, 1000, 2), a3 = track("a3", "Ann", "Late", 2001, 1000, 1);
        List<Track> all = Arrays.asList(a1, b1, a2, a3);
        // Hits by Ann and Hits by Bob form separate groups, so a group is keyed by album and
        // artist: the representatives are the first track of each of the three groups, a1, b1 and
        // a3, in input order.
        assertEquals(Arrays.asList("a1", "b1", "a3"),
                uris(TrackUtils.collectGroupRepresentatives(SongListType.ALBUMS, all, new TrackList())));
        // countAlbums gives 2 for the album names Hits and Late, b1's album has only its own
        // track, Ann has 2 albums, and year 2000 counts 1 album.
        assertEquals(2, TrackUtils.countAlbums(all));
        assertEquals(Arrays.asList("a1", "a2"), uris(TrackUtils.collectGroupTracks(SongListType.ALBUMS, all, a2)));
        assertEquals(1, TrackUtils.countSameAlbumTracks(all, b1));
        assertEquals(2, TrackUtils.countArtistAlbums(all, a1));
        assertEquals(1, TrackUtils.countYearAlbums(all, b1));
    }

    @Test
    public void durationsFillTheirPlaceholders() {
        // The three format strings come from resources, so the expected texts follow their
        // placeholders: 185000 ms is 3 min 5 s, 3725000 ms is 3600 + 120 + 5 s or 1 h 2 min 5 s,
        // and under a second only the ms form is used.
        String minutes = app.getString(R.string.duration_format), hours = app.getString(R.string.duration_format_hour),
                ms = app.getString(R.string.duration_format_ms);
        assertEquals("3 min 5 s", TrackUtils.formatDuration(minutes, hours, ms, 185000));
        assertEquals("1 min 0 s", TrackUtils.formatDuration(minutes, hours, ms, 60000));
        assertEquals("1 h 2 min 5 s", TrackUtils.formatDuration(minutes, hours, ms, 3725000));
        assertEquals("500 ms", TrackUtils.formatDuration(minutes, hours, ms, 500));
        TrackList tracks = new TrackList();
        // 3600000 + 125000 = 3725000 ms, the same 1 h 2 min 5 s; songs_sum holds a %s1 placeholder
        // that the formatted total replaces.
        tracks.addAll(Arrays.asList(track("a", "A", "A", 0, 3600000, 1), track("b", "A", "A", 0, 125000, 2)));
        assertEquals("1 h 2 min 5 s", TrackUtils.formatTotalDuration(minutes, hours, ms, tracks));
        assertEquals("Total: 1 h 2 min 5 s", app.getString(R.string.songs_sum).replace("%s1",
                TrackUtils.formatDuration(minutes, hours, ms, TrackUtils.totalDuration(tracks))));
    }

    /** Group rows show a text they hid for an earlier group when the row is reused. */
    @Test
    public void reusedGroupRowsShowTheirTexts() {
        // One provider serves both adapters: the track plain gets a null secondary and an empty
        // primary text, so its row hides those views, and every other track gets both texts.
        class Texts implements AlphabetTrackAdapter.AlphabetTextProvider, YearTrackAdapter.YearTextProvider {
            public String getSecondaryText(Track track) { return track.getUri().equals("plain") ? null : "2 albums"; }
            public String getPrimaryText(Track track) { return track.getUri().equals("plain") ? "" : "3 min 0 s"; }
        }
        for (TrackListAdapter adapter : new TrackListAdapter[] {
                new AlphabetTrackAdapter(app, new Texts()), new YearTrackAdapter(app, new Texts()) }) {
            adapter.setItems(Arrays.asList(track("plain", "Ann", "A", 2000, 0, 1)));
            // The row bound to plain is passed back as convertView for full; the holder kept in
            // its tag must show the subtitle and detail again.
            View row = adapter.getView(0, null, new FrameLayout(app));
            adapter.clear();
            adapter.setItems(Arrays.asList(track("full", "Bob", "B", 2001, 0, 1)));
            TrackListAdapter.TrackViewHolder holder = (TrackListAdapter.TrackViewHolder) adapter.getView(0, row, null).getTag();
            assertEquals(View.VISIBLE, holder.subtitle.getVisibility());
            assertEquals(View.VISIBLE, holder.detail.getVisibility());
            assertEquals("2 albums", holder.subtitle.getText().toString());
        }
    }

    @Test
    public void songsAreOrderedByAlbumThenTrackNumber() {
        // Tracks arrive mixed; sorting puts album A before B and compares track numbers as
        // numbers, so a2 precedes a10.
        TrackList tracks = new TrackList();
        tracks.addAll(Arrays.asList(track("b2", "X", "B", 0, 0, 2), track("a10", "X", "A", 0, 0, 10),
                track("b1", "X", "B", 0, 0, 1), track("a2", "X", "A", 0, 0, 2)));
        TrackUtils.sortTracksByAlbum(tracks);
        assertEquals(Arrays.asList("a2", "a10", "b1", "b2"), uris(tracks));
    }

    @Test
    public void scanReadsMusicOnlyUnlessSystemMediaIsOn() {
        // With system media on, the installed service's loader includes all media, while a new
        // MediaLoader reads 7 of the 8 files and leaves out the notification sound until
        // setIncludeAll(true).
        app.getPrefs().putBoolean(app.getString(R.string.systemMediaKey), true);
        assertTrue(Host.install(app).mediaLoader.isIncludeAll());
        MediaLoader loader = new MediaLoader(app);
        List<String> music = uris(loader.queryTracks());
        assertEquals(7, music.size());
        assertFalse(music.contains("/sdcard/Notifications/Ding.ogg"));
        loader.setIncludeAll(true);
        List<String> all = uris(loader.queryTracks());
        assertEquals(8, all.size());
        assertTrue(all.contains("/sdcard/Notifications/Ding.ogg"));
    }

    @Test
    public void scanMessagesRebuildTheSongListForEachListener() throws Exception {
        // Binding and idling connects the app to the service; message 118 is sent and handled
        // before any listener is registered.
        PlayService service = Host.install(app);
        app.bindPlayService();
        shadowOf(Looper.getMainLooper()).idle();
        app.sendMessage(Message.obtain(null, 118));
        shadowOf(Looper.getMainLooper()).idle();

        final List<String> events = new ArrayList<>();
        LuckyPlayer.ScanListener listener = new LuckyPlayer.ScanListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onResult(Object result) {
                events.add("result " + ((List<?>) result).size());
            }
        };
        // The same listener can be added several times and each add returns an id; after removing
        // the first, a new add gets an id different from the second, and two registrations remain,
        // which is why every event below appears twice.
        int first = app.addScanListener(listener), second = app.addScanListener(listener);
        app.removeScanListener(first);
        int third = app.addScanListener(listener);
        assertNotEquals(second, third);

        // 250 songs cross in batches of 100 and arrive whole and in order
        for (int i = 0; i < 250; i++)
            service.playlist.add(track("song" + i, "A", "A", 0, 0, i));
        // sendPlaylist(true) gives each registration one start and one result with all 250 tracks,
        // and app.getSongs then holds them in playlist order.
        service.sendPlaylist(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("start", "start", "result 250", "result 250"), events);
        assertEquals(uris(service.playlist), uris(app.getSongs()));

        // A listener added after a scan hears of its songs at once
        events.clear();
        app.addScanListener(listener);
        assertEquals(Arrays.asList("start", "result 250"), events);
    }
}
