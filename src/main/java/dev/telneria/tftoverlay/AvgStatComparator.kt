package dev.telneria.tftoverlay

import dev.telneria.tftoverlay.data.CompRepository
import dev.telneria.tftoverlay.data.OwnStats

/** Sorts comps by own average placement, ascending. Comps with no stat or an
 *  average below 1 sort after the rest. */
class AvgStatComparator<T>(private val stats: OwnStats?) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val a1 = o1 as CompRepository.StoredComp
        // Averages below 1 are treated like a missing stat and mapped to Double.MAX_VALUE, so
        // those comps tie with each other and sort after every real average.
        val v1 = stats?.forComp(a1.comp.name)?.avg?.takeIf { it >= 1.0 } ?: Double.MAX_VALUE
        val a2 = o2 as CompRepository.StoredComp
        val v2 = stats?.forComp(a2.comp.name)?.avg?.takeIf { it >= 1.0 } ?: Double.MAX_VALUE
        return compareValues(v1, v2)
    }
}
