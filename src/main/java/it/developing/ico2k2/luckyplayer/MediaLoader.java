/*
 * Queries the media store for audio on an AsyncTask and hands the resulting tracks to the listener
 * one by one. loadTracks uses the loading flag to avoid overlapping scans, and queryTracks does
 * the blocking cursor work on the background thread. onPostExecute then replays the list on the
 * main thread. The listener must be set before loadTracks, because onPreExecute calls it right
 * away.
 */
package it.developing.ico2k2.luckyplayer;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

/**
 * Reads the audio files of the media store off the main thread: music only, or every sound when
 * includeAll is set. The listener hears onStart, then onTrack for each file and onFinish, all on
 * the main thread.
 */
public class MediaLoader {
    protected Context context;
    protected MediaListener listener;
    protected boolean includeAll = false;
    protected boolean loading = false;

    public MediaLoader(Context context) {
        this.context = context;
    }

    public boolean isIncludeAll() {
        return includeAll;
    }

    public void setIncludeAll(boolean includeAll) {
        this.includeAll = includeAll;
    }

    public void setListener(MediaListener listener) {
        this.listener = listener;
    }

    /** A call while a scan is running starts no second one: the running scan's result is sent. */
    public void loadTracks() {
        if (loading)
            return;
        loading = true;
        new AsyncTask<Void, Void, TrackList>() {
            @Override
            protected void onPreExecute() {
                listener.onStart();
            }

            @Override
            protected TrackList doInBackground(Void... params) {
                return queryTracks();
            }

            @Override
            protected void onPostExecute(TrackList tracks) {
                // Cleared before the callbacks, so a loadTracks call made from onTrack or onFinish
                // starts a new scan.
                loading = false;
                for (TrackListAdapter.Track track : tracks)
                    listener.onTrack(track);
                listener.onFinish();
            }
        }.execute();
    }

    protected TrackList queryTracks() {
        TrackList result = new TrackList();
        String[] columns = new String[] {
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.TRACK };
        // Without includeAll, the selection keeps rows whose IS_MUSIC flag is not 0. With
        // includeAll, both the selection and its arguments are null, so every audio row matches.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                includeAll ? null : MediaStore.Audio.Media.IS_MUSIC + " != ?",
                includeAll ? null : new String[] { "0" }, null);
        if (cursor == null)
            return result;
        try {
            // Column indexes 0 to 6 follow the order of the columns array, so reordering the array
            // changes which value lands in each Track field.
            while (cursor.moveToNext())
                result.add(new TrackListAdapter.Track(cursor.getString(0), text(cursor, 1), text(cursor, 2),
                        text(cursor, 3), cursor.getInt(4), cursor.getLong(5), cursor.getInt(6)));
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Turns a null column into an empty string, so title, artist and album are never null; the
     * path at index 0 is read without this.
     */
    private static String text(Cursor cursor, int column) {
        String value = cursor.getString(column);
        return value == null ? "" : value;
    }

    public interface MediaListener {
        void onStart();

        void onTrack(TrackListAdapter.Track track);

        void onFinish();
    }
}
