/*
 * Serializable level-and-share record; missing fields decode as zero.
 */
package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

@Serializable
data class LevelEnd(
    val level: Int = 0,
    val share: Double = 0.0,
)
