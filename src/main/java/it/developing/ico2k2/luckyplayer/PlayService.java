/*
 * Plays audio tracks in a background service and talks with one client through Messenger messages
 * whose `what` field is an integer command code. Commands arrive either as client messages, which
 * go through ServiceHandler and dispatchMessage, or as intents whose "key: extra" holds the code;
 * both paths end in handleCommand. A MediaLoader scan fills `playlist`, `playQueue` holds playlist
 * indices in play order for next and previous, and MediaPlayerWrapper owns the MediaPlayer and the
 * playback notification. Replies go through sendMessage to the messenger taken from the last 118
 * message, and status and song updates are only sent while bound. The prepared, completion and
 * position callbacks of the wrapper lead back into sendSongChanged, playNext and sendStatus.
 */
package it.developing.ico2k2.luckyplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class PlayService extends Service {

    protected LuckyPlayer luckyPlayer;
    protected Messenger messenger = new Messenger(new ServiceHandler(this));
    /**
     * Client messenger taken from the replyTo of a 118 message; while it is null, sendMessage
     * silently drops every reply.
     */
    protected Messenger replyMessenger;
    protected NotificationManager notificationManager;
    protected SettingsStore preferences;
    /**
     * Track being loaded or played; it stays null until a 110 or 121 command picks a song and is
     * reset by 114, and sendStatus and sendSongChanged send nothing while it is null.
     */
    protected TrackListAdapter.Track currentSong;
    /**
     * Every track found by the last media scan, sorted by title when the scan finishes; queue
     * entries are positions in this list, so a rescan changes what they point to.
     */
    protected TrackList playlist;
    protected MediaLoader mediaLoader;
    protected MediaPlayerWrapper player;
    protected PlayQueue playQueue;
    protected ScanNotification scanNotification;
    protected boolean bound = false;
    /**
     * Set by each 110 command; the wrapper reads it to choose asynchronous preparation and the
     * stream notification layout.
     */
    protected boolean streaming = false;
    /**
     * Together with the next two flags, this drives playNext and the completion callback: repeat
     * wraps the queue at its ends, repeatSingle makes completion reload the same song, and waitEnd
     * makes completion run the 122 shutdown instead of advancing.
     */
    protected boolean repeat = true;
    protected boolean repeatSingle = false;
    protected boolean waitEnd = false;
    /**
     * Written by loadSong and read by the prepared callback to decide whether playback starts as
     * soon as the song is ready.
     */
    protected boolean autoPlay;

    /** Send the playback status to the bound client. */
    protected void sendStatus() {
        // Code 112 carries play state, position and the flags; alone mode is true when the queue
        // holds 0 or 1 entries.
        if(bound && currentSong != null) {
            Message message = Message.obtain();
            message.what = 112;
            Bundle data = new Bundle();
            data.putBoolean("key: status", player.isPlaying());
            data.putLong("key: time", player.getPosition());
            data.putBoolean("key: alone mode", playQueue.queueSize() <= 1);
            data.putBoolean("key: repeat", repeat);
            data.putBoolean("key: repeat single", repeatSingle);
            data.putBoolean("key: shuffle", playQueue.isShuffle());
            message.setData(data);
            sendMessage(message);
            message.recycle();
        }
    }

    /**
     * Negative positions, which indexOfUri gives for a URI missing from the playlist, are dropped,
     * so only scanned tracks reach the queue.
     */
    public void setQueuePosition(int position) {
        if(position >= 0) {
            playQueue.add(position);
        }
    }

    /**
     * Runs one command with its optional extras; unknown codes do nothing, and each case checks
     * its own keys because extras can be null or incomplete.
     */
    protected void handleCommand(int command, Bundle extras) {
        switch(command) {
            case 100: {
                // sendLoaded is true only when the extras hold "key: requested" set to false. For
                // example, requested=true starts a fresh scan, and requested=false with 300
                // scanned tracks resends those tracks after a leading 100 message; an empty
                // playlist always triggers a scan.
                boolean sendLoaded =
                        extras != null && extras.containsKey("key: requested") ?
                        !extras.getBoolean("key: requested") : false;
                if(!sendLoaded || playlist.size() == 0)
                    clearPlaylist();
                else sendPlaylist(true);
                break;
            }
            case 110: {
                // A play request without a song URI is ignored.
                if(extras == null || !extras.containsKey("key: songs")) return;
                String uri = extras.getString("key: songs");
                TrackListAdapter.Track next;
                // The assignment stores the stream flag in the field as well as testing it; a
                // stream URI always becomes a new Track and is never looked up in the playlist.
                if(streaming = extras.getBoolean("key: stream", false)) {
                    next = new TrackListAdapter.Track(uri);
                }
                else {
                    // A local URI reuses the scanned Track when there is one, so the equality and
                    // index checks below match it; otherwise a Track is built from the URI.
                    int index = playlist.indexOfUri(uri);
                    if (index >= 0)
                        next = playlist.get(index);
                    else
                        next = TrackListAdapter.Track.fromUri(this, uri);
                }
                // Requesting the song that is already current only resumes playback, without
                // reloading it.
                if(!next.equals(currentSong)) {
                    currentSong = next;
                    // The queue is rebuilt from the whole playlist when it is empty or lacks the
                    // new song's playlist position; a song outside the playlist leaves the queue
                    // empty.
                    if(playQueue.queueSize() == 0 || !playQueue.containsIndex(playlist.indexOf(currentSong))) {
                        playQueue.clear();
                        if(playlist.contains(currentSong))
                            addSongs(playlist);
                    }
                    // The new song is prepared and then starts playing from the prepared callback.
                    loadSong(true);
                }
                else {
                    player.play();
                }
                break;
            }
            // Stop: forgets the current song, tells the client with a 114 message, then releases
            // the player; until the next load, play, pause and seek do nothing because the wrapper
            // is no longer ready.
            case 114:
                currentSong = null;
                Message message = Message.obtain();
                message.what = 114;
                sendMessage(message);
                message.recycle();
                player.release();
                break;
            case 117:
                bound = false;
                break;
            // On bind, the song and status are sent again so a newly attached client catches up.
            case 118:
                bound = true;
                sendSongChanged();
                sendStatus();
                break;
            case 113:
                // A seek without a time is ignored.
                if(extras != null && extras.containsKey("key: time")) {
                    long position = extras.getLong("key: time");
                    player.seekTo(position);
                }
                break;
            case 115:
                playPrevious(true);
                break;
            case 116:
                playNext(true);
                break;
            case 111:
                // Toggles on the wrapper's own playing flag and also updates the notification when
                // pausing.
                if(player.isPlaying())
                    player.pause(true);
                else
                    player.play();
                break;
            case 123:
                sendPlaylistIndices();
                break;
            // Settings: each key is optional and applied on its own. A change of the system media
            // flag starts a rescan, and status is sent even when the extras are null.
            case 120:
                if(extras != null) {
                    if(extras.containsKey("key: system media")) {
                        boolean systemMedia = extras.getBoolean("key: system media");
                        if(systemMedia != mediaLoader.isIncludeAll()) {
                            mediaLoader.setIncludeAll(systemMedia);
                            clearPlaylist();
                        }
                    }
                    if(extras.containsKey("key: repeat"))
                        repeat = extras.getBoolean("key: repeat");
                    if(extras.containsKey("key: repeat single"))
                        repeatSingle = extras.getBoolean("key: repeat single");
                    if(extras.containsKey("key: shuffle")) {
                        boolean shuffle = extras.getBoolean("key: shuffle");
                        playQueue.setShuffle(shuffle);
                    }
                    // The wait-end action label depends on this flag, so the notification is
                    // rebuilt.
                    if(extras.containsKey("key: wait end")) {
                        waitEnd = extras.getBoolean("key: wait end");
                        player.refreshNotification();
                    }
                }
                sendStatus();
                break;
            // Replaces the queue with the given URIs in their given order, skipping any that are
            // not in the playlist, then optionally loads and plays the named song.
            case 121: {
                if(extras != null && extras.containsKey("key: playlist")) {
                    ArrayList<String> uriArray = extras.getStringArrayList("key: playlist");
                    playQueue.clear();
                    addPaths(uriArray);
                    Log.d(getClass().getName(), "Loaded playlist: " + Integer.toString(playQueue.queueSize()) + " elements");
                    // A song that is not in the playlist leaves the current song as it is.
                    if(extras.containsKey("key: songs") && playlist.indexOfUri(extras.getString("key: songs")) >= 0) {
                        currentSong = playlist.get(
                                playlist.indexOfUri(extras.getString("key: songs")));
                        Log.d(getClass().getName(), "Loaded song from playlist: " + currentSong.getTitle());
                        loadSong(true);
                    }
                }
                break;
            }
            // The tint goes to both notifications, and each is redrawn only if it is currently
            // shown.
            case 119:
                if(extras != null && extras.containsKey("key: color")) {
                    int color = extras.getInt("key: color");
                    scanNotification.setIconColor(color);
                    player.setNotificationColor(color);
                    scanNotification.refreshIfVisible();
                }
                break;
            // Shutdown: performs the full 114 stop, which sends its own 114 message, and then
            // sends 122 to the client.
            case 122: {
                handleCommand(114, null);
                Message shutdownMessage = Message.obtain();
                shutdownMessage.what = 122;
                sendMessage(shutdownMessage);
                shutdownMessage.recycle();
                break;
            }
        }
    }

    /**
     * Every client message passes through here on the handler's thread.
     */
    protected void dispatchMessage(Message msg) {
        Bundle data = msg.getData();
        // The class loader lets Parcelable tracks in the bundle be read back with the app's own
        // classes.
        if(data != null)
            data.setClassLoader(getClassLoader());
        // Only a 118 message updates the reply messenger, so a client gets no replies until it
        // sends 118 with replyTo set.
        if(msg.what == 118) {
            Messenger reply = msg.replyTo;
            if (reply != null)
                replyMessenger = reply;
        }
        handleCommand(msg.what, data);
    }

    /**
     * Each track is matched to the playlist by URI and its position appended to the queue;
     * unmatched tracks are skipped.
     */
    public void addSongs(Collection<? extends TrackListAdapter.Track> songs) {
        for(TrackListAdapter.Track song : songs) {
            setQueuePosition(playlist.indexOfUri(song.getUri()));
        }
    }

    public void addPaths(Collection<? extends String> paths) {
        for(String path : paths)
            setQueuePosition(playlist.indexOfUri(path));
    }

    /**
     * Sends a bare 100 message; sendPlaylist sends it first when notifyActivity is set, and the
     * scan listener sends it when a scan starts.
     */
    protected void requestPlaylist() {
        Message message = Message.obtain();
        message.what = 100;
        sendMessage(message);
        message.recycle();
    }

    /**
     * Sends the playlist in batches of 100 tracks as 101 messages, then a 102 message marks the
     * end. For example, 250 tracks give batches of 100, 100 and 50 and then 102, and an empty
     * playlist sends only 102.
     */
    protected void sendPlaylist(boolean notifyActivity) {
        if(notifyActivity)
            requestPlaylist();
        TrackList partial = new TrackList();
        Message message = Message.obtain();
        // Send tracks in batches
        Bundle b = null;
        for(TrackListAdapter.Track song : playlist) {
            partial.add(song);
            // Send partial collection
            if(partial.size() == 100) {
                message.what = 101;
                b = new Bundle();
                b.putParcelableArrayList("key: songs", partial);
                message.setData(b);
                sendMessage(message);
                partial.clear();
            }
        }
        // Send remaining items
        if(partial.size() != 0) {
            message.what = 101;
            b = new Bundle();
            b.putParcelableArrayList("key: songs", partial);
            message.setData(b);
            sendMessage(message);
        }
        partial.clear();
        message.what = 102;
        sendMessage(message);
        message.recycle();
    }

    /**
     * Each outgoing message carries this service's messenger as replyTo so the client can answer;
     * a failed send is printed and dropped.
     */
    protected void sendMessage(Message msg) {
        if(replyMessenger != null) {
            try {
                msg.replyTo = messenger;
                replyMessenger.send(msg);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records autoPlay for the prepared callback, points the wrapper at the current song and
     * prepares it; any exception is printed rather than passed on.
     */
    public void loadSong(boolean autoPlay) {
        try {
            this.autoPlay = autoPlay;
            player.setSong(currentSong);
            player.load();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the current song and keeps its play state: a playing song starts again once
     * prepared, while a paused one stays paused.
     */
    public void reloadCurrent() {
        loadSong(player.isPlaying());
    }

    /** Clear the service playlist and scan the media again. */
    protected void clearPlaylist() {
        // The listener's onStart clears the list again and onTrack refills it as tracks are found.
        playlist.clear();
        mediaLoader.loadTracks();
    }

    protected void sendSongChanged() {
        // Code 110 carries the current track and the stream flag, and is sent only while bound and
        // with a song set.
        if(bound && currentSong != null) {
            Message message = Message.obtain();
            message.what = 110;
            Bundle bundle = new Bundle();
            bundle.putParcelable("key: songs", currentSong);
            bundle.putBoolean("key: stream", streaming);
            message.setData(bundle);
            sendMessage(message);
            message.recycle();
            Log.d(getClass().getName(), "New song notified: " + currentSong.getUri());
        }
    }

    /**
     * Sends the queue order as 124 (start), then batches of 250 indices as 125, then 126 (end);
     * for example, 600 entries give batches of 250, 250 and 100.
     */
    protected void sendPlaylistIndices() {
        ArrayList<Integer> indices = new ArrayList<>();
        Message partialMessage = Message.obtain();
        partialMessage.what = 124;
        sendMessage(partialMessage);
        Bundle data = new Bundle();
        for(int index : playQueue.getCurrentOrder()) {
            indices.add(index);
            if(indices.size() == 250) {
                partialMessage.what = 125;
                data.putIntegerArrayList("key: playlist", indices);
                partialMessage.setData(data);
                sendMessage(partialMessage);
                indices.clear();
                data.clear();
            }
        }
        if(indices.size() != 0) {
            partialMessage.what = 125;
            data.putIntegerArrayList("key: playlist", indices);
            partialMessage.setData(data);
            sendMessage(partialMessage);
        }
        indices.clear();
        data.clear();
        partialMessage.what = 126;
        sendMessage(partialMessage);
        partialMessage.recycle();
    }

    /**
     * With repeatSingle on and no override, as on completion, the same song is reloaded; a user
     * skip passes override and always advances. For example, with 3 queued songs and the current
     * one at position 2, next is 3, which wraps to 0 with repeat on and pauses otherwise.
     */
    protected void playNext(boolean override) {
        if(!repeatSingle || override) {
            // When the current song is not in the queue, positionOf returns -1, so the next
            // position becomes 0 and playback starts from the head of the queue, if it has one.
            int next = playQueue.positionOf(playlist.indexOf(currentSong)) + 1;
            // Past the end, playback wraps to position 0 only when repeat is on and the queue is
            // not empty. The assignment inside the condition performs that wrap. Otherwise
            // playback is paused, so the status stops reporting it as playing, and the method
            // returns.
            if(next >= 0 && next < playQueue.queueSize() || (repeat && (next = 0) < playQueue.queueSize()))
                currentSong = playlist.get(playQueue.indexAt(next));
            else {
                player.pause(true);
                return;
            }
        }
        // Reached after choosing a new song or under repeatSingle; the song plays after loading
        // only if the player was playing.
        reloadCurrent();
    }

    /**
     * With 3 queued songs and the current one at position 0, next is -1, which wraps to position 2
     * with repeat on. Without repeat it returns and leaves the song unchanged, and unlike playNext
     * it does not pause. A current song missing from the queue gives -2, which also wraps to the
     * last entry.
     */
    protected void playPrevious(boolean override) {
        if(!repeatSingle || override) {
            int next = playQueue.positionOf(playlist.indexOf(currentSong)) - 1;
            // Before the start, or at any out-of-range position, playback wraps to the last queue
            // entry when repeat is on and the queue is not empty.
            if(next < 0 || next >= playQueue.queueSize()) {
                if(!repeat || playQueue.queueSize() == 0)
                    return;
                next = playQueue.queueSize() - 1;
            }
            currentSong = playlist.get(playQueue.indexAt(next));
        }
        reloadCurrent();
    }

    /** Return the Binder of the service. */
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        luckyPlayer = (LuckyPlayer) getApplication();
        preferences = luckyPlayer.getPrefs();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        scanNotification = new ScanNotification(this);
        playlist = new TrackList();
        playQueue = new PlayQueue();
        player = new MediaPlayerWrapper(notificationManager);
        mediaLoader = new MediaLoader(this);
        // The system media setting defaults to false when the preference is absent.
        mediaLoader.setIncludeAll(
                preferences.getBoolean(getString(R.string.systemMediaKey), false));
        mediaLoader.setListener(new MediaLoader.MediaListener() {
            @Override
            public void onStart() {
                // Show in-progress notification
                scanNotification.show();
                // A scan start clears the list and sends 100 before any track arrives, so the
                // client can drop what it had.
                playlist.clear();
                requestPlaylist();
            }
            @Override
            public void onTrack(TrackListAdapter.Track song) {
                playlist.add(song);
            }
            @Override
            public void onFinish() {
                // Sort the list
                TrackUtils.sortTracksByTitle(playlist);
                // Send result to the client
                sendPlaylist(false);
                // Hide in-progress notification
                scanNotification.hide(notificationManager);
                // Send status to the client
                sendStatus();
                Log.d(getClass().getName(),
                        "Scan stop: " + Integer.toString(playlist.size()) + " elements");
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion either shuts down (wait end) or advances without override, so
                // repeatSingle replays the song.
                if(waitEnd)
                    handleCommand(122, null);
                else
                    playNext(false);
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The client learns of the new song before playback starts.
                sendSongChanged();
                if(autoPlay)
                    player.play();
            }
        });
        // The wrapper calls this about every 50 ms while playing, so the client gets a status
        // message on each tick.
        player.setPositionListener(new PositionListener() {
            @Override
            public void onPositionChanged(long position) {
                sendStatus();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release also hides the playback notification and leaves the foreground state.
        player.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extra = intent.getExtras();
        String extrasText = "";
        if(extra != null) {
            if(extra.containsKey("key: extra"))
                handleCommand(extra.getInt("key: extra"), extra);
            for(String key : extra.keySet()) {
                extrasText += "\n" + key + ": " + extra.get(key).toString();
            }
        }
        Log.d(getClass().getName(), "onStartCommand: " +
                intent.getAction() + " " + Integer.toString(flags) +
                " " + Integer.toString(startId) + extrasText);
        return START_NOT_STICKY;
    }

    /**
     * Ongoing playback notification with id 1, opening BasePlayActivity when tapped. `visible` and
     * `foreground` ensure startForeground is called only once and stopForeground only when the
     * service is in the foreground.
     */
    protected class PlaybackNotification {

        private StatusBarNotificationBuilder builder;
        private boolean visible;
        private boolean foreground;
        private ArtworkLoader artworkLoader;

        public PlaybackNotification() {
            builder = new StatusBarNotificationBuilder(PlayService.this,
                    getString(R.string.main_notification_channel_id));
            // The preference holds a color resource id; 0 leaves the builder's default color.
            setIconColor(preferences.getInt(getString(R.string.notificationTintKey)));
            builder.setOngoing(true);
            builder.setContentIntent(PendingIntent.getActivity(PlayService.this, 1,
                    new Intent(PlayService.this, BasePlayActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            visible = foreground = false;
        }

        public void refreshIfVisible() {
            if(visible)
                refresh();
        }

        public void setIconColor(int iconTint) {
            if(iconTint != 0)
                builder.setColor(ContextCompat.getColor(PlayService.this, iconTint));
        }

        /**
         * Does nothing when not shown. In the foreground with background set, stopForeground(true)
         * removes the notification; otherwise it is cancelled by id.
         */
        public void hide(NotificationManager manager, boolean background) {
            if(isVisible()) {
                // Stop foreground if needed
                if(background && foreground) {
                    stopForeground(true);
                    foreground = false;
                } else manager.cancel(1);
                // Mark invisible
                visible = false;
            }
        }

        /**
         * Rebuilds the three actions from scratch each time: play/pause (111), a wait-end toggle
         * (120 with the flag inverted) and stop (122). The distinct request codes 2, 3 and 4 keep
         * the pending intents apart, since intents that differ only in extras would otherwise
         * match and replace each other.
         */
        public void updateActions(MediaPlayer player, boolean waitEnd) {
            Intent actionIntent = new Intent(Intent.ACTION_VIEW);
            actionIntent.setClass(PlayService.this, PlayService.class);
            builder.mActions.clear();
            String title;
            int icon, actionIcon;
            // While playing, the action offers pause; the small icon reflects the state.
            if(player.isPlaying()) {
                title = getString(R.string.pause);
                icon = R.drawable.ic_play_notification;
                actionIcon = R.drawable.ic_pause_notification_action;
            } else {
                title = getString(R.string.play);
                icon = R.drawable.ic_pause_notification;
                actionIcon = R.drawable.ic_play_notification_action;
            }
            builder.setSmallIcon(icon);
            actionIntent.putExtra("key: extra", 111);
            builder.addAction(actionIcon, title, PendingIntent.getService(
                    PlayService.this, 2, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            if(waitEnd)
                title = getString(R.string.wait_end_disable);
            else
                title = getString(R.string.wait_end_enable);
            actionIntent.putExtra("key: extra", 120);
            actionIntent.putExtra("key: wait end", !waitEnd);
            builder.addAction(R.drawable.ic_chrono_notification_action, title, PendingIntent.getService(
                    PlayService.this, 3, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            actionIntent.putExtra("key: extra", 122);
            builder.addAction(R.drawable.ic_exit_notification_action, getString(R.string.stop_play_service),
                    PendingIntent.getService(
                    PlayService.this, 4, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        /**
         * A stream shows a fixed title and its raw URI with no artwork lookup. A local track shows
         * title, album label and duration, and starts an artwork load after cancelling any earlier
         * one.
         */
        public void updateSong(TrackListAdapter.Track song, boolean stream,
                               final ArtworkLoader.ArtworkLoadListener listener) {
            if(stream) {
                builder.setContentTitle(getString(R.string.stream));
                builder.setContentText(song.getUri());
            } else {
                builder.setContentTitle(song.getTitle());
                builder.setContentText(TrackUtils.formatGroupLabel(song, SongListController.SongListType.ALBUMS));
                builder.setSubText(
                        TrackUtils.formatTrackDuration(
                                getString(R.string.duration_format),
                                getString(R.string.duration_format_hour),
                                getString(R.string.duration_format_ms),
                                song));
                if(artworkLoader != null)
                    artworkLoader.cancel(true);
                artworkLoader = new ArtworkLoader(PlayService.this,
                        new TrackUtils.TaskCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResult(Object result) {
                        // A Bitmap result becomes the large icon and reports success; any other
                        // result clears the icon and reports failure.
                        boolean set = false;
                        if(result != null && result instanceof Bitmap) {
                            builder.setLargeIcon((Bitmap) result);
                            if(listener != null)
                                listener.onLoadSuccess();
                            set = true;
                        }
                        if(!set) {
                            builder.setLargeIcon(null);
                            if (listener != null)
                                listener.onLoadFailed();
                        }
                    }

                    @Override
                    public void onProgress(Object... progress) {

                    }
                });
                artworkLoader.execute(new ArtworkLoader.ArtworkRequest(song.getUri()));
            }
        }

        /**
         * Each call re-posts id 1; the first call that asks for foreground also promotes the
         * service, and later calls only re-notify.
         */
        public void show(boolean foreground) {
            Notification notification = builder.build();
            notificationManager.notify(1, notification);
            visible = true;
            // Start foreground if needed
            if(!this.foreground && foreground) {
                startForeground(1, notification);
                this.foreground = true;
            }
        }

        public boolean isVisible() {
            return visible;
        }

        /**
         * Re-posts the current content without changing the foreground state.
         */
        public void refresh() {
            Notification notification = builder.build();
            notificationManager.notify(1, notification);
            visible = true;
        }
    }

    /**
     * Scan progress notification with id 0, shown with an indeterminate progress bar and opening
     * BaseMainActivity when tapped; hide cancels it whether or not it is shown.
     */
    protected class ScanNotification {

        private StatusBarNotificationBuilder builder;
        private boolean visible;

        public ScanNotification(Context context) {
            builder = new StatusBarNotificationBuilder(context,
                    context.getString(R.string.info_notification_channel_id));
            setIconColor(preferences.getInt(getString(R.string.notificationTintKey)));
            builder.setSmallIcon(R.drawable.ic_scan_notification);
            builder.setContentTitle(getString(R.string.scan_notification_title));
            builder.setContentText(getString(R.string.scan_notification_text));
            builder.setOngoing(true);
            builder.setProgress(1, 0, true);
            builder.setContentIntent(PendingIntent.getActivity(
                    context, 0, new Intent(context, BaseMainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            visible = false;
        }

        public void refreshIfVisible() {
            if(visible)
                show();
        }

        public void setIconColor(int iconTint) {
            if(iconTint != 0)
                builder.setColor(ContextCompat.getColor(PlayService.this, iconTint));
        }

        public void hide(NotificationManager manager) {
            manager.cancel(0);
            visible = false;
        }

        public void show() {
            Notification notification = builder.build();
            notificationManager.notify(0, notification);
            visible = true;
        }
    }

    public interface PositionListener {
        public void onPositionChanged(long position);
    }

    /**
     * Creates a new MediaPlayer for each load. `ready` is set in the prepared callback and cleared
     * by load, error and release, and play, pause and seek act only while it is set. isPlaying
     * reports the last play or pause call rather than asking the MediaPlayer.
     */
    protected class MediaPlayerWrapper {

        private MediaPlayer mediaPlayer;
        private PlaybackNotification notification;
        private NotificationManager notificationManager;
        private MediaPlayer.OnCompletionListener completionListener;
        private MediaPlayer.OnPreparedListener preparedListener;
        private boolean ready = false;
        private boolean playing = false;
        private boolean looping = false;
        private PositionListener positionListener;
        private Handler handler;
        private Runnable positionUpdater;
        private String dataSource;

        public MediaPlayerWrapper(NotificationManager notificationManager) {
            // The Handler binds to the creating thread's looper; it is built in onCreate, so the
            // position updater runs on the main thread.
            handler = new Handler();
            notification = new PlaybackNotification();
            this.notificationManager = notificationManager;
            // Reposts itself every 50 ms; play starts it and pause removes it, and it reports only
            // while a prepared player exists.
            positionUpdater = new Runnable() {
                public void run() {
                    if(positionListener != null && mediaPlayer != null && ready)
                        positionListener.onPositionChanged(mediaPlayer.getCurrentPosition());
                    handler.postDelayed(this, 50);
                }
            };
        }

        /**
         * Releases the previous player (stopping it first only if prepared), then prepares a new
         * one from the URI stored by setSong. A failing source shows a toast and leaves ready
         * false, so play and seek then do nothing.
         */
        public void load() {
            if(mediaPlayer != null) {
                if(ready)
                    mediaPlayer.stop();
                mediaPlayer.release();
            }
            ready = false;
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(dataSource);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // A final position is reported before the service's completion listener
                        // runs.
                        if(positionListener != null)
                            positionListener.onPositionChanged(mp.getCurrentPosition());
                        if(completionListener != null)
                            completionListener.onCompletion(mp);
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        ready = false;
                        Toast.makeText(PlayService.this, R.string.error, Toast.LENGTH_SHORT).show();
                        // Returning false makes MediaPlayer then call the completion listener, so
                        // an error also leads to the next song or to the shutdown.
                        return false;
                    }
                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Marks the player usable before the service callback, which may call
                        // play, then rebuilds the actions and shows the notification in the
                        // foreground.
                        ready = true;
                        if(preparedListener != null)
                            preparedListener.onPrepared(mp);
                        updateNotification();
                        notification.show(true);
                    }
                });
                mediaPlayer.setLooping(looping);
                // A stream is prepared in the background, so the main thread does not wait on the
                // network; playback then starts from the prepared callback.
                if(streaming)
                    mediaPlayer.prepareAsync();
                else
                    mediaPlayer.prepare();
            } catch(Exception e) {
                e.printStackTrace();
                Toast.makeText(PlayService.this, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }

        public void setNotificationColor(int iconTint) {
            notification.setIconColor(iconTint);
            notification.refreshIfVisible();
        }

        /**
         * Positions are milliseconds, cast to int for MediaPlayer; the new position is reported at
         * once rather than at the next tick.
         */
        public void seekTo(long position) {
            if(ready) {
                mediaPlayer.seekTo((int)position);
                if(positionListener != null)
                    positionListener.onPositionChanged(position);
            }
        }

        public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
            completionListener = listener;
        }

        public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
            preparedListener = listener;
        }

        public void setPositionListener(PositionListener positionListener) {
            this.positionListener = positionListener;
        }

        /**
         * Stores the URI for the next load and updates the notification text; once artwork loads,
         * the notification is re-posted, but only if the player is ready.
         */
        public void setSong(TrackListAdapter.Track song) {
            dataSource = song.getUri();
            notification.updateSong(song, streaming, new ArtworkLoader.ArtworkLoadListener() {
                @Override
                public void onLoadSuccess() {
                    refreshNotification();
                }

                @Override
                public void onLoadFailed() {

                }
            });
        }

        /**
         * release passes false to skip re-posting a notification it is about to remove. Pausing
         * stops the position ticks and sends status.
         */
        public void pause(boolean updateNotification) {
            if(ready) {
                playing = false;
                mediaPlayer.pause();
                if(updateNotification) {
                    updateNotification();
                    notification.show(true);
                }
                handler.removeCallbacks(positionUpdater);
                sendStatus();
            }
        }

        public void play() {
            if(ready) {
                playing = true;
                mediaPlayer.start();
                updateNotification();
                notification.show(true);
                // Playback can be started more than once without a pause in between, so a pending
                // updater is removed first and only one keeps running.
                handler.removeCallbacks(positionUpdater);
                handler.post(positionUpdater);
                sendStatus();
            }
        }

        /**
         * Only rebuilds the actions; callers post the notification themselves.
         */
        protected void updateNotification() {
            notification.updateActions(mediaPlayer, waitEnd);
        }

        public void refreshNotification() {
            // Before a song is prepared, or after a stop, there is no player to describe.
            if(ready) {
                notification.updateActions(mediaPlayer, waitEnd);
                notification.refresh();
            }
        }

        public boolean isPlaying() {
            return playing;
        }

        /**
         * Gives 0 when there is no prepared player.
         */
        public long getPosition() {
            return mediaPlayer != null && ready ? mediaPlayer.getCurrentPosition() : 0L;
        }

        /**
         * Order: pause without a notification update, mark not ready, remove the notification and
         * foreground state, then release the MediaPlayer.
         */
        public void release() {
            pause(false);
            ready = false;
            notification.hide(notificationManager, true);
            if(mediaPlayer != null)
                mediaPlayer.release();
        }
    }

    /**
     * Holds the service weakly so that pending messages do not keep it alive, and forwards every
     * message to dispatchMessage.
     */
    static class ServiceHandler extends Handler {

        WeakReference<PlayService> serviceRef;

        public ServiceHandler(PlayService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            serviceRef.get().dispatchMessage(msg);
        }
    }
}
