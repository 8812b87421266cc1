/*
 * Unit test of PlayQueue alone: five ids go in, shuffle is switched, and the current order is
 * checked against insertion order or as a permutation of it.
 */
package it.developing.ico2k2.luckyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** PlayQueue keeps its shuffle flag inverted and reshuffles lazily after ids are added. */
public class PlayQueueTest {

    @Test
    public void shuffleFlagIsInvertedAndReshuffleIsLazy() {
        PlayQueue queue = new PlayQueue();
        for (int id = 0; id < 5; id++)
            queue.add(id);
        assertFalse(queue.isShuffle());
        // Turning shuffle off while already off keeps insertion order.
        queue.setShuffle(false);
        assertFalse(queue.isShuffle());
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), queue.getCurrentOrder());

        queue.setShuffle(true);
        assertTrue(queue.isShuffle());
        List<Integer> shuffled = new ArrayList<>(queue.getCurrentOrder());
        // Shuffled order is random, so it is compared as a set; the copy fixes it for the next
        // check.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(shuffled));
        // Setting shuffle on again must not reshuffle.
        queue.setShuffle(true);
        assertEquals(shuffled, queue.getCurrentOrder());

        // An id added while shuffled is counted and found, positionOf and indexAt undo each other,
        // and unshuffling gives 0 to 5 in insertion order.
        queue.add(5);
        assertEquals(6, queue.queueSize());
        assertTrue(queue.containsIndex(5));
        assertEquals(5, queue.indexAt(queue.positionOf(5)));
        queue.setShuffle(false);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), queue.getCurrentOrder());
        queue.clear();
        assertEquals(0, queue.queueSize());
        // After clear, positionOf reports a missing id as -1.
        assertEquals(-1, queue.positionOf(0));
    }
}
