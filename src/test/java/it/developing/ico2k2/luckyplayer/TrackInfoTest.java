/*
 * Drives InfoActivity under Robolectric and checks what its info rows, cover view and share menu
 * show for a song. Each test builds the screen with start, which registers the stub songs and
 * service through Host.install, runs AsyncTasks inline and idles the main looper, so the tags are
 * already loaded when the assertions run. The summary and compilation helpers read the fragment's
 * rows container, where each title TextView is directly followed by its value TextView. Each
 * screen is ended with close before the next one is started.
 */
package it.developing.ico2k2.luckyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.support.v7.widget.Toolbar;

import it.developing.ico2k2.luckyplayer.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 11: the info screen of a song: tags, cover, save cover, share. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    static final String MORNING = "/sdcard/Music/Aurora/First Light/01 Morning.mp3";
    LuckyPlayer app = (LuckyPlayer) RuntimeEnvironment.getApplication();

    @Test
    public void infoScreenShowsTagsSavesCoverAndSharesFile() {
        // The bitrate tag is in bits per second: 320000 / 1000 gives the expected "320 kbit/s".
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_BITRATE, "320000");
        // A compilation tag of "1" is expected to leave the checkbox checked.
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_COMPILATION, "1");
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.share";
        target.activityInfo.name = "com.example.share.Share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("audio/*"), target);
        // As the song list's Details item opens it
        ActivityController<InfoActivity> screen = start(new Intent(Intent.ACTION_VIEW).setType("audio/*").putExtra("key: uri", MORNING));
        InfoActivity info = screen.get();
        assertEquals("Morning", summary(info, R.string.info_title));
        // The format is expected to be the file extension with only its first letter upper-case:
        // ".mp3" gives "Mp3".
        assertEquals("Mp3", summary(info, R.string.info_format));
        assertEquals("3 min 5 s", summary(info, R.string.info_duration));
        assertEquals("320 kbit/s", summary(info, R.string.info_bitrate));
        // The MIME row repeats the type set on the starting intent, even a wildcard one.
        assertEquals("audio/*", summary(info, R.string.info_mime));
        assertTrue(compilation(info).isChecked());
        // No cover is registered for this path, so the no-cover label shows and a long press on
        // the cover view is not handled.
        assertEquals(View.VISIBLE, info.findViewById(R.id.info_nocover_label).getVisibility());
        assertFalse(info.coverView.performLongClick());

        // A bitmap is set directly and the view shown, so the next long press opens the cover's
        // options dialog.
        info.cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        info.coverView.setVisibility(View.VISIBLE);
        assertTrue(info.coverView.performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Idling runs the work the save step posts, so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Stripping the prefix leaves the saved file's path, which ends with " - First Light.png",
        // the album folder of the song.
        String saved = ShadowToast.getTextOfLatestToast().replace("Cover saved to ", "");
        assertTrue(saved.endsWith(" - First Light.png"));
        assertTrue(new File(saved).length() > 0);

        // Share lists the share targets; the first one gets the file
        Menu menu = ((Toolbar) info.findViewById(R.id.main_toolbar)).getMenu();
        // Opening the share item is what fills its submenu with targets.
        menu.performIdentifierAction(R.id.info_share, 0);
        SubMenu targets = menu.findItem(R.id.info_share).getSubMenu();
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        Uri shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("it.developing.ico2k2.luckyplayer.fileprovider", shared.getAuthority());
        // The content URI's path is "/root" followed by the song's absolute path.
        assertEquals("/root" + MORNING, shared.getPath());
        close(screen);
    }

    @Test
    public void tagsMissingOrLongAreShownPlainly() {
        // A file opened as the intent's data, without bitrate or compilation tags, over an hour long
        ActivityController<InfoActivity> screen = start(new Intent(Intent.ACTION_VIEW,
                Uri.fromFile(new File("/sdcard/Music/Breeze/Winds/01 Zephyr.ogg"))));
        InfoActivity info = screen.get();
        assertEquals("/sdcard/Music/Breeze/Winds/01 Zephyr.ogg", summary(info, R.string.info_uri));
        assertEquals("Ogg", summary(info, R.string.info_format));
        // Minutes are not rolled into hours: a duration over an hour still reads "62 min 5 s".
        assertEquals("62 min 5 s", summary(info, R.string.info_duration));
        // With no bitrate tag the row shows 0 rather than being left out.
        assertEquals("0 kbit/s", summary(info, R.string.info_bitrate));
        // Without a compilation tag the checkbox is disabled instead of merely unchecked.
        assertFalse(compilation(info).isEnabled());
        close(screen);
        // A name that ends with its dot has no format
        screen = start(new Intent(Intent.ACTION_VIEW).setType("audio/*").putExtra("key: uri", "/sdcard/Music/Breeze/Winds/Untitled."));
        assertEquals("", summary(screen.get(), R.string.info_format));
        close(screen);
    }

    ActivityController<InfoActivity> start(Intent intent) {
        // Install runs on every start because each screen needs the stub media store, tags and
        // bound service in place.
        Host.install(app);
        // Running AsyncTasks inline makes the tag loading finish within setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setClass makes the intent target InfoActivity whatever action or type it carries.
        ActivityController<InfoActivity> screen = Robolectric.buildActivity(InfoActivity.class, intent.setClass(app, InfoActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Closing (finishing) the screen releases its shared tag reader for the next one. */
    static void close(ActivityController<InfoActivity> screen) {
        // finish comes before the lifecycle calls, so isFinishing is already true when pause, stop
        // and destroy run.
        screen.get().finish();
        screen.pause().stop().destroy();
    }

    /** The text of the row under that title. */
    static String summary(InfoActivity info, int title) {
        ViewGroup rows = info.infoFragment.rows;
        // The loop stops one short of the end because the value sits at i + 1; null means no row
        // has that title.
        for (int i = 0; i < rows.getChildCount() - 1; i++)
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(info.getString(title)))
                return ((TextView) rows.getChildAt(i + 1)).getText().toString();
        return null;
    }

    static CheckBox compilation(InfoActivity info) {
        ViewGroup rows = info.infoFragment.rows;
        // Gives the first CheckBox among the rows, or null when there is none.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i) instanceof CheckBox)
                return (CheckBox) rows.getChildAt(i);
        return null;
    }
}
