package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

/**
 * Aggregated statistics for one composition: board count, archetype averages,
 * trait breakpoints, unit and item rows and the main carry.
 */
@Serializable
data class CompProfile(
    val boards: Int = 0,
    val archetype: Archetype = Archetype(),
    val breakpoints: List<Breakpoint> = emptyList(),
    val units: List<UnitRow> = emptyList(),
    val items: List<ItemRow> = emptyList(),
    val carry: Carry? = null,
) {
    /**
     * Every field has a default so partial JSON still deserializes; missing numbers read as zero.
     */
    @Serializable
    data class Archetype(
        val avgLevel: Double = 0.0,
        val avgGoldLeft: Double = 0.0,
        val avgItems: Double = 0.0,
        val avgLastRound: Double = 0.0,
        val star3RateByCost: Map<String, Double> = emptyMap(),
    ) {
        /**
         * The unit cost with the highest 3-star rate, paired with that rate.
         * Keys that are not integers and rates below [minRate] are ignored;
         * null when nothing qualifies.
         */
        fun rerollTarget(minRate: Double = 0.5): Pair<Int, Double>? =
            star3RateByCost.entries
                .mapNotNull { (k, v) -> k.toIntOrNull()?.let { it to v } }
                .filter { it.second >= minRate }
                .maxByOrNull { it.second }
    }

    @Serializable
    data class Breakpoint(
        val trait: String = "",
        val tiers: List<Tier> = emptyList(),
    ) {
        /**
         * Tier sizes may be absent in the data, hence the nullable at.
         */
        @Serializable
        data class Tier(
            val at: Int? = null,
            val avg: Double = 0.0,
            val boards: Int = 0,
        ) {
            /** Treat a null tier size as 0 (transition tier) for ordering. */
            val units: Int get() = at ?: 0
        }

        /**
         * Pair of the tier with the lowest avg and the tier with the highest avg,
         * considering only tiers with a positive unit count. Null when there are
         * fewer than two such tiers or both picks have the same unit count.
         */
        fun spread(): Pair<Tier, Tier>? {
            // Tiers with a null or non-positive size are dropped, so transition tiers never take
            // part in the spread.
            val real = tiers.filter { it.units > 0 }
            // With fewer than two sized tiers there is nothing to compare.
            if (real.size < 2) return null
            // Lowest and highest avg are taken independently, so the "first" tier can have more
            // units than the "activate" tier; nothing here orders them by size.
            val first = real.minByOrNull { it.avg } ?: return null
            val activate = real.maxByOrNull { it.avg } ?: return null
            // Same unit count on both picks means the two ends are the same breakpoint size, which
            // gives no spread; e.g. tiers at 2 and 4 with avgs 4.1 and 3.6 yield (4, 2).
            if (first.units == activate.units) return null
            return first to activate
        }
    }

    @Serializable
    data class UnitRow(
        val id: String = "",
        val name: String = "",
        val rate: Double = 0.0,
        val avg: Double = 0.0,
        val boards: Int = 0,
        val star3Rate: Double = 0.0,
    )

    @Serializable
    data class ItemRow(
        val unit: String = "",
        val item: String = "",
        val avg: Double = 0.0,
        val boards: Int = 0,
    )

    @Serializable
    data class Carry(
        val id: String = "",
        val name: String = "",
        val boards: Int = 0,
        val damage: String? = null,
        val adItems: Int = 0,
        val apItems: Int = 0,
    )
}
