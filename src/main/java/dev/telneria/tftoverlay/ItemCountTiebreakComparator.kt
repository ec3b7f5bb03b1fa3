package dev.telneria.tftoverlay

import dev.telneria.tftoverlay.data.CompUnit

/** Wraps a previous comparator: when it ties, units with more items come first. */
class ItemCountTiebreakComparator(private val previous: Comparator<CompUnit>) : Comparator<CompUnit> {
    override fun compare(o1: CompUnit, o2: CompUnit): Int {
        // Only a tie from the wrapped comparator reaches the item count, which is compared o2
        // first so larger counts lead.
        val prev = previous.compare(o1, o2)
        return if (prev != 0) prev
        else compareValues(
            o2.items.size,
            o1.items.size,
        )
    }
}
