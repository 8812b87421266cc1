/*
 * Base activity that ties a PlayerControls view to the player. User actions become messages with
 * numeric codes, sent through dispatchMessage or postMessage. A status listener, registered on
 * every resume, pushes playback state, track changes and attach events back into the view and on
 * to an optional external listener. bindControls must run before that listener can update
 * anything, because it sets playerView. onPause and onDestroy remove the listener, and the resumed
 * flag keeps track of whether a listener is still registered. The repeat, repeat-single and
 * shuffle choices are persisted in the player's preferences.
 */
package it.developing.ico2k2.luckyplayer;

import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;

import it.developing.ico2k2.luckyplayer.LuckyPlayer.PlayerState;
import it.developing.ico2k2.luckyplayer.LuckyPlayer.ScanListener;
import it.developing.ico2k2.luckyplayer.LuckyPlayer.StatusListener;

public class PlayerActivity extends ThemedActivity {
	/**
	 * Integer rather than int so that null can mean nothing is registered yet; onDestroy checks
	 * playlistListenerId for null before removing it. savedVolumeStream holds the volume stream in
	 * use at creation.
	 */
	private Integer listenerId, playlistListenerId, savedVolumeStream;
	private PlayerControls playerView;
	private StatusListener externalListener;
	private ScanListener externalCallback;
	/**
	 * True from onResume until the status listener is removed. It stays true after an onPause in
	 * multi-window mode, which tells onResume and onDestroy that a listener is still registered.
	 */
	private boolean resumed = false;
	private TrackListAdapter.Track currentTrack;

	/**
	 * The time is in milliseconds under "key: time". The Message is taken from the pool by obtain
	 * and handed back by recycle right after dispatchMessage returns, so nothing may keep it past
	 * that call.
	 */
	private void sendSeek(long time) {
		Message m = Message.obtain();
		m.what = 113;
		Bundle b = new Bundle();
		b.putLong("key: time", time);
		m.setData(b);
		dispatchMessage(m);
		m.recycle();
	}

	private void sendPrevious() {
		postMessage(115);
	}

	private void sendNext() {
		postMessage(116);
	}

