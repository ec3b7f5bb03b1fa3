package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

/**
 * Trend data; both values are optional.
 */
@Serializable
data class Trend(
  val delta: Double? = null,
  val se: Double? = null
)
