/*
 * Robolectric tests that drive playback through the app's real activities, starting from the main
 * screen that setup reaches after first run. Each test taps rows, buttons, menu items, dialog
 * buttons or notification actions. It then advances the paused main looper with idle so handlers
 * and timers run, and checks both the service's fields and the texts the screens show. A new
 * screen is only recorded as a started intent, so next pops that intent, checks its target class
 * and swaps in the launched controller. Tests must therefore call it in the order the screens
 * open.
 */
package it.developing.ico2k2.luckyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 4-9 through the real screens, from the scanned main screen (Songs tab: titles in order). */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {
    private LuckyPlayer app;
    /**
     * Service returned by Host.install; the tests read its player, queue, flags and current song
     * directly.
     */
    private PlayService service;
    /**
     * Controller of the most recently launched activity; setup, next and openFile replace it each
     * time a screen is followed.
     */
    private ActivityController<? extends Activity> screen;
    /**
     * Main screen reached by setup; page, streamDialog and the menu clicks keep using it after
     * later screens open.
     */
    private AppCompatActivity main;

    /**
     * Runs first start to the end. Each started intent is launched in turn, and where the launched
     * screen shows about_continue that button is clicked, which may start another screen. The loop
     * stops when no intent is pending, and the last screen becomes main.
     */
    @Before
    public void firstRunToMainScreen() throws Exception {
        app = (LuckyPlayer) RuntimeEnvironment.getApplication();
        service = Host.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Runs AsyncTask bodies inline on the calling thread, so library scans finish during setup
        // instead of waiting on an executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen = Robolectric.buildActivity(BaseMainActivity.class).setup();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            screen = AppStart.launch(screen, next);
            View proceed = screen.get().findViewById(R.id.about_continue);
            if (proceed != null)
                proceed.performClick();
        }
        main = (AppCompatActivity) screen.get();
    }

    @Test
    public void tappingASongPlaysItAndOpensThePlayer() throws Exception {
        // Row 1 of the Songs tab is Daybreak, since titles are listed in order (Blue Sky,
        // Daybreak, Evening...), and all seven library songs become the queue.
        tap(page(0), 1);
        assertEquals("Daybreak", playing());
        assertEquals(7, service.playQueue.queueSize());
        assertEquals("Daybreak", text(main, R.id.playTitle));
        assertEquals("First Light, Aurora", text(main, R.id.playSubtitle));
        AppCompatActivity player = next(PlayActivity.class);
        // Two simulated seconds of play give the elapsed text 0 min 2 s, against the 3 min 20 s
        // length.
        idle(2000);
        assertEquals("Daybreak", player.getTitle());
        assertEquals("Daybreak", text(player, R.id.playTitle));
        assertEquals("First Light, Aurora", text(player, R.id.playSubtitle));
        assertEquals("0 min 2 s", text(player, R.id.playTime));
        assertEquals("3 min 20 s", text(player, R.id.playTimeEnd));
        // Both the player's playlist button and main's small-player label row must start their
        // screens; next checks each target class.
        player.findViewById(R.id.playPlaylist).performClick();
        next(PlaylistActivity.class);
        main.findViewById(R.id.playLabelsLayout).performClick();
        next(PlayActivity.class);

        // A group's songs, in track order, become the queue
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(1);
        // Lets the pager switch and fragment work queued on the main looper run before the Albums
        // page is read.
        idle(0);
        ListView albums = page(1);
        // Searches rows for the Weather album rather than relying on a fixed row position.
        int weather = 0;
        while (!"Weather".equals(((TrackListAdapter.Track) albums.getItemAtPosition(weather)).getAlbum()))
            weather++;
        tap(albums, weather);
        AppCompatActivity group = next(SongListActivity.class);
        // Row 1 of the group is Rain, second after Thunder, and the queue then holds just the
        // group in track order.
        tap((ListView) group.findViewById(R.id.songlist_list), 1);
        assertEquals("Rain", playing());
        assertEquals(Arrays.asList("Thunder", "Rain"), queue());
        assertEquals("Rain", text(group, R.id.playTitle));
        assertEquals("Rain", text(next(PlayActivity.class), R.id.playTitle));
    }

    @Test
    public void controlsReachTheServiceAndTheStatusComesBack() throws Exception {
        tap(page(0), 1);
        AppCompatActivity player = next(PlayActivity.class);
        // In multi-window mode the paused screen keeps listening, and resuming adds no second listener
        shadowOf(player).setInMultiWindowMode(true);
        int listeners = app.statusListeners.size();
        screen.pause().resume();
        assertEquals(listeners, app.statusListeners.size());
        // From Daybreak, next gives Evening, then previous twice goes back through Daybreak to
        // Blue Sky, the first song.
        click(player, R.id.playNextButton);
        assertEquals("Evening", text(player, R.id.playTitle));
        click(player, R.id.playPreviousButton);
        click(player, R.id.playPreviousButton);
        assertEquals("Blue Sky", playing());
        // Previous at the first song wraps to the last, Zephyr, because repeat is on here; next
        // then wraps back to Blue Sky.
        click(player, R.id.playPreviousButton);
        assertEquals("Zephyr", text(player, R.id.playTitle));
        click(player, R.id.playNextButton);
        assertEquals("Blue Sky", playing());

        // The play button pauses: the elapsed text must not move over a second; a second press
        // resumes and it moves again.
        click(player, R.id.playPlayButton);
        assertFalse(service.player.isPlaying());
        String time = text(player, R.id.playTime);
        idle(1000);
        assertEquals(time, text(player, R.id.playTime));
        click(player, R.id.playPlayButton);
        idle(1000);
        assertTrue(service.player.isPlaying());
        assertNotEquals(time, text(player, R.id.playTime));
        // The bar's progress is in seconds, so 205 shows as 3 min 25 s.
        seek(player, 205);
        assertEquals("3 min 25 s", text(player, R.id.playTime));

        // Each press flips one flag: repeat single on, repeat off, shuffle on. Each flag is also
        // written to the stored settings.
        click(player, R.id.playRepeatSingle);
        click(player, R.id.playRepeat);
        click(player, R.id.playShuffle);
        assertTrue(service.repeatSingle);
        assertFalse(service.repeat);
        assertTrue(service.playQueue.isShuffle());
        assertTrue(app.getPrefs().getBoolean(app.getString(R.string.repeatSingleKey), false));
        assertFalse(app.getPrefs().getBoolean(app.getString(R.string.repeatKey), true));
        assertTrue(app.getPrefs().getBoolean(app.getString(R.string.shuffleKey), false));
        // Blue Sky was at 205 s, so within six seconds it ends; with repeat single on it restarts
        // instead of advancing, leaving the position under six seconds.
        idle(6000);
        assertEquals("Blue Sky", playing());
        assertTrue(service.player.getPosition() < 6000);

        // Stop clears the current song and the notification and finishes the player; Exit then
        // unbinds and finishes main.
        shadowOf(player).clickMenuItem(R.id.menuStop);
        idle(100);
        assertNull(playing());
        assertNull(notification());
        assertTrue(player.isFinishing());
        shadowOf(main).clickMenuItem(R.id.menuExit);
        idle(100);
        assertFalse(app.isBound());
        assertTrue(main.isFinishing());
    }

    @Test
    public void notificationActionsReachTheService() throws Exception {
        tap(page(0), 1);
        // Action 0 pauses and resumes, showing Play while paused; action 1 arms stop after this
        // song and relabels itself Keep playing; action 2 closes.
        assertEquals(Arrays.asList("Pause", "Stop after this song", "Close"), actions());
        action(0);
        assertFalse(service.player.isPlaying());
        // The small player on main must have seen the pause through its controller too.
        assertFalse(((SmallPlayerFragment) main.getSupportFragmentManager().findFragmentById(R.id.player)).controller.playing);
        assertEquals("Play", actions().get(0));
        action(0);
        assertTrue(service.player.isPlaying());
        action(1);
        assertEquals("Keep playing", actions().get(1));
        // Seeks to 198 s of the 200 s Daybreak. One second later it still plays; two more and it
        // has ended, and with the stop armed, playback, notification and binding all end.
        seek(main, 198);
        idle(1000);
        assertEquals("Daybreak", playing());
        idle(2000);
        assertNull(playing());
        assertNull(notification());
        assertFalse(app.isBound());

        // Opening a file plays again after the unbind, and Close then clears both the song and the
        // notification.
        openFile("file:///sdcard/Music/Aurora/Dusk/01%20Evening.mp3");
        assertEquals("Evening", playing());
        action(2);
        assertNull(playing());
        assertNull(notification());
    }

    @Test
    public void viewIntentPlaysTheFile() throws Exception {
        AppCompatActivity player = openFile("file:///sdcard/Notifications/Ding.ogg");
        assertEquals("Ding", playing());
        assertEquals("Ding", text(player, R.id.playTitle));
        assertEquals("Sounds, Android", text(player, R.id.playSubtitle));
        assertEquals("0 min 1 s", text(player, R.id.playTimeEnd));
        // Outside the library the queue is empty: at the end playback stops
        idle(2000);
        assertEquals("Ding", playing());
        // Two seconds exceed the one-second length, so the song has ended yet stays current, with
        // the player stopped.
        assertFalse(service.player.isPlaying());
    }

    @Test
    public void streamAsksForAUrlAndPlaysIt() throws Exception {
        String url = "http://radio.example/live.mp3";
        // Registers the URL with the shadow media player as 600000 ms long and taking 2000 ms to
        // prepare, so it is ready only after that much simulated time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 2000));
        // OK with an empty field shows the invalid toast and starts no screen.
        ok(streamDialog());
        assertEquals(app.getString(R.string.invalid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        AlertDialog dialog = streamDialog();
        input(dialog).setText(url);
        long start = SystemClock.uptimeMillis();
        ok(dialog);
        // The stream is prepared in the background: the app waits for no network
        assertEquals(100, SystemClock.uptimeMillis() - start);
        assertFalse(service.player.isPlaying());
        // After the 2000 ms preparation the stream plays and the player screen has been started.
        idle(2000);
        AppCompatActivity player = next(PlayActivity.class);
        assertTrue(service.streaming);
        assertTrue(service.player.isPlaying());
        assertEquals("Stream", player.getTitle());
        assertEquals("Stream", text(player, R.id.playTitle));
        assertEquals(url, text(player, R.id.playSubtitle));
        // Reopening the dialog shows the last URL already filled in.
        assertEquals(url, input(streamDialog()).getText().toString());
    }

    @Test
    public void playlistScreenListsTheQueueAndTogglesRepeatAndShuffle() throws Exception {
        tap(page(0), 1);
        next(PlayActivity.class).findViewById(R.id.playPlaylist).performClick();
        AppCompatActivity playlist = next(PlaylistActivity.class);
        ListView rows = playlist.findViewById(R.id.songlist_list);
        // Before shuffle the queue is the library in title order; after shuffle the rows follow
        // the queue's current order.
        assertEquals(Arrays.asList("Blue Sky", "Daybreak", "Evening", "Morning", "Rain", "Thunder", "Zephyr"), titles(rows));
        shadowOf(playlist).clickMenuItem(R.id.menuShuffle);
        idle(100);
        assertTrue(service.playQueue.isShuffle());
        assertTrue(app.getPrefs().getBoolean(app.getString(R.string.shuffleKey), false));
        assertEquals(queue(), titles(rows));
        // Repeat starts on, so one press turns it off, both in the service and in the stored
        // setting.
        shadowOf(playlist).clickMenuItem(R.id.menuRepeat);
        idle(100);
        assertFalse(service.repeat);
        assertFalse(app.getPrefs().getBoolean(app.getString(R.string.repeatKey), true));
    }

    /**
     * Checks that the manifest routes an audio VIEW intent to BasePlayActivity, then launches it
     * explicitly and follows it to the PlayActivity it starts. The shared controller is replaced
     * twice.
     */
    private AppCompatActivity openFile(String uri) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "audio/*");
        assertEquals(BasePlayActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        screen = AppStart.launch(screen, view.setClass(app, BasePlayActivity.class));
        return next(PlayActivity.class);
    }

    /**
     * Pops the next started intent and fails unless it targets the expected class; with no intent
     * pending, getComponent throws a NullPointerException.
     */
    private AppCompatActivity next(Class<? extends Activity> expected) throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        screen = AppStart.launch(screen, intent);
        return (AppCompatActivity) screen.get();
    }

    /**
     * Each call opens a new stream dialog from main's menu and returns it as the latest dialog
     * shown.
     */
    private AlertDialog streamDialog() {
        shadowOf(main).clickMenuItem(R.id.menuStream);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    private static EditText input(AlertDialog dialog) {
        // The URL field is the first child of the dialog's custom view frame.
        return (EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
    }

    /**
     * Finds a tab's fragment by the tag FragmentPagerAdapter gives it, built from the pager id and
     * tab index, then returns its list.
     */
    private ListView page(int tab) {
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":" + tab)
                .getView().findViewById(R.id.songlist_list);
    }

    /**
     * Passes row as both position and id, then gives the click 100 ms to take effect.
     */
    private static void tap(ListView list, int row) {
        list.performItemClick(list, row, row);
        idle(100);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle(100);
    }

    /** Drags the screen's seek bar to the given second and lets go. */
    private static void seek(Activity screen, int seconds) {
        SeekBar bar = screen.findViewById(R.id.playBar);
        bar.setProgress(seconds);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(100);
    }

    /**
     * Advances the paused main looper by simulated time, running each message due in that span;
     * idle(0) runs only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            titles.add(((TrackListAdapter.Track) list.getItemAtPosition(i)).getTitle());
        return titles;
    }

    /**
     * Null when the service has no current song, as after Stop or Close.
     */
    private String playing() {
        return service.currentSong == null ? null : service.currentSong.getTitle();
    }

    /**
     * The queue's current order holds indices into the service playlist; each is mapped to its
     * title.
     */
    private List<String> queue() {
        List<String> titles = new ArrayList<>();
        for (int index : service.playQueue.getCurrentOrder())
            titles.add(service.playlist.get(index).getTitle());
        return titles;
    }

    /**
     * The playback notification is read under id 1; null once it has been removed.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification().actions)
            titles.add(action.title.toString());
        return titles;
    }

    /**
     * Fires the action's PendingIntent, calls Host.deliverStartIntents with the app and service,
     * then idles 100 ms.
     */
    private void action(int index) throws Exception {
        notification().actions[index].actionIntent.send();
        Host.deliverStartIntents(app, service);
        idle(100);
    }
}
