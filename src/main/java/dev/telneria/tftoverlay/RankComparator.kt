package dev.telneria.tftoverlay

import dev.telneria.tftoverlay.data.CompRepository

/** Sorts comps by rank, ascending. Comps without a positive rank sort last. */
class RankComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val a1 = o1 as CompRepository.StoredComp
        // Null, zero and negative ranks all become Int.MAX_VALUE, so they tie with each other and
        // sort after every valid rank.
        val v1 = a1.comp.rank?.takeIf { it > 0 } ?: Int.MAX_VALUE
        val a2 = o2 as CompRepository.StoredComp
        val v2 = a2.comp.rank?.takeIf { it > 0 } ?: Int.MAX_VALUE
        return compareValues(v1, v2)
    }
}
