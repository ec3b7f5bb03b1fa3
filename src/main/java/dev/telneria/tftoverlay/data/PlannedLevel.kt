/*
 * Serializable plan for one level; defaults let missing fields decode as zero or empty lists.
 */
package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

@Serializable
data class PlannedLevel(
    val level: Int = 0,
    val units: List<LevelUnit> = emptyList(),
    val traits: List<PlannedTrait> = emptyList(),
    val holders: List<ItemHolder> = emptyList()
)
