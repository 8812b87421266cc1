/*
 * Player screen view that shows the title, the times, a seek bar, the transport buttons, the
 * repeat and shuffle toggles and an album cover. attachListener finds every child view and
 * installs internal play-button and seek-bar listeners, which forward to listeners stored through
 * the setters. It must run before any setter that touches a view. setTrack fills the labels and
 * starts a background cover load only when the album changes. The loaded bitmap is kept at full
 * size for the save-cover menu item, and a scaled copy is what gets displayed.
 */
package it.developing.ico2k2.luckyplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.developing.ico2k2.luckyplayer.ArtworkLoader.ArtworkRequest;
import it.developing.ico2k2.luckyplayer.SongListController.SongListType;
import it.developing.ico2k2.luckyplayer.TrackUtils.TaskCallback;

public class PlayerView extends ViewBase implements ExtendedPlayerControls {

	protected TextView
			titleView,
			subtitleView,
			timeView,
			endTimeView,
			noCoverLabel;
	protected SeekBar seekBar;
	protected ToggleButton repeatToggle, repeatSingleToggle, shuffleToggle;
	protected ImageButton
			playButton,
			nextButton,
			previousButton;
	protected View.OnClickListener playClickListener;
	protected SeekBar.OnSeekBarChangeListener timeChangedListener;
	protected ViewGroup playLayout;
	protected ProgressBar progressBar;
	protected ImageView coverView;

	/**
	 * coverBitmap is the bitmap as loaded and is what the save menu item writes; scaledCover is
	 * its coverSize-by-coverSize copy shown in coverView. release recycles both.
	 */
	protected Bitmap coverBitmap, scaledCover;
	protected int coverSize;
	protected ArtworkLoader coverTask;
	/**
	 * coverKey is the album of the cover currently shown or loading, or null after a stream.
	 * setTrack compares it to skip reloading the same album's cover.
	 */
	protected String coverArtist, coverKey;
	/**
	 * True from a load's onStart until its onResult, so that setTrack can cancel a load still
	 * running.
	 */
	protected boolean loadingCover = false;

	protected boolean playing = false;

	protected Drawable playIcon, pauseIcon;

	/**
	 * The three formats always go together to TrackUtils.formatDuration.
	 */
	protected String durationFormat, durationFormatHour, durationFormatMs;

	/**
	 * Icons, duration formats and the cover size are looked up once here, so the setters that run
	 * on each update don't read resources.
	 */
	public PlayerView(Context context) {
		super(context);

		// Prepare icons cache
		playIcon = ContextCompat.getDrawable(context, R.drawable.ic_play_material_dark);
		pauseIcon = ContextCompat.getDrawable(context, R.drawable.ic_pause_material_dark);

		// Prepare duration string format
		durationFormat = context.getString(R.string.duration_format);
		durationFormatHour = context.getString(R.string.duration_format_hour);
		durationFormatMs = context.getString(R.string.duration_format_ms);

		coverSize = context.getResources().getDimensionPixelSize(R.dimen.album_cover);
	}

	@Override
	public View createView(LayoutInflater inflater) {
		return inflater.inflate(TrackUtils.isCompatibilityMode(getActivity()) ? R.layout.player_layout_support : R.layout.player_layout, null);
	}

	/**
	 * The seek bar works in whole seconds: a duration of 245000 ms gives a maximum of 245.
	 */
	public void setDuration(long duration) {
		endTimeView.setText(TrackUtils.formatDuration(durationFormat, durationFormatHour, durationFormatMs, duration));
		seekBar.setMax((int) duration / 1000);
	}

	/**
	 * The label is always updated, but the bar only when setToSeekBar is true; the bar's own
	 * callback passes false.
	 */
	@Override
	public void setTime(long time, boolean setToSeekBar) {
		timeView.setText(TrackUtils.formatDuration(durationFormat, durationFormatHour, durationFormatMs, time));
		if (setToSeekBar)
			seekBar.setProgress((int) time / 1000);
	}

	@Override
	public void populateContextMenu(MenuInflater inflater, ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
		// The save-cover menu is offered only while a cover image is visible.
		if (coverView.getVisibility() == View.VISIBLE)
			inflater.inflate(R.menu.cover_contextmenu, menu);
	}

	@Override
	public void setOnRepeatClickListener(View.OnClickListener listener) {
		repeatToggle.setOnClickListener(listener);
	}

