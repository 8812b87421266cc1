/*
 * Drives the compatibility-mode screens end to end under Robolectric. launch stores compatibility
 * mode and the initialized flag, starts the launcher activity and follows the intent it records to
 * SupportMainActivity. Each test then taps views and menu items and drains the main looper with
 * idle so posted work runs. It checks both the visible text and the state of the PlayService that
 * Host.install returned. Started screens exist only as recorded intents, so follow and nextScreen
 * read them from the application shadow, and follow replaces the tracked controller with the one
 * AppStart.launch returns.
 */
package it.developing.ico2k2.luckyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import it.developing.ico2k2.luckyplayer.stubs.AppStart;
import it.developing.ico2k2.luckyplayer.stubs.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 14: with compatibility mode on, the screens open as their Support* twins. */
@RunWith(RobolectricTestRunner.class)
public class CompatibilityUiTest {
    /**
     * The application under test, cast to LuckyPlayer so the tests can reach its prefs store and
     * scan results.
     */
    private final LuckyPlayer app = (LuckyPlayer) RuntimeEnvironment.getApplication();
    /**
     * Set by launch; the tests read its player, current song and streaming flag to confirm that UI
     * actions reached the service.
     */
    private PlayService service;
    /**
     * Controller of the most recently launched screen; follow hands it to AppStart.launch and
     * keeps the result.
     */
    private ActivityController<? extends Activity> screen;

    /** Starts the launcher with compatibility mode stored on; returns the screen it opens. */
    private Activity launch(boolean initialized) throws Exception {
        // Installed before any activity is built, which gives the test a handle on the PlayService
        // that later assertions check.
        service = Host.install(app);
        // With storage granted up front the main screen scans without stopping at a request;
        // firstRunScreenStoresDefaultsAndContinues denies it later to exercise that path.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // AsyncTask work runs on the calling thread, so a scan finishes before the next statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both flags are stored before the launcher starts; with initialized false, the Support
        // main screen finishes and hands over to the Support first-run screen.
        app.getPrefs().putBoolean(app.getString(R.string.compatibilityModeKey), true);
        app.getPrefs().putBoolean(app.getString(R.string.initializedKey), initialized);
        // setup takes the launcher through create, start and resume; it only records the next
        // started intent, which follow then picks up.
        screen = Robolectric.buildActivity(BaseMainActivity.class).setup();
        // With compatibility mode stored, the launcher must hand over to SupportMainActivity, not
        // the standard main screen.
        Activity main = follow(SupportMainActivity.class);
        // The intent opening a Support twin is not marked as an internal launch;
        // theAdvancedSwitchMakesOpenActivityStartSupportTwins shows the mark appears only outside
        // compatibility mode.
        assertFalse(TrackUtils.isInternalLaunch(main.getIntent()));
        return main;
    }

