/*
 * Lets a PreferenceActivity use an AppCompat action bar and toolbar by sending content, menu,
 * title and lifecycle calls to an AppCompatDelegate. The delegate is created the first time it is
 * needed. Subclasses use setSupportActionBar and getSupportActionBar as they would on an AppCompat
 * activity. Every setContentView and addContentView goes through the delegate, so layouts are
 * placed inside its decor rather than the framework's.
 */
package it.developing.ico2k2.luckyplayer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class DelegatingPreferenceActivity extends PreferenceActivity
{

    private AppCompatDelegate delegate;

    /**
     * Built on first use with a null callback. All the overrides share this one instance for the
     * life of the activity.
     */
    private AppCompatDelegate getDelegate()
    {
        if(delegate == null)
            delegate = AppCompatDelegate.create(this, null);

        return delegate;
    }

    public ActionBar getSupportActionBar()
    {
        return getDelegate().getSupportActionBar();
    }

    public void setSupportActionBar(Toolbar toolbar)
    {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu()
    {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    /**
     * installViewFactory has to run before super.onCreate so that AppCompat can hook view
     * inflation, and the delegate's onCreate also comes before the framework's.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * In the teardown and resume callbacks the framework runs first and the delegate second, the
     * reverse of onCreate.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        getDelegate().onStop();
    }

    /**
     * Copies every title change onto the delegate so the support action bar shows it.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    /**
     * None of the three setContentView forms calls super; the delegate installs the layout in its
     * own content area.
     */
    @Override
    public void setContentView(int resId)
    {
        getDelegate().setContentView(resId);
    }

    @Override
    public void setContentView(View view)
    {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().setContentView(view, params);
    }

}
