/*
 * Shows the player's current queue as a song list with a small player panel, and rebuilds that
 * list whenever the player reports a playlist. onCreate wires three pieces together. Any generic
 * action result calls requestPlaylist. The playlist callback turns the returned song indexes into
 * queue and refreshes the list fragment. The fragment reads its data back through the initialize
 * listener. queue is shared state: the same instance is handed to the fragment and refilled in
 * place. The repeat and shuffle flags mirror player state events and are toggled from the options
 * menu.
 */
package it.developing.ico2k2.luckyplayer;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.LinkedList;

public class PlaylistActivity extends PermissionActivity implements LuckyPlayer.StatusListener{
    /**
     * Refilled by the playlist callback and passed to the list fragment by getTabState, so it is
     * cleared and refilled rather than replaced.
     */
    protected TrackList queue;
    /**
     * Last values reported by onStateChanged; the menu toggles send their negation, so they must
     * track the player's state to toggle correctly.
     */
    protected boolean repeat,shuffle;
    protected SongListFragment songListFragment;

    @Override
    public void onAttach(){}

    @Override
	public void onCreate(Bundle savedInstanceState){
        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // views pick it up.
        this.setTheme(getSettings().getInt(getString(R.string.themeKey)));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        setSupportActionBar((Toolbar)findViewById(R.id.main_toolbar));
        setHomeUpEnabled(true);
        // Created before the callbacks below, which all read it.
        queue=new TrackList();
        songListFragment=(SongListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
        songListFragment.setOrder(TrackListAdapter.SortOrder.PLAYLIST_QUEUE);
        bindControls((PlayerControls)getSupportFragmentManager().findFragmentById(R.id.player));
        setCallback(new LuckyPlayer.ScanListener(){
            @Override
            public void onStart(){}

            @Override
            public void onResult(Object result){
                // Every action result leads to a new playlist request, whose answer arrives in the
                // playlist callback.
                requestPlaylist();
            }
        });
        songListFragment.setInitializeListener(new SongListController.SongListListener() {
            @Override
            public void setPosition(int firstItem){}

            @Override
            public SongListController.TabState getTabState(int requestedTab){
				// Calls prepare on every queued song each time the fragment asks for its data.
				for(TrackListAdapter.Track trackData : queue){
					trackData.prepare();
				}
				// requestedTab is ignored, so every request gets the whole queue as SONGS together
				// with the current playback status.
				return new SongListController.TabState(queue,SongListController.SongListType.SONGS,getCurrentTrack());
            }

            @Override
            public TrackList getSongs(SongListController.SongListType type,TrackListAdapter.Track track){
                return null;
            }

            @Override
            public String getTitle(SongListController.SongListType type,TrackListAdapter.Track track){
                switch(type) {
					case SONGS:{
						return null;
					}
				}
                return null;
            }

            @Override
            public void attach(SongListController fragment){
            }

            @Override
            public void detach(SongListController fragment){
            }
        });
        setServiceCallback(new LuckyPlayer.ScanListener(){
            @Override
            public void onStart(){
				Log.d(getClass().getName(),"Playlist: start");
			}

            @Override
            public void onResult(Object result){
                // The result must be a LinkedList of Integer song indexes; any other type throws
                // ClassCastException here.
                LinkedList<Integer> track_positions=(LinkedList<Integer>)result;
				Log.d(getClass().getName(),"Playlist: "+Integer.toString(track_positions.size())+" items");
				queue.clear();
				for(int index : track_positions){
					// Negative indexes and lookups that yield null are skipped, so positions [3,
					// -1, 5] add only songs 3 and 5, in that order.
					if(index>=0){
						final TrackListAdapter.Track track=getLuckyPlayer().getSongs().get(index);
						if(track!=null){
							queue.add(track);
						}
					}
				}
				songListFragment.updateList();
				// The songs_sum text has its %s1 placeholder replaced by the queue's total
				// duration, formatted with the three duration format strings.
				getSupportActionBar().setSubtitle(getString(R.string.songs_sum).replace("%s1",TrackUtils.formatDuration(getString(R.string.duration_format),getString(R.string.duration_format_hour),getString(R.string.duration_format_ms),TrackUtils.totalDuration(queue))));
				Log.d(getClass().getName(),"Playlist: end");
				// The loading state is turned off first, then the list scrolls to the current song
				// and is reloaded so it shows the refilled queue.
				songListFragment.setLoading(false);
				songListFragment.scrollToSelection();
				songListFragment.reloadList();
			}
        });
		setPlayerListener(this);
    }

    @Override
	public void onDetach(){
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_playlist,menu);
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()) {
            case R.id.menuRepeat:{
				// Sends the negation of the cached flag; the cache changes only when
				// onStateChanged later reports the new state.
				setRepeat(!repeat,true,true);
				break;
            }
            case R.id.menuShuffle:{
				// After shuffle is toggled, the playlist is requested again so queue is rebuilt in
				// the new order.
				setShuffle(!shuffle,true,true);requestPlaylist();
				break;
            }
        }
        // Runs for every item, so items handled above still reach the superclass.
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected boolean loadSongs(boolean fresh){
		// The list shows its loading state only when the superclass reports a load. The null check
		// covers calls made before onCreate assigns the fragment.
		if(super.loadSongs(fresh)){
			if(songListFragment!=null){
				songListFragment.setLoading(true);
				songListFragment.reloadList();
			}
			return true;
		}
		else return false;
	}

	@Override
	public void onStateChanged(LuckyPlayer.PlayerState playerState){
		repeat=playerState.repeat;
		shuffle=playerState.shuffle;
	}

	@Override
	public void onSongChanged(TrackListAdapter.Track current_track,boolean stream){
		// On every song change the list's loading flag is set from getCurrentTrack.
		songListFragment.setLoading(getCurrentTrack() == null);
	}
}