    /** Starts the next screen the app asked for, which must be the expected one. */
    private Activity follow(Class<? extends Activity> expected) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // followed or inspected once.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The launched controller becomes the tracked screen, so a later follow launches from it.
        screen = AppStart.launch(screen, next);
        return screen.get();
    }

    /**
     * Consumes the next started intent and returns its class name without launching it, for checks
     * that a tap asked for a screen.
     */
    private String nextScreen() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Runs everything posted to the main looper, such as service callbacks and view updates after
     * a click.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the title from the list's current child views, so it reflects what the list shows
     * after a tab switch.
     */
    private static String row(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void mainScreenListsTheSongsAndDrivesTheService() throws Exception {
        // launch(true) skips first run, so the main screen lists the seven scanned songs at once.
        SupportMainActivity main = (SupportMainActivity) launch(true);
        ListView list = main.findViewById(R.id.songlist_list);
        assertEquals(7, list.getAdapter().getCount());
        // Clicking tabs 1 and 2 changes what the same list shows, with Cobalt in the first row
        // after tab 2; going back to tab 0 restores the song order with Daybreak second.
        main.tabs.tabs.get(1).performClick();
        idle();
        main.tabs.tabs.get(2).performClick();
        idle();
        assertEquals("Cobalt", row(list, 0));
        main.tabs.tabs.get(0).performClick();
        idle();
        assertEquals("Daybreak", row(list, 1));

        // Tapping the second song requests the player screen and also updates the main screen's
        // own player views to Daybreak.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertEquals(SupportPlayActivity.class.getName(), nextScreen());
        assertEquals("Daybreak", text(main, R.id.playTitle));
        // After Play and then Next the service player is not playing and the title has moved on to
        // Evening.
        main.findViewById(R.id.playPlayButton).performClick();
        idle();
        main.findViewById(R.id.playNextButton).performClick();
        idle();
        assertFalse(service.player.isPlaying());
        assertEquals("Evening", text(main, R.id.playTitle));
        main.findViewById(R.id.playPreviousButton).performClick();
        idle();
        SeekBar bar = main.findViewById(R.id.playBar);
        // Setting the progress alone does not seek; the seek goes out when tracking stops, and
        // progress 30 becomes position 30000, so the bar counts seconds.
        bar.setProgress(30);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
        assertEquals("Daybreak", text(main, R.id.playTitle));
        assertEquals(30000, service.player.getPosition());
        // Tapping the labels area asks for the full player screen.
        main.findViewById(R.id.playLabelsLayout).performClick();
        assertEquals(SupportPlayActivity.class.getName(), nextScreen());

        // The stored last stream address is what the stream dialog confirms, so pressing its
        // positive button streams that address and requests the player screen.
        String url = "http://radio.example/live";
        app.getPrefs().putString(app.getString(R.string.lastStreamKey), url);
        shadowOf(main).clickMenuItem(R.id.menuStream);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(url, service.currentSong.getUri());
        assertTrue(service.streaming);
        assertEquals(SupportPlayActivity.class.getName(), nextScreen());
        // Switching compatibility off clears the stored flag, finishes this Support screen and
        // starts the launcher again.
        shadowOf(main).clickMenuItem(R.id.menuSwitchCompatibility);
        assertFalse(TrackUtils.isCompatibilityMode(main));
        assertTrue(main.isFinishing());
        assertEquals(BaseMainActivity.class.getName(), nextScreen());
    }

    @Test
    public void playerScreenShowsTheSongAndDrivesTheService() throws Exception {
        ListView list = launch(true).findViewById(R.id.songlist_list);
        // Before any song is known, Info opens nothing
        shadowOf(Robolectric.buildActivity(SupportPlayActivity.class).setup().get()).clickMenuItem(R.id.menuInfo);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Tapping the third song, Evening, opens the Support player, whose labels show title, the
        // album and artist subtitle, and the length formatted as 4 min 0 s.
        list.performItemClick(list.getChildAt(2), 2, 2);
        idle();
        Activity player = follow(SupportPlayActivity.class);
        assertEquals("Evening", text(player, R.id.playTitle));
        assertEquals("Dusk, Aurora", text(player, R.id.playSubtitle));
        assertEquals("4 min 0 s", text(player, R.id.playTimeEnd));
        // The no-cover label is visible, so this song shows no artwork.
        assertEquals(View.VISIBLE, player.findViewById(R.id.info_nocover_label).getVisibility());

        // Next moves to Morning and Previous returns to Evening; after Play and a seek to 60 the
        // player is not playing and sits at 60000 ms.
        player.findViewById(R.id.playNextButton).performClick();
        idle();
        assertEquals("Morning", text(player, R.id.playTitle));
        player.findViewById(R.id.playPreviousButton).performClick();
        idle();
        player.findViewById(R.id.playPlayButton).performClick();
        idle();
        SeekBar bar = player.findViewById(R.id.playBar);
        bar.setProgress(60);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
        assertEquals("Evening", text(player, R.id.playTitle));
        assertFalse(service.player.isPlaying());
        assertEquals(60000, service.player.getPosition());

        // With a song loaded, Info still starts no activity here, and Stop clears the service's
        // current song.
        shadowOf(player).clickMenuItem(R.id.menuInfo);
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(player).clickMenuItem(R.id.menuStop);
        idle();
        assertNull(service.currentSong);
    }

    @Test
    public void firstRunScreenStoresDefaultsAndContinues() throws Exception {
        // With initialized false, the Support main screen finishes at once and starts the Support
        // first-run screen, which stores the defaults below as soon as it opens.
        assertTrue(launch(false).isFinishing());
        Activity first = follow(SupportInitializeActivity.class);
        SettingsStore settings = app.getPrefs();
        assertTrue(settings.getBoolean(app.getString(R.string.initializedKey), false));
        assertEquals(R.style.Theme_Dark_Red, settings.getInt(app.getString(R.string.themeKey)));
        assertFalse(settings.getBoolean(app.getString(R.string.systemMediaKey), true));

        // Continue finishes the first-run screen and starts the Support main screen.
        first.findViewById(R.id.about_continue).performClick();
        assertTrue(first.isFinishing());
        // Storage is asked for on the main screen; once granted, the songs are scanned
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity main = follow(SupportMainActivity.class);
        // Without storage permission the main screen stays open, but its list has no adapter or an
        // empty one.
        assertFalse(main.isFinishing());
        ListView list = main.findViewById(R.id.songlist_list);
        assertTrue(list.getAdapter() == null || list.getAdapter().getCount() == 0);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Delivering the grant through onRequestPermissionsResult starts the scan; idle lets its
        // result reach the list.
        main.onRequestPermissionsResult(0, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        idle();
        assertEquals(7, list.getAdapter().getCount());
    }

    @Test
    public void tabsViewReportsWhichTabTheUserSelects() {
        // Built with no attribute set, so it can be driven without an activity.
        TabsView tabs = new TabsView(app, null);
        final List<String> reports = new ArrayList<>();
        // Each callback is recorded as its kind, tab text and position, so the whole order of
        // callbacks can be compared as one list.
        tabs.setOnTabViewSelectedListener(new TabsView.OnTabViewSelectedListener() {
            @Override
            public void onTabSelected(TabsView.Tab tab, int position) {
                reports.add("selected " + tab.getText() + position);
            }

            @Override
            public void onTabUnselected(TabsView.Tab tab, int position) {
                reports.add("unselected " + tab.getText() + position);
            }
        });
        // Adding the first tab selects it and already reports selected A0, before any click.
        for (String title : new String[] { "A", "B", "C" })
            tabs.addTab(new TabsView.Tab(app, title));
        assertTrue(tabs.tabs.get(0).isSelected());
        // The first click on C reports only selected C2, with no unselect for A; a second click on
        // the selected C reports unselected C2; clicking A reports selected A0 and leaves tab 0
        // current.
        tabs.tabs.get(2).performClick();
        tabs.tabs.get(2).performClick();
        tabs.tabs.get(0).performClick();
        assertEquals(Arrays.asList("selected A0", "selected C2", "unselected C2", "selected A0"), reports);
        assertEquals(0, tabs.getCurrentTab());
        assertFalse(tabs.tabs.get(2).isSelected());
    }

    @Test
    public void theAdvancedSwitchMakesOpenActivityStartSupportTwins() {
        // The extras open the advanced settings page directly; its first list row is the
        // compatibility switch clicked below.
        Bundle page = new Bundle();
        page.putString("preference", "advanced settings");
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.SettingsPreferenceFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, page)).setup().get();
        // Before the switch, openActivity starts the requested class itself and marks the intent
        // as an internal launch.
        TrackUtils.openActivity(settings, PlayActivity.class);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(TrackUtils.isInternalLaunch(next));

        ListView switches = ((PreferenceFragment) settings.getFragmentManager().getFragments().get(0)).getView()
                .findViewById(android.R.id.list);
        // With compatibility mode on, openActivity maps each class to its Support twin, drops the
        // internal mark and keeps the extras of a passed intent.
        switches.performItemClick(switches.getChildAt(0), 0, 0);
        assertTrue(TrackUtils.isCompatibilityMode(settings));
        TrackUtils.openActivity(settings, PlayActivity.class);
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(SupportPlayActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(TrackUtils.isInternalLaunch(next));
        TrackUtils.openActivity(settings, MainActivity.class, new Intent().putExtra("key: uri", "x"));
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(SupportMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("x", next.getStringExtra("key: uri"));
        // InfoActivity has no twin here: in compatibility mode neither form of openActivity starts
        // anything for it.
        TrackUtils.openActivity(settings, InfoActivity.class);
        TrackUtils.openActivity(settings, InfoActivity.class, new Intent());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
