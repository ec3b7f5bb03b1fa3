package dev.telneria.tftoverlay

import dev.telneria.tftoverlay.data.CompRepository
import dev.telneria.tftoverlay.data.OwnStats

/** Wraps a previous comparator: when it ties, comps with more own boards come
 *  first; comps without a stat count as 0. */
class BoardsTiebreakComparator(
    private val previous: Comparator<CompRepository.StoredComp>,
    private val stats: OwnStats?,
) : Comparator<CompRepository.StoredComp> {
    override fun compare(o1: CompRepository.StoredComp, o2: CompRepository.StoredComp): Int {
        val prev = previous.compare(o1, o2)
        return if (prev != 0) prev else {
            // Operands are swapped (b1 is o2's) so higher board counts come first.
            val b1 = stats?.forComp(o2.comp.name)?.boards ?: 0
            val b2 = stats?.forComp(o1.comp.name)?.boards ?: 0
            compareValues(b1, b2)
        }
    }
}
