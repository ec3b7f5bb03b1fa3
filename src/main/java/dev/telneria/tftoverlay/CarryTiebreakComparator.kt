package dev.telneria.tftoverlay

import dev.telneria.tftoverlay.data.CompUnit

/** Wraps a previous comparator: when it ties, carry units come first. */
class CarryTiebreakComparator(private val previous: Comparator<CompUnit>) : Comparator<CompUnit> {
    override fun compare(o1: CompUnit, o2: CompUnit): Int {
        // The wrapped comparator always decides first; carry only breaks its ties, with o2 first
        // so true sorts before false.
        val prev = previous.compare(o1, o2)
        return if (prev != 0) prev
        else compareValues(
            o2.carry,
            o1.carry,
        )
    }
}
