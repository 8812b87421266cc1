/*
 * Hosts the library screen: a ViewPager of SongListFragment pages, one per tab declared in the
 * layout's TabLayout, each mapped by position to a SongListType. When the scan callback set in
 * onCreate delivers a list, it replaces songs, hides the loading state, reconfigures every page
 * and rewrites the tab titles and toolbar subtitle with counts and total duration. Pages pull
 * their data back through fragmentCallback, which derives groups from the shared songs list, while
 * onSongChanged pushes the playing track into each page. The options menu rescans, plays a stream
 * URL, opens settings or exports a grouped list on a worker thread.
 */
package it.developing.ico2k2.luckyplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import it.developing.ico2k2.luckyplayer.LuckyPlayer.ScanListener;
import it.developing.ico2k2.luckyplayer.LuckyPlayer.StatusListener;
import it.developing.ico2k2.luckyplayer.LuckyPlayer.PlayerState;
import it.developing.ico2k2.luckyplayer.TrackListAdapter.Track;
import it.developing.ico2k2.luckyplayer.TrackListAdapter.SortOrder;
import it.developing.ico2k2.luckyplayer.SongListController.SongListType;
import it.developing.ico2k2.luckyplayer.SongListController.TabState;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

public class MainActivity extends PermissionActivity implements StatusListener {
    protected SettingsStore settings;
    protected LuckyPlayer player;
    /**
     * Full scanned library; it is cleared and refilled in place on each scan result, so every
     * holder of this reference sees the new contents.
     */
    protected TrackList songs;
    /**
     * Scratch list reused by getTabState and created on its first call.
     */
    protected TrackList tempSongs;
    /**
     * Set by the first onDetach call; any later call then closes the activity.
     */
    protected boolean backPressedOnce = false;
    /**
     * Answers the pages' data requests; each answer is derived from songs at call time, so pages
     * see new data once they are reconfigured after a scan.
     */
    protected SongListController.SongListListener fragmentCallback = new SongListController.SongListListener() {
        @Override
        public TrackList getSongs(SongListType type, Track group) {
            return TrackUtils.collectGroupTracks(type, songs, group);
        }

        @Override
        public void setPosition(int position) {
            // do nothing
        }

        @Override
        public void attach(SongListController fragment) {
            // do nothing
        }

        @Override
        public TabState getTabState(int position) {
            Log.d(getClass().getName(), "Trying to refresh fragment " + Integer.toString(position));
            // Positions map to enum constants by ordinal, so the tab order must match SongListType
            // order and the tab count must not exceed the number of constants.
            SongListType type = SongListType.values()[position];
            // exportList's worker thread fills a list of its own, so only this thread uses tempSongs.
            if (tempSongs == null) {
                tempSongs = new TrackList();
            } else {
                tempSongs.clear();
            }
            TrackUtils.collectGroupRepresentatives(type, songs, tempSongs);
            // The returned TabState copies tempSongs, so the next call's clear() leaves it as it is.
            return new TabState(tempSongs, type, selectedItem);
        }

        @Override
        public String getTitle(SongListType type, Track group) {
            // Builds a count line for a group's header: an album with 12 tracks gives "12 songs"
            // when the SONGS tab text is "Songs". The label is read from the original tab text,
            // not from the counted title. Any other type, SONGS included, gets null.
            switch(type) {
                case ALBUMS:
                    return Integer.toString(TrackUtils.countSameAlbumTracks(songs, group)) + " " + tabTitles[SongListType.SONGS.ordinal()].toLowerCase();
                case ARTISTS:
                    return Integer.toString(TrackUtils.countArtistAlbums(songs, group)) + " " + tabTitles[SongListType.ALBUMS.ordinal()].toLowerCase();
                case YEARS:
                    return Integer.toString(TrackUtils.countYearAlbums(songs, group)) + " " + tabTitles[SongListType.ALBUMS.ordinal()].toLowerCase();
            }
            return null;
        }

        @Override
        public void detach(SongListController fragment) {
            Log.d(getClass().getName(), "Refreshed fragment " + Integer.toString(fragment.tabIndex));
        }
    };
    protected TabLayout songsTabs;
    protected ViewPager pager;
    protected SongPagerAdapter pagerAdapter;
    /**
     * Shared loop variable for the page walks below; after any of them it points at the last page
     * visited.
     */
    protected SongListFragment currentFragment;
    /**
     * Original tab texts read from the layout in onCreate; they size the pager and keep scan
     * counts from piling up in the tab titles.
     */
    protected String[] tabTitles;
    /**
     * Track most recently reported as playing, handed to pages as the song to highlight.
     */
    protected Track selectedItem;
    /**
     * Duration format strings, loaded once in onCreate.
     */
    protected String durationFormat;
    protected String durationFormatHour;
    protected String durationFormatMs;

