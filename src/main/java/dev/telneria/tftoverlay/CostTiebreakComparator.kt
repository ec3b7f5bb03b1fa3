package dev.telneria.tftoverlay

import dev.telneria.tftoverlay.data.CompUnit

/** Wraps a previous comparator: when it ties, units with the higher cost come first. */
class CostTiebreakComparator(private val previous: Comparator<CompUnit>) : Comparator<CompUnit> {
    override fun compare(o1: CompUnit, o2: CompUnit): Int {
        // Cost is consulted only on ties, with o2 passed first so 5 sorts before 1.
        val prev = previous.compare(o1, o2)
        return if (prev != 0) prev
        else compareValues(
            o2.cost,
            o1.cost,
        )
    }
}
