/*
 * Forwards its launch intent to PlayActivity through TrackUtils.openActivity, then finishes itself
 * at once.
 */
package it.developing.ico2k2.luckyplayer;

import android.os.Bundle;

public class BasePlayActivity extends ThemedActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TrackUtils.openActivity(this, PlayActivity.class, getIntent());
        this.finish();
    }
}
