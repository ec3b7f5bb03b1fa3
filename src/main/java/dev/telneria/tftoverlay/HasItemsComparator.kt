package dev.telneria.tftoverlay

import dev.telneria.tftoverlay.data.CompUnit

/** Puts units that have items before units without any. */
class HasItemsComparator : Comparator<CompUnit> {
    /** Arguments are swapped so true sorts before false. */
    override fun compare(o1: CompUnit, o2: CompUnit): Int = compareValues(
        o2.items.isNotEmpty(),              // known items first
        o1.items.isNotEmpty(),
    )
}
