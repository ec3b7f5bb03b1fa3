package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

/** A unit recommended for a tier, with its drop chance. */
@Serializable
data class LevelUnit(
    val name: String = "",
    val cost: Int = 0,
    /** Drop chance of rolling this unit at this tier, or null when it hasn't been measured. */
    val rate: Double? = null,
)
