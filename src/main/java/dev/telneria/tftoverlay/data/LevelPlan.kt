/*
 * Serializable per-level plan; absent fields decode as zero, an empty unit list, or null.
 */
package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

@Serializable
data class LevelPlan(
    val level: Int = 0,
    val units: List<String> = emptyList(),
    val winRate: Double? = null,
    val rolls: Double? = null,
    val note: String? = null,
    val positioning: Positioning? = null,
)
