package it.developing.ico2k2.luckyplayer;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.SectionIndexer;

import java.util.Collections;
import java.util.Comparator;

/**
 * Lists tracks by artist, with fast-scroll sections keyed by the upper-cased first letter of the
 * artist.
 */
public class AlphabetTrackAdapter extends TrackListAdapter implements SectionIndexer
{

    protected AlphabetTextProvider textProvider;
    public AlphabetTrackAdapter(Context context, AlphabetTextProvider textProvider)
    {
        super(context);
        this.textProvider = textProvider;
    }

    @Override
    protected void rebuildSections()
    {
        sectionLabels.clear();
        sectionStarts.clear();

        // A new section starts wherever the artist's first letter changes
        Character last = '\0';
        for(int i=0; i<tracks.size(); i++)
        {
            Character current = tracks.get(i).getArtist().toUpperCase().charAt(0);
            // Sections come out grouped only because tracks were sorted by artist before this
            // runs.
            if(!last.equals(current))
            {
                sectionLabels.add(current);
                sectionStarts.add(i);
            }

            last = current;
        }
    }

    @Override
    public void bindViewHolder(TrackViewHolder bundle, int index)
    {
        final Track track = getItem(index);
        if(track != null)
        {
            bundle.title.setText(track.getArtist());

            String secondary = null;
            String detail = null;
            if(textProvider != null)
            {
                secondary = textProvider.getSecondaryText(track);
                detail = textProvider.getPrimaryText(track);
            }

            if(TextUtils.isEmpty(secondary))
                bundle.subtitle.setVisibility(View.GONE);
            else
            {
                bundle.subtitle.setText(secondary);
                bundle.subtitle.setVisibility(View.VISIBLE);
            }

            if(TextUtils.isEmpty(detail))
                bundle.detail.setVisibility(View.GONE);
            else
            {
                bundle.detail.setText(detail);
                bundle.detail.setVisibility(View.VISIBLE);
            }

            boolean changedColor = false;
            if(selectedTrack != null)
                if(track.getArtist().equals(selectedTrack.getArtist()))
                {
                    if(defaultTitleColors == null)
                    {
                        defaultTitleColors = bundle.title.getTextColors();
                        defaultSubtitleColors = bundle.subtitle.getTextColors();
                    }

                    bundle.title.setTextColor(highlightColor);
                    bundle.subtitle.setTextColor(highlightColor);

                    changedColor = true;
                }

            if(!changedColor && defaultTitleColors != null)
            {
                bundle.title.setTextColor(defaultTitleColors);
                bundle.subtitle.setTextColor(defaultSubtitleColors);
            }
        }
    }

    @Override
    public int getSectionForPosition(int position)
    {
        // Returns -1 if the letter has no section, for example when called before sections are
        // rebuilt.
        return sectionLabels.indexOf(tracks.get(position).getArtist().toUpperCase().charAt(0));
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Sorting must come before rebuildSections, or section starts would point at stale
        // positions.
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

    public interface AlphabetTextProvider
    {
        public String getSecondaryText(Track track);
        public String getPrimaryText(Track track);
    }

}
