package it.developing.ico2k2.luckyplayer;

import android.app.Activity;
import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the view models that fragments and plain views host: the host inflates createView, then
 * binds it with attachListener and forwards its context menu calls.
 */
public abstract class ViewBase
{
    protected Context context;

    public ViewBase(Context context)
    {
        this.context = context;
    }

    public Activity getActivity()
    {
        return (Activity) context;
    }

    public abstract View createView(LayoutInflater inflater);

    public abstract void attachListener(View view, ViewListener listener);

    public void populateContextMenu(MenuInflater inflater, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    }

    public boolean handleMenuItem(MenuItem item)
    {
        return false;
    }

    public void release()
    {
    }

    public interface ViewListener
    {
        void enableContextMenu(View view);
        void disableContextMenu(View view);
    }
}
