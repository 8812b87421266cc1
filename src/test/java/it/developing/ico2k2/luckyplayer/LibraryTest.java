/*
 * Runs the standard main screen against the installed service while scan background work waits in
 * a queue, so each test decides when a scan runs. setUp stores initialized and the dark red theme,
 * so MainActivity opens directly, and routes every AsyncTask runnable into tasks. runTasks runs
 * them one at a time, idling the main looper after each so posted results and newly queued tasks
 * are handled. The helpers find each tab's page by the pager's fragment tag and read list rows
 * through the adapter as title, subtitle and detail.
 */
package it.developing.ico2k2.luckyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import it.developing.ico2k2.luckyplayer.stubs.AppStart;
import it.developing.ico2k2.luckyplayer.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 2, 3, 10 and 12 on the main screen: scan, group tabs, a song's context menu, export. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * AsyncTask runnables captured by the overridden executor, run in order only by runTasks.
     */
    private final List<Runnable> tasks = new ArrayList<>();
    private LuckyPlayer app;
    private PlayService service;

    @Before
    public void setUp() {
        app = (LuckyPlayer) RuntimeEnvironment.getApplication();
        // Stored before any screen is built; without the initialized flag the main screen would
        // finish and open first run, as FirstRunTest shows.
        app.getPrefs().putBoolean(app.getString(R.string.initializedKey), true);
        app.getPrefs().putInt(app.getString(R.string.themeKey), R.style.Theme_Dark_Red);
        service = Host.install(app);
        // The scan's background work waits here until the test runs it
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runTasks() {
        idle();
        // Loops until the queue is empty because a task, or work it posts, can queue another.
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
            idle();
        }
    }

    private ActivityController<MainActivity> scannedMainScreen() {
        // Permission is granted before setup, so the scan is queued during setup and runTasks
        // completes it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        runTasks();
        return screen;
    }

    private static View page(MainActivity main, int index) {
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<index>; the indexes 0
        // to 3 are the songs, albums, artists and years tabs.
        return main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_pager + ":" + index).getView();
    }

    /** The rows of a list as "title | subtitle | detail". */
    private static List<String> rows(View page) {
        ListView list = page.findViewById(R.id.songlist_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built from the adapter with no convertView, so every item is read, not only
            // those laid out on screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.track_title) + " | " + text(row, R.id.track_subtitle) + " | " + text(row, R.id.track_detail));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A page counts as loading only while its progress view shows and its list is gone.
     */
    private static boolean loading(View page) {
        return page.findViewById(R.id.songlist_progress).getVisibility() == View.VISIBLE
                && page.findViewById(R.id.songlist_list).getVisibility() == View.GONE;
    }

    @Test
    public void mainScreenAsksForStorageScansAndRescans() {
        // Built without permission: the screen asks for storage and queues no scan.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        idle();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(tasks.isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // After the grant, notification 0 shows while the scan is queued and is removed once
        // runTasks finishes it.
        main.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        idle();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertNotNull(notifications.getNotification(0));
        runTasks();
        assertNull(notifications.getNotification(0));
        // 4 Albums counts album names, while the album page lists 5 rows because First Light
        // appears under two artists; the subtitle sums every song's length.
        TabLayout tabs = main.findViewById(R.id.songsTabs);
        assertEquals("7 Songs", tabs.getTabAt(0).getText());
        assertEquals("4 Albums", tabs.getTabAt(1).getText());
        assertEquals("3 Artists", tabs.getTabAt(2).getText());
        assertEquals("3 Years", tabs.getTabAt(3).getText());
        assertEquals("Total: 1 h 22 min 10 s", main.getSupportActionBar().getSubtitle());
        assertEquals("Blue Sky | First Light, Cobalt | 3 min 30 s", rows(page(main, 0)).get(0));
        assertEquals(7, rows(page(main, 0)).size());
        assertEquals(7, app.getSongs().size());

        // Refresh, twice in a row: the pages load until the one rescan ends
        shadowOf(main).clickMenuItem(R.id.menuRefreshList);
        shadowOf(main).clickMenuItem(R.id.menuRefreshList);
        idle();
        assertNotNull(notifications.getNotification(0));
        for (int i = 0; i < 4; i++)
            assertTrue(loading(page(main, i)));
        runTasks();
        assertNull(notifications.getNotification(0));
        for (int i = 0; i < 4; i++)
            assertFalse(loading(page(main, i)));
        assertEquals(7, rows(page(main, 0)).size());
        assertEquals(7, app.getSongs().size());
    }

    @Test
    public void groupTabsListGroupsAndOpenTheirSongs() throws Exception {
        ActivityController<MainActivity> screen = scannedMainScreen();
        MainActivity main = screen.get();
        // Each row's detail is its group's summed length; for example Aurora's 10 min 25 s is its
        // 4 min 0 s album plus its 6 min 25 s album.
        assertEquals(List.of("Dusk | Aurora, 1 songs | 4 min 0 s", "First Light | Cobalt, 1 songs | 3 min 30 s",
                "First Light | Aurora, 2 songs | 6 min 25 s", "Weather | Cobalt, 2 songs | 6 min 10 s",
                "Winds | Breeze, 1 songs | 1 h 2 min 5 s"), rows(page(main, 1)));
        assertEquals(List.of("Aurora | 2 albums | 10 min 25 s", "Breeze | 1 albums | 1 h 2 min 5 s",
                "Cobalt | 2 albums | 9 min 40 s"), rows(page(main, 2)));
        assertEquals(List.of("2015 | 1 albums | 6 min 25 s", "2018 | 3 albums | 13 min 40 s",
                "2020 | 1 albums | 1 h 2 min 5 s"), rows(page(main, 3)));

        // Tapping the artist Cobalt opens its songs by album, then track number
        ListView artists = page(main, 2).findViewById(R.id.songlist_list);
        // Position 2 is Cobalt; the song list screen takes the group as its title, and its
        // subtitle counts 3 songs and 3:30 + 3:15 + 2:55 = 9 min 40 s.
        artists.performItemClick(null, 2, 2);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SongListActivity.class.getName(), next.getComponent().getClassName());
        AppCompatActivity list = (AppCompatActivity) AppStart.launch(screen, next).get();
        assertEquals("Cobalt", list.getTitle());
        assertEquals("3 songs, 9 min 40 s", list.getSupportActionBar().getSubtitle());
        assertEquals(List.of("Blue Sky | First Light, Cobalt | 3 min 30 s", "Thunder | Weather, Cobalt | 3 min 15 s",
                "Rain | Weather, Cobalt | 2 min 55 s"), rows(list.findViewById(R.id.list_fragment)));
    }

    @Test
    public void songContextMenuShowsDetailsAndPlaysInBackground() {
        scannedMainScreen();
        // A main screen opened while the library holds songs, as after the first run's Continue
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // One page per tab, and the mini player
        assertEquals(5, main.getSupportFragmentManager().getFragments().size());
        ListView songs = page(main, 0).findViewById(R.id.songlist_list);
        // The first context menu item opens InfoActivity with the song's path in the key: uri
        // extra.
        songs.showContextMenuForChild(songs.getChildAt(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("/sdcard/Music/Aurora/First Light/02 Daybreak.mp3", details.getStringExtra("key: uri"));

        // The second item plays the song through the service without starting a screen or
        // finishing the main screen.
        songs.showContextMenuForChild(songs.getChildAt(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertTrue(service.player.isPlaying());
        assertEquals("Daybreak", service.currentSong.getTitle());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void toolsExportTheChosenListAndShareIt() throws Exception {
        // No songs yet (no permission): no tools
        shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).clickMenuItem(R.id.menuTools);
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity main = scannedMainScreen().get();
        shadowOf(main).clickMenuItem(R.id.menuTools);
        // The tools list sits in the dialog's custom view; the started intents are drained first
        // so the share intent is the next one read.
        ListView tools = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Item 1 exports the album list, as the file lines below show.
        tools.performItemClick(null, 1, 1);
        // The export runs on its own thread
        Intent share = null;
        // Polls up to 200 times at 50 ms, about 10 s in all, because the export runs off the main
        // thread.
        for (int i = 0; i < 200 && (share = shadowOf(app).getNextStartedActivity()) == null; i++)
            Thread.sleep(50);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("it.developing.ico2k2.luckyplayer.fileprovider", uri.getAuthority());
        // The shared file is found in the cache's lists folder by the uri's last segment; it holds
        // one album, artist line per album row, a blank line and the album count.
        File file = new File(new File(app.getCacheDir(), "lists"), uri.getLastPathSegment());
        assertEquals(List.of("Dusk, Aurora", "First Light, Cobalt", "First Light, Aurora", "Weather, Cobalt",
                "Winds, Breeze", "", "5 albums"), Files.readAllLines(file.toPath()));
    }
}
