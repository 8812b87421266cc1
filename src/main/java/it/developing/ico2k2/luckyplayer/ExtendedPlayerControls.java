/*
 * Adds repeat, repeat-single and shuffle toggles to the base player controls: a click-listener
 * setter and a checked-state setter for each.
 */
package it.developing.ico2k2.luckyplayer;

import android.view.View;

public interface ExtendedPlayerControls extends PlayerControls {
	void setOnRepeatClickListener(View.OnClickListener listener);

	void setRepeat(boolean repeat);

	void setOnRepeatSingleClickListener(View.OnClickListener listener);

	void setOnShuffleClickListener(View.OnClickListener listener);

	void setRepeatSingle(boolean repeatSingle);

	void setShuffle(boolean shuffle);
}
