package it.developing.ico2k2.luckyplayer;

import android.os.Message;

/**
 * Base of the settings screen: reaches the application's settings and the play service.
 */
public abstract class ThemedPreferenceActivity extends DelegatingPreferenceActivity {

    public SettingsStore getSettings() {
        return ((LuckyPlayer) getApplication()).getPrefs();
    }

    protected void dispatchMessage(Message msg) {
        try {
            ((LuckyPlayer) getApplication()).sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
