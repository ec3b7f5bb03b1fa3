package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable
import kotlin.math.sqrt

/**
 * Optional personal comp stats.
 *
 * `comps` is the global, all-elo rollup; `byBracket` is the per-elo picture so
 * a comp can be read at a single bracket.
 */
@Serializable
data class OwnStats(
    val schema: Int = 1,
    val generatedAt: String = "",
    val source: String = "",
    val platform: String = "",
    val buckets: List<String> = emptyList(),
    val minBoards: Int = 0,
    val boards: Int = 0,
    val comps: Map<String, CompStat> = emptyMap(),
    /** elo bracket -> comp key -> stat, e.g. "PLATINUM". */
    val byBracket: Map<String, Map<String, CompStat>> = emptyMap(),
    val bracketSource: String = "",
) {
    // Normalised comp key -> stat, built once so lookups don't re-normalise every key.
    private val byName: Map<String, CompStat> by lazy {
        // If two raw keys normalise to the same key, the later entry in map order wins and the
        // other is dropped.
        comps.mapKeys { normalize(it.key) }
    }

    fun forComp(name: String?): CompStat? = if (name.isNullOrBlank()) null else byName[normalize(name)]

    /** Every elo bracket that has data for [name], in canonical order
     *  (Challenger -> Gold). Empty if no bracket carries this comp. */
    fun bracketsForComp(name: String?): List<Pair<String, CompStat>> {
        // Null or blank names never match, so they can't hit a comp whose key normalises to empty.
        if (name.isNullOrBlank()) return emptyList()
        val want = normalize(name)
        // Normalises every key of each bracket per call, unlike forComp's cached map; the first
        // match per bracket wins.
        return byBracket.mapNotNull { (bracket, stats) ->
            stats.entries.firstOrNull { normalize(it.key) == want }?.let { bracket to it.value }
        }.sortedBy { BRACKET_ORDER.indexOf(it.first.uppercase()).let { i -> if (i < 0) BRACKET_ORDER.size else i } }
    }

    /**
     * Zero boards gives margin 0 rather than dividing by zero.
     */
    @Serializable
    data class CompStat(
        // Average placement.
        val avg: Double = 0.0,
        val boards: Int = 0,
        val rank: Int = 0,
    ) {
        /** 1.96 * PLACEMENT_SD / sqrt(boards): the ~95% range of [avg]. */
        val margin: Double get() = if (boards > 0) 1.96 * PLACEMENT_SD / sqrt(boards.toDouble()) else 0.0
    }

    /**
     * Example: 100 boards gives margin 1.96 * 2.29 / 10 ≈ 0.45 placements.
     */
    companion object {
        /** Standard deviation of a placement, used for [CompStat.margin]. */
        const val PLACEMENT_SD = 2.29

        /** Canonical display/sort order of the elo brackets (high -> low). */
        val BRACKET_ORDER = listOf("CHALLENGER", "GRANDMASTER", "MASTER", "DIAMOND", "EMERALD", "PLATINUM", "GOLD")

        /** Tolerant comp-name key: lowercased, letters and digits only. */
        fun normalize(s: String): String = s.lowercase().filter { it.isLetterOrDigit() }

        /** "PLATINUM" -> "Platinum". */
        fun bracketLabel(bracket: String): String =
            bracket.lowercase().replaceFirstChar { it.uppercase() }
    }
}
