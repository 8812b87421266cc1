package it.developing.ico2k2.luckyplayer;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * An alert dialog builder with a plain dismissing negative button.
 */
public class DialogBuilder extends AlertDialog.Builder {

    public DialogBuilder(Context context) {
        super(context);
    }

    public AlertDialog.Builder setNegativeButton(int textId) {
        return setNegativeButton(textId, null);
    }
}
