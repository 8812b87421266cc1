/*
 * Contract for a player UI that the activity drives. It pushes in the time, the track, the playing
 * state and the active and alone flags, hooks listeners onto play/pause, previous, next, the title
 * label and the seek bar, and calls release when the screen is destroyed.
 */
package it.developing.ico2k2.luckyplayer;

import android.view.View;
import android.widget.SeekBar;

interface PlayerControls {
	void setTime(long time, boolean setToSeekBar);

	void setTrack(TrackListAdapter.Track song, boolean stream);

	void setActive(boolean active);

	void setAloneMode(boolean aloneMode);

	void setOnLabelClickListener(View.OnClickListener listener);

	void setOnNextClickListener(View.OnClickListener listener);

	void setOnPlayPauseClickListener(View.OnClickListener listener);

	void setOnPreviousClickListener(View.OnClickListener listener);

	void setOnTimeChangedListener(SeekBar.OnSeekBarChangeListener listener);

	void setPlaying(boolean playing);

	void release();
}
