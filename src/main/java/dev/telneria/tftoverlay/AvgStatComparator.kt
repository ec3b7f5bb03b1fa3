package dev.telneria.tftoverlay

import dev.telneria.tftoverlay.data.CompRepository
import dev.telneria.tftoverlay.data.OwnStats

/** Sorts comps by own average placement, ascending. Comps with no stat or an
 *  average below 1 sort after the rest. */
class AvgStatComparator(private val stats: OwnStats?) : Comparator<CompRepository.StoredComp> {
    override fun compare(o1: CompRepository.StoredComp, o2: CompRepository.StoredComp): Int {
        // Averages below 1 are treated like a missing stat and mapped to Double.MAX_VALUE, so
        // those comps tie with each other and sort after every real average.
        val v1 = stats?.forComp(o1.comp.name)?.avg?.takeIf { it >= 1.0 } ?: Double.MAX_VALUE
        val v2 = stats?.forComp(o2.comp.name)?.avg?.takeIf { it >= 1.0 } ?: Double.MAX_VALUE
        return compareValues(v1, v2)
    }
}
