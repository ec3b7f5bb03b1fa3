/*
 * Holds a game count and an average; absent serialized fields decode as zero.
 */
package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

@Serializable
data class AnchorSample(val games: Int = 0, val avg: Double = 0.0)
