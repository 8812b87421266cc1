/*
 * Shows tracks labelled by release year. A data change runs notifyDataSetChanged, which sorts by
 * year, oldest first, when the order is ALPHABETICAL, then notifies the superclass and the
 * listener. When a row is bound, its title gets the year and an optional YearTextProvider fills
 * the subtitle and detail lines. Rows with the selected track's year are drawn in the highlight
 * colour.
 */
package it.developing.ico2k2.luckyplayer;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.Collections;
import java.util.Comparator;

public class YearTrackAdapter extends TrackListAdapter
{

    /**
     * May be null, in which case the subtitle and detail views are hidden on every row.
     */
    protected YearTextProvider textProvider;
    public YearTrackAdapter(Context context, YearTextProvider textProvider)
    {
        super(context);
        this.textProvider = textProvider;
    }

    /**
     * The default colours are captured once, from the first row that gets highlighted, and
     * restored on every row that doesn't match. A recycled view therefore loses its old highlight.
     * Items that are null leave the holder as it is.
     */
    @Override
    public void bindViewHolder(TrackViewHolder holder, int index)
    {
        final Track track = getItem(index);
        if(track != null)
        {
            // The year is converted to a String first, because TextView.setText(int) would treat
            // the number as a string resource id.
            holder.title.setText(Integer.toString(track.getYear()));

            String secondary = null;
            String detail = null;
            if(textProvider != null)
            {
                secondary = textProvider.getSecondaryText(track);
                detail = textProvider.getPrimaryText(track);
            }

            // Secondary text goes to the subtitle view and primary text to the detail view; null
            // or empty text hides the view.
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
                if(track.getYear() == selectedTrack.getYear())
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

    @Override
    public void notifyDataSetChanged()
    {
        // Subtraction orders years ascending. Unlike the artist adapter, this one builds no
        // sections after sorting.
        if(sortOrder == SortOrder.ALPHABETICAL)
            Collections.sort(tracks, new Comparator<Track>()
            {
                @Override
                public int compare(Track lhs, Track rhs)
                {
                    return lhs.getYear() - rhs.getYear();
                }
            });
        super.notifyDataSetChanged();

        if(listener != null)
            listener.onDataChanged();
    }

    /**
     * Each method receives the row's track and returns its line, or null or empty to hide that
     * line.
     */
    public interface YearTextProvider
    {
        public String getSecondaryText(Track track);
        public String getPrimaryText(Track track);
    }

}
