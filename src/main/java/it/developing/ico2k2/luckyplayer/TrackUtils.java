/*
 * Static helpers for a track library: grouping tracks by album, artist, year or title, counting
 * distinct values, building labels and duration text, sorting, and starting activities with a
 * compatibility fallback. Grouping takes two steps keyed by the same SongListType.
 * collectGroupRepresentatives picks one track per group for a list, and collectGroupTracks gathers
 * every track matching one chosen representative. Starting an activity consults
 * isCompatibilityMode. It either tags the intent with an extra that isInternalLaunch reads back,
 * or starts the class whose name has "Support" in front. The callback interfaces at the end are
 * shared by activities, background tasks and preference screens.
 */
package it.developing.ico2k2.luckyplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TrackUtils {

    public static final String[] SEPARATORS = new String[] { " feat", " ft", " with ", ", ", " & " };

    // Resolves a resource id through the field of the same name (spaces become underscores)
    public static int getResourceIdByName(String name)
        throws IllegalAccessException, NoSuchFieldException
    {
        // The name must match a public static int field of R.style once spaces
        // become underscores, or NoSuchFieldException is thrown.
        return R.style.class.getField(
            name.replace(" ", "_")
        ).getInt(R.style.class);
    }

    /**
     * Counts the distinct tracks that share both album and artist with the given track. contains
     * uses Track.equals, so tracks that are equal count once. The check scans the list for each
     * track, so the cost grows with the square of the list size.
     */
    public static int countSameAlbumTracks(List<TrackListAdapter.Track> tracks, TrackListAdapter.Track track)
    {
        List<TrackListAdapter.Track> result = new ArrayList<>();
        for(TrackListAdapter.Track track_: tracks)
            if(!result.contains(track_) &&
                track_.getAlbum().equals(track.getAlbum()) &&
                track_.getArtist().equals(track.getArtist()))
                result.add(track_);

        return result.size();
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height)
    {
        // Passing false for the filter flag means pixels are sampled without filtering.
        return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }

    /**
     * Leaves the results in input order.
     */
    public static TrackList collectGroupRepresentatives(SongListController.SongListType listType, List<TrackListAdapter.Track> tracks, TrackList result)
    {
        return collectGroupRepresentativesSorted(listType, tracks, result, false);
    }

    /**
     * Adds to result without clearing it and returns that same list. With sort set, everything in
     * result is ordered, including entries that were already there. The default branch sits above
     * YEARS, but Java matches case labels wherever they stand, and break keeps default from
     * falling through into YEARS.
     */
    public static TrackList collectGroupRepresentativesSorted(SongListController.SongListType listType, List<TrackListAdapter.Track> tracks, TrackList result, boolean sort)
    {
        Comparator<TrackListAdapter.Track> comparator = null;
        switch(listType)
        {
            case ALBUMS:
                List<String> titles = new ArrayList<>();
                List<String> artists = new ArrayList<>();
                boolean duplicates = false;

                // An album is identified by its title together with its artist. For example, with
                // the inputs (Hits, A), (Hits, B), (Hits, A), the first is added. The second finds
                // Hits listed under A only, so it counts as a different album and is added. The
                // third matches Hits under A and is skipped, leaving two.
                outer: for(TrackListAdapter.Track track: tracks)
                {
                    boolean albumExists = titles.contains(track.getAlbum());
                    if(albumExists)
                    {
                        int i = 0;
                        duplicates = false;

                        // Skip the track when its album is already listed for the same artist
                        for(String title: titles)
                        {
                            // As soon as one listed entry has the same title and the same artist
                            // the track is skipped, whatever entries came before it.
                            if(title.equals(track.getAlbum()))
                            {
                                if(!artists.get(i).equals(track.getArtist()))
                                    duplicates = true;
                                else
                                    continue outer;
                            }

                            i++;
                        }

                        // Reached only when every entry with this title belongs to another artist,
                        // which sets duplicates, so this check never skips the track here.
                        if(!duplicates)
                            continue outer;
                    }

                    titles.add(track.getAlbum());
                    artists.add(track.getArtist());
                    result.add(track);
                }

                titles.clear();
                if(sort)
                {
                    comparator = new Comparator<TrackListAdapter.Track>()
                    {
                        @Override
                        public int compare(TrackListAdapter.Track lhs, TrackListAdapter.Track rhs)
                        {
                            return lhs.getAlbum().toLowerCase().compareTo(
                                rhs.getAlbum().toLowerCase()
                            );
                        }
                    };
                }
                break;
            case ARTISTS:
                List<String> artistStrings = new ArrayList<>();
                // Keeps the first track for each exact artist string; artists that differ only in
                // case count as separate groups.
                for(TrackListAdapter.Track track: tracks)
                    if(!artistStrings.contains(track.getArtist()))
                    {
                        artistStrings.add(track.getArtist());
                        result.add(track);
                    }

                artistStrings.clear();
                if(sort)
                {
                    comparator = new Comparator<TrackListAdapter.Track>()
                    {
                        @Override
                        public int compare(TrackListAdapter.Track lhs, TrackListAdapter.Track rhs)
                        {
                            return lhs.getArtist().toLowerCase().compareTo(
                                rhs.getArtist().toLowerCase()
                            );
                        }
                    };
                }
                break;
            default:
                // Title lists are not deduplicated: every track represents itself.
                result.addAll(tracks);
                if(sort)
                {
                    comparator = new Comparator<TrackListAdapter.Track>()
                    {
                        @Override
                        public int compare(TrackListAdapter.Track lhs, TrackListAdapter.Track rhs)
                        {
                            return lhs.getTitle().toLowerCase().compareTo(
                                rhs.getTitle().toLowerCase()
                            );
                        }
                    };
                }
                break;
            case YEARS:
                List<Integer> years = new ArrayList<>();
                // Years are boxed Integers, so contains compares them with equals rather than by
                // reference.
                for(TrackListAdapter.Track track: tracks)
                    if(!years.contains(track.getYear()))
                    {
                        years.add(track.getYear());
                        result.add(track);
                    }

                years.clear();
                if(sort)
                {
                    comparator = new Comparator<TrackListAdapter.Track>()
                    {
                        @Override
                        public int compare(TrackListAdapter.Track lhs, TrackListAdapter.Track rhs)
                        {
                            // Subtraction is enough for year-sized ints and sorts oldest first.
                            return lhs.getYear() - rhs.getYear();
                        }
                    };
                }
                break;
        }

        if(comparator != null)
            Collections.sort(result, comparator);

        return result;
    }

    public static TrackList collectGroupTracks(SongListController.SongListType listType, List<TrackListAdapter.Track> tracks, TrackListAdapter.Track track)
    {
        return collectGroupTracksSorted(listType, tracks, track, false);
    }

    /**
     * Returns a new list of every track in the same group as the given one. Albums match on both
     * album and artist; other types match on a single field.
     */
    public static TrackList collectGroupTracksSorted(SongListController.SongListType listType, List<TrackListAdapter.Track> tracks, TrackListAdapter.Track group, boolean sort)
    {
        // Always a new list, unlike collectGroupRepresentatives, which adds to the caller's list.
        TrackList result = new TrackList();
        Comparator<TrackListAdapter.Track> comparator = null;
        switch(listType)
        {
            case ALBUMS:
                // Uses the same album identity as the representatives: the title and artist must
                // both match exactly.
                for(TrackListAdapter.Track track: tracks)
                    if(track.getAlbum().equals(group.getAlbum()) &&
                        track.getArtist().equals(group.getArtist()))
                        result.add(track);

                if(sort)
                {
                    comparator = new Comparator<TrackListAdapter.Track>()
                    {
                        @Override
                        public int compare(TrackListAdapter.Track lhs, TrackListAdapter.Track rhs)
                        {
                            return lhs.getAlbum().toLowerCase().compareTo(
                                rhs.getAlbum().toLowerCase()
                            );
                        }
                    };
                }
                break;
            case ARTISTS:
                for(TrackListAdapter.Track track: tracks)
                    if(track.getArtist().equals(group.getArtist()))
                        result.add(track);

                if(sort)
                {
                    comparator = new Comparator<TrackListAdapter.Track>()
                    {
                        @Override
                        public int compare(TrackListAdapter.Track lhs, TrackListAdapter.Track rhs)
                        {
                            return lhs.getArtist().toLowerCase().compareTo(
                                rhs.getArtist().toLowerCase()
                            );
                        }
                    };
                }
                break;
            default:
                // The default group is all tracks with exactly the same title as the chosen one,
                // so it can span albums and artists.
                for(TrackListAdapter.Track track: tracks)
                    if(track.getTitle().equals(group.getTitle()))
                        result.add(track);

                if(sort)
                {
                    comparator = new Comparator<TrackListAdapter.Track>()
                    {
                        @Override
                        public int compare(TrackListAdapter.Track lhs, TrackListAdapter.Track rhs)
                        {
                            return lhs.getTitle().toLowerCase().compareTo(
                                rhs.getTitle().toLowerCase()
                            );
                        }
                    };
                }
                break;
            case YEARS:
                // The year is read once, and matching is exact int equality.
                int year = group.getYear();
                for(TrackListAdapter.Track track: tracks)
                    if(track.getYear() == year)
                        result.add(track);

                if(sort)
                {
                    comparator = new Comparator<TrackListAdapter.Track>()
                    {
                        @Override
                        public int compare(TrackListAdapter.Track lhs, TrackListAdapter.Track rhs)
                        {
                            return lhs.getYear() - rhs.getYear();
                        }
                    };
                }
                break;
        }

        if(comparator != null)
            Collections.sort(result, comparator);

        return result;
    }

    /**
     * Builds a one-line label for a group's representative. For example, ALBUMS with album Hits
     * and artist Abba gives "Hits, Abba", and YEARS with 1999 gives "1999". Types with no case of
     * their own get title, album and artist.
     */
    public static String formatGroupLabel(TrackListAdapter.Track track, SongListController.SongListType listType)
    {
        Object[] formatArgs;
        String formatString;
        switch(listType)
        {
            case ALBUMS:
                formatArgs = new Object[] { track.getAlbum(), track.getArtist() };
                formatString = "%s, %s";
                break;
            case ARTISTS:
                formatArgs = new Object[] { track.getArtist() };
                formatString = "%s";
                break;
            case YEARS:
                formatArgs = new Object[] { Integer.toString(track.getYear()) };
                formatString = "%s";
                break;
            default:
                formatArgs = new Object[] { track.getTitle(), track.getAlbum(), track.getArtist() };
                formatString = "%s, %s, %s";
                break;
        }

        return String.format(formatString, formatArgs);
    }

    public static String joinWithComma(String lhs, String rhs)
    {
        // The second argument is written first: joinWithComma("a", "b") returns "b, a".
        return String.format("%s, %s", rhs, lhs);
    }

    /**
     * Fills %d3 with hours, %d2 with minutes and %d1 with seconds. For 3725000 ms this gives 1 h,
     * 2 min and 5 s, using hourFormat. Under one second, secondFormat gets the raw millisecond
     * value; for 500 that is "500".
     */
    public static String formatDuration(String minuteFormat, String hourFormat, String secondFormat, long duration)
    {
        long durationSeconds = duration / 1000L;
        long durationMinutes = durationSeconds / 60L;
        long durationHours = durationMinutes / 60L;
        // These are the leftover seconds within the minute and minutes within the hour. For
        // 3725000 ms: 3725 s, 62 min and 1 h, leaving 5 s and 2 min.
        long secondsInd = durationSeconds - durationMinutes * 60L;
        long minutesInd = durationMinutes - durationHours * 60L;

        String labelFormat;
        // Anything under 1000 ms lands here, zero and negative values included, because integer
        // division truncates toward zero.
        if(durationSeconds <= 0L)
            labelFormat = secondFormat.replace("%d1", Long.toString(duration));
        else
        {
            if(durationHours > 0L)
                labelFormat = hourFormat
                    .replace("%d3", Long.toString(durationHours));
            else
                labelFormat = minuteFormat;

            // When minuteFormat is chosen, %d3 is never replaced, so any %d3 it contains stays as
            // literal text.
            labelFormat = labelFormat
                .replace("%d2", Long.toString(minutesInd))
                .replace("%d1", Long.toString(secondsInd));
        }

        return labelFormat;
    }

    /**
     * Adds up every track's length, then formats it with the same placeholder rules and branches
     * as formatDuration. For example, 200000 ms plus 100000 ms is 300 s, which fills minuteFormat
     * with 5 and 0.
     */
    public static String formatTotalDuration(String minuteFormat, String hourFormat, String secondFormat, TrackList tracks)
    {
        long duration = 0L;
        for(TrackListAdapter.Track track_: tracks)
            duration += track_.getDuration();

        // The sum is held in a long, so long playlists don't overflow an int millisecond count.
        long durationSeconds = duration / 1000L;
        long durationMinutes = durationSeconds / 60L;
        long durationHours = durationMinutes / 60L;
        long secondsInd = durationSeconds - durationMinutes * 60L;
        long minutesInd = durationMinutes - durationHours * 60L;

        String labelFormat;
        if(durationSeconds <= 0L)
            labelFormat = secondFormat.replace("%d1", Long.toString(duration));
        else
        {
            if(durationHours > 0L)
                labelFormat = hourFormat
                    .replace("%d3", Long.toString(durationHours))
                    .replace("%d2", Long.toString(minutesInd));
            else
                labelFormat = minuteFormat
                    .replace("%d2", Long.toString(minutesInd));

            labelFormat = labelFormat.replace("%d1", Long.toString(secondsInd));
        }

        return labelFormat;
    }

    public static String formatTrackDuration(String minuteFormat, String hourFormat, String secondFormat, TrackListAdapter.Track track)
    {
        return formatDuration(minuteFormat, hourFormat, secondFormat, track.getDuration());
    }

    public static ArrayList<Map<String, String>> buildTitleMaps(ArrayList<String> titles)
    {
        // Each title gets its own map with the single key "list title", and the order is kept. The
        // list is sized up front to the number of titles.
        ArrayList<Map<String, String>> result = new ArrayList<>(titles.size());
        for(String title: titles)
        {
            Map<String, String> item = new HashMap<>();
            item.put("list title", title);
            result.add(item);
        }

        return result;
    }

    public static void openActivity(Activity activity, Class<? extends Activity> activityClass)
    {
        // Delegates with an empty Bundle, so the only extra added is the internal tag.
        openActivity(activity, activityClass, new Bundle());
    }

    public static void openActivity(Activity activity, Class<? extends Activity> activityClass, Intent intent)
    {
        // HONEYCOMB_MR2 is API 13, so this branch needs API 14 or later and compatibility mode
        // turned off.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 &&
            !isCompatibilityMode(activity))
        {
            Intent openActivity = new Intent(activity, activityClass);
            // With no flags, fillIn merges the caller's extras and copies fields such as action
            // and data only where they are unset here. The component stays activityClass.
            openActivity.fillIn(intent, 0);
            // isInternalLaunch reads this tag back. The Support branch below never sets it, so
            // launches through that branch read as not internal.
            openActivity.putExtra("key: luckyplayer internal!", true);

            activity.startActivity(openActivity);
        }
        else
            try
            {
                // In compatibility mode the "Support" variant of the activity is started instead
                String className = activityClass.getName();
                // If there is no dot, lastIndexOf gives -1 and "Support" is prefixed to the whole
                // name. Otherwise a.b.Main becomes a.b.SupportMain.
                int lastDotIndex = className.lastIndexOf(".");
                String compatibilityName = className.substring(0, lastDotIndex + 1) +
                    "Support" +
                    className.substring(lastDotIndex + 1, className.length());

                Intent openActivity = new Intent(activity, Class.forName(compatibilityName));
                openActivity.fillIn(intent, 0);

                activity.startActivity(openActivity);
            }
            catch(Exception e)
            {
                // A missing Support class is only logged, and no activity starts.
                e.printStackTrace();
            }
    }

    /**
     * Makes the same choice of class as the Intent form, but the extras come only from bundle.
     * When the Support class can't be loaded, openActivity stays null and nothing is started.
     */
    public static void openActivity(Activity activity, Class<? extends Activity> activityClass, Bundle bundle)
    {
        Intent openActivity = null;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 &&
            !isCompatibilityMode(activity))
        {
            openActivity = new Intent(activity, activityClass)
                .putExtras(bundle);

            openActivity.putExtra("key: luckyplayer internal!", true);
        }
        else
        {
            Class compatibilityClass = null;
            try
            {
                String className = activityClass.getName();
                int lastDotIndex = className.lastIndexOf(".");
                String compatibilityName = className.substring(0, lastDotIndex + 1) +
                    "Support" +
                    className.substring(lastDotIndex + 1, className.length());

                compatibilityClass = Class.forName(compatibilityName);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            if(compatibilityClass != null)
                openActivity = new Intent(activity, compatibilityClass)
                    .putExtras(bundle);
        }

        if(openActivity != null)
            activity.startActivity(openActivity);
    }

    /**
     * Sorts in place: first by album, ranked by natural String order, which is case-sensitive, so
     * "B" sorts before "a"; then by track number within each album. Ranks start at 1. For example,
     * track 3 on the second album scores 20003. The order holds only while track numbers stay
     * below 10000.
     */
    public static void sortTracksByAlbum(TrackList tracks)
    {
        final List<String> albums = new ArrayList<>();
        for(TrackListAdapter.Track track_: tracks)
            if(!albums.contains(track_.getAlbum()))
                albums.add(track_.getAlbum());

        Collections.sort(albums, new Comparator<String>()
        {
            @Override
            public int compare(String lhs, String rhs)
            {
                return lhs.compareTo(rhs);
            }
        });

        Collections.sort(tracks, new Comparator<TrackListAdapter.Track>()
        {
            @Override
            public int compare(TrackListAdapter.Track lhs, TrackListAdapter.Track rhs)
            {
                int lhsNum = albums.indexOf(lhs.getAlbum()) + 1;
                int rhsNum = albums.indexOf(rhs.getAlbum()) + 1;

                int lhsVal = lhsNum * 10000 + lhs.getTrackNumber();
                int rhsVal = rhsNum * 10000 + rhs.getTrackNumber();

                return lhsVal - rhsVal;
            }
        });
    }

    /**
     * Compares lower-cased titles, so case doesn't affect the order. The sort works on any list of
     * Track subtypes.
     */
    public static void sortTracksByTitle(List<? extends TrackListAdapter.Track> tracks)
    {
        Collections.sort(tracks, new Comparator<TrackListAdapter.Track>()
        {
            @Override
            public int compare(TrackListAdapter.Track lhs, TrackListAdapter.Track rhs)
            {
                return lhs.getTitle().toLowerCase().compareTo(rhs.getTitle().toLowerCase());
            }
        });
    }

    /**
     * True below API 14 (ICE_CREAM_SANDWICH) or when the compatibility preference is set, which
     * defaults to false. The application object is cast to LuckyPlayer, so the activity must
     * belong to this app.
     */
    public static boolean isCompatibilityMode(Activity activity)
    {
        SettingsStore prefs = ((LuckyPlayer) activity.getApplication()).getPrefs();
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ||
            prefs.getBoolean(
                activity.getString(R.string.compatibilityModeKey),
                false
            );
    }

    /**
     * True only when the extra set by openActivity's standard branch is present and true. A null
     * intent or missing extras give false.
     */
    public static boolean isInternalLaunch(Intent intent)
    {
        if(intent != null)
        {
            Bundle extras = intent.getExtras();
            if(extras != null)
                return extras.getBoolean("key: luckyplayer internal!", false);
        }

        return false;
    }

    /**
     * Counts distinct album titles across all artists, so two artists' albums with the same title
     * count as one. collectGroupRepresentatives would keep them apart.
     */
    public static int countAlbums(List<TrackListAdapter.Track> tracks)
    {
        List<String> result = new ArrayList<>();
        for(TrackListAdapter.Track track: tracks)
            if(!result.contains(track.getAlbum()))
                result.add(track.getAlbum());

        return result.size();
    }

    /**
     * Counts the distinct album titles among the tracks by exactly this track's artist.
     */
    public static int countArtistAlbums(List<TrackListAdapter.Track> tracks, TrackListAdapter.Track track)
    {
        List<String> result = new ArrayList<>();
        for(TrackListAdapter.Track track_: tracks)
            if(!result.contains(track_.getAlbum()) &&
                track_.getArtist().equals(track.getArtist()))
                result.add(track_.getAlbum());

        return result.size();
    }

    public static String createTimestampFileName(String base)
    {
        // Hours, minutes and seconds only, in 24-hour form. For example, base "log" at 14:05:09
        // gives "log 14:05:09.txt", and a null or empty base gives " 14:05:09.txt".
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        return (TextUtils.isEmpty(base) ? "" : base) + " " + timeFormat.format(calendar.getTime()) + ".txt";
    }

    public static int countArtists(List<TrackListAdapter.Track> tracks)
    {
        List<String> result = new ArrayList<>();
        for(TrackListAdapter.Track track: tracks)
            if(!result.contains(track.getArtist()))
                result.add(track.getArtist());

        return result.size();
    }

    /**
     * Counts the distinct album titles among the tracks with exactly this track's year, whoever
     * the artist.
     */
    public static int countYearAlbums(List<TrackListAdapter.Track> tracks, TrackListAdapter.Track track)
    {
        List<String> result = new ArrayList<>();
        for(TrackListAdapter.Track track_: tracks)
            if(!result.contains(track_.getAlbum()) &&
                track_.getYear() == track.getYear())
                result.add(track_.getAlbum());

        return result.size();
    }

    public static int countYears(List<TrackListAdapter.Track> tracks)
    {
        // Boxed years are compared with equals, so each distinct int counts once.
        List<Integer> result = new ArrayList<>();
        for(TrackListAdapter.Track track: tracks)
            if(!result.contains(track.getYear()))
                result.add(track.getYear());

        return result.size();
    }

    public static long totalDuration(List<TrackListAdapter.Track> tracks)
    {
        // An empty list gives 0.
        long result = 0L;
        for(TrackListAdapter.Track track_: tracks)
            result += track_.getDuration();

        return result;
    }

    public interface ActivityCallbacks
    {
        public void onShow();
        public void onResume();
        public void onHide();
        public void onRelease();

        public void onInit();
        public int getLayoutResource(Bundle state);

        public void onViewCreated(View view, Bundle state);
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, MenuInflater inflater);
        public void onCreateMenu(Menu menu, MenuInflater inflater);

        public boolean onMenuItemSelected(MenuItem item, boolean handled);
        public boolean onItemSelected(MenuItem item);
    }

    /**
     * ArtworkLoader calls onStart before the work starts, onProgress for each update, and onResult
     * with the Bitmap or null.
     */
    public interface TaskCallback
    {
        public void onStart();
        public void onProgress(Object... progress);
        public void onResult(Object result);
    }

    public interface PreferenceCallback
    {
        public int getPreferencesResource(Bundle state);
        public void populatePreferences(Bundle states, PreferenceScreen root);
    }

}
