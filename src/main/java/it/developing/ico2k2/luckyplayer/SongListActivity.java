/*
 * Shows the songs passed in the launching Intent as a single list next to a small player, and
 * follows the player's status to mark the song that is playing. onCreate copies the parceled songs
 * into playlist, then gives the list fragment a listener that serves that playlist and
 * currentSong. onSongChanged keeps currentSong current, and onDetach closes the screen.
 */
package it.developing.ico2k2.luckyplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import java.util.ArrayList;

public class SongListActivity extends PlayerActivity implements LuckyPlayer.StatusListener {
	protected TrackList playlist;
	protected TrackListAdapter.Track currentSong;
	protected SongListFragment listFragment;

	protected LuckyPlayer player;
	protected boolean listChanged = false;
	protected SettingsStore preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		preferences = getSettings();
		// The theme is applied before super.onCreate because Android needs it set before any view
		// is inflated.
		setTheme(preferences.getInt(getString(R.string.themeKey)));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		Toolbar mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(mainToolbar);
		setHomeUpEnabled(true);
		player = getLuckyPlayer();

		playlist = new TrackList();
		final Intent intent = getIntent();
		setTitle(intent.getStringExtra("key: title"));
		final Bundle extras = intent.getExtras();
		if (extras.containsKey("key: songs")) {
			// The Bundle needs the app class loader to unparcel the app's own Song type. Each
			// element is then cast to TrackListAdapter.Track, so any other Parcelable in the list throws
			// ClassCastException.
			extras.setClassLoader(getClassLoader());
			final ArrayList<Parcelable> songs = extras.getParcelableArrayList("key: songs");
			if (songs != null)
				for (final Parcelable song: songs)
					playlist.add((TrackListAdapter.Track) song);
		}

        listFragment = (SongListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
        SmallPlayerFragment playerFragment = (SmallPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.player);
		bindControls(playerFragment);
		bindCoverClick(findViewById(R.id.playlist_fab));
        listFragment.setInitializeListener(new SongListController.SongListListener() {
			@Override
			public TrackList getSongs(final SongListController.SongListType type, final TrackListAdapter.Track current) {
				return TrackUtils.collectGroupTracks(type, playlist, current);
			}
			
			@Override
			public void setPosition(final int trackPosition) {
				// Only raises listChanged; the position value itself is not kept.
				listChanged = true;
			}
			
			@Override
			public void attach(final SongListController activeFragment) {
				activeFragment.setSortOrder(TrackListAdapter.SortOrder.TRACKN);
				activeFragment.setSelectedTrack(currentSong);
			}
			
			@Override
			public SongListController.TabState getTabState(final int index) {
				// Ignores index: every tab shows the SONGS view of the whole playlist, with
				// currentSong marked.
				return new SongListController.TabState(playlist, SongListController.SongListType.SONGS, currentSong);
			}
			
			@Override
			public String getTitle(final SongListController.SongListType type, final TrackListAdapter.Track current) {
				return null;
			}
			
			@Override
			public void detach(final SongListController activeFragment) {
				getSupportActionBar().setSubtitle(activeFragment.getSummary());
			}
		});

		setPlayerListener(this);
		
        // These calls come after setInitializeListener, so the listener is already in place when
        // updateList restores the list.
        listFragment.setLoading(false);
        listFragment.updateList();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_list, menu);
		return true;
	}

	@Override
	public void onAttach() {
	}

	@Override
	public void onDetach() {
		// When the player detaches, the screen closes as if Back were pressed.
		onBackPressed();
	}

	@Override
	public void onSongChanged(TrackListAdapter.Track song, boolean stream) {
		currentSong = song;
        listFragment.setPlayingSong(song);
	}

	@Override
	public void onStateChanged(final LuckyPlayer.PlayerState state) {
	}
}
