/*
 * Serializable trait entry whose missing fields decode as an empty name or zero.
 */
package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

@Serializable
data class PlannedTrait(
    val name: String = "",
    val count: Int = 0,
    val style: Int = 0
)
