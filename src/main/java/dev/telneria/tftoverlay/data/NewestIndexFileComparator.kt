package dev.telneria.tftoverlay.data

import java.io.File

/**
 * Orders index files by the numeric parts of their name (between [prefix] and ".json"), each earlier part weighted
 * by a factor of 100000 over the next. Parts that don't parse count as 0.
 */
class NewestIndexFileComparator(private val prefix: String) : Comparator<File> {
    override fun compare(first: File, second: File): Int {
        fun key(name: String): Long =
            name.removePrefix(prefix).removeSuffix(".json").split('_').fold(0L) { acc, s ->
                acc * 100000 + (s.toIntOrNull() ?: 0)
            }
        return compareValues(key(first.name), key(second.name))
    }
}
