/*
 * Forwards its launch intent to MainActivity through TrackUtils.openActivity, then finishes itself
 * at once.
 */
package it.developing.ico2k2.luckyplayer;

import android.os.Bundle;

public class BaseMainActivity extends ThemedActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TrackUtils.openActivity(this, MainActivity.class, getIntent());
        this.finish();
    }
}
