package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

/**
 * Simple data model for a unit's items, with an optional note.
 */
@Serializable
data class UnitBuild(
  val items: List<String> = emptyList(),
  val note: String? = null
)
