package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

/** Players who force this comp, with their stat; absent when not measured. */
@Serializable
data class OneTrick(val forced: ForcedStat? = null)
