/*
 * Main screen for the compatibility UI: a tab strip, a song list and a small player, all fed by
 * the shared LuckyPlayer. onCreate builds the tabs and gives the list a listener that serves
 * playlist, currentTab and currentSong. onResume either redirects to first-run setup or registers
 * a status listener that keeps currentSong, the small player and the list in step. onPause removes
 * that listener using the id onResume stored. The options menu opens a stream URL, switches UI
 * mode, refreshes the library, opens settings or exits.
 */
package it.developing.ico2k2.luckyplayer;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class SupportMainActivity extends ThemedActivity {
	protected TrackList playlist;
	protected TrackListAdapter.Track currentSong;
	protected SmallPlayerSupport smallPlayer;
    protected SongListSupport songList;
	/**
	 * Makes only the first onResume load the library, and that load does not force a rescan.
	 */
	protected boolean firstResume = true;
	protected SongListController.SongListType currentTab = SongListController.SongListType.SONGS;
	protected TabsView tabs;
	protected SettingsStore preferences;

	/**
	 * Holds the id returned by addStatusListener in onResume, which onPause uses to remove the
	 * same listener.
	 */
	protected int statusId;
	protected int scanId;
	protected int serviceId;
	protected LuckyPlayer player;

	/**
	 * On API 16 and later, songs are requested only once READ_EXTERNAL_STORAGE is granted.
	 * Otherwise the permission is requested with request code 0 and this call returns without
	 * asking the player for songs. Before API 16 the check is skipped and requestSongs runs
	 * directly.
	 */
	protected void refreshLibrary (final boolean force) {
		boolean goodToGo = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.READ_EXTERNAL_STORAGE
				}, 0);
				goodToGo = false;
			}

		if (goodToGo)
			player.requestSongs(force);
	}

	/**
	 * Once READ_EXTERNAL_STORAGE is granted in the dialog opened by refreshLibrary, the songs are
	 * requested.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// an interrupted request delivers empty results
		if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			refreshLibrary(true);
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return songList.handleMenuItem(item);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		preferences = getSettings();
		super.onCreate(savedInstanceState);
		player = getLuckyPlayer();

		enableWindowFeature();
		setContentView(R.layout.activity_main_support);
		playlist = new TrackList();

        tabs = (TabsView) findViewById(R.id.tabs);
        smallPlayer = (SmallPlayerSupport) findViewById(R.id.player);
        songList = (SongListSupport) findViewById(R.id.songList);

        for (String tabTitle : getResources().getStringArray(R.array.tabs))
            tabs.addTab(new TabsView.Tab(this, tabTitle));

        tabs.setOnTabViewSelectedListener(new TabsView.OnTabViewSelectedListener() {
            @Override
            public void onTabSelected(TabsView.Tab tab, int position) {
                // The tab position indexes SongListType.values(), so the tabs array must not have
                // more entries than the enum has constants. songList.updateList then restores the
                // list, and getTabState below returns this currentTab.
                currentTab = SongListController.SongListType.values()[position];
				songList.updateList();
            }
            
            @Override
            public void onTabUnselected(TabsView.Tab tab, int position) {
            }
        });
		final SongListController.SongListListener listener = new SongListController.SongListListener() {
			@Override
			public TrackList getSongs(final SongListController.SongListType type, final TrackListAdapter.Track current) {
				return TrackUtils.collectGroupTracks(type, playlist, current);
			}

			@Override
			public void setPosition(final int trackPosition) {

			}
			
			@Override
			public void attach(final SongListController activeFragment) {
			}
			
			@Override
			public SongListController.TabState getTabState(final int index) {
				return new SongListController.TabState(playlist, currentTab, currentSong);
			}
			
			@Override
			public String getTitle(final SongListController.SongListType type, final TrackListAdapter.Track current) {
				return null;
			}
			
			@Override
			public void detach(final SongListController activeFragment) {
			}
		};

        // The overflow menu in the tab strip is set up only on API 11 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            tabs.setupMoreMenu(this, R.menu.menu_main_support);
            tabs.setMoreVisible(true);
        }

        songList.setOnInitializeListener(listener);
        // The mini player drives the service with the same messages as PlayerActivity.bindControls.
        View.OnClickListener controls = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.playPlayButton:
                        postMessage(111);
                        break;
                    case R.id.playPreviousButton:
                        postMessage(115);
                        break;
                    case R.id.playNextButton:
                        postMessage(116);
                        break;
                    default:
                        TrackUtils.openActivity(SupportMainActivity.this, PlayActivity.class);
                }
            }
        };
        smallPlayer.setOnPlayPauseClickListener(controls);
        smallPlayer.setOnPreviousClickListener(controls);
        smallPlayer.setOnNextClickListener(controls);
        smallPlayer.setOnLabelClickListener(controls);
        smallPlayer.setOnTimeChangedListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Message m = Message.obtain();
                m.what = 113;
                Bundle b = new Bundle();
                b.putLong("key: time", seekBar.getProgress() * 1000L);
                m.setData(b);
                dispatchMessage(m);
                m.recycle();
            }
        });
        // Bound last, after the list listener is in place.
        player.bindPlayService();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		songList.populateContextMenu(getMenuInflater(), menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main_support, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.menuStream: {
				final InputDialogBuilder builder = new InputDialogBuilder(this);
				builder.setTitle(menuItem.getTitle());
				builder.setHint(R.string.stream_url);
				builder.setText(preferences.getString(getString(R.string.lastStreamKey)));
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An empty URL only shows a toast. A non-empty one is saved as the next
						// prefill and then played.
						if (TextUtils.isEmpty(builder.getText().toString()))
							Toast.makeText(SupportMainActivity.this, R.string.invalid, Toast.LENGTH_SHORT).show();
						else {
							preferences.putString(getString(R.string.lastStreamKey), builder.getText().toString());
							playSongs(builder.getText().toString());
						}
					}
				});
				builder.setNegativeButton(android.R.string.cancel);
				builder.show();
				break;
			}
			case R.id.menuSwitchCompatibility: {
				// Flips the stored compatibility flag from its current value and restarts into
				// BaseMainActivity.
				preferences.putBoolean(getString(R.string.compatibilityModeKey), !TrackUtils.isCompatibilityMode(this));
				startActivity(new Intent(this, BaseMainActivity.class));
				finish();
				break;
			}
			case R.id.menuRefreshList:
				refreshLibrary(true);
				break;
			case R.id.menuSettings:
                TrackUtils.openActivity(this, SettingsActivity.class);
                finish();
				break;
			case R.id.menuExit:
                finish();
				break;
		}

		// Every branch falls through to the superclass result instead of returning true itself.
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		super.onPause();
		postMessage(117);
		// Matches the addStatusListener call in onResume, so each resume and pause cycle leaves no
		// extra listener on the player.
		player.removeStatusListener(statusId);
		player.removeScanListener(scanId);
		player.removeServiceListener(serviceId);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Until first-run setup has stored the initialized flag, this screen hands off to
		// InitializeActivity and closes.
		if (!preferences.getBoolean(getString(R.string.initializedKey), false)) {
			TrackUtils.openActivity(this, InitializeActivity.class);
			finish();
		} else {
			if (firstResume) {
				refreshLibrary(false);
				firstResume = false;
			}

			if (songList != null)
				songList.updateList();

			// A new listener is added on every resume, and its id replaces the previous one in
			// statusId.
			statusId = player.addStatusListener(new LuckyPlayer.StatusListener() {
				@Override
				public void onStateChanged(final LuckyPlayer.PlayerState state) {
					if (smallPlayer != null) {
						smallPlayer.setPlaying(state.playing);
						smallPlayer.setTime(state.time, true);
						smallPlayer.setAloneMode(state.aloneMode);
					}
				}

				@Override
				public void onSongChanged(final TrackListAdapter.Track song, boolean stream) {
					currentSong = song;

					if (smallPlayer != null) {
						smallPlayer.setTrack(song, stream);
						smallPlayer.setVisibility(View.VISIBLE);
					}

					songList.setPlayingSong(song);
				}

				@Override
				public void onAttach() {
					// On attach, currentSong is cleared, the small player is hidden until the next
					// onSongChanged shows it, and the list adapter is reset.
					currentSong = null;

					if (smallPlayer != null)
						smallPlayer.setVisibility(View.GONE);

					songList.refresh();
				}

				@Override
				public void onDetach() {
				}
			});

			// The tabs list the player's scanned songs, refilled after every scan.
			scanId = player.addScanListener(new LuckyPlayer.ScanListener() {
				@Override
				public void onStart() {
				}

				@Override
				public void onResult(Object result) {
					playlist.clear();
					playlist.addAll((TrackList) result);
					songList.updateList();
				}
			});

			// 118 (send replies and status here) goes to the service once it is connected, at once if it is.
			serviceId = player.addServiceListener(new LuckyPlayer.ServiceListener() {
				@Override
				public void onConnected() {
					postMessage(118);
				}

				@Override
				public void onDisconnected() {
				}
			});
		}
        // Runs in both branches, including the one that has just called finish.
        songList.start();
    }

	@Override
	public void registerForContextMenu(View view) {
		super.registerForContextMenu(view);
	}

}
