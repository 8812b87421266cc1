/*
 * Shows tracks labelled by artist and gives fast-scroll sections keyed on the upper-cased first
 * letter of each artist. A data change runs notifyDataSetChanged, which can sort tracks
 * case-insensitively by artist, then rebuilds the inherited sectionLabels and sectionStarts lists,
 * then notifies the superclass and the listener. getSectionForPosition reads those lists, so it is
 * only correct after that rebuild. When a row is bound, its title gets the artist and an optional
 * AlphabetTextProvider fills the other two lines; rows whose artist matches the selected track are
 * drawn in the highlight colour.
 */
package it.developing.ico2k2.luckyplayer;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.SectionIndexer;

import java.util.Collections;
import java.util.Comparator;

public class AlphabetTrackAdapter extends TrackListAdapter implements SectionIndexer
{

    /**
     * May be null, in which case the subtitle and detail views are hidden on every row.
     */
    protected AlphabetTextProvider textProvider;
    public AlphabetTrackAdapter(Context context, AlphabetTextProvider textProvider)
    {
        super(context);
        this.textProvider = textProvider;
    }

    /**
     * Scans tracks in their current order, so each letter forms a single section only when tracks
     * are grouped by letter. For example, artists Abba, adele, Blur give labels A and B with
     * starts 0 and 2. Unsorted, a letter can appear as several sections.
     */
    @Override
    protected void rebuildSections()
    {
        sectionLabels.clear();
        sectionStarts.clear();

        // A new section starts wherever the artist's first letter changes
        Character last = '\0';
        for(int i=0; i<tracks.size(); i++)
        {
            // Upper-casing merges 'a' and 'A' into one section. Every artist must be non-empty,
            // because charAt(0) is read here.
            Character current = tracks.get(i).getArtist().toUpperCase().charAt(0);
            if(!last.equals(current))
            {
                sectionLabels.add(current);
                sectionStarts.add(i);
            }

            last = current;
        }
    }

    /**
     * Items that are null leave the holder as it is. The default text colours are captured once,
     * from the first row that gets highlighted. Any row that doesn't match then has those colours
     * restored, so a recycled view doesn't keep an old highlight.
     */
    @Override
    public void bindViewHolder(TrackViewHolder holder, int index)
    {
        final Track track = getItem(index);
        if(track != null)
        {
            holder.title.setText(track.getArtist());

            String secondary = null;
            String detail = null;
            if(textProvider != null)
            {
                secondary = textProvider.getSecondaryText(track);
                detail = textProvider.getPrimaryText(track);
            }

            // Null or empty text hides the view, so the row shrinks to the lines that are actually
            // present.
            if(TextUtils.isEmpty(secondary))
                holder.subtitle.setVisibility(View.GONE);
            else
            {
                holder.subtitle.setText(secondary);
                holder.subtitle.setVisibility(View.VISIBLE);
            }

            if(TextUtils.isEmpty(detail))
                holder.detail.setVisibility(View.GONE);
            else
            {
                holder.detail.setText(detail);
                holder.detail.setVisibility(View.VISIBLE);
            }

            boolean changedColor = false;
            if(selectedTrack != null)
                if(track.getArtist().equals(selectedTrack.getArtist()))
                {
                    if(defaultTitleColors == null)
                    {
                        defaultTitleColors = holder.title.getTextColors();
                        defaultSubtitleColors = holder.subtitle.getTextColors();
                    }

                    holder.title.setTextColor(highlightColor);
                    holder.subtitle.setTextColor(highlightColor);

                    changedColor = true;
                }

            if(!changedColor && defaultTitleColors != null)
            {
                holder.title.setTextColor(defaultTitleColors);
                holder.subtitle.setTextColor(defaultSubtitleColors);
            }
        }
    }

    /**
     * Returns the index of this position's letter among the labels. If the letter is absent it
     * returns -1, so the sections must be rebuilt after every change to tracks.
     */
    @Override
    public int getSectionForPosition(int position)
    {
        return sectionLabels.indexOf(tracks.get(position).getArtist().toUpperCase().charAt(0));
    }

    /**
     * Sorting runs before rebuildSections because section starts are indices into the final order.
     * Sorting happens only when the order is ALPHABETICAL, and then by lower-cased artist.
     */
    @Override
    public void notifyDataSetChanged()
    {
        if(sortOrder == SortOrder.ALPHABETICAL)
            Collections.sort(tracks, new Comparator<Track>()
            {
                @Override
                public int compare(Track lhs, Track rhs)
                {
                    return lhs.getArtist().toLowerCase().compareTo(
                        rhs.getArtist().toLowerCase()
                    );
                }
            });

        rebuildSections();
        super.notifyDataSetChanged();

        if(listener != null)
            listener.onDataChanged();
    }

    /**
     * Secondary text goes to the subtitle view and primary text to the detail view.
     */
    public interface AlphabetTextProvider
    {
        public String getSecondaryText(Track track);
        public String getPrimaryText(Track track);
    }

}
