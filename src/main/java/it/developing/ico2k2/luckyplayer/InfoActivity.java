/*
 * Shows the tags, technical details and cover art of one audio file, named by the "key: uri" extra
 * or else by the intent data. A MediaMetadataRetriever held in a static field is shared by every
 * instance. It is set up only when retrieverReady is false and is released once a finishing
 * instance is destroyed. Tag values are pushed into an InfoFragment from its listener callback,
 * while an ArtworkLoader task fetches the cover in the background and shows a scaled copy. The
 * cover's context menu saves the full-size bitmap, and the options menu offers a share intent for
 * the file.
 */
package it.developing.ico2k2.luckyplayer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

public class InfoActivity extends ThemedActivity {
    /**
     * Full-size artwork from the loader; it is kept for saving and recycled in onDestroy.
     */
    Bitmap cover;
    /**
     * Copy scaled to coverWidth by coverHeight; this is the bitmap actually shown in coverView.
     */
    Bitmap scaledCover;
    ImageView coverView;
    SettingsStore prefs;
    InfoFragment infoFragment;
    Intent intent;
    /**
     * Static, so a recreated instance, such as one after a configuration change, reuses the
     * retriever whose data source is already set; retrieverReady tells whether that setup
     * succeeded and has not been released since.
     */
    static MediaMetadataRetriever retriever;
    static boolean retrieverReady;
    /**
     * album and albumArtist are filled in the fragment callback and passed to saveBitmap along
     * with the cover.
     */
    String album;
    String albumArtist;
    String uri;
    String fileName;
    int coverWidth, coverHeight;

    /**
     * Reads the bitrate tag, which is in bits per second, and returns whole kilobits by truncating
     * division: "320000" gives 320 and "128500" gives 128. An absent tag gives 0.
     */
    public Integer getBitrate() {
        Integer res = 0;
        String bitrateString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrateString != null)
            res = Integer.parseInt(bitrateString) / 1000;

