/*
 * List of tracks that can find the first position whose URI equals a given string, returning -1
 * when none matches or the list is empty.
 */
package it.developing.ico2k2.luckyplayer;

import java.util.ArrayList;

public class TrackList extends ArrayList<TrackListAdapter.Track> {
    public int indexOfUri(String uri)
    {
        int index = 0;
        boolean found = false;

        for (TrackListAdapter.Track track : this)
        {
            if (track.getUri().equals(uri))
            {
                found = true;
                break;
            }

            index++;
        }

        return found ? index : -1;
    }
}
