/*
 * Feeds a ListView with tracks held in a TrackList and highlights the one equal to selectedTrack.
 * Callers replace the content with clear, setSortOrder and setItems, then call
 * notifyDataSetChanged. That method sorts for TRACKN, calls the rebuildSections hook to refill the
 * two parallel section lists, and finally redraws. Track is the song value passed around the app
 * and through bundles as a Parcelable. It compares by uri alone, and selection, indexOf and the
 * highlight all rely on that.
 */
package it.developing.ico2k2.luckyplayer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists tracks one row each and marks the selected (playing) one. Subclasses label the rows by
 * group and build the fast-scroll sections.
 */
public class TrackListAdapter extends BaseAdapter implements SectionIndexer
{
    public enum SortOrder { NOORDER, ALPHABETICAL, TRACKN, PLAYLIST_NORMAL, PLAYLIST_QUEUE }

    protected Context context;
    protected TrackList tracks = new TrackList();
    /**
     * sectionLabels and sectionStarts are parallel: entry i of sectionStarts is the row where the
     * section labelled by entry i begins. Both stay empty in this class, since rebuildSections
     * does nothing here.
     */
    protected List<Character> sectionLabels = new ArrayList<>();
    protected List<Integer> sectionStarts = new ArrayList<>();
    protected SortOrder sortOrder = SortOrder.NOORDER;
    protected Track selectedTrack;
    protected int highlightColor;
    protected int coverWidth, coverHeight;
    protected ColorStateList defaultTitleColors, defaultSubtitleColors;
    protected DataChangedListener listener;

    public TrackListAdapter(Context context)
    {
        this.context = context;
        TypedValue typedValue = new TypedValue();
        // colorAccent is resolved from the theme with resolveRefs set to true, so typedValue.data
        // holds the final colour used to highlight the selected row.
        context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        highlightColor = typedValue.data;
        coverWidth = coverHeight = context.getResources().getDimensionPixelSize(R.dimen.track_cover);
    }

    public void setSortOrder(SortOrder sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    /**
     * Appends to what is already held, so callers clear first to replace the list. Nothing is
     * re-sorted until notifyDataSetChanged.
     */
    public void setItems(List<Track> items)
    {
        tracks.addAll(items);
    }

    public TrackList getItems()
    {
        return tracks;
    }

    public void clear()
    {
        tracks.clear();
    }

    /**
     * Marks the track as the selected one.
     */
    public void setSelectedTrack(Track track)
    {
        // Because notifyDataSetChanged is called, selecting also re-sorts under TRACKN and
        // rebuilds the sections, not only the highlight.
        selectedTrack = track;
        notifyDataSetChanged();
    }

    public Track getCurrentTrack()
    {
        return selectedTrack;
    }

    public void reset()
    {
        selectedTrack = null;
        notifyDataSetChanged();
    }

    public int indexOf(Track track)
    {
        // Matches by Track.equals, that is by uri, and gives -1 when no held track has that uri.
        return tracks.indexOf(track);
    }

    @Override
    public int getCount()
    {
        return tracks.size();
    }

    @Override
    public Track getItem(int position)
    {
        return tracks.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Rows are recycled: a new row is inflated only when none is offered, and its holder is
        // kept in the tag so later binds skip findViewById.
        if(convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.track_item, parent, false);
            convertView.setTag(new TrackViewHolder(convertView));
        }
        bindViewHolder((TrackViewHolder) convertView.getTag(), position);
        return convertView;
    }

    public void bindViewHolder(TrackViewHolder holder, int index)
    {
        Track track = getItem(index);
        holder.title.setText(track.getDisplayName());
        // The subtitle is always built with the ALBUMS grouping, whatever list this adapter
        // serves.
        holder.subtitle.setText(TrackUtils.formatGroupLabel(track, SongListController.SongListType.ALBUMS));
        holder.detail.setText(TrackUtils.formatTrackDuration(context.getString(R.string.duration_format),
            context.getString(R.string.duration_format_hour), context.getString(R.string.duration_format_ms), track));

        // The default colours are read once, from the first row bound and before any highlight is
        // applied. Read later from a recycled row, they could be the highlight colour.
        if(defaultTitleColors == null)
            defaultTitleColors = holder.title.getTextColors();
        // Every bind sets the colour one way or the other, so a recycled row that was highlighted
        // loses the highlight when it shows another track.
        if(track.equals(selectedTrack))
            holder.title.setTextColor(highlightColor);
        else
            holder.title.setTextColor(defaultTitleColors);
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Sorting comes before rebuildSections and the super call, so both the sections and the
        // redraw see the sorted order.
        if(sortOrder == SortOrder.TRACKN)
            TrackUtils.sortTracksByAlbum(tracks);
        rebuildSections();
        super.notifyDataSetChanged();
    }

    /**
     * Hook for subclasses to refill sectionLabels and sectionStarts from tracks; it runs on every
     * notifyDataSetChanged.
     */
    protected void rebuildSections()
    {
    }

    @Override
    public Object[] getSections()
    {
        return sectionLabels.toArray();
    }

    @Override
    public int getPositionForSection(int section)
    {
        // A list without sections (the plain song list) starts every section at the top; the
        // fast scroller may still ask it after the list view has switched to a sectioned adapter.
        return section < sectionStarts.size() ? sectionStarts.get(section) : 0;
    }

    @Override
    public int getSectionForPosition(int position)
    {
        return 0;
    }

    public interface DataChangedListener
    {
        void onDataChanged();
    }

