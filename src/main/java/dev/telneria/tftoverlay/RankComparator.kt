package dev.telneria.tftoverlay

import dev.telneria.tftoverlay.data.CompRepository

/** Sorts comps by rank, ascending. Comps without a positive rank sort last. */
class RankComparator : Comparator<CompRepository.StoredComp> {
    override fun compare(o1: CompRepository.StoredComp, o2: CompRepository.StoredComp): Int {
        // Null, zero and negative ranks all become Int.MAX_VALUE, so they tie with each other and
        // sort after every valid rank.
        val v1 = o1.comp.rank?.takeIf { it > 0 } ?: Int.MAX_VALUE
        val v2 = o2.comp.rank?.takeIf { it > 0 } ?: Int.MAX_VALUE
        return compareValues(v1, v2)
    }
}
