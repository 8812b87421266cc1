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

/**
 * Gives a PreferenceActivity the AppCompat action bar and theming by forwarding to an
 * AppCompatDelegate.
 */
public abstract class DelegatingPreferenceActivity extends PreferenceActivity
{

    private AppCompatDelegate delegate;

    private AppCompatDelegate getDelegate()
    {
        // Created lazily so any callback, including ones that run before onCreate, gets the same
        // delegate.
        if(delegate == null)
            delegate = AppCompatDelegate.create(this, null);

        return delegate;
    }

    public ActionBar getSupportActionBar()
    {
        return getDelegate().a();
    }

    public void setSupportActionBar(Toolbar toolbar)
    {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().b(view, params);
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        return getDelegate().b();
    }

    @Override
    public void invalidateOptionsMenu()
    {
        getDelegate().f();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The delegate is called before super.onCreate so it is set up before the preference
        // screen is built.
        getDelegate().h();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        // On teardown the platform runs first and the delegate is notified afterwards, the reverse
        // of creation order.
        super.onDestroy();
        getDelegate().g();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        getDelegate().b(savedInstanceState);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        getDelegate().e();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        getDelegate().d();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int resId)
    {
        getDelegate().b(resId);
    }

    @Override
    public void setContentView(View view)
    {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().a(view, params);
    }

}
