package dev.telneria.tftoverlay.data

import kotlin.math.abs
import kotlinx.serialization.Serializable

/**
 * One comp: its units, plans, augments, items, emblems and trend data.
 * Entries from the player's own sampled games carry [OWN_SOURCE] as `source`.
 */
@Serializable
data class Comp(
    val schema: Int = 1,
    val name: String = "",
    val id: String? = null,
    val slug: String? = null,
    val patch: String? = null,
    val profile: CompProfile? = null,
    val tier: String? = null,
    val source: String? = null,
    val style: String? = null,
    val playstyle: String? = null,
    val teamCode: String? = null,
    val counters: List<CounterEntry> = emptyList(),
    // trend delta: flat `trendDelta` or nested `trend` {delta, se}; read via helpers
    val trendDelta: Double? = null,
    val trend: Trend? = null,
    val units: List<CompUnit> = emptyList(),
    val positioning: Positioning? = null,
    val carousel: List<CarouselEntry> = emptyList(),
    val levels: List<LevelPlan> = emptyList(),
    val stages: List<StagePlan> = emptyList(),
    val levelPlan: OwnLevelPlan? = null,
    val augments: List<AugmentRank> = emptyList(),
    val artifacts: List<ArtifactRec> = emptyList(),
    val rank: Int = 0,
    val traits: List<CompTrait> = emptyList(),
    val emblems: List<EmblemRec> = emptyList(),
    val emblemAnchor: EmblemAnchor? = null,
    val oneTrick: OneTrick? = null,
    val notes: String? = null,
) {
    /**
     * Blank strings count as absent, so a blank style falls back to playstyle, and null is
     * returned when both are blank or null.
     */
    val styleLabel: String? get() = style?.takeIf { it.isNotBlank() } ?: playstyle?.takeIf { it.isNotBlank() }

    /** Trend delta from the flat `trendDelta`, falling back to the nested `trend.delta`. */
    val trendChange: Double? get() = trendDelta ?: trend?.delta

    /** The delta gated by its own ~95% confidence band (or a fixed 0.05 threshold
     *  when no SE is known). Returns the delta when it is meaningful, else null. */
    val trendSignal: Double? get() {
        // A flat trendDelta wins even when a nested trend is present, yet the band still uses
        // trend.se, which may belong to a different delta.
        val d = trendChange ?: return null
        val se = trend?.se
        return when {
            // A null se falls to the fixed threshold, but se of 0 stays here, so any non-zero
            // delta passes. The test is strict, so a delta exactly on the band edge is dropped.
            se != null -> if (abs(d) > 1.96 * se) d else null
            else -> if (abs(d) >= 0.05) d else null   // no SE available
        }
    }

    /**
     * Exact, case-sensitive match on the full source text; any other wording is not treated as
     * own.
     */
    val isOwn: Boolean get() = source == OWN_SOURCE

    companion object {
        const val OWN_SOURCE = "your own sampled games"
    }
}
