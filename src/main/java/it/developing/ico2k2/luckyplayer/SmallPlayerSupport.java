/*
 * Wraps a PlayerController inside a LinearLayout so the player controls can be placed in an XML
 * layout as a plain view. Construction inflates the controller's view, stretches it to fill this
 * layout and lets the controller use the hosting activity's context menu. Every other public method
 * passes its arguments unchanged to the controller, so playerView holds all the player state.
 */
package it.developing.ico2k2.luckyplayer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class SmallPlayerSupport extends LinearLayout implements PlayerControls {
	/**
	 * Set once by setupPlayerView during construction, so it is non-null for every call made after
	 * the constructor returns.
	 */
	PlayerController playerView;

	/**
	 * The context must be an Activity; any other Context makes the cast throw ClassCastException
	 * before the view is built.
	 */
	public SmallPlayerSupport(Context context) {
		super(context);
		setupPlayerView((Activity) context);
	}

	public SmallPlayerSupport(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupPlayerView((Activity) context);
	}

	@Override
	public void setTime(long time, boolean updateSeekBar) {
		playerView.setTime(time, updateSeekBar);
	}

	/**
	 * Runs from both constructors, so an override executes before a subclass's own field
	 * initializers. The controller's views can be registered with the activity for context menus,
	 * and unregistered.
	 */
	protected void setupPlayerView(final Activity activity) {
		playerView = new PlayerController(activity);
		final View view = playerView.createView(activity.getLayoutInflater());
		view.setLayoutParams(
				new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(view);

		playerView.attachListener(view, new ViewBase.ViewListener() {
			@Override
			public void enableContextMenu(final View view) {
				activity.registerForContextMenu(view);
			}

			@Override
			public void disableContextMenu(final View view) {
				activity.unregisterForContextMenu(view);
			}
		});
	}

	@Override
	public void setActive(final boolean active) {
		playerView.setActive(active);
	}

	@Override
	public void setPlaying(final boolean playing) {
		playerView.setPlaying(playing);
	}

	@Override
	public void setAloneMode(final boolean aloneMode) {
		playerView.setAloneMode(aloneMode);
	}

	@Override
	public void setTrack(final TrackListAdapter.Track song, final boolean stream) {
		playerView.setTrack(song, stream);
	}
	
	@Override
	public void setOnTimeChangedListener(SeekBar.OnSeekBarChangeListener listener) {
		playerView.setOnTimeChangedListener(listener);
	}

	@Override
	public void setOnLabelClickListener(final OnClickListener clickListener) {
		playerView.setOnLabelClickListener(clickListener);
	}

	public void setSubtitle(final CharSequence subtitle) {
		playerView.setSubtitle(subtitle);
	}

	public void setTitle(final CharSequence title) {
		playerView.setTitle(title);
	}

	@Override
	public void setOnPreviousClickListener(final OnClickListener previousClickListener) {
		playerView.setOnPreviousClickListener(previousClickListener);
	}

	@Override
	public void setOnPlayPauseClickListener(final OnClickListener playPauseClickListener) {
		playerView.setOnPlayPauseClickListener(playPauseClickListener);
	}

	@Override
	public void setOnNextClickListener(final OnClickListener nextClickListener) {
		playerView.setOnNextClickListener(nextClickListener);
	}

	/**
	 * Passes the value unchanged to the controller's updateDuration.
	 */
	public void setTotalTime(final long duration) {
		playerView.updateDuration(duration);
	}

	@Override
	public void release() {
		playerView.release();
	}
}
