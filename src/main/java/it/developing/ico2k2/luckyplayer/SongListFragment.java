/*
 * Hosts a SongListController as a support-library Fragment, forwarding list commands to it and
 * routing context menu events between the framework and the controller. The controller is built in
 * onCreate and its view is returned from onCreateView. The setters that check for a null
 * controller do nothing if they are called before onCreate.
 */
package it.developing.ico2k2.luckyplayer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class SongListFragment extends Fragment {
	protected StateSavable listState;
	protected SongListController listController;

	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return listController.createView(inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView, which needs it to build the view.
        listController = new SongListController(getActivity());

        if (listState != null)
            listState.saveState(savedInstanceState);
    }
    
    public void populateContextMenu(MenuInflater inflater, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	listController.populateContextMenu(inflater, menu, v, menuInfo);
    }

	@Override
	public void onViewCreated (final View view, Bundle savedInstanceState) {
		// The controller gives the list view this fragment's context menu, or takes it away.
		listController.attachListener(view, new ViewBase.ViewListener() {
			@Override
			public void enableContextMenu(final View view) {
				registerForContextMenu(view);
			}
			
			@Override
			public void disableContextMenu(final View view) {
				unregisterForContextMenu(view);
			}
		});
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		populateContextMenu(getActivity().getMenuInflater(), menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The controller decides whether the item was handled, and its result goes back to the
		// framework.
		return listController.handleMenuItem(item);
	}

	public void selectIndex (int index) {
		listController.setTabIndex(index);
	}

	/**
	 * Unlike the guarded setters, this one uses listController directly, so it must be called
	 * after onCreate.
	 */
	public void setInitializeListener (SongListController.SongListListener listener) {
		listController.setListener(listener);
	}

	public void setOrder (TrackListAdapter.SortOrder sortOrder) {
		if (listController != null)
			listController.setSortOrder(sortOrder);
	}

	public void setLoading (boolean loading) {
		if (listController != null)
			listController.setLoading(loading);
	}

    public void setListState (StateSavable listState) {
        this.listState = listState;
    }

    public void setPlayingSong (TrackListAdapter.Track song) {
		if (listController != null)
			listController.setSelectedTrack(song);
	}

    /**
     * Delegates to the controller's restoreState, and does nothing before onCreate.
     */
    public void updateList () {
		if (listController != null)
			listController.restoreState();
	}

    /**
     * Shows the list as loading while a rescan runs (true) and as loaded once it ends (false).
     */
    public void showLoading (boolean loading) {
        setLoading(loading);
        if (listController != null)
            reloadList();
    }

    public void reloadList () {
        listController.updateVisibility();
    }

    public void scrollToSelection () {
        listController.scrollToSelection();
    }
}
