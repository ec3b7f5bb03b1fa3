package dev.telneria.tftoverlay

import dev.telneria.tftoverlay.data.CompRepository

/** Sorts comps by the one-trick forced player count, descending; comps
 *  without that data count as 0. */
class PlayersComparator : Comparator<CompRepository.StoredComp> {
    /**
     * Passing o2 before o1 reverses the natural order, giving descending player counts; a missing
     * oneTrick or forced counts as 0.
     */
    override fun compare(o1: CompRepository.StoredComp, o2: CompRepository.StoredComp): Int = compareValues(
        o2.comp.oneTrick?.forced?.players ?: 0,
        o1.comp.oneTrick?.forced?.players ?: 0,
    )
}
