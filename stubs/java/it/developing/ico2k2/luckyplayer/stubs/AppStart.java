/*
 * Builds BaseMainActivity, then follows every activity intent the app starts, pressing Continue
 * wherever that view exists, until none is left, and prints the last screen. launch pauses and
 * stops the current screen, destroying it only when finishing, before building the next from the
 * intent's component class. print lists the tabs, subtitle and Songs rows, then draws the window
 * to target/main-screen.png.
 */
package it.developing.ico2k2.luckyplayer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.developing.ico2k2.luckyplayer.BaseMainActivity;
import it.developing.ico2k2.luckyplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app under Robolectric with the stubs' songs, from the
 * launcher through the first-run screen to the scanned main screen, and prints that screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(BaseMainActivity.class).setup();
        // Follow each screen the app opens; press Continue on the first-run screen
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            screen = launch(screen, next);
            View proceed = screen.get().findViewById(R.id.about_continue);
            if (proceed != null)
                proceed.performClick();
        }
        print((AppCompatActivity) screen.get());
    }

    /**
     * Starts the activity an intent names, as the host would after the current one: a finished
     * current screen is destroyed; the new one's messages and scan run to the end.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch(ActivityController<? extends Activity> current, Intent intent)
            throws ClassNotFoundException {
        if (current.get().isFinishing())
            current.pause().stop().destroy();
        else
            current.pause().stop();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void print(AppCompatActivity screen) throws Exception {
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        TabLayout tabs = screen.findViewById(R.id.songsTabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.append(i == 0 ? "" : " | ").append(tabs.getTabAt(i).getText());
        System.out.println("Tabs: " + titles);
        System.out.println("Subtitle: " + screen.getSupportActionBar().getSubtitle());
        // The Songs page, under the tag FragmentPagerAdapter gives page 0
        ListView list = screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_pager + ":0").getView().findViewById(R.id.songlist_list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            System.out.println("  " + text(row, R.id.track_title) + " - " + text(row, R.id.track_subtitle)
                    + " - " + text(row, R.id.track_detail));
        }
        View decor = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/main-screen.png");
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