    /**
     * The views of one row, and the cover load that is filling it.
     */
    public static class TrackViewHolder
    {
        protected TextView title, subtitle, detail;
        protected ImageView coverView;
        protected ArtworkLoader coverTask;
        protected String coverTitle, coverArtist;

        public TrackViewHolder(View row)
        {
            title = (TextView) row.findViewById(R.id.track_title);
            subtitle = (TextView) row.findViewById(R.id.track_subtitle);
            detail = (TextView) row.findViewById(R.id.track_detail);
            coverView = (ImageView) row.findViewById(R.id.track_cover);
        }

        public void setTitleKey(String title)
        {
            coverTitle = title;
        }

        public void setArtistKey(String artist)
        {
            coverArtist = artist;
        }
    }

    /**
     * A song: its uri is a playable path or URL, its duration is in milliseconds.
     */
    public static class Track implements Parcelable
    {
        protected String uri, title, artist, album;
        protected int year, trackNumber;
        protected long duration;

        public Track(String uri, String title, String artist, String album, int year, long duration, int trackNumber)
        {
            this.uri = uri;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.year = year;
            this.duration = duration;
            this.trackNumber = trackNumber;
        }

        /**
         * A stream, known only by its URL.
         */
        public Track(String uri)
        {
            this(uri, "", "", "", 0, 0L, 0);
        }

        /**
         * Reads the tags of the file; a file without a title tag is titled by its name.
         */
        public static Track fromUri(Context context, String uri)
        {
            // Starts from the empty stream defaults, so after a failed read any field not yet set
            // stays "" or 0.
            Track track = new Track(uri);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                retriever.setDataSource(resolvePath(context, uri));
                track.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
                track.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                track.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                track.year = number(tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
                track.duration = number(tag(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION));
                track.trackNumber = number(tag(retriever, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
            }
            catch(RuntimeException e)
            {
                // Failures in setDataSource or in extraction end up here. Fields filled before the
                // failure keep their values, and prepare below still gives the track a title.
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    // release runs in finally, so the retriever is freed on both paths; a failure
                    // of release itself is only logged.
                    retriever.release();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            track.prepare();
            return track;
        }

        private static String tag(MediaMetadataRetriever retriever, int key)
        {
            String value = retriever.extractMetadata(key);
            return value == null ? "" : value;
        }

        // Reads the leading digits, so a track tag such as "3/12" gives 3
        private static int number(String text)
        {
            // Examples: "2004-05-01" gives 2004, "" gives 0, and "A1" gives 0 because its first
            // character is not a digit.
            int end = 0;
            while(end < text.length() && Character.isDigit(text.charAt(end)))
                end++;
            return end == 0 ? 0 : Integer.parseInt(text.substring(0, end));
        }

        /**
         * Turns a file or content uri into a file path; paths and other URLs stay as they are.
         */
        public static String resolvePath(Context context, String uri)
        {
            Uri parsed = Uri.parse(uri);
            if("content".equals(parsed.getScheme()))
            {
                Cursor cursor = context.getContentResolver().query(parsed, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
                if(cursor != null)
                    try
                    {
                        if(cursor.moveToFirst() && cursor.getString(0) != null)
                            return cursor.getString(0);
                    }
                    finally
                    {
                        cursor.close();
                    }
            }
            return "file".equals(parsed.getScheme()) ? parsed.getPath() : uri;
        }

        /**
         * Gives a track without a title its display name as title, so every row has a label.
         */
        public void prepare()
        {
            if(TextUtils.isEmpty(title))
                title = getDisplayName();
        }

        public String getUri()
        {
            return uri;
        }

        public String getPath()
        {
            return uri;
        }

        public String getTitle()
        {
            return title;
        }

        public String getArtist()
        {
            return artist;
        }

        public String getAlbum()
        {
            return album;
        }

        public int getYear()
        {
            return year;
        }

        public long getDuration()
        {
            return duration;
        }

        public long getDurationSeconds()
        {
            // Integer division truncates: 215999 ms gives 215.
            return duration / 1000L;
        }

        public int getTrackNumber()
        {
            return trackNumber;
        }

        public String getDisplayName()
        {
            // Without a title, the text after the last slash is used: "/music/a.mp3" gives
            // "a.mp3". With no slash, lastIndexOf is -1 and the whole uri is returned.
            return TextUtils.isEmpty(title) ? uri.substring(uri.lastIndexOf('/') + 1) : title;
        }

        @Override
        public boolean equals(Object other)
        {
            // Only the uri is compared, so two Track objects for one file are equal even if their
            // tags differ; hashCode uses the uri to match.
            return other instanceof Track && uri.equals(((Track) other).uri);
        }

        @Override
        public int hashCode()
        {
            return uri.hashCode();
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Fields are written in the order CREATOR reads them back; changing one side alone
            // shifts every field after it.
            dest.writeString(uri);
            dest.writeString(title);
            dest.writeString(artist);
            dest.writeString(album);
            dest.writeInt(year);
            dest.writeLong(duration);
            dest.writeInt(trackNumber);
        }

        public static final Creator<Track> CREATOR = new Creator<Track>()
        {
            @Override
            public Track createFromParcel(Parcel source)
            {
                // Java evaluates arguments left to right, so these reads run in the same order as
                // the writes in writeToParcel.
                return new Track(source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readInt(), source.readLong(), source.readInt());
            }

            @Override
            public Track[] newArray(int size)
            {
                return new Track[size];
            }
        };
    }
}
