/*
 * Shows tracks as rows titled by album and indexes them for fast scrolling by the upper-cased
 * first character of the album. notifyDataSetChanged sorts by album when the sort order is
 * alphabetical, then rebuilds sectionLabels and sectionStarts, then refreshes the list and tells
 * the listener, so the section lists match row positions. bindViewHolder fills each row, appends
 * provider labels when present, highlights the row whose title and artist match selectedTrack, and
 * starts an artwork load only when the holder does not already show that track's cover.
 */
package it.developing.ico2k2.luckyplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.SectionIndexer;

import java.util.Collections;
import java.util.Comparator;

/**
 * Album adapter: one row per album, with fast-scroll sections keyed on the first letter of each
 * album, in upper case.
 */
public class AlphabeticalTrackAdapter extends TrackListAdapter implements SectionIndexer
{
    /**
     * May be null; bindViewHolder then shows only the artist and hides the detail view.
     */
    protected TrackLabelProvider labelProvider;

    public AlphabeticalTrackAdapter(Context context, TrackLabelProvider labelProvider)
    {
        super(context);
        this.labelProvider = labelProvider;
    }


    @Override
    protected void rebuildSections()
    {
        sectionLabels.clear();
        sectionStarts.clear();

        // The NUL start value makes the first track open a section. For albums "abbey",
        // "Amnesiac", "Blue", labels become A, B with starts 0 and 2.
        Character lastIndex = '\0';

        for (int i = 0; i < tracks.size(); i++)
        {
            // An empty album throws here, since charAt(0) has no character to read.
            Character currentIndex = tracks.get(i).getAlbum().toUpperCase().charAt(0);

            // Sections are contiguous only because the list is sorted first; unsorted input can
            // produce repeated labels.
            if (!lastIndex.equals(currentIndex))
            {
                sectionLabels.add(currentIndex);
                sectionStarts.add(i);
            }

            lastIndex = currentIndex;
        }
    }


    @Override
    public void bindViewHolder(final TrackViewHolder holder, int position)
    {
        final Track track = getItem(position);

        if (track != null)
        {
            holder.title.setText(track.getAlbum());

            String artistLabel = null;
            String subLabel = null;

            if (labelProvider != null)
            {
                artistLabel = labelProvider.getArtistLabel(track);
                subLabel = labelProvider.getSubLabel(track);
            }

            if (TextUtils.isEmpty(artistLabel))
            {
                holder.subtitle.setText(track.getArtist());
            }
            else
            {
                holder.subtitle.setText(track.getArtist() + ", " + artistLabel);
            }

            if (TextUtils.isEmpty(subLabel))
            {
                holder.detail.setVisibility(View.GONE);
            }
            else
            {
                holder.detail.setText(subLabel);
                holder.detail.setVisibility(View.VISIBLE);
            }

            boolean highlight = false;

            if (selectedTrack != null)
            {
                // Matches on title and artist values, not on object identity, so an equal copy of
                // the selected track is still highlighted.
                if (track.getTitle().equals(selectedTrack.getTitle()) && track.getArtist().equals(selectedTrack.getArtist()))
                {
                    // The default colours are captured once, from the first highlighted holder, so
                    // later rows can be restored to them.
                    if (defaultTitleColors == null)
                    {
                        defaultTitleColors = holder.title.getTextColors();
                        defaultSubtitleColors = holder.subtitle.getTextColors();
                    }

                    holder.title.setTextColor(highlightColor);
                    holder.subtitle.setTextColor(highlightColor);

                    highlight = true;
                }
            }

            // Holders are reused, so a row that was highlighted before must get its normal colours
            // back.
            if (!highlight && defaultTitleColors != null)
            {
                holder.title.setTextColor(defaultTitleColors);
                holder.subtitle.setTextColor(defaultSubtitleColors);
            }

            // The keys compared here are stored at the end of this method, so rebinding the same
            // track skips a second load.
            if (holder.coverTitle == null || holder.coverArtist == null || !holder.coverTitle.equals(track.getTitle()) || !holder.coverArtist.equals(track.getArtist()))
            {
                if (holder.coverTask != null)
                {
                    // Cancels the previous load so its late result cannot set a cover on a holder
                    // now showing another track.
                    holder.coverTask.cancel(true);
                }

                holder.coverTask = new ArtworkLoader(context, new TrackUtils.TaskCallback() {
                    @Override
                    public void onStart()
                    {

                    }

                    @Override
                    public void onResult(Object result)
                    {
                        boolean success = false;

                        if (result != null && result instanceof Bitmap)
                        {
                            holder.coverView.setImageBitmap((Bitmap)result);
                            success = true;
                        }

                        // A null or non-bitmap result hides the cover view.
                        holder.coverView.setVisibility(success ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onProgress(Object... args)
                    {

                    }
                });

                holder.coverTask.execute(new ArtworkLoader.ArtworkRequest(track.getUri(), coverWidth, coverHeight));
            }

            holder.setTitleKey(track.getTitle());
            holder.setArtistKey(track.getArtist());
        }
    }


    @Override
    public int getSectionForPosition(int position) {
        // Recomputes the letter the same way rebuildSections does; indexOf gives -1 if the letter
        // is not among the current labels.
        Character section = tracks.get(position).getAlbum().toUpperCase().charAt(0);
        return sectionLabels.indexOf(section);
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Lower-casing both albums makes "abbey" and "Abbey" sort together.
        if (sortOrder == SortOrder.ALPHABETICAL)
        {
            Collections.sort(tracks, new Comparator<Track>() {
                public int compareTitles(Track a, Track b) {
                    String aTitle = a.getAlbum().toLowerCase();
                    String bTitle = b.getAlbum().toLowerCase();
                    return aTitle.compareTo(bTitle);
                }

                @Override
                public int compare(Track a, Track b) {
                    return compareTitles(a, b);
                }
            });
        }
        // Must follow the sort, since section starts are row indices in the sorted list.
        rebuildSections();
        super.notifyDataSetChanged();

        if (listener != null)
        {
            listener.onDataChanged();
        }
    }

    /**
     * Returning null or an empty string for either label leaves that label out of the row.
     */
    public interface TrackLabelProvider
    {
        String getArtistLabel(Track track);
        String getSubLabel(Track track);
    }
}
