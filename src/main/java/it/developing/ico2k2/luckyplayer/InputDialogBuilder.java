/*
 * Builds a dialog around one single-line EditText made in the constructor; callers preset it with
 * setHint or setText and read the entered value back with getText.
 */
package it.developing.ico2k2.luckyplayer;

import android.content.Context;
import android.text.Editable;
import android.widget.EditText;

/**
 * A dialog that asks for one line of text.
 */
public class InputDialogBuilder extends DialogBuilder {
    protected EditText input;

    public InputDialogBuilder(Context context) {
        super(context);
        input = new EditText(context);
        input.setSingleLine(true);
        setView(input);
    }

    public void setHint(int hint) {
        input.setHint(hint);
    }

    public void setText(CharSequence text) {
        input.setText(text);
    }

    /**
     * Returns the field's live Editable, so read it once the user confirms.
     */
    public Editable getText() {
        return input.getText();
    }
}
