/*
 * Drives one tab's track list: it picks an adapter for its SongListType, fills it, and switches
 * between the progress bar, the empty text and the list. Taps on a row either open a
 * SongListActivity with the tracks of the grouped album, artist or year, or send a play message
 * through the application and open PlayActivity. A SongListListener supplies the grouped tracks,
 * titles and saved tab state. It is attached once both the view is built and the listener is set,
 * in whichever order these happen. For track-number and playlist sort orders with the queue
 * enabled, setItems keeps the rows' URIs so playback sends the whole list.
 */
package it.developing.ico2k2.luckyplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SongListController extends ViewBase
{
	public enum SongListType { SONGS, ALBUMS, ARTISTS, YEARS };

	protected SongListListener listener;
	protected TrackListAdapter adapter;
	protected ListView listView;
	protected TextView emptyView;
	protected ProgressBar progressBar;
	protected ViewListener callback;
	/**
	 * Set only at the end of attachListener; before that the view fields are null, so
	 * updateVisibility and setListener check it.
	 */
	protected boolean ready = false;
	/**
	 * Row position captured when the context menu is built and read back by handleMenuItem.
	 */
	protected int contextPosition;
	protected SongListType type;
	protected int tabIndex = 0;
	/**
	 * URIs in the adapter's order, rebuilt by setItems only for queue-capable sort orders while
	 * the queue is enabled.
	 */
	protected ArrayList<String> songUris;
	protected boolean queueEnabled = true;
	protected boolean loading = false;
	protected TrackListAdapter.SortOrder sortOrder = TrackListAdapter.SortOrder.NOORDER;

	public SongListController(Context context)
	{
		super(context);
	}

	@Override
	public View createView(LayoutInflater inflater)
	{
		return inflater.inflate(R.layout.songlist_layout, null);
	}

	public void setTabIndex(int i)
	{
		tabIndex = i;
	}

	@Override
	public void populateContextMenu(MenuInflater inflater, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The cast holds because the context menu is only enabled on the list view.
		contextPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		inflater.inflate(R.menu.song_contextmenu, menu);
	}

	@Override
	public void attachListener(View view, ViewListener callback)
	{
		this.callback = callback;
		listView = (ListView) view.findViewById(R.id.songlist_list);
		emptyView = (TextView) view.findViewById(R.id.songlist_nosongs);
		progressBar = (ProgressBar) view.findViewById(R.id.songlist_progress);
		listView.setAdapter(adapter);
		// A type set before the view existed gives its rows their context menu here.
		if(type == SongListType.SONGS)
			callback.enableContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Grouped types open a SongListActivity titled by the album, artist or year,
				// carrying the listener's tracks for that row. For example, an ARTISTS row passes
				// the artist name and getSongs(ARTISTS, item). SONGS plays the row and opens
				// PlayActivity instead.
				TrackListAdapter.Track item = adapter.getItem(position);

				if(listener != null && !TextUtils.isEmpty(item.getUri()) && item != null)
				{
					Class cls = SongListActivity.class;
					Bundle bundle = new Bundle();
					String title;

					switch(type)
					{
						case ALBUMS:
							title = item.getAlbum();
							bundle.putString("key: title", title);
							bundle.putParcelableArrayList("key: songs", listener.getSongs(type, item));
							break;
						case ARTISTS:
							title = item.getArtist();
							bundle.putString("key: title", title);
							bundle.putParcelableArrayList("key: songs", listener.getSongs(type, item));
							break;
						case YEARS:
							title = Integer.toString(item.getYear());
							bundle.putString("key: title", title);
							bundle.putParcelableArrayList("key: songs", listener.getSongs(type, item));
							break;
						default:
							playItem(item);
							cls = PlayActivity.class;
							break;
					}
	
					// The mode is the enum ordinal (SONGS 0, ALBUMS 1, ARTISTS 2, YEARS 3), so
					// reordering the enum changes the value that is sent.
					bundle.putInt("key: mode", type.ordinal());
					bundle.putBoolean("android.intent.extra.STREAM", false);
					TrackUtils.openActivity(getActivity(), cls, bundle);
					listener.setPosition(position);
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				Log.d(getClass().getName(), "Scroll stopped");
			}
		});
	
		// Covers a listener set before the view existed; setListener covers the opposite order.
		if(this.listener != null)
			listener.attach(this);
	
		ready = true;
	}

	public void setListener(SongListListener listener)
	{
		this.listener = listener;

		if(ready && this.listener != null)
			this.listener.attach(this);
	}

	/**
	 * Each grouped adapter's providers ask the listener for the row's tracks and title. Without a
	 * listener they fall back to an empty TrackList, whose total duration is formatted, and to a
	 * null title.
	 */
	protected void setType(SongListType type)
	{
		TrackListAdapter adapter;

		// Stored before any adapter is built because the label providers read
		// SongListController.this.type when rows are drawn.
		this.type = type;

		switch(type)
		{
			case ALBUMS:
				adapter = new AlphabeticalTrackAdapter(getActivity(), new AlphabeticalTrackAdapter.TrackLabelProvider()
				{
					@Override
					public String getSubLabel(TrackListAdapter.Track item)
					{
						TrackList tl;

						if(listener == null)
							tl = new TrackList();
						else
							tl = listener.getSongs(SongListController.this.type, item);

						return TrackUtils.formatTotalDuration(context.getString(R.string.duration_format), context.getString(R.string.duration_format_hour), context.getString(R.string.duration_format_ms), tl);
					}
					@Override
					public String getArtistLabel(TrackListAdapter.Track item)
					{
						return listener == null ? null : listener.getTitle(SongListController.this.type, item);
					}
				});
				break;
			case ARTISTS:
				adapter = new AlphabetTrackAdapter(getActivity(), new AlphabetTrackAdapter.AlphabetTextProvider()
				{
					@Override
					public String getPrimaryText(TrackListAdapter.Track item)
					{
						TrackList tl;

						if(listener == null)
							tl = new TrackList();
						else
							tl = listener.getSongs(SongListController.this.type, item);

						return TrackUtils.formatTotalDuration(context.getString(R.string.duration_format), context.getString(R.string.duration_format_hour), context.getString(R.string.duration_format_ms), tl);
					}
					@Override
					public String getSecondaryText(TrackListAdapter.Track item)
					{
						return listener == null ? null : listener.getTitle(SongListController.this.type, item);
					}
				});
				break;
			case YEARS:
				adapter = new YearTrackAdapter(getActivity(), new YearTrackAdapter.YearTextProvider()
				{
					@Override
					public String getPrimaryText(TrackListAdapter.Track item)
					{
						TrackList tl;

						if(listener == null)
							tl = new TrackList();
						else
							tl = listener.getSongs(SongListController.this.type, item);

						return TrackUtils.formatTotalDuration(context.getString(R.string.duration_format), context.getString(R.string.duration_format_hour), context.getString(R.string.duration_format_ms), tl);
					}
					@Override
					public String getSecondaryText(TrackListAdapter.Track item)
					{
						return listener == null ? null : listener.getTitle(SongListController.this.type, item);
					}
				});
				break;
			default:
				adapter = new TrackListAdapter(getActivity());
				break;
		}

		this.adapter = adapter;

		// Before attachListener there is no list view; the adapter is then set there instead.
		// SONGS rows have a context menu, grouped rows none.
		if(listView != null)
		{
			if(type == SongListType.SONGS)
				callback.enableContextMenu(listView);
			else
				callback.disableContextMenu(listView);

			listView.setAdapter(this.adapter);
		}
	}

	public void setSortOrder(TrackListAdapter.SortOrder sortOrder)
	{
		this.sortOrder = sortOrder;
		// PLAYLIST_QUEUE turns the queue off, so playUri sends single-song messages; every other
		// order turns it back on.
		setQueueEnabled(sortOrder != TrackListAdapter.SortOrder.PLAYLIST_QUEUE);
	}

	public void playItem(TrackListAdapter.Track item)
	{
		playUri(item.getUri());
	}

	public void playUri(String uri)
	{
		// For example, TRACKN with the queue enabled sends songUris along with the chosen URI,
		// while NOORDER sends only the URI. PLAYLIST_QUEUE lands here only if
		// setQueueEnabled(true) was called after setSortOrder.
		if((sortOrder == TrackListAdapter.SortOrder.TRACKN || sortOrder == TrackListAdapter.SortOrder.PLAYLIST_NORMAL || sortOrder == TrackListAdapter.SortOrder.PLAYLIST_QUEUE) && queueEnabled)
			sendPlaylistMessage(uri, songUris);
		else
			sendSongMessage(uri);
	}

	public void sendPlaylistMessage(String uri, ArrayList<String> songs)
	{
		Bundle data = new Bundle();
		Message msg = Message.obtain();
		// message code: play a song together with its playlist
		msg.what = 121;

		// The playlist and the chosen URI travel under separate keys; a failure in sendMessage is
		// printed and ignored.
		data.putStringArrayList("key: playlist", songs);
		data.putString("key: songs", uri);
		msg.setData(data);

		try
		{
			((LuckyPlayer) getActivity().getApplication()).sendMessage(msg);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Returns the message to Message's pool once the send call has finished.
		msg.recycle();
	}

	protected void setItems(List<TrackListAdapter.Track> items)
	{
		// Items are ignored until setType has built an adapter.
		if(items == null || adapter == null)
			return;

		adapter.clear();
		// The sort order is given before the items so the adapter receives them with the order
		// already set. songUris is then read back from adapter.getItems(), not from the input
		// list.
		adapter.setSortOrder(sortOrder);
		adapter.setItems(items);
		adapter.notifyDataSetChanged();

		switch(sortOrder)
		{
			case PLAYLIST_QUEUE:
			case PLAYLIST_NORMAL:
			case TRACKN:
				if(queueEnabled)
				{
					if(songUris == null)
						songUris = new ArrayList<String>();
					else
						songUris.clear();

					for(TrackListAdapter.Track item : adapter.getItems())
						songUris.add(item.getUri());
				}

				break;
			default:
				break;
		}

		updateVisibility();
	}

	public void setQueueEnabled(boolean enabled)
	{
		queueEnabled = enabled;
	}

	@Override
	public boolean handleMenuItem(MenuItem item)
	{
		// The row comes from contextPosition, which populateContextMenu stored.
		String uri = adapter.getItem(contextPosition).getUri();

		switch(item.getItemId())
		{
			case R.id.songDetails:
				// The details screen receives the URI as the "key: uri" extra of a view intent
				// with an audio type.
				Intent intent = new Intent("");
				intent.setType("audio/*");
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("key: uri", uri);
				TrackUtils.openActivity(getActivity(), InfoActivity.class, intent);
				break;
			case R.id.songPlayBackground:
				playUri(uri);
				break;
			default:
				return false;
		}

		return true;
	}

	public void onViewDestroyed()
	{
		
	}

	public void setSelectedTrack(TrackListAdapter.Track item)
	{
		if(adapter != null)
			adapter.setSelectedTrack(item);
	}

	public void sendSongMessage(String uri)
	{
		Bundle data = new Bundle();
		Message msg = Message.obtain();
		// message code: play a single song
		msg.what = 110;

		data.putString("key: songs", uri);
		msg.setData(data);

		try
		{
			((LuckyPlayer) getActivity().getApplication()).sendMessage(msg);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		msg.recycle();
	}

	public void setLoading(boolean loading)
	{
		this.loading = loading;
	}

	/**
	 * Loads the saved state for tabIndex, rebuilds the adapter only when the saved type is set and
	 * differs from the current one, restores the selection and rows, then detaches from the
	 * listener.
	 */
	public void restoreState()
	{
		if(listener != null)
		{
			TabState state = listener.getTabState(tabIndex);

			if(state.type != null && state.type != type)
				setType(state.type);

			setSelectedTrack(state.item);
			setItems(state.songs);
			listener.detach(this);
		}
	}

	public void updateVisibility()
	{
		if(ready)
		{
			// Loading, or having no adapter, shows only the progress bar; with rows only the list
			// shows; with no rows only the empty text shows.
			if(loading || adapter == null)
			{
				progressBar.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
			else
			{
				progressBar.setVisibility(View.GONE);

				if(adapter.getCount() > 0)
				{
					emptyView.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.VISIBLE);
					return;
				}
				else
					emptyView.setVisibility(View.VISIBLE);
			}

			listView.setVisibility(View.GONE);
		}
	}

	public String getSummary()
	{
		int numItems = 0;
		TrackList trackList = null;

		if(adapter != null)
		{
			numItems = adapter.getCount();
			trackList = adapter.getItems();
		}
		else
			trackList = new TrackList();

		String title;
		// YEARS shares the default label with SONGS. For example, 12 rows on a songs tab give "12
		// songs, " followed by the formatted total, and the whole string is lowercased.
		switch(type)
		{
			case ALBUMS:
				title = getActivity().getString(R.string.tab_albums);
				break;
			case ARTISTS:
				title = getActivity().getString(R.string.tab_artists);
				break;
			default:
				title = getActivity().getString(R.string.tab_songs);
				break;
		}

		String summary = Integer.toString(numItems) + " " + title + ", ";
		summary += TrackUtils.formatTotalDuration(getActivity().getString(R.string.duration_format), getActivity().getString(R.string.duration_format_hour), getActivity().getString(R.string.duration_format_ms), trackList);
		return summary.toLowerCase();
	}

	public void scrollToSelection()
	{
		if(adapter != null)
		{
			TrackListAdapter.Track item = adapter.getCurrentTrack();

			if(item != null)
			{
				// A negative index means the current track is not among the rows, so the list is
				// not moved.
				int index = adapter.indexOf(item);
				if(index >= 0)
					listView.setSelection(index);
			}
		}
	}

	public void resetAdapter()
	{
		if(adapter != null)
			adapter.reset();
	}

	/**
	 * Implemented by the owner of the tabs; getSongs and getTitle resolve a grouped row into its
	 * tracks and its label.
	 */
	public static interface SongListListener
	{
		void attach(SongListController fragment);
		void detach(SongListController fragment);
		TabState getTabState(int index);
		void setPosition(int position);
		TrackList getSongs(SongListType type, TrackListAdapter.Track item);
		String getTitle(SongListType type, TrackListAdapter.Track item);
	}

	public static class TabState
	{
		protected TrackList songs = new TrackList();
		protected SongListType type;
		protected TrackListAdapter.Track item;

		/**
		 * The given tracks are added into a TrackList that the state owns, and a null list leaves
		 * it empty.
		 */
		public TabState(List<TrackListAdapter.Track> songs, SongListType type, TrackListAdapter.Track item)
		{
			if(songs != null)
				this.songs.addAll(songs);

			this.type = type;
			this.item = item;
		}
	}
}
