package dev.telneria.tftoverlay

import dev.telneria.tftoverlay.data.CompUnit

/** Wraps a previous comparator: when it ties, units with more items come first. */
class ItemCountTiebreakComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Only a tie from the wrapped comparator reaches the item count, which is compared o2
        // first so larger counts lead.
        val prev = previous.compare(o1, o2)
        return if (prev != 0) prev
        else compareValues(
            (o2 as CompUnit).items.size,
            (o1 as CompUnit).items.size,
        )
    }
}
