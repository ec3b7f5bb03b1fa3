/*
 * Serializable record pairing a source string and game count with optional numeric statistics.
 */
package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when any key is absent.
 */
@Serializable
data class EmblemEvidence(
    val source: String = "",
    val games: Int = 0,
    val avg: Double? = null,
    val delta: Double? = null,
    val margin: Double? = null,
    val baseline: String? = null,
)
