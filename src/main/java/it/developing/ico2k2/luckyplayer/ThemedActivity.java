package it.developing.ico2k2.luckyplayer;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Base of the app's screens: reaches the application, its settings and the play service.
 */
public class ThemedActivity extends AppCompatActivity {

    public LuckyPlayer getLuckyPlayer() {
        return (LuckyPlayer) getApplication();
    }

    public SettingsStore getSettings() {
        return getLuckyPlayer().getPrefs();
    }

    protected void setHomeUpEnabled(boolean enabled) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
    }

    /** The compatibility screens draw their own tabs and menu button, so they have no title bar. */
    protected void enableWindowFeature() {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected void postMessage(int code) {
        Message msg = Message.obtain();
        msg.what = code;
        dispatchMessage(msg);
        msg.recycle();
    }

    protected void dispatchMessage(Message msg) {
        try {
            getLuckyPlayer().sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Plays a stream URL and opens the player screen. */
    protected void playSongs(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("key: songs", url);
        bundle.putBoolean("key: stream", true);
        // Sent here for both player screens, which then open without the request's extras.
        Message msg = Message.obtain();
        msg.what = 110;
        msg.setData(bundle);
        dispatchMessage(msg);
        msg.recycle();
        TrackUtils.openActivity(this, PlayActivity.class);
    }

    protected String toFilePath(Uri uri) {
        return TrackListAdapter.Track.resolvePath(this, uri.toString());
    }

    /** Writes the cover to a PNG file among the app's pictures and tells the user where. */
    public void saveBitmap(Bitmap bitmap, String artist, String album) {
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), artist + " - " + album + ".png");
        try {
            FileOutputStream output = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.close();
            Toast.makeText(this, getString(R.string.cover_saved).replace("%s1", file.getPath()), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }
}
