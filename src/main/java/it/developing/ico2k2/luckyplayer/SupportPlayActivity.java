/*
 * Playback screen showing the current track's title, album label, duration, elapsed time and
 * cover, and sending control commands to LuckyPlayer as Messages with numeric codes. Button, menu
 * and seek actions go through postMessage or sendSeekMessage to dispatchMessage and on to
 * player.sendMessage. Updates return through a StatusListener registered in onResume and removed
 * in onPause with the token it returned; onSongChanged calls showTrack, and onStateChanged sets
 * the play or pause icon, enables the skip buttons and moves the progress. The seek bar counts
 * milliseconds for tracks of at most 1000 ms and seconds otherwise, and every conversion reads
 * isShortTrack.
 */
package it.developing.ico2k2.luckyplayer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class SupportPlayActivity extends ThemedActivity {
    protected LuckyPlayer player;

    protected SettingsStore settings;

    protected TextView titleView;
    protected TextView subtitleView;
    protected TextView timeView;
    protected TextView timeEndView;
    protected SeekBar seekBar;
    /**
     * Full-size cover from the last load; kept unscaled for saving through the context menu and
     * recycled in onDestroy.
     */
    protected Bitmap coverBitmap;
    /**
     * Copy of the cover scaled to coverSize square, the one actually displayed.
     */
    protected Bitmap scaledCover;
    /**
     * Cover edge length in pixels, read from a dimension resource in onCreate.
     */
    protected int coverSize;
    /**
     * Returned by addStatusListener in onResume and needed to remove the same listener in onPause.
     */
    protected int playerToken;
    protected ImageView coverView;
    protected TrackListAdapter.Track currentTrack;
    protected ImageButton previousButton;
    protected ImageButton playButton;
    protected ImageButton nextButton;

    /**
     * Pending cover load, cancelled whenever another track is shown.
     */
    protected ArtworkLoader coverLoader;

    /**
     * Format strings loaded in onCreate and passed to TrackUtils for both the elapsed and total
     * time.
     */
    String durationFormat;
    String durationHourFormat;
    String durationMsFormat;

    /**
     * Set by showTrack; decides whether seek bar units are milliseconds or seconds.
     */
    protected boolean isShortTrack = false;


    @Override
    protected void postMessage(int value)
    {
        // The message comes from the pool and is recycled once dispatchMessage returns.
        Message msg = Message.obtain();
        msg.what = value;
        dispatchMessage(msg);
        msg.recycle();
    }


    /**
     * seekTime is in milliseconds and travels in the data bundle of a code-113 message.
     */
    protected void sendSeekMessage(long seekTime)
    {
        Message msg = Message.obtain();
        msg.what = 113;
        Bundle args = new Bundle();
        args.putLong("key: time", seekTime);
        msg.setData(args);
        dispatchMessage(msg);
        msg.recycle();
    }


    protected void updateProgress(long timeMs, boolean updateSeekBar)
    {
        // The text is always refreshed; the bar only when asked, so the drag callback does not
        // write back into the bar being dragged. For timeMs 65000 on a long track, progress
        // becomes 65.
        timeView.setText(TrackUtils.formatDuration(durationFormat, durationHourFormat, durationMsFormat, timeMs));

        if (updateSeekBar)
        {
            // Short tracks use milliseconds on the seek bar, longer ones seconds
            seekBar.setProgress((int)(isShortTrack ? timeMs : timeMs / 1000));
        }
    }


    protected void handleIntent(Intent intent)
    {
        // The intent's content is not read; both onCreate and onNewIntent just bind the play
        // service.
        player.bindPlayService();
    }


    @Override
    protected void dispatchMessage(Message message)
    {
        try
        {
            // Any exception from the player is only printed, so that command is dropped.
            player.sendMessage(message);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }



    protected void showTrack(TrackListAdapter.Track track)
    {
        titleView.setText(track.getDisplayName());
        subtitleView.setText(TrackUtils.formatGroupLabel(track, SongListController.SongListType.ALBUMS));
        timeEndView.setText(TrackUtils.formatTrackDuration(durationFormat, durationHourFormat, durationMsFormat, track));
        // A 800 ms track gets a bar max of 800; a longer one gets getDurationSeconds as its max.
        isShortTrack = track.getDuration() <= 1000;
        seekBar.setMax(isShortTrack ? (int)track.getDuration() : (int)track.getDurationSeconds());
        setTitle(track.getDisplayName());

        // Cancelling first keeps an older track's result from replacing this track's cover.
        if (coverLoader != null)
        {
            coverLoader.cancel(true);
        }

        coverLoader = new ArtworkLoader(this, new TrackUtils.TaskCallback() {
            @Override
            public void onStart() {
                findViewById(R.id.info_progress).setVisibility(View.VISIBLE);
                coverView.setVisibility(View.GONE);
                findViewById(R.id.info_nocover_label).setVisibility(View.GONE);
            }

            @Override
            public void onProgress(Object... args) {

            }

            @Override
            public void onResult(Object result) {
                // A null result leads to the no-cover label instead of the image.
                coverBitmap = (Bitmap) result;
                findViewById(R.id.info_progress).setVisibility(View.GONE);

                if (coverBitmap != null)
                {
                    // Only the scaled copy is shown; coverBitmap stays full size for saving.
                    scaledCover = TrackUtils.scaleBitmap(coverBitmap, coverSize, coverSize);
                    coverView.setImageBitmap(scaledCover);
                    coverView.setVisibility(View.VISIBLE);
                    findViewById(R.id.info_nocover_label).setVisibility(View.GONE);
                }
                else
                {
                    findViewById(R.id.info_nocover_label).setVisibility(View.VISIBLE);
                    coverView.setVisibility(View.GONE);
                }
            }
        });
        coverLoader.execute(new ArtworkLoader.ArtworkRequest(track.getUri()));
    }


    protected void showPauseIcon(boolean notifyPlayer)
    {
        // Status callbacks pass false, so showing the player's state does not send a command back
        // to it.
        playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_material_dark));

        if (notifyPlayer)
        {
            postMessage(111);
        }
    }


    protected void showPlayIcon(boolean notifyPlayer)
    {
        playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_material_dark));

        if (notifyPlayer)
        {
            postMessage(111);
        }
    }


    protected void sendPreviousMessage()
    {
        postMessage(115);
    }


    protected void sendNextMessage()
    {
        postMessage(116);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.saveCover:
                // Saves the full-size cover named after the current artist and title; the menu
                // holding this item is offered only while the cover is visible.
                saveBitmap(coverBitmap, currentTrack.getArtist(), currentTrack.getTitle());
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The player is fetched first because the theme comes from its preferences, and the theme
        // is set before super.onCreate so the inflated layout uses it.
        player = getLuckyPlayer();
        settings = player.getPrefs();
        setTheme(settings.getInt(getString(R.string.themeKey)));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_support);

        durationFormat = getString(R.string.duration_format);
        durationHourFormat = getString(R.string.duration_format_hour);
        durationMsFormat = getString(R.string.duration_format_ms);

        titleView = (TextView) findViewById(R.id.playTitle);
        subtitleView = (TextView) findViewById(R.id.playSubtitle);
        timeView = (TextView) findViewById(R.id.playTime);
        timeEndView = (TextView) findViewById(R.id.playTimeEnd);
        seekBar = (SeekBar) findViewById(R.id.playBar);
        coverView = (ImageView) findViewById(R.id.info_cover);
        previousButton = (ImageButton)findViewById(R.id.playPreviousButton);
        nextButton = (ImageButton)findViewById(R.id.playNextButton);
        playButton = (ImageButton)findViewById(R.id.playPlayButton);
        handleIntent(getIntent());
        coverSize = getResources().getDimensionPixelSize(R.dimen.album_cover);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Short tracks already count milliseconds; the same holds for the seek below.
                updateProgress(isShortTrack ? progress : progress * 1000, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is sent only when the drag ends, not on every progress step.
                sendSeekMessage(isShortTrack ? seekBar.getProgress() : seekBar.getProgress() * 1000);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the command without touching the icon; the icon follows the next
                // onStateChanged.
                postMessage(111);
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPreviousMessage();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendNextMessage();
            }
        });

        registerForContextMenu(coverView);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
    {
        super.onCreateContextMenu(menu, view, info);

        // Offers the save item only while a cover is visible, which showTrack allows only after a
        // non-null bitmap arrived.
        if (coverView.getVisibility() == View.VISIBLE)
            getMenuInflater().inflate(R.menu.cover_contextmenu, menu);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_play_support, menu);
        return true;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (coverBitmap != null)
        {
            // Both bitmaps come from this activity's cover loads and are freed when it is
            // destroyed.
            coverBitmap.recycle();
        }

        if (scaledCover != null)
        {
            scaledCover.recycle();
        }
    }
    
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        handleIntent(intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menuStop:
                postMessage(114);
                break;
            case R.id.menuInfo:
                // Before the first onSongChanged callback there is no track to show.
                if (currentTrack == null)
                    break;
                Intent intent = new Intent(this, InfoActivity.class);
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("key: uri", currentTrack.getUri());
                // The extra carries the URI of the track currently shown, under the key "key:
                // uri".
                TrackUtils.openActivity(this, InfoActivity.class, intent);
                break;
            // No break is needed as this is the last case; every path, handled or not, returns the
            // superclass result below.
            case android.R.id.home:
                onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // Code 117 is posted before the listener is removed, while the token is still valid.
        postMessage(117);
        player.removeStatusListener(playerToken);
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // The token is kept so onPause removes this same listener.
        playerToken = player.addStatusListener(new LuckyPlayer.StatusListener() {
            @Override
            public void onAttach()
            {
                showPlayIcon(false);
            }

            @Override
            public void onDetach()
            {

            }

            @Override
            public void onSongChanged(TrackListAdapter.Track track, boolean stream)
            {
                // Repeated callbacks for the same track do not reload the cover; the first call
                // always differs because currentTrack starts null.
                if (!track.equals(currentTrack))
                {
                    currentTrack = track;
                    showTrack(currentTrack);
                }
            }


            @Override
            public void onStateChanged(LuckyPlayer.PlayerState playerState)
            {
                if (playerState.playing)
                {
                    showPauseIcon(false);
                }
                else
                {
                    showPlayIcon(false);
                }

                // Alone mode disables both skip buttons.
                previousButton.setEnabled(!playerState.aloneMode);
                nextButton.setEnabled(!playerState.aloneMode);
                // The time comes from the player, so the seek bar is moved as well.
                updateProgress(playerState.time, true);
            }
        });

        // Posted after registration so that the new listener is already in place when the player
        // answers.
        postMessage(118);
    }
}
