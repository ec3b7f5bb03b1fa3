package dev.telneria.tftoverlay

import dev.telneria.tftoverlay.data.CompRepository
import dev.telneria.tftoverlay.data.OwnStats

/** Wraps a previous comparator: when it ties, comps with more own boards come
 *  first; comps without a stat count as 0. */
class BoardsTiebreakComparator<T>(
    private val previous: Comparator<T>,
    private val stats: OwnStats?,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val prev = previous.compare(o1, o2)
        return if (prev != 0) prev else {
            // Operands are deliberately swapped (a1 is o2) so higher board counts come first;
            // renaming these to match o1/o2 would flip the order.
            val a1 = o2 as CompRepository.StoredComp
            val b1 = stats?.forComp(a1.comp.name)?.boards ?: 0
            val a2 = o1 as CompRepository.StoredComp
            val b2 = stats?.forComp(a2.comp.name)?.boards ?: 0
            compareValues(b1, b2)
        }
    }
}