    @Override
    public void onStateChanged(PlayerState state) {
        // do nothing
    }

    public void setupFragment(SongListFragment fragment, final int position) {
        configureFragment(fragment, position, false);
    }

    /**
     * Applies the page's selection, alphabetical order and data callback, and with refresh also
     * reloads its list. The same steps are handed to the fragment through setListState and are
     * also run at once with a null bundle; an exception from them is printed and swallowed, so one
     * failing page doesn't stop the loop in configureAllFragments.
     */
    public void configureFragment(final SongListFragment fragment, final int position, final boolean refresh) {
        StateSavable defer = new StateSavable() {
            @Override
            public void saveState(Bundle savedInstanceState) {
                fragment.selectIndex(position);
                fragment.setOrder(SortOrder.ALPHABETICAL);
                fragment.setInitializeListener(fragmentCallback);
                if (refresh) {
                    fragment.updateList();
                }
            }
        };
        fragment.setListState(defer);
        try {
            defer.saveState(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void exportList(final SongListType type) {
        // Created on the calling thread, so the error Toast posted to it runs there rather than on
        // the worker.
        final Handler handler = new Handler();
        new Thread() {
            @Override
            public void run() {
                try {
                    // The file name is built from the lowercased type name, such as "albums", plus
                    // a timestamp.
                    String typeLabel = type.name().toLowerCase(),
                            filename = TrackUtils.createTimestampFileName(typeLabel);
                    File targetDir = new File(getCacheDir(), "lists"),
                            targetFile;
                    // Creates the lists folder under the cache directory if it is missing;
                    // FileProvider's getUriForFile throws unless its configured paths cover this
                    // folder, which lands in the catch below.
                    targetDir.mkdir();
                    targetFile = new File(targetDir, filename);
                    FileWriter writer = new FileWriter(targetFile);
                    // A local list, separate from the field, holding one sorted representative per
                    // group.
                    TrackList tempSongs = new TrackList();
                    TrackUtils.collectGroupRepresentativesSorted(type, songs, tempSongs, true);
                    for (Track song : tempSongs) {
                        writer.append(TrackUtils.formatGroupLabel(song, type) + "\n");
                    }
                    // Ends with a blank line and the total, so 42 album lines give a final line of
                    // "42 albums".
                    writer.append("\n" + Integer.toString(tempSongs.size()) + " " + typeLabel);
                    writer.close();
                    Uri fileUri = FileProvider.getUriForFile(
                            MainActivity.this, "it.developing.ico2k2.luckyplayer.fileprovider", targetFile);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_STREAM, fileUri);
                    share.setType("*/*");
                    tempSongs.clear();
                    startActivity(share);
                } catch (final Exception e) {
                    e.printStackTrace();
                    // you can't make a Toast from a background thread...
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void onSongChanged(Track song, boolean isStream) {
        selectedItem = song;
        updateFragmentTrack();
    }

    protected void handleIntent(Intent intent) {
        String action = null;
        // A failure reading the action leaves it null, so the intent is ignored.
        try {
            action = intent.getAction();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (action != null) {
            switch (action) {
                case Intent.ACTION_SEARCH:
                    String query = intent.getStringExtra(SearchManager.QUERY);
                    break;
            }
        }
    }

    /**
     * Toggles the loading indicator on positions 0 up to the pager's current child view count;
     * instantiateItem returns the fragment the manager already holds for a position, creating one
     * only when none exists.
     */
    public void refreshFragments(boolean loading) {
        if (pager != null) {
            for (int i = 0; i < pager.getChildCount(); i++) {
                currentFragment = (SongListFragment) pagerAdapter.instantiateItem(pager, i);
                if (currentFragment != null) {
                    currentFragment.showLoading(loading);
                }
            }
        }
    }

    @Override
    protected boolean loadSongs(boolean rescan) {
        // Loading is shown only when the base class reports a load started; the scan callback
        // later clears it.
        boolean result = super.loadSongs(rescan);
        if (result) {
            refreshFragments(true);
        }
        return result;
    }

    @Override
    public void onAttach() {
        // do nothing
    }

    @Override
    public void onDetach() {
        // The first call only arms backPressedOnce; every later call finishes the activity through
        // onBackPressed.
        if (backPressedOnce) {
            onBackPressed();
        } else {
            backPressedOnce = true;
        }
    }

    public void configureAllFragments() {
        // Reconfigures every adapter position with a list refresh, unlike getItem, which
        // configures without one.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            currentFragment = (SongListFragment) pagerAdapter.instantiateItem(pager, i);
            if (currentFragment != null) {
                configureFragment(currentFragment, i, true);
            }
        }
        // Commits the pages made here, so the pager finds them instead of adding its own.
        pagerAdapter.finishUpdate(pager);
    }

    public void updateFragmentTrack() {
        // Pushes selectedItem to each page so it can mark the playing song.
        for (int i = 0; i < pager.getChildCount(); i++) {
            currentFragment = (SongListFragment) pagerAdapter.instantiateItem(pager, i);
            if (currentFragment != null) {
                currentFragment.setPlayingSong(selectedItem);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always finishes the activity outright.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        settings = getSettings();
        // The theme is read from settings and applied before super.onCreate so the views inflated
        // afterwards use it.
        setTheme(settings.getInt(getString(R.string.themeKey)));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));

        songs = new TrackList();

        player = getLuckyPlayer();
        pagerAdapter = new SongPagerAdapter(getSupportFragmentManager());
        songsTabs = (TabLayout) findViewById(R.id.songsTabs);
        pager = (ViewPager) findViewById(R.id.main_pager);
        // The pager's page count and base titles come from the tabs declared in the layout.
        tabTitles = new String[songsTabs.getTabCount()];
        for (int i = 0; i < tabTitles.length; i++) {
            tabTitles[i] = songsTabs.getTabAt(i).getText().toString();
        }
        pager.setAdapter(pagerAdapter);
        // Keeps two pages on each side of the current one alive, so their fragments survive
        // swipes.
        pager.setOffscreenPageLimit(2);
        songsTabs.setupWithViewPager(pager);

        setCallback(new ScanListener() {
            @Override
            public void onStart() {
                // do nothing
            }

            @Override
            public void onResult(Object result) {
                // The result is cast to a raw list and copied into songs; pages are reconfigured
                // from it before the titles are rebuilt.
                List songsList = (List) result;
                SongListType[] types = SongListType.values();
                Log.d(getClass().getName(), "Scan finish callback");
                songs.clear();
                songs.addAll(songsList);
                refreshFragments(false);
                configureAllFragments();
                Log.d(getClass().getName(), "Going to update tabs");
                for (int i = 0; i < types.length; i++) {
                    // Each tab becomes the count plus its original title, so 120 tracks give "120
                    // Songs"; a type not listed keeps a single space before the title.
                    String newTabTitle = " ";
                    switch (types[i]) {
                        case ALBUMS:
                            newTabTitle = Integer.toString(
                                    TrackUtils.countAlbums(songs)) + " ";
                            break;
                        case ARTISTS:
                            newTabTitle = Integer.toString(
                                    TrackUtils.countArtists(songs)) + " ";
                            break;
                        case YEARS:
                            newTabTitle = Integer.toString(
                                    TrackUtils.countYears(songs)) + " ";
                            break;
                        case SONGS:
                            newTabTitle = Integer.toString(
                                    songs.size()) + " ";
                            break;
                    }
                    songsTabs.getTabAt(i).setText(newTabTitle + tabTitles[i]);
                }
                // The %s1 placeholder in songs_sum is replaced by the total duration of all songs,
                // formatted with the three duration strings.
                String totalLabel = getString(R.string.songs_sum).replace("%s1", TrackUtils.formatDuration(
                            getString(R.string.duration_format), getString(R.string.duration_format_hour),
                            getString(R.string.duration_format_ms), TrackUtils.totalDuration(songs)
                    ));
                getSupportActionBar().setSubtitle(totalLabel);
            }
        });
        bindControls((PlayerControls) getSupportFragmentManager().findFragmentById(R.id.player));
        bindCoverClick(findViewById(R.id.playlist_fab));
        // Channels are created only on Android O and later, and only once; the stored flag skips
        // this on later launches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !settings.getBoolean(getString(R.string.notificationChannelsKey), false)) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String id = getString(R.string.main_notification_channel_id),
                    name = getString(R.string.main_notification_channel);
            manager.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW));
            id = getString(R.string.info_notification_channel_id);
            name = getString(R.string.info_notification_channel);
            manager.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW));
            settings.putBoolean(getString(R.string.notificationChannelsKey), true);
        }
        durationFormat = getString(R.string.duration_format);
        durationFormatHour = getString(R.string.duration_format_hour);
        durationFormatMs = getString(R.string.duration_format_ms);
        handleIntent(getIntent());
        setPlayerListener(this);
        player.bindPlayService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            case R.id.menuRefreshList:
                // Rescans, then reconfigures the pages at once; the scan callback reconfigures
                // them again when the new list arrives.
                loadSongs(true);
                configureAllFragments();
                break;
            case R.id.menuStream:
                final InputDialogBuilder streamBuilder = new InputDialogBuilder(MainActivity.this);
                streamBuilder.setTitle(item.getTitle());
                streamBuilder.setHint(R.string.stream_url);
                streamBuilder.setText(settings.getString(getString(R.string.lastStreamKey)));
                streamBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty URL only shows a Toast; otherwise it is saved as the next
                        // default text for this dialog and played.
                        if (TextUtils.isEmpty(streamBuilder.getText().toString())) {
                            Toast.makeText(MainActivity.this, R.string.invalid, Toast.LENGTH_SHORT).show();
                        } else {
                            settings.putString(getString(R.string.lastStreamKey), streamBuilder.getText().toString());
                            playSongs(streamBuilder.getText().toString());
                        }
                    }
                });
                streamBuilder.setNegativeButton(android.R.string.cancel);
                streamBuilder.show();
                break;
            case R.id.menuSettings:
                TrackUtils.openActivity(this, SettingsActivity.class);
                // This activity is closed after settings is opened.
                finish();
                break;
            case R.id.menuTools:
                // The tools dialog is offered only when the library has tracks.
                if (songs.size() > 0) {
                    final DialogBuilder builder = new DialogBuilder(MainActivity.this);
                    builder.setTitle(item.getTitle());
                    ListView list = new ListView(this);
                    builder.setView(list);
                    final AlertDialog dialog = builder.create();
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1);
                    adapter.addAll(getResources().getStringArray(R.array.tools));
                    list.setAdapter(adapter);
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, View clickedView, int position, long id) {
                            dialog.dismiss();
                            // Item positions 0 to 3 must follow the order of entries in
                            // R.array.tools; any other position does nothing.
                            switch (position) {
                                case 0:
                                    exportList(SongListType.SONGS);
                                    break;
                                case 1:
                                    exportList(SongListType.ALBUMS);
                                    break;
                                case 2:
                                    exportList(SongListType.ARTISTS);
                                    break;
                                case 3:
                                    exportList(SongListType.YEARS);
                            }
                        }
                    });
                    dialog.show();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Until setup has been marked done, this screen opens InitializeActivity and closes
        // itself.
        if (!settings.getBoolean(getString(R.string.initializedKey), false)) {
            startActivity(new Intent(this, InitializeActivity.class));
            onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment exists yet for a position, so the
     * setup in getItem runs once per page.
     */
    public class SongPagerAdapter extends FragmentPagerAdapter {
        public SongPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            SongListFragment fragment = new SongListFragment();
            setupFragment(fragment, position);
            return fragment;
        }

        @Override
        public int getCount() {
            // One page per tab title.
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
