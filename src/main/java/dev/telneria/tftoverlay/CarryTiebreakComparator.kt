package dev.telneria.tftoverlay

import dev.telneria.tftoverlay.data.CompUnit

/** Wraps a previous comparator: when it ties, carry units come first. */
class CarryTiebreakComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // The wrapped comparator always decides first; carry only breaks its ties, with o2 first
        // so true sorts before false.
        val prev = previous.compare(o1, o2)
        return if (prev != 0) prev
        else compareValues(
            (o2 as CompUnit).carry,
            (o1 as CompUnit).carry,
        )
    }
}
