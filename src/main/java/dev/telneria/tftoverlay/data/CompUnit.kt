package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

/**
 * One unit of a comp. Every field has a default, so a unit that omits a key still decodes; a
 * missing cost reads as zero, which [CompParser] then names as out of range.
 */
@Serializable
data class CompUnit(
    val name: String = "",
    val cost: Int = 0,
    val stars: Int = 1,
    val items: List<String> = emptyList(),
    val builds: List<UnitBuild> = emptyList(),
    val carry: Boolean = false,
)
