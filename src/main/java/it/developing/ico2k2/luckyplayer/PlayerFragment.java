/*
 * A support-library fragment that implements ExtendedPlayerControls by handing each control call
 * to a PlayerView built in onCreate from the host activity. onCreateView takes its view from that
 * view model, and onViewCreated gives it a listener that registers or unregisters views for this
 * fragment's context menu. The view model both fills and handles that menu. onDestroy and release
 * both call the view model's release.
 */
package it.developing.ico2k2.luckyplayer;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PlayerFragment extends Fragment implements ExtendedPlayerControls {

    /**
     * Null until onCreate, so any forwarding method called earlier throws a NullPointerException.
     */
    PlayerView viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Requires onCreate to have run, which the fragment lifecycle ensures before view
        // creation.
        return viewModel.createView(inflater);
    }

    @Override
    public void setTime(long millis, boolean update) {
        viewModel.setTime(millis, update);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The view model receives the object returned by getActivity().
        viewModel = new PlayerView(getActivity());
    }

    /**
     * Called from onCreateContextMenu with the host activity's inflater; the view model decides
     * the items for the view that was long-pressed.
     */
    public void inflateContextMenu(MenuInflater inflater, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        viewModel.populateContextMenu(inflater, menu, v, menuInfo);
    }

    @Override
    public void setOnRepeatClickListener(View.OnClickListener listener) {
        viewModel.setOnRepeatClickListener(listener);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // The view model's views get or lose this fragment's context menu.
        viewModel.attachListener(view, new ViewBase.ViewListener() {
            @Override
            public void enableContextMenu(View v) {
                PlayerFragment.this.registerForContextMenu(v);
            }

            @Override
            public void disableContextMenu(View v) {
                PlayerFragment.this.unregisterForContextMenu(v);
            }
        });
    }

    @Override
    public void setTrack(TrackListAdapter.Track track, boolean stream) {
        viewModel.setTrack(track, stream);
    }

    @Override
    public void setRepeat(boolean repeat) {
        viewModel.setRepeat(repeat);
    }

    @Override
    public void setOnRepeatSingleClickListener(View.OnClickListener listener) {
        viewModel.setOnRepeatSingleClickListener(listener);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The view model's result is returned as is, so true means it consumed the item and other
        // handlers are skipped.
        return viewModel.handleMenuItem(item);
    }

    @Override
    public void setOnShuffleClickListener(View.OnClickListener listener) {
        viewModel.setOnShuffleClickListener(listener);
    }

    @Override
    public void setRepeatSingle(boolean repeatSingle) {
        viewModel.setRepeatSingle(repeatSingle);
    }

    @Override
    public void setShuffle(boolean shuffle) {
        viewModel.setShuffle(shuffle);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Menu inflation is delegated to the view model, using the inflater from the object
        // returned by getActivity().
        inflateContextMenu(getActivity().getMenuInflater(), menu, v, menuInfo);
    }

    @Override
    public void setActive(boolean active) {
        viewModel.setActive(active);
    }

    @Override
    public void setAloneMode(boolean aloneMode) {
        viewModel.setAloneMode(aloneMode);
    }

    @Override
    public void setOnLabelClickListener(View.OnClickListener listener) {
        viewModel.setOnLabelClickListener(listener);
    }

    @Override
    public void setOnNextClickListener(View.OnClickListener listener) {
        viewModel.setOnNextClickListener(listener);
    }

    @Override
    public void setOnPlayPauseClickListener(View.OnClickListener listener) {
        viewModel.setOnPlayPauseClickListener(listener);
    }

    @Override
    public void setOnPreviousClickListener(View.OnClickListener listener) {
        viewModel.setOnPreviousClickListener(listener);
    }

    @Override
    public void setOnTimeChangedListener(SeekBar.OnSeekBarChangeListener listener) {
        viewModel.setOnTimeChangedListener(listener);
    }

    @Override
    public void setPlaying(boolean playing) {
        viewModel.setPlaying(playing);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the view model as the fragment is destroyed, even if release() was already
        // called on it.
        viewModel.release();
    }

    @Override
    public void release() {
        viewModel.release();
    }
}
