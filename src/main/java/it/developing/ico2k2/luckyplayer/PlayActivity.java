/*
 * Plays what a launching intent asks for: handleIntent registers a service listener once per
 * intent, and when the play service connects it sends a play message built from the intent's data
 * URI or extras. Every command reaches the player as a Message through dispatchMessage, which
 * prints and swallows send failures. A "key: fired" extra marks an intent as handled so it is not
 * replayed, and serviceListenerId lets onNewIntent and onDestroy remove the listener.
 */
package it.developing.ico2k2.luckyplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import it.developing.ico2k2.luckyplayer.LuckyPlayer.StatusListener;
import it.developing.ico2k2.luckyplayer.LuckyPlayer.PlayerState;
import it.developing.ico2k2.luckyplayer.TrackListAdapter.Track;

public class PlayActivity extends PlayerActivity implements StatusListener {
    protected LuckyPlayer player;
    protected SettingsStore settings;
    protected int serviceListenerId;
    protected boolean isResumed = false;
    /**
     * URI of the current track, sent to InfoActivity; empty until a song is reported.
     */
    protected String currentUri = "";

    @Override
    public void onStateChanged(PlayerState state) {
        // do nothing
    }

    @Override
    public void onSongChanged(Track song, boolean isStream) {
        // Streams show a fixed label instead of a track title.
        setTitle(isStream ? getString(R.string.stream) : song.getTitle());
        currentUri = song.getUri();
    }

    protected void playSongs(String uris, boolean isStream) {
        // Packs the URI string and the stream flag into a message with code 110; the message goes
        // back to the pool right after dispatch.
        Message msg = Message.obtain();
        msg.what = 110;
        Bundle data = new Bundle();
        data.putString("key: songs", uris);
        data.putBoolean("key: stream", isStream);
        msg.setData(data);
        dispatchMessage(msg);
        msg.recycle();
    }

    protected void handleIntent(Intent intent) {
        // Intents already marked are skipped, so recreating the activity with its stored intent
        // doesn't start playback again.
        if (!intent.getBooleanExtra("key: fired", false)) {
            registerPlayerListener(intent);
            markIntentHandled(intent);
        }
    }

    @Override
    protected void postMessage(int code) {
        Message msg = Message.obtain();
        msg.what = code;
        dispatchMessage(msg);
        msg.recycle();
    }

    protected void markIntentHandled(Intent intent) {
        intent.putExtra("key: fired", true);
        // Storing the marked intent makes later getIntent calls return it.
        setIntent(intent);
    }

    @Override
    public void onAttach() {
        // Once the activity has resumed, a later onAttach closes it.
        if (isResumed) {
            onBackPressed();
        }
    }

    @Override
    protected void dispatchMessage(Message msg) {
        try {
            player.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        // do nothing
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        player = getLuckyPlayer();
        settings = player.getPrefs();
        setTheme(settings.getInt(getString(R.string.themeKey)));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        setHomeUpEnabled(true);
        PlayerFragment playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.player);
        bindControls(playerFragment);
        handleIntent(getIntent());
        setPlayerListener(this);
        bindCoverClick(findViewById(R.id.playPlaylist));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_play, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        player.removeServiceListener(serviceListenerId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new play request replaces the listener of the previous one.
        if (!intent.getBooleanExtra("key: fired", false))
            player.removeServiceListener(serviceListenerId);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menuInfo:
                Intent intent = new Intent(this, InfoActivity.class);
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("key: uri", currentUri);
                startActivity(intent);
                break;
            case R.id.menuStop:
                postMessage(114);
                break;
        }
        // Menu handling always falls through to the base class, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    protected void registerPlayerListener(final Intent intent) {
        serviceListenerId = player.addServiceListener(new LuckyPlayer.ServiceListener() {
            @Override
            public void onConnected() {
                Bundle data = intent.getExtras();
                // A data URI wins over extras, and the songs key over the uri key; the stream flag
                // defaults to false. Message 118 is posted after every branch, even when nothing
                // was played.
                if (intent.getData() != null) {
                    playSongs(toFilePath(intent.getData()), false);
                } else if (data != null) {
                    // Setting the class loader before reading lets the bundle unparcel values of
                    // app classes.
                    data.setClassLoader(getClassLoader());
                    if (data.containsKey("key: songs")) {
                        playSongs(data.getString("key: songs"), data.getBoolean("key: stream", false));
                    } else if (data.containsKey("key: uri")) {
                        playSongs(data.getString("key: uri"), data.getBoolean("key: stream", false));
                    }
                }
                postMessage(118);
            }

            @Override
            public void onDisconnected() {
                // Losing the service closes the screen.
                onBackPressed();
            }
        });
        player.bindPlayService();
    }
}
