/*
 * Follows a new install from the launcher through the standard first-run screen to the standard
 * main screen, checking the defaults that first run writes. Each screen only records the next
 * intent, and AppStart.launch builds the following screen from it in turn.
 */
package it.developing.ico2k2.luckyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import it.developing.ico2k2.luckyplayer.stubs.AppStart;
import it.developing.ico2k2.luckyplayer.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the launcher sends a new user through the first-run screen, which stores the defaults. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void launcherLeadsThroughFirstRunToMainScreen() throws Exception {
        LuckyPlayer app = (LuckyPlayer) RuntimeEnvironment.getApplication();
        Host.install(app);
        // Storage is granted before launching, so the main screen reached at the end opens without
        // a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The launcher only starts the next screen; AppStart.launch builds that screen from the
        // intent the app recorded.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(BaseMainActivity.class).setup();
        screen = AppStart.launch(screen, shadowOf(app).getNextStartedActivity());
        // With no initialized flag stored, the main screen finishes itself at once and starts the
        // first-run screen.
        assertEquals(MainActivity.class, screen.get().getClass());
        assertTrue(screen.get().isFinishing());

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(InitializeActivity.class.getName(), next.getComponent().getClassName());
        screen = AppStart.launch(screen, next);
        // Opening the first-run screen alone stores the defaults. Each fallback is the opposite of
        // the expected value, so a check passes only if the key was written: initialized true, and
        // compatibility mode and system media false.
        SettingsStore settings = app.getPrefs();
        assertTrue(settings.getBoolean(app.getString(R.string.initializedKey), false));
        assertEquals(R.style.Theme_Dark_Red, settings.getInt(app.getString(R.string.themeKey)));
        assertEquals(R.color.colorPrimaryRed, settings.getInt(app.getString(R.string.notificationTintKey)));
        assertFalse(settings.getBoolean(app.getString(R.string.compatibilityModeKey), true));
        assertFalse(settings.getBoolean(app.getString(R.string.systemMediaKey), true));

        // Continue finishes first run and starts the standard main screen, which this time stays
        // open.
        screen.get().findViewById(R.id.about_continue).performClick();
        assertTrue(screen.get().isFinishing());
        screen = AppStart.launch(screen, shadowOf(app).getNextStartedActivity());
        assertEquals(MainActivity.class, screen.get().getClass());
        assertFalse(screen.get().isFinishing());
    }
}
