/*
 * Embeds a SongListController in a plain LinearLayout so the song list can be declared in XML in
 * activities that do not use fragments. The constructor inflates the controller's view, centers
 * and stretches it, and lets the controller use the host activity's context menu. The public methods
 * are thin forwards, and the activity must route its context menu callbacks through
 * populateContextMenu and handleMenuItem.
 */
package it.developing.ico2k2.luckyplayer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public class SongListSupport extends LinearLayout {
	protected SongListController listController;

	/**
	 * The context must be an Activity, because initList casts it and uses it both for inflation
	 * and for context menu registration.
	 */
	public SongListSupport(final Context context) {
		super(context);
		initList((Activity) context);
	}

	public SongListSupport(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initList((Activity) context);
	}
	
	/**
	 * Forwards to the controller's onViewDestroyed.
	 */
	public void start () {
		listController.onViewDestroyed();
	}

	protected void initList (final Activity activity) {
		setGravity(Gravity.CENTER);
		listController = new SongListController(activity);
		View view = listController.createView(activity.getLayoutInflater());
		view.setLayoutParams(
				new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(view);

		listController.attachListener(view, new ViewBase.ViewListener() {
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

	public void populateContextMenu(MenuInflater inflater, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		listController.populateContextMenu(inflater, menu, v, menuInfo);
	}

	public boolean handleMenuItem(MenuItem item) {
		return listController.handleMenuItem(item);
	}

	public void refresh() {
		listController.resetAdapter();
	}

	public String getCountString() {
		return listController.getSummary();
	}

	public void setPlayingSong (TrackListAdapter.Track song) {
		listController.setSelectedTrack(song);
	}

	public void setIndex(int index) {
		listController.setTabIndex(index);
	}

	public void setOnInitializeListener(SongListController.SongListListener listListener) {
		listController.setListener(listListener);
	}

	/**
	 * Turns the controller's queue option on or off.
	 */
	public void setSendPlaylist(boolean send) {
		listController.setQueueEnabled(send);
	}

	public void setOrder(TrackListAdapter.SortOrder sortOrder) {
		listController.setSortOrder(sortOrder);
	}

	public void setLoading(boolean loading) {
		listController.setLoading(loading);
	}

	public void updateList() {
		listController.restoreState();
	}
}
