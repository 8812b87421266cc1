/*
 * Robolectric tests of the settings screen. One walks from the main menu through theme and system
 * media, reopening screens through started intents. The others open SettingsActivity directly at
 * one header. Headers and preferences are chosen by row, via clickHeader on the PreferenceActivity
 * list and clickPreference on the open page's list, and each click is followed by draining the
 * main looper. Results are read from stored settings, launched intents, dialogs, notifications and
 * the app's song list.
 */
package it.developing.ico2k2.luckyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import it.developing.ico2k2.luckyplayer.stubs.AppStart;
import it.developing.ico2k2.luckyplayer.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Job 13: the settings screen from the main menu; its pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Built with each test instance, and JUnit creates one instance per test method.
     */
    LuckyPlayer app = (LuckyPlayer) RuntimeEnvironment.getApplication();

    @Test
    public void mainMenuSettingsAppliesThemeAndSystemMedia() throws Exception {
        Host.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SettingsStore prefs = app.getPrefs();
        // Seeds Dark Red with a red notification tint, so the switch to Light Blue below can be
        // seen in both.
        prefs.putBoolean(app.getString(R.string.initializedKey), true);
        prefs.putInt(app.getString(R.string.themeKey), R.style.Theme_Dark_Red);
        prefs.putInt(app.getString(R.string.notificationTintKey), R.color.colorPrimaryRed);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Drains the main looper so the inline start-up scan delivers its seven songs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, app.getSongs().size());
        shadowOf(screen.get()).clickMenuItem(R.id.menuSettings);
        screen = AppStart.launch(screen, shadowOf(app).getNextStartedActivity());
        // Five header rows: 0 theme, 1 the page with system media, 2 delete data, 3 licenses, 4
        // about.
        assertEquals(5, ((PreferenceActivity) screen.get()).getListView().getCount());

        clickHeader(screen.get(), 0);
        ((Spinner) screen.get().findViewById(R.id.theme_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.style.Theme_Light_Blue, prefs.getInt(app.getString(R.string.themeKey)));
        // Back opens the settings again, in the new theme; its tint goes to the service (119)
        screen.get().onBackPressed();
        screen = AppStart.launch(screen, shadowOf(app).getNextStartedActivity());
        TypedValue primary = new TypedValue();
        screen.get().getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // colorPrimary of the relaunched screen resolves to the blue color resource, so the new
        // theme is in effect.
        assertEquals(R.color.colorPrimaryBlue, primary.resourceId);

        clickHeader(screen.get(), 1);
        // Row 0 of that page turns system media on in the stored settings.
        clickPreference(screen.get(), 0);
        assertTrue(prefs.getBoolean(app.getString(R.string.systemMediaKey), false));
        // Reopening hands the switch to the service (120): the rescan starts, its notification tinted
        List<Runnable> scan = new ArrayList<>();
        // Later AsyncTasks are only collected, so the rescan stays pending while its notification
        // is checked.
        ShadowPausedAsyncTask.overrideExecutor(scan::add);
        screen.get().onBackPressed();
        screen = AppStart.launch(screen, shadowOf(app).getNextStartedActivity());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 0 carries the tint, now blue.
        assertEquals(app.getColor(R.color.colorPrimaryBlue), shadowOf(notifications).getNotification(0).color);
        // Running the held tasks and draining the looper finishes the rescan with one more song,
        // eight in all.
        scan.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, app.getSongs().size());
        screen.get().onBackPressed();
        // Back from settings starts the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The picker opens at the stored theme's name; a name with no style is refused. */
    @Test
    public void themeNamesResolveToStyleIds() throws Exception {
        app.getPrefs().putInt(app.getString(R.string.themeKey), R.style.Theme_Light_Blue);
        SettingsActivity settings = open(0);
        Spinner picker = settings.findViewById(R.id.theme_spinner);
        assertEquals(2, picker.getCount());
        // Position 1 because the stored theme is Light Blue.
        assertEquals(1, picker.getSelectedItemPosition());
        // A spaced theme name maps to its style id; an unknown name throws NoSuchFieldException
        // rather than yielding a default.
        assertEquals(R.style.Theme_Dark_Red, TrackUtils.getResourceIdByName("Theme Dark Red"));
        try {
            TrackUtils.getResourceIdByName("Theme Unknown");
            fail();
        } catch (NoSuchFieldException expected) {
        }
    }

    /** Cancel keeps the settings; OK clears them and leaves the page. */
    @Test
    public void deleteDataAsksThenClearsSettings() {
        SettingsStore prefs = app.getPrefs();
        prefs.putBoolean(app.getString(R.string.initializedKey), true);
        SettingsActivity settings = open(2);
        // Row 1 of the data page opens a dialog showing the confirm text.
        clickPreference(settings, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.confirm), text(confirm.findViewById(android.R.id.message)));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.contains(app.getString(R.string.initializedKey)));

        clickPreference(settings, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains(app.getString(R.string.initializedKey)));
        // After clearing, the settings screen is started again.
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutAndLicensesShowTheirTexts() {
        SettingsActivity settings = open(4);
        // Header 4 shows the about label and version; row 0 of header 3 opens a dialog holding the
        // license text.
        assertEquals("Lucky Player plays the music on your device.", text(settings.findViewById(R.id.about_label)));
        assertEquals("Version 1.0 (1)", text(settings.findViewById(R.id.about_version)));
        clickPreference(open(3), 0);
        String license = text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
        assertTrue(license.contains("Apache License\n                           Version 2.0"));
    }

    /** The settings screen with its header at that row opened. */
    SettingsActivity open(int header) {
        // setup takes the activity through create, start and resume before the header is clicked.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickHeader(settings, header);
        return settings;
    }

    static void clickHeader(Activity settings, int row) {
        ((PreferenceActivity) settings).getListView().performItemClick(null, row, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static void clickPreference(Activity settings, int row) {
        // Takes the first framework fragment as the open preference page, so a header must already
        // be open; the click is by list position.
        PreferenceFragment page = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        ((ListView) page.getView().findViewById(android.R.id.list)).performItemClick(null, row, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
