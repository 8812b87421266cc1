package it.developing.ico2k2.luckyplayer;

import android.content.Context;
import android.preference.Preference;

/**
 * Asks to confirm the action of a preference.
 */
public class ConfirmDialog extends DialogBuilder {

    public ConfirmDialog(Context context) {
        super(context);
    }

    public void setPreference(Preference preference) {
        setTitle(preference.getTitle());
        setMessage(R.string.confirm);
    }
}
