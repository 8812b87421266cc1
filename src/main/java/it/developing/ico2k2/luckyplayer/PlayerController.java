/*
 * A compact player panel that shows the current track's title, subtitle, elapsed and total time,
 * with a seek bar and play, next and previous buttons. The constructor resolves the play and pause
 * icons from theme attributes and loads three duration format strings. createView inflates one of
 * two layouts, and attachListener then looks up the child views and installs internal handlers.
 * Most other methods use those view fields, so attachListener must run before them. Play-pause and
 * seek listeners are kept in fields and forwarded from the internal handlers, while next, previous
 * and label listeners go straight onto their views.
 */
package it.developing.ico2k2.luckyplayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class PlayerController extends ViewBase implements PlayerControls
{
    protected ViewGroup smallLayout;
    protected ViewGroup labelsLayout;
    protected TextView titleView;
    protected TextView subtitleView;
    protected TextView timeView;
    protected TextView timeEndView;
    protected SeekBar seekBar;
    protected Drawable playDrawable;
    protected Drawable pauseDrawable;

    protected ImageButton playButton;
    protected ImageButton nextButton;
    protected ImageButton previousButton;

    protected View.OnClickListener playPauseListener;
    protected SeekBar.OnSeekBarChangeListener timeChangedListener;


    protected boolean playing = false;
    protected String durationFormat;
    protected String durationFormatHour;
    protected String durationFormatMs;


    public PlayerController(Context context)
    {
        super(context);

        // One TypedValue is reused for both icons, and each resolveAttribute call overwrites it,
        // so each resourceId is read right after its own resolve.
        TypedValue typedValue = new TypedValue();
            
        context.getTheme().resolveAttribute(R.attr.ic_play, typedValue, true);
        playDrawable = android.support.v4.content.ContextCompat.getDrawable(context, typedValue.resourceId);
        context.getTheme().resolveAttribute(R.attr.ic_pause, typedValue, true);
        pauseDrawable = android.support.v4.content.ContextCompat.getDrawable(context, typedValue.resourceId);

        durationFormat = context.getString(R.string.duration_format);                
        durationFormatHour = context.getString(R.string.duration_format_hour);
        durationFormatMs = context.getString(R.string.duration_format_ms);
    }

    @Override
    public View createView(LayoutInflater inflater)
    {
        // The layout depends on the activity's compatibility mode, and both layouts must contain
        // every id that attachListener looks up.
        return inflater.inflate(TrackUtils.isCompatibilityMode(getActivity()) ? 
            R.layout.player_small_layout_support : 
            R.layout.player_small_layout, null);
    }

    public void updateDuration(long duration)
    {
        // Times are kept in milliseconds, but the bar counts whole seconds, so a 245000 ms track
        // gives a maximum of 245.
        timeEndView.setText(TrackUtils.formatDuration(durationFormat, durationFormatHour, durationFormatMs, duration));
        // the seek bar works in seconds
        seekBar.setMax((int)duration/1000);
    }

    @Override
    public void setTime(long time, boolean updateSeekBar)
    {
        timeView.setText(TrackUtils.formatDuration(durationFormat, durationFormatHour, durationFormatMs, time));       

        // Pass false when the time comes from the bar itself, so the bar is not set again from
        // inside its own callback.
        if (updateSeekBar)
            seekBar.setProgress((int) time/1000);        
    }

    @Override
    public void attachListener(View view, ViewListener listener)
    {
        smallLayout = (ViewGroup) view.findViewById(R.id.playSmallLayout);
        labelsLayout = (ViewGroup) view.findViewById(R.id.playLabelsLayout);
        titleView = (TextView) view.findViewById(R.id.playTitle); 
        subtitleView = (TextView) view.findViewById(R.id.playSubtitle); 
        timeView = (TextView) view.findViewById(R.id.playTime);
        timeEndView = (TextView) view.findViewById(R.id.playTimeEnd);
        seekBar = (SeekBar) view.findViewById(R.id.playBar);

        playButton = (ImageButton) view.findViewById(R.id.playPlayButton);
        nextButton = (ImageButton) view.findViewById(R.id.playNextButton);
        previousButton = (ImageButton) view.findViewById(R.id.playPreviousButton);

        playButton.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v)
            {
                // The icon flips before any external listener runs, so the button still toggles
                // its icon when no listener is set.
                setPlaying(!playing);

                if (playPauseListener != null)
                    playPauseListener.onClick(v);
            }
            
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if (timeChangedListener != null)
                    timeChangedListener.onStopTrackingTouch(seekBar);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                if (timeChangedListener != null)
                    timeChangedListener.onStartTrackingTouch(seekBar);
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {          
                // Progress in seconds becomes milliseconds, so 61 gives 61000. This also runs when
                // setTime changes the progress in code, and it then rewrites the label with the
                // whole-second value.
                setTime(progress * 1000, false);

                if (timeChangedListener != null)
                    timeChangedListener.onProgressChanged(seekBar, progress, fromUser);
            }
        });
    }

    @Override
    public void release()
    {
    }

    @Override
    public void setTrack(TrackListAdapter.Track song, boolean isStream)
    {
        String subtitle = null;

        // A stream shows a fixed title with its path as subtitle, while a local track shows its
        // own title with an album-style group label.
        if (isStream)
        {
            setTitle(context.getString(R.string.stream));

            subtitle = song.getPath();
        } else
        {
            setTitle(song.getTitle());

            subtitle = TrackUtils.formatGroupLabel(song, SongListController.SongListType.ALBUMS);
        }

        setSubtitle(subtitle);
        // The elapsed label and bar reset to zero for each new track before the total time and bar
        // maximum are updated.
        setTime(0, true);
        updateDuration(song.getDuration());
    }

    public void setTitle(CharSequence title)
    {
        titleView.setText(title);
    }

    public void setSubtitle(CharSequence subtitle)
    {
        subtitleView.setText(subtitle);
    }

    @Override
    public void setActive(boolean active)
    {
        // GONE hides the panel and also frees its space in the parent layout.
        smallLayout.setVisibility(active ? View.VISIBLE : View.GONE);        
    }

    @Override
    public void setAloneMode(boolean alone)
    {
    }

    @Override
    public void setOnLabelClickListener(View.OnClickListener value)
    {
        labelsLayout.setOnClickListener(value);
    }

    @Override
    public void setOnNextClickListener(View.OnClickListener value)
    {
        // Set directly on the button, so attachListener must already have run, and a later call
        // replaces the earlier listener.
        nextButton.setOnClickListener(value);
    }

    @Override
    public void setOnPlayPauseClickListener(View.OnClickListener value)
    {
        // Only stored here, because the play button's own handler from attachListener calls it, so
        // this can be set before or after attaching.
        playPauseListener = value;
    }

    @Override
    public void setOnPreviousClickListener(View.OnClickListener value)
    {
        previousButton.setOnClickListener(value);
    }

    @Override
    public void setOnTimeChangedListener(SeekBar.OnSeekBarChangeListener listener)
    {
        // Stored and forwarded by the bar's internal handler, which keeps updating the time label
        // even when this is null.
        timeChangedListener = listener;        
    }

    @Override
    public void setPlaying(boolean playing)
    {
        this.playing = playing;

        // The icon shows the action a press will take: pause while playing, play while stopped.
        playButton.setImageDrawable(this.playing ? pauseDrawable : playDrawable);
    }

    
}
