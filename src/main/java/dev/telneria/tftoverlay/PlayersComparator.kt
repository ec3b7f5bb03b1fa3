package dev.telneria.tftoverlay

import dev.telneria.tftoverlay.data.CompRepository

/** Sorts comps by the one-trick forced player count, descending; comps
 *  without that data count as 0. */
class PlayersComparator<T> : Comparator<T> {
    /**
     * Passing o2 before o1 reverses the natural order, giving descending player counts; a missing
     * oneTrick or forced counts as 0.
     */
    override fun compare(o1: T, o2: T): Int = compareValues(
        ((o2 as CompRepository.StoredComp).comp.oneTrick?.forced?.players ?: 0),
        ((o1 as CompRepository.StoredComp).comp.oneTrick?.forced?.players ?: 0),
    )
}
