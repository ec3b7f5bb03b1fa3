package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

/**
 * The leveling plan measured on the player's own games: committed boards per level and planned
 * levels. Both lists default to empty, so either may be omitted.
 */
@Serializable
data class OwnLevelPlan(
    val byLevel: List<LevelBoard> = emptyList(),
    val planned: List<PlannedLevel> = emptyList(),
)