	protected void bindCoverClick(View view) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openPlaylist();
			}
		});
	}

	/**
	 * The callback is stored before registerListener runs because registerListener reads
	 * externalCallback; when the callback is null, nothing is registered.
	 */
	protected void setServiceCallback(ScanListener callback) {
		externalCallback = callback;
		registerListener();
	}

	protected void requestPlaylist() {
		postMessage(123);
	}

	protected void setPlayerListener(StatusListener listener) {
		externalListener = listener;
	}

	/**
	 * The controls start inactive; onSongChanged activates them once a track arrives.
	 */
	protected void bindControls(final PlayerControls controls) {
		playerView = controls;
		playerView.setActive(false);
		playerView.setOnTimeChangedListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			// A seek is sent only when the drag ends, not on every progress change. Progress is in
			// whole seconds (setDuration sets the bar's maximum to duration / 1000), so a progress
			// of 90 is sent as 90000 ms.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				sendSeek(seekBar.getProgress() * 1000);
			}
		});

		playerView.setOnPlayPauseClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// PlayerView has already flipped its own play/pause icon before this listener
				// runs.
				postMessage(111);
			}
		});

		playerView.setOnPreviousClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendPrevious();
			}
		});

		playerView.setOnNextClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendNext();
			}
		});

		playerView.setOnLabelClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TrackUtils.openActivity(PlayerActivity.this, PlayActivity.class);
			}
		});

		// Only ExtendedPlayerControls has the toggles. Each click sends the toggle's new checked
		// state and saves it, without a toast.
		if (controls instanceof ExtendedPlayerControls) {
			ExtendedPlayerControls extendedControls = (ExtendedPlayerControls) controls;

			extendedControls.setOnRepeatClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setRepeat(((CompoundButton) v).isChecked(), false, true);
				}
			});

			extendedControls.setOnRepeatSingleClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setRepeatSingle(((CompoundButton) v).isChecked(), false, true);
				}
			});

			extendedControls.setOnShuffleClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setShuffle(((CompoundButton) v).isChecked(), false, true);
				}
			});
		}

		// Restores the saved toggles, defaulting to repeat on and repeat-single and shuffle off.
		// save is false because these values were just read from the preferences.
		SettingsStore prefs = getLuckyPlayer().getPrefs();

		setRepeat(prefs.getBoolean(getString(R.string.repeatKey), true), false, false);
		setRepeatSingle(prefs.getBoolean(getString(R.string.repeatSingleKey), false), false, false);
		setShuffle(prefs.getBoolean(getString(R.string.shuffleKey), false), false, false);
	}

	/**
	 * All three toggle setters send code 120 and differ only in the bundle key ("key: repeat",
	 * "key: repeat single", "key: shuffle"), so the receiver can tell them apart only by the key
	 * that is present.
	 */
	protected void setRepeat(boolean repeat, boolean showToast, boolean save) {
		Message m = Message.obtain();
		m.what = 120;
		Bundle b = new Bundle();
		b.putBoolean("key: repeat", repeat);
		m.setData(b);
		dispatchMessage(m);
		m.recycle();
		if (showToast)
			Toast.makeText(this, repeat ? R.string.repeat_on : R.string.repeat_off, Toast.LENGTH_SHORT).show();
		if (save)
			getLuckyPlayer().getPrefs().putBoolean(getString(R.string.repeatKey), repeat);
	}

	protected void setRepeatSingle(boolean repeatSingle, boolean showToast, boolean save) {
		Message m = Message.obtain();
		m.what = 120;
		Bundle b = new Bundle();
		b.putBoolean("key: repeat single", repeatSingle);
		m.setData(b);
		dispatchMessage(m);
		m.recycle();
		if (showToast)
			Toast.makeText(this, repeatSingle ? R.string.repeat_single_on : R.string.repeat_single_off, Toast.LENGTH_SHORT).show();
		if (save)
			getLuckyPlayer().getPrefs().putBoolean(getString(R.string.repeatSingleKey), repeatSingle);
	}

	protected void setShuffle(boolean shuffle, boolean showToast, boolean save) {
		Message m = Message.obtain();
		m.what = 120;
		Bundle b = new Bundle();
		b.putBoolean("key: shuffle", shuffle);
		m.setData(b);
		dispatchMessage(m);
		m.recycle();
		if (showToast)
			Toast.makeText(this, shuffle ? R.string.shuffle_on : R.string.shuffle_off, Toast.LENGTH_SHORT).show();
		if (save)
			getLuckyPlayer().getPrefs().putBoolean(getString(R.string.shuffleKey), shuffle);
	}

	protected void openPlaylist() {
		TrackUtils.openActivity(this, PlaylistActivity.class);
	}

	@Override
	public void onBackPressed() {
		// When TrackUtils.isInternalLaunch reports an outside launch, back opens MainActivity
		// before this activity finishes, instead of only closing it.
		if (!TrackUtils.isInternalLaunch(getIntent()))
			TrackUtils.openActivity(this, MainActivity.class);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so that onAttach can restore the volume stream that onSongChanged switches to
		// STREAM_MUSIC.
		savedVolumeStream = getVolumeControlStream();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// resumed is still true here only when onPause skipped its cleanup in multi-window mode,
		// so code 117 and the listener removal run once, either in onPause or here.
		if (resumed) {
			postMessage(117);
			getLuckyPlayer().removeStatusListener(listenerId);
		}
		if (playerView != null)
			playerView.release();
		resumed = false;
		if (playlistListenerId != null)
			getLuckyPlayer().removePlaylistListener(playlistListenerId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menuExit: {
				postMessage(122);
				finish();
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		boolean multiWindow;
		// isInMultiWindowMode exists only from API level N; earlier devices are treated as never
		// in multi-window mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			multiWindow = isInMultiWindowMode();
		else
			multiWindow = false;
		// In multi-window mode the status listener stays registered and resumed stays true while
		// paused.
		if (!multiWindow) {
			postMessage(117);
			getLuckyPlayer().removeStatusListener(listenerId);
			resumed = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new listener is registered on every resume; its id replaces the previous one, which
		// onPause removed unless it kept it in multi-window mode, in which case it is removed here.
		if (resumed)
			getLuckyPlayer().removeStatusListener(listenerId);
		listenerId = getLuckyPlayer().addStatusListener(new StatusListener() {
			@Override
			public void onStateChanged(PlayerState s) {
				// State updates only reach the view once bindControls has set playerView; the
				// external listener gets them either way.
				if (playerView != null) {
					playerView.setPlaying(s.playing);
					playerView.setTime(s.time, true);
					playerView.setAloneMode(s.aloneMode);

					if (playerView instanceof ExtendedPlayerControls) {
						ExtendedPlayerControls extendedControls = (ExtendedPlayerControls) playerView;
						extendedControls.setRepeat(s.repeat);
						extendedControls.setRepeatSingle(s.repeatSingle);
						extendedControls.setShuffle(s.shuffle);
					}
				}

				if (externalListener != null)
					externalListener.onStateChanged(s);
			}

			@Override
			public void onSongChanged(TrackListAdapter.Track track, boolean stream) {
				// While a track is loaded, the controls are active and the activity's volume
				// stream is music.
				playerView.setTrack(track, stream);
				playerView.setActive(true);
				currentTrack = track;
				setVolumeControlStream(AudioManager.STREAM_MUSIC);

				if (externalListener != null)
					externalListener.onSongChanged(track, stream);
			}

			@Override
			public void onAttach() {
				// Reverses onSongChanged: the controls go inactive, the current track is cleared
				// and the volume stream returns to the value saved in onCreate.
				if (playerView != null)
					playerView.setActive(false);
				currentTrack = null;
				setVolumeControlStream(savedVolumeStream);

				if (externalListener != null)
					externalListener.onAttach();
			}

			@Override
			public void onDetach() {
				if (externalListener != null)
					externalListener.onDetach();
			}
		});
		// Code 118 is posted only after the new listener is registered.
		postMessage(118);
		resumed = true;
	}

	protected void registerListener() {
		// Does nothing without a callback; otherwise it registers the callback and posts 123, the
		// same code requestPlaylist sends.
		if (externalCallback != null) {
			playlistListenerId = getLuckyPlayer().addPlaylistListener(externalCallback);
			postMessage(123);
		}
	}

	/**
	 * Null until the first onSongChanged and again after onAttach.
	 */
	protected TrackListAdapter.Track getCurrentTrack() {
		return currentTrack;
	}
}
