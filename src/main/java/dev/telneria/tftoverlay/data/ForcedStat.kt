package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

/**
 * Player count, game count, average and data source of a stat; every field falls back to its default when absent.
 */
@Serializable
data class ForcedStat(
    val players: Int = 0,
    val games: Int = 0,
    val avg: Double = 0.0,
    val source: String = "",
)
