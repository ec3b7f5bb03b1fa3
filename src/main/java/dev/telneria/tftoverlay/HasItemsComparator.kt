package dev.telneria.tftoverlay

import dev.telneria.tftoverlay.data.CompUnit

/** Puts units that have items before units without any. */
class HasItemsComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped so true sorts before false; a mismatched element type throws
     * ClassCastException.
     */
    override fun compare(o1: T, o2: T): Int = compareValues(
        (o2 as CompUnit).items.isNotEmpty(),              // known items first
        (o1 as CompUnit).items.isNotEmpty(),
    )
}