        return res;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the save action is handled here. It saves the full-size cover, not the scaled copy,
        // labelled with the album artist and album read in the fragment callback.
        if (item.getItemId() == R.id.saveCover)
            saveBitmap(cover, albumArtist, album);
        else
            return super.onContextItemSelected(item);

        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        // The stored theme is applied before super.onCreate so that the views inflated afterwards
        // use it.
        prefs = getSettings();
        setTheme(prefs.getInt(getString(R.string.themeKey)));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // New action bar
        Toolbar mainToolbar = (Toolbar)findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolbar);

        intent = getIntent();
        setHomeUpEnabled(true);
        coverView = (ImageView)findViewById(R.id.info_cover);

        // An explicit path in the extra wins; otherwise the intent's data is turned into a path
        // with toFilePath.
        uri = intent.getStringExtra("key: uri");
        if (uri == null)
            uri = toFilePath(intent.getData());
        // Keeps the text after the last slash, so "/sdcard/Music/a.mp3" gives "a.mp3"; a path with
        // no slash is kept whole because lastIndexOf returns -1.
        fileName = uri.substring(uri.lastIndexOf('/') + 1);

        infoFragment = new InfoFragment();

        coverWidth = getResources().getDimensionPixelSize(R.dimen.album_cover);
        // The cover box is square, sized from the album_cover dimension.
        coverHeight = coverWidth;

        getSupportFragmentManager().beginTransaction()
            .add(R.id.info_framelayout, infoFragment).commit();

        // Long-pressing the cover opens the menu built in onCreateContextMenu.
        registerForContextMenu(coverView);

        // The retriever is created only if no earlier instance left a ready one. If setting the
        // data source throws, the stack trace is printed and the activity goes back.
        // retrieverReady then stays false, so the next instance tries again.
        if (!retrieverReady) {
            retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(TrackListAdapter.Track.resolvePath(this, uri));
                retrieverReady = true;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                onBackPressed();
            }
        }

        // The rows are filled from this callback, which InfoFragment invokes through its listener,
        // rather than right after the transaction commit above.
        infoFragment.setListener(new InfoFragment.OnViewCreatedListener() {
            @Override
            public void onViewCreated(Bundle savedState) {
                infoFragment.setSummaryText(getString(R.string.info_uri), uri);
                infoFragment.setSummaryText(getString(R.string.info_mime), intent.getType());

                String format = "";
                // The extension is capitalised for display, e.g. "song.MP3" gives "Mp3"; a name
                // without a dot, or ending with one, leaves the format empty.
                if (fileName.contains(".") && !fileName.endsWith(".")) {
                    String ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
                    format = Character.toString(ext.charAt(0)).toUpperCase() + ext.substring(1);
                }

                album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                albumArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);

                infoFragment.setSummaryText(getString(R.string.info_format), format);
                infoFragment.setSummaryText(
                        getString(R.string.info_title),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                infoFragment.setSummaryText(getString(R.string.info_album), album);
                infoFragment.setSummaryText(
                        getString(R.string.info_artist),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                infoFragment.setSummaryText(
                        getString(R.string.info_author),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR));
                infoFragment.setSummaryText(
                        getString(R.string.info_cd_track),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));

                //noinspection ConstantConditions
                Boolean compilationState = null;
                // The compilation flag has three states: null when the tag is missing, true only
                // for "1", and false for any other value.
                String compilationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPILATION);
                if (compilationString != null)
                    compilationState = compilationString.equals("1");

                infoFragment.setCheckBoxState(getString(R.string.info_compilation), compilationState);
                infoFragment.setSummaryText(
                        getString(R.string.info_composer),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER));
                infoFragment.setSummaryText(
                        getString(R.string.info_date),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
                infoFragment.setSummaryText(
                        getString(R.string.info_disc_number),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER));

                String durationText = "";
                try {
                    // The duration tag is in milliseconds. For 185000, min first holds the total
                    // seconds, 185; sec becomes 185 % 60 = 5, and min becomes 185 / 60 = 3. The
                    // format's %d1, %d2 and %d0 are then replaced with 5, 3 and 185000. A missing
                    // or non-numeric tag makes parseLong throw, and the text stays empty.
                    long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    int min = (int)duration / 1000;
                    int sec = min % 60;
                    min /= 60;
                    durationText = getString(R.string.duration_format_long).replace("%d1", Integer.toString(sec)).replace("%d2", Integer.toString(min)).replace("%d0", Long.toString(duration));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                infoFragment.setSummaryText(getString(R.string.info_duration), durationText);
                infoFragment.setSummaryText(
                        getString(R.string.info_genre),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                infoFragment.setSummaryText(
                        getString(R.string.info_writer),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER));
                infoFragment.setSummaryText(
                        getString(R.string.info_year),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                // The bitrate in kilobits replaces %d1 in the info_bitrate_sub format, so a
                // missing tag shows 0.
                infoFragment.setSummaryText(
                        getString(R.string.info_bitrate),
                        getString(R.string.info_bitrate_sub).replace("%d1", Integer.toString(getBitrate())));
            }
        });

        // The loader's result is the full-size artwork or null, and the progress indicator is
        // hidden in either case. With artwork, the scaled copy is shown and the no-cover label
        // hidden; without it, the label is shown in place of the image.
        new ArtworkLoader(this, new TrackUtils.TaskCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(Object result) {
                cover = (Bitmap)result;
                findViewById(R.id.info_progress).setVisibility(View.GONE);
                if (cover != null) {
                    scaledCover = TrackUtils.scaleBitmap(cover, coverWidth, coverHeight);
                    coverView.setImageBitmap(scaledCover);
                    coverView.setVisibility(View.VISIBLE);
                    findViewById(R.id.info_nocover_label).setVisibility(View.GONE);
                }
                else {
                    findViewById(R.id.info_nocover_label).setVisibility(View.VISIBLE);
                    coverView.setVisibility(View.GONE);
                }

            }

            @Override
            public void onProgress(Object... values) {

            }
        }).execute(new ArtworkLoader.ArtworkRequest(uri));
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The save menu appears only while the cover is visible, that is, after artwork has
        // loaded.
        if (coverView.getVisibility() == View.VISIBLE)
            getMenuInflater().inflate(R.menu.cover_contextmenu, menu);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);

        MenuItem shareItem = menu.findItem(R.id.info_share);
        ShareActionProvider shareProvider = (ShareActionProvider)MenuItemCompat.getActionProvider(shareItem);

        Intent share = new Intent(Intent.ACTION_SEND);
        // The share intent carries the intent data URI, or else the file of the "key: uri" extra
        // through the FileProvider.
        share.putExtra(Intent.EXTRA_STREAM, intent.getData() != null ? intent.getData()
                : FileProvider.getUriForFile(this, "it.developing.ico2k2.luckyplayer.fileprovider", new File(uri)));
        share.setType("audio/*");

        // The provider lookup can yield null, so the share intent is set only when a provider
        // exists.
        if (shareProvider != null)
            shareProvider.setShareIntent(share);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The shared retriever is released only when the activity is really finishing; on a
        // recreation it stays ready for the new instance. Both bitmaps are recycled in either
        // case, since they belong to this instance.
        if (isFinishing()) {
            try {
                retriever.release();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            retrieverReady = false;
        }

        if (cover != null)
            cover.recycle();
        if (scaledCover != null)
            scaledCover.recycle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the toolbar acts like back; the item is still passed to super afterwards.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
