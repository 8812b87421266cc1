/*
 * Implements PlayerControls by forwarding each panel call to one PlayerController. The controller
 * builds the view, shows the track and time, and holds the click listeners. The controller is
 * created in onCreate(Bundle) and released in onDestroy(). Every other method uses it without a null check, so
 * onCreate(Bundle) has to run before them.
 */
package it.developing.ico2k2.luckyplayer;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

public class SmallPlayerFragment extends android.support.v4.app.Fragment implements PlayerControls{
    /**
     * Package-private and never null-checked; assigned only in onCreate(Bundle).
     */
    PlayerController controller;
	
	@Override
	public View onCreateView(LayoutInflater li,ViewGroup container,Bundle savedInstanceState){
		// The whole view comes from the controller's createView.
		return controller.createView(li);
	}

	@Override
	public void setTime(long current,boolean update_seekbar){
		controller.setTime(current,update_seekbar);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The controller is constructed with the result of getActivity(), before any method that uses it.
        controller=new PlayerController(getActivity());
	}

    public void inflateContextMenu(MenuInflater inflater,ContextMenu menu,View albumArt,ContextMenu.ContextMenuInfo menuInfo){
		controller.populateContextMenu(inflater,menu,albumArt,menuInfo);
	}
	
	@Override
	public void onViewCreated(View view,Bundle savedInstanceState){
		// The controller's views get or lose this fragment's context menu.
		controller.attachListener(view,new ViewBase.ViewListener(){
				@Override
				public void enableContextMenu(View button){
					registerForContextMenu(button);
				}

				@Override
				public void disableContextMenu(View button){
					unregisterForContextMenu(button);
				}
			}
		);
	}

	@Override
	public void setTrack(TrackListAdapter.Track track,boolean stream){
		controller.setTrack(track,stream);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		// The controller decides whether the menu item was handled.
		return controller.handleMenuItem(item);
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the context menu for v through inflateContextMenu, using the menu inflater
		// obtained from getActivity().
		inflateContextMenu(getActivity().getMenuInflater(),menu,v,menuInfo);
	}

	@Override
	public void setActive(boolean active){
		controller.setActive(active);
	}

	@Override
	public void setAloneMode(boolean aloneMode){
		controller.setAloneMode(aloneMode);
	}

	@Override
	public void setOnLabelClickListener(View.OnClickListener listener){
		controller.setOnLabelClickListener(listener);
	}

	@Override
	public void setOnNextClickListener(View.OnClickListener listener){
		controller.setOnNextClickListener(listener);
	}

	@Override
	public void setOnPlayPauseClickListener(View.OnClickListener listener){
		controller.setOnPlayPauseClickListener(listener);
	}

	@Override
	public void setOnPreviousClickListener(View.OnClickListener listener){
		controller.setOnPreviousClickListener(listener);
	}

	@Override
	public void setOnTimeChangedListener(SeekBar.OnSeekBarChangeListener listener){
		controller.setOnTimeChangedListener(listener);
	}

	@Override
	public void setPlaying(boolean playing){
		controller.setPlaying(playing);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// The controller is released after the superclass call.
		controller.release();
	}

	@Override
	public void release(){
		controller.release();
	}
}
