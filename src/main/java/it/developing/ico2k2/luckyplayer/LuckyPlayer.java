/*
 * Keeps app-wide player state: the scanned track list, a list of integers for the playlist, and
 * four keyed listener registries. It relays them to and from PlayService through a pair of
 * Messengers. bindPlayService starts and binds the service; the connection callback then stores
 * the service Messenger, sets bound, tells service listeners, replays a deferred refresh and sets
 * ready. Replies arrive in MessageHandler, which updates songs, playlist and the bound and ready
 * flags by message code and passes each event on to the matching listeners. Requests to the
 * service go through sendMessage, which requires bound, or, like requestSongs, wait until binding
 * completes.
 */
package it.developing.ico2k2.luckyplayer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class LuckyPlayer extends Application {
    /**
     * Filled in chunks by code 101 messages and cleared when a scan starts or when a refresh
     * request is sent.
     */
    protected TrackList songs;
    protected LinkedList<Integer> playlist;
    protected Messenger clientMessenger, serviceMessenger;
    protected Intent serviceIntent;
    protected ServiceConnection connection;
    /**
     * Each map is keyed by the int that the matching add method returns; that key is the only way
     * to remove a listener.
     */
    protected Map<Integer, ServiceListener> playerListeners;
    protected Map<Integer, StatusListener> statusListeners;
    protected Map<Integer, ScanListener> scanListeners;
    protected Map<Integer, ScanListener> playlistListeners;
    private SettingsStore prefs;
    /**
     * bound tracks the service binding. ready turns true after connection or when a song change
     * arrives, and false on disconnect, stop or code 114. pendingRefresh marks a song request made
     * before binding.
     */
    protected boolean bound = false, ready = false, pendingRefresh = false;

    /**
     * The key search starts at the map size and climbs to the first free key: with keys 0 and 2
     * present, size 2 is taken, so 3 is used. If songs already exist, the new listener gets
     * onStart and onResult with the current list at once.
     */
    public int addScanListener(ScanListener listener) {
        int key = scanListeners.size();
        while (scanListeners.containsKey(key))
            key++;
        scanListeners.put(key, listener);

        if (songs.size() > 0) {
            listener.onStart();
            listener.onResult(getSongs());
        }

        Log.d(getClass().getName(), "Added scan result listener, key: " + Integer.toString(key));

        return key;
    }

    public int addServiceListener(ServiceListener listener) {
        int key = playerListeners.size();
        while (playerListeners.containsKey(key))
            key++;
        playerListeners.put(key, listener);

        // A listener added while bound is told of the connection at once instead of waiting for
        // the next connect.
        if (bound)
            listener.onConnected();

        return key;
    }

    public int addStatusListener(StatusListener listener) {
        int key = statusListeners.size();
        while (statusListeners.containsKey(key))
            key++;
        statusListeners.put(key, listener);

        // A listener added before the player is ready gets onAttach, and it also gets onDetach
        // when the service is not even bound.
        if (!ready) {
            listener.onAttach();
            if (!bound)
                listener.onDetach();
        }

        return key;
    }

    public void removeStatusListener(int key) {
        try {
            // HashMap.remove with an absent key just returns null, so an unknown key has no
            // effect.
            statusListeners.remove(key);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets replyTo so the service answers to this application's handler; calling this before
     * binding throws UnsupportedOperationException.
     */
    public void sendMessage(Message msg) throws RemoteException {
        if (!bound)
            throw new UnsupportedOperationException("Play service hasn't been bound yet or bind failed");

        msg.replyTo = clientMessenger;
        serviceMessenger.send(msg);
    }

    public void requestSongs(boolean shouldUpdate) {
        // When bound, this sends code 100 with shouldUpdate under "key: requested", and empties
        // songs only if the send succeeds. When not bound, it marks the request pending and binds.
        // The connection callback then calls refreshSongs, so the deferred request always carries
        // true, whatever was passed here.
        if (bound) {
            Message segnale = Message.obtain();
            segnale.what = 100;
            segnale.replyTo = clientMessenger;

            Bundle b = new Bundle();
            b.putBoolean("key: requested", shouldUpdate);
            segnale.setData(b);
            try {
                serviceMessenger.send(segnale);
                songs.clear();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            pendingRefresh = false;
        }
        else {
            pendingRefresh = true;
            bindPlayService();
        }
    }

    public boolean isBound() {
        return bound;
    }

    public int addPlaylistListener(ScanListener listener) {
        int key = playlistListeners.size();
        while (playlistListeners.containsKey(key))
            key++;
        playlistListeners.put(key, listener);

        return key;
    }

    public void refreshSongs() {
        requestSongs(true);
    }

    public void removeScanListener(int key) {
        try {
            scanListeners.remove(key);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public TrackList getSongs() {
        return songs;
    }

    public void removePlaylistListener(int key) {
        try {
            playlistListeners.remove(key);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void bindPlayService() {
        if (!isBound()) {
            // startService comes before bindService so the service keeps running after unbinding.
            // When already bound, service listeners are simply told again that the connection
            // exists.
            startService(serviceIntent);
            bindService(serviceIntent, connection, BIND_AUTO_CREATE);
        }
        else {
            for (int key : playerListeners.keySet())
                playerListeners.get(key).onConnected();
        }
    }

    public void removeServiceListener(int key) {
        try {
            playerListeners.remove(key);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void unbindPlayService() {
        // Only a held binding is released, so repeated calls, or a call after code 122, do
        // nothing.
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }

    public void notifyScanStop() {
        try {
            // The loop sits inside one try, so an exception from one listener skips every listener
            // after it.
            for (int x : scanListeners.keySet())
                scanListeners.get(x).onResult(getSongs());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.d(getClass().getName(), "Scan stop: " + Integer.toString(getSongs().size()) + " elements");
    }

    public void notifyPlaylistUpdate() {
        try {
            for (int x : playlistListeners.keySet())
                playlistListeners.get(x).onResult(playlist);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public SettingsStore getPrefs() {
        return prefs;
    }

    public interface ServiceListener {
        void onConnected();

        void onDisconnected();
    }

    public interface StatusListener {
        void onStateChanged(PlayerState state);

        void onSongChanged(TrackListAdapter.Track song, boolean stream);

        void onAttach();

        void onDetach();
    }

    public interface ScanListener {
        void onStart();

        void onResult(Object result);
    }

    /**
     * Snapshot of playback state built from a code 112 message and handed to every status
     * listener.
     */
    public static class PlayerState {
        boolean playing;
        long time;
        boolean shuffle;
        boolean repeat;
        boolean repeatSingle;
        boolean aloneMode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new SettingsStore(this);
        songs = new TrackList();
        playlist = new LinkedList<>();
        statusListeners = new HashMap<>();
        scanListeners = new HashMap<>();
        playlistListeners = new HashMap<>();
        playerListeners = new HashMap<>();

        // A stored theme, if any, is applied to the application context.
        if (prefs.contains(getString(R.string.themeKey)))
            setTheme(prefs.getInt(getString(R.string.themeKey)));

        // MessageHandler is created with no Looper argument, so it runs on this thread's Looper,
        // the main thread in Application.onCreate.
        clientMessenger = new Messenger(new MessageHandler(this));

        serviceIntent = new Intent(this, PlayService.class);
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // bound and serviceMessenger are set before listeners run and before the deferred
                // refresh, because requestSongs only sends when bound; ready is set last.
                bound = true;
                serviceMessenger = new Messenger(iBinder);

                for (int key : playerListeners.keySet())
                    playerListeners.get(key).onConnected();

                if (pendingRefresh)
                    refreshSongs();
                ready = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Both flags drop, and service listeners get onDisconnected.
                bound = false;
                ready = false;

                for (int key : playerListeners.keySet())
                    playerListeners.get(key).onDisconnected();
            }
        };

        if (isThemeResetNeeded())
            applyUpgradeTheme();
        if (isBetaVersion() && !prefs.getBoolean(getString(R.string.betaMessageKey), false))
            showBetaMessage();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        unbindPlayService();
    }

    /**
     * Holds the application through a WeakReference and dispatches each service message by its
     * what code.
     */
    protected static class MessageHandler extends Handler {
        WeakReference<LuckyPlayer> playerRef;

        MessageHandler(LuckyPlayer player) {
            super();
            playerRef = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            LuckyPlayer player = playerRef.get();
            Bundle data = msg.getData();
            if (data != null)
                data.setClassLoader(player.getClassLoader());

            switch (msg.what) {
                // Song change: marks the player ready and passes the track, and the stream flag
                // (false if absent), to every status listener.
                case 110:
                    if (data != null && data.containsKey("key: songs")) {
                        player.ready = true;
                        data.setClassLoader(player.getClassLoader());
                        TrackListAdapter.Track track = (TrackListAdapter.Track)data.getParcelable("key: songs");
                        boolean stream = data.getBoolean("key: stream", false);

                        for (int key : player.statusListeners.keySet())
                            player.statusListeners.get(key).onSongChanged(track, stream);
                    }
                    break;
                case 112:
                    if (data == null)
                        return;
                    // All five keys must be present or the message is ignored; "key: repeat
                    // single" is not checked and reads as false when absent.
                    if (data.containsKey("key: status") &&
                        data.containsKey("key: time") &&
                        data.containsKey("key: alone mode") &&
                        data.containsKey("key: repeat") &&
                        data.containsKey("key: shuffle")) {
                        Map<Integer, StatusListener> listeners = player.statusListeners;
                        PlayerState state = new PlayerState();
                        state.playing = data.getBoolean("key: status");
                        state.time = data.getLong("key: time");
                        state.aloneMode = data.getBoolean("key: alone mode");
                        state.repeat = data.getBoolean("key: repeat");
                        state.repeatSingle = data.getBoolean("key: repeat single");
                        state.shuffle = data.getBoolean("key: shuffle");

                        for (int key : listeners.keySet())
                            listeners.get(key).onStateChanged(state);
                    }
                    break;
                case 101:
                    if (data == null ||
                        !data.containsKey("key: songs"))
                        return;
                    // Appends one chunk of scanned tracks to songs; the list is complete only when
                    // code 102 arrives.
                    ArrayList<TrackListAdapter.Track> tracks = data.getParcelableArrayList("key: songs");
                    if (tracks == null)
                        return;
                    else
                        for (TrackListAdapter.Track track : tracks)
                            player.songs.add(track);

                    break;
                case 122:
                    // The service is stopping: the flags are cleared and status listeners get
                    // onAttach then onDetach. Then the binding is released, service listeners get
                    // onDisconnected, and the service is stopped.
                    boolean wasBound = player.bound;
                    player.bound = false;
                    player.ready = false;

                    for (int key : player.statusListeners.keySet()) {
                        player.statusListeners.get(key).onAttach();
                        player.statusListeners.get(key).onDetach();
                    }

                    // Unbinds only if the binding was still held; onLowMemory may have dropped it.
                    if (wasBound)
                        player.unbindService(player.connection);

                    for (int x : player.playerListeners.keySet())
                        player.playerListeners.get(x).onDisconnected();

                    player.stopService(new Intent(player, PlayService.class));

                    break;
                case 114:
                    // Marks the player not ready and sends onAttach to status listeners without
                    // detaching them.
                    player.ready = false;
                    for (int key : player.statusListeners.keySet())
                        player.statusListeners.get(key).onAttach();
                    break;
                case 100:
                    // Scan start: the old list is dropped before scan listeners get onStart.
                    player.songs.clear();

                    for (int key : player.scanListeners.keySet())
                        player.scanListeners.get(key).onStart();

                    break;
                case 102:
                    player.notifyScanStop();

                    break;
                case 103:
                    // The service asks for the current list. The same Message and Bundle carry
                    // each chunk under code 101, and then code 102 with no data ends the transfer.
                    // A chunk is sent when i is a nonzero multiple of 100, so the first holds
                    // indices 0 to 100 (101 tracks) and later ones 100 each. With 250 songs the
                    // sends carry 101, 100 and, after the loop, 49 tracks; an empty list sends
                    // only 102.
                    Message segnale = Message.obtain();
                    segnale.what = 101;

                    Bundle b = new Bundle();

                    TrackList songs = player.songs;
                    TrackList songsTemp = new TrackList();
                    for (int i=0; i<songs.size(); i++) {
                        songsTemp.add(songs.get(i));
                        if ((i != 0) && (i % 100 == 0)) {
                            // Break big array in smaller pieces
                            b.putParcelableArrayList("key: songs", songsTemp);
                            segnale.setData(b);
                            try {
                                player.sendMessage(segnale);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            songsTemp.clear();
                        }
                    }

                    if (songsTemp.size() != 0) {
                        b.putParcelableArrayList("key: songs", songsTemp);
                        segnale.setData(b);
                        try {
                            player.sendMessage(segnale);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        songsTemp.clear();
                    }
                    segnale.what = 102;
                    segnale.setData(null);
                    try {
                        player.sendMessage(segnale);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    segnale.recycle();
                    break;
                // The playlist transfer runs in three steps: 124 clears it and calls onStart, 125
                // appends a chunk, and 126 passes the full list to playlist listeners.
                case 124:
                    player.playlist.clear();

                    for (int key : player.playlistListeners.keySet())
                        player.playlistListeners.get(key).onStart();

                    Log.d(getClass().getName(), "Playlist: start");
                    break;
                case 125:
                    if (data == null ||
                        !data.containsKey("key: playlist"))
                        return;

                    ArrayList<Integer> list = data.getIntegerArrayList("key: playlist");
                    if (list == null)
                        return;

                    player.playlist.addAll(list);
                    Log.d(getClass().getName(), "Playlist: " + Integer.toString(list.size()) + " items");

                    break;
                case 126:
                    player.notifyPlaylistUpdate();

                    Log.d(getClass().getName(), "Playlist: end");
                    break;
            }
        }
    }

    public boolean isBetaVersion() {
        return false;
    }

    public boolean isThemeResetNeeded() {
        return false;
    }

    public void showBetaMessage() {
        return;
    }

    public boolean isUpgraded() {
        // Upgraded means a stored nonzero version that is lower than the installed versionCode; a
        // stored 0 never counts.
        int prefVersion = prefs.getInt(getString(R.string.versionKey));
        return prefVersion != 0 && prefVersion < getVersionCode();
    }

    public void applyUpgradeTheme() {
        // After an upgrade, the theme setting is reset to Theme_Dark_Red.
        if (isUpgraded())
            getPrefs().putInt(getString(R.string.themeKey), R.style.Theme_Dark_Red);
    }

    public PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        return getPackageManager().getPackageInfo(getPackageName(), 0);
    }

    public String getVersionName() {
        // An empty string is returned when the package lookup fails.
        String res = "";
        try {
            res = getPackageInfo().versionName;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    public int getVersionCode() {
        // -1 is returned when the package lookup fails.
        int res = -1;
        try {
            res = getPackageInfo().versionCode;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }
}
