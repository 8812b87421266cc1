package it.developing.ico2k2.luckyplayer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import it.developing.ico2k2.luckyplayer.PlayService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Android host around the app under Robolectric: the media store's songs
 * (stubs/songs.csv), their audio for MediaPlayer and their tags for MediaMetadataRetriever, and
 * PlayService started and bound as the system would.
 */
public class Host {
    public static final String SONGS = "stubs/songs.csv";

    /** The rows of stubs/songs.csv: path, title, artist, album, year, duration, track, is_music. */
    public static List<String[]> songs() {
        try {
            List<String> lines = Files.readAllLines(Paths.get(SONGS));
            List<String[]> songs = new ArrayList<>();
            for (String line : lines.subList(1, lines.size()))
                songs.add(line.split(","));
            return songs;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Makes the stubs' songs playable and readable, and connects PlayService; returns the service. */
    public static PlayService install(Application app) {
        Robolectric.setupContentProvider(StubMediaStore.class, MediaStore.AUTHORITY);
        for (String[] song : songs()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song[0]),
                    new ShadowMediaPlayer.MediaInfo(Integer.parseInt(song[5]), 0));
            ShadowMediaMetadataRetriever.addMetadata(song[0], MediaMetadataRetriever.METADATA_KEY_TITLE, song[1]);
            ShadowMediaMetadataRetriever.addMetadata(song[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, song[2]);
            ShadowMediaMetadataRetriever.addMetadata(song[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, song[3]);
            ShadowMediaMetadataRetriever.addMetadata(song[0], MediaMetadataRetriever.METADATA_KEY_YEAR, song[4]);
            ShadowMediaMetadataRetriever.addMetadata(song[0], MediaMetadataRetriever.METADATA_KEY_DURATION, song[5]);
            ShadowMediaMetadataRetriever.addMetadata(song[0], MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, song[6]);
        }
        PlayService service = Robolectric.setupService(PlayService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayService.class),
                new CrossProcessBinder(service.onBind(new Intent(app, PlayService.class))));
        return service;
    }

    /** Hands the intents that the app (or a notification action) started the service with to it. */
    public static void deliverStartIntents(Application app, PlayService service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            service.onStartCommand(intent, 0, 0);
    }
}