	/**
	 * Every view field is looked up here, so each setter that uses a view depends on this call
	 * having run first.
	 */
	@Override
	public void attachListener(final View root, ViewListener listener) {
		playLayout = (ViewGroup) root.findViewById(R.id.playLayout);
		titleView = (TextView) root.findViewById(R.id.playTitle);
		subtitleView = (TextView) root.findViewById(R.id.playSubtitle);
		timeView = (TextView) root.findViewById(R.id.playTime);
		endTimeView = (TextView) root.findViewById(R.id.playTimeEnd);
		seekBar = (SeekBar) root.findViewById(R.id.playBar);
		playButton = (ImageButton) root.findViewById(R.id.playPlayButton);
		nextButton = (ImageButton) root.findViewById(R.id.playNextButton);
		previousButton = (ImageButton) root.findViewById(R.id.playPreviousButton);
		coverView = (ImageView) root.findViewById(R.id.info_cover);
		noCoverLabel = (TextView) root.findViewById(R.id.info_nocover_label);
		progressBar = (ProgressBar) root.findViewById(R.id.info_progress);

		repeatToggle = (ToggleButton) root.findViewById(R.id.playRepeat);
		repeatSingleToggle = (ToggleButton) root.findViewById(R.id.playRepeatSingle);
		shuffleToggle = (ToggleButton) root.findViewById(R.id.playShuffle);

		// The button's single click listener is owned here: it flips the playing state and icon at
		// once, then calls the listener stored by setOnPlayPauseClickListener.
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPlaying(!isPlaying());
				if (playClickListener != null)
					playClickListener.onClick(v);
			}
		});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Turns seconds back into milliseconds for the label, e.g. 90 becomes 90000, and
				// passes false so the bar is not set again from its own callback.
				setTime(progress * 1000, false);
				if (timeChangedListener != null)
					timeChangedListener.onProgressChanged(seekBar, progress, fromUser);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (timeChangedListener != null)
					timeChangedListener.onStartTrackingTouch(seekBar);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (timeChangedListener != null)
					timeChangedListener.onStopTrackingTouch(seekBar);
			}
		});

		listener.enableContextMenu(coverView);
	}

	@Override
	public void setTrack(TrackListAdapter.Track song, boolean stream) {
		// Streams show the path as the subtitle and the no-cover label, with no cover load.
		if (stream) {
			setTitle(context.getString(R.string.stream));
			setSubtitle(song.getPath());
			coverView.setVisibility(View.GONE);
			noCoverLabel.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			// The cover is hidden now, so the next local track loads its album's cover again.
			coverKey = null;
		} else {
			setTitle(song.getTitle());
			setSubtitle(TrackUtils.formatGroupLabel(song, SongListType.ALBUMS));
			coverArtist = song.getArtist();
			// A null key becomes an empty string so that equals can be called. Example: two tracks
			// from album "A" in a row load the cover for the first only; a track from album "B"
			// then starts a new load.
			if (coverKey == null)
				coverKey = "";
			if (!coverKey.equals(song.getAlbum())) {
				// A load still in progress for the previous album is cancelled before the new one
				// starts.
				if (loadingCover)
					coverTask.cancel(true);
				coverTask = new ArtworkLoader(context, new TaskCallback() {

					@Override
					public void onStart() {
						loadingCover = true;
						progressBar.setVisibility(View.VISIBLE);
						coverView.setVisibility(View.GONE);
						noCoverLabel.setVisibility(View.GONE);
					}

					@Override
					public void onResult(Object result) {
						coverBitmap = (Bitmap) result;
						progressBar.setVisibility(View.GONE);
						// A null result means no artwork was found, so the no-cover label shows
						// instead.
						if (coverBitmap != null) {
							scaledCover = TrackUtils.scaleBitmap(coverBitmap, coverSize, coverSize);
							coverView.setImageBitmap(scaledCover);
							coverView.setVisibility(View.VISIBLE);
							noCoverLabel.setVisibility(View.GONE);
						} else {
							noCoverLabel.setVisibility(View.VISIBLE);
							coverView.setVisibility(View.GONE);
						}
						loadingCover = false;
					}

					@Override
					public void onProgress(Object... values) {
						// Nothing to do here
					}
				});
				coverTask.execute(new ArtworkRequest(song.getPath()));
			}
			// The key is set for every local track, whether or not a load was started.
			coverKey = song.getAlbum();
		}
		// Each new track starts at time 0, with the bar's maximum set from the track's duration.
		setTime(0, true);
		setDuration(song.getDuration());
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	@Override
	public void setRepeat(boolean repeat) {
		repeatToggle.setChecked(repeat);
	}

	@Override
	public boolean handleMenuItem(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.saveCover: {
				((ThemedActivity) getActivity()).saveBitmap(coverBitmap, coverArtist, coverKey);
				return true;
			}

			default:
				return super.handleMenuItem(item);
		}
	}

	@Override
	public void setOnRepeatSingleClickListener(View.OnClickListener listener) {
		repeatSingleToggle.setOnClickListener(listener);
	}

	public void setSubtitle(CharSequence subtitle) {
		subtitleView.setText(subtitle);
	}

	public boolean isPlaying() {
		return playing;
	}

	@Override
	public void setOnShuffleClickListener(View.OnClickListener listener) {
		shuffleToggle.setOnClickListener(listener);
	}

	@Override
	public void setRepeatSingle(boolean repeatSingle) {
		repeatSingleToggle.setChecked(repeatSingle);
	}

	@Override
	public void setShuffle(boolean shuffle) {
		shuffleToggle.setChecked(shuffle);
	}

	@Override
	public void setActive(boolean active) {

	}

	@Override
	public void setAloneMode(boolean aloneMode) {

	}

	@Override
	public void setOnLabelClickListener(View.OnClickListener listener) {
		titleView.setOnClickListener(listener);
	}

	@Override
	public void setOnNextClickListener(View.OnClickListener listener) {
		nextButton.setOnClickListener(listener);
	}

	@Override
	public void setOnPlayPauseClickListener(View.OnClickListener listener) {
		// Stored rather than set on the button, because the button's own listener from
		// attachListener calls this one.
		this.playClickListener = listener;
	}

	@Override
	public void setOnPreviousClickListener(View.OnClickListener listener) {
		previousButton.setOnClickListener(listener);
	}

	@Override
	public void setOnTimeChangedListener(SeekBar.OnSeekBarChangeListener listener) {
		// The internal seek listener installed in attachListener forwards to this one, and also
		// keeps the time label updated on drag.
		this.timeChangedListener = listener;
	}

	@Override
	public void setPlaying(boolean playing) {
		// The pause icon shows while playing and the play icon while stopped.
		this.playing = playing;
		playButton.setImageDrawable(playing ? pauseIcon : playIcon);
	}

	@Override
	public void release() {
		// Both bitmaps are recycled, so neither may be drawn or saved after release.
		if (coverBitmap != null)
			coverBitmap.recycle();
		if (scaledCover != null)
			scaledCover.recycle();
	}
}
