package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

// The effects each augment grants directly, keyed by augment name.
@Serializable
data class AugmentEffects(
    val schema: Int = 1,
    val augments: Map<String, Effect> = emptyMap(),
) {
    // Lookup table keyed by the normalized augment name, built on first use from the decoded map.
    private val byName: Map<String, Effect> by lazy {
        buildMap(augments.size) {
            // Keys that normalize to the same string collapse into one entry, and the later put
            // replaces the earlier one.
            for ((key, value) in augments) put(OwnStats.normalize(key), value)
        }
    }

    /**
     * Null or blank names return null without a lookup; other names go through the same
     * normalization as the keys, so spelling differences it removes don't cause misses.
     */
    fun forAugment(name: String?): Effect? =
        if (name.isNullOrBlank()) null else byName[OwnStats.normalize(name)]

    /**
     * Defaults let entries omit any field when decoded.
     */
    @Serializable
    data class Effect(
        /** Kind of effect, as given in the data. */
        val kind: String = "",
        val grants: Grants = Grants(),
        /** Human-readable description of the effect. */
        val desc: String = "",
    )

    @Serializable
    data class Grants(
        /** Names of the traits granted. */
        val traits: List<String> = emptyList(),
        /** Whether a unit is granted. */
        val units: Boolean = false,
        /** Whether an item is granted. */
        val items: Boolean = false,
        /** Immediate economy grants. */
        val econ: List<String> = emptyList(),
        /** Stat gains granted. */
        val stats: List<String> = emptyList(),
    )
}
