/*
 * Builds its table once in onCreate from Host.songs() and serves reads only.
 */
package it.developing.ico2k2.luckyplayer.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the host's media store, which Robolectric lacks: an in-memory SQLite table of the
 * songs in stubs/songs.csv, answering the audio queries of content://media/external/audio/media
 * (and of one row, .../media/ID) with the media store's column names.
 */
public class StubMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT, album TEXT,"
                + " year INTEGER, duration INTEGER, track INTEGER, is_music INTEGER)");
        String[] columns = { "_data", "title", "artist", "album", "year", "duration", "track", "is_music" };
        for (String[] song : Host.songs()) {
            ContentValues values = new ContentValues();
            for (int i = 0; i < columns.length; i++)
                values.put(columns[i], song[i]);
            db.insert("audio", null, values);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().size() > 3) {
            selection = "_id = ?";
            selectionArgs = new String[] { uri.getLastPathSegment() };
        }
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike the media store, which answers its audio URIs with a
        // MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The stub media store is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stub media store is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stub media store is read-only");
    }
}
