package it.developing.ico2k2.luckyplayer;

import java.util.Collections;
import java.util.LinkedList;

/**
 * Keeps two orders of the same ids: the plain one is used while shuffleDisabled is true.
 */
public class PlayQueue {
	protected LinkedList<Integer> orderedIds, shuffledIds;
	protected boolean shuffleDisabled, dirty;

	public PlayQueue() {
		orderedIds = new LinkedList<Integer>();
		shuffledIds = new LinkedList<Integer>();

		shuffleDisabled = true;
		dirty = true;
	}

	public void add(int id) {
		insert(orderedIds.size(), id);
	}

	public void insert(int position, int id) {
		orderedIds.add(position, id);
		// New ids are appended to the shuffled list unshuffled; the dirty flag forces a reshuffle
		// on the next read.
		shuffledIds.add(id);

		dirty = true;
	}

	public void setShuffle(boolean enable) {
		// Equality means the requested state differs from the current one. Turning shuffle on also
		// draws a new order.
		if (shuffleDisabled == enable) {
			shuffleDisabled = !enable;
			if (enable)
				reshuffle();
		}
	}

	public boolean isShuffle() {
		return !shuffleDisabled;
	}

	public int queueSize() {
		return getCurrentOrder().size();
	}

	public int indexAt(int index) {
		return getCurrentOrder().get(index);
	}

	public int positionOf(int id) {
		return getCurrentOrder().indexOf(id);
	}

	public void clear() {
		orderedIds.clear();
		shuffledIds.clear();

		// Both lists are empty, so no reshuffle is needed.
		dirty = false;
	}

	public void reshuffle() {
		Collections.shuffle(shuffledIds);
		dirty = false;
	}

	public LinkedList<Integer> getCurrentOrder() {
		// A lazy reshuffle happens even when the ordered list is returned, so the shuffled order
		// is always ready before shuffle is switched on.
		if (dirty)
			reshuffle();
		return shuffleDisabled ? orderedIds : shuffledIds;
	}

	public boolean containsIndex(int id) {
		return getCurrentOrder().contains(id);
	}
}
