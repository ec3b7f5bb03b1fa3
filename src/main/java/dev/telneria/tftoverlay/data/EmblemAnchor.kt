package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

/**
 * Emblem anchor data: where it came from, optional samples without a spatula
 * ([noSpat]) and with a single spatula ([singleSpat]), an optional [delta] and
 * an optional free-form [note].
 */
@Serializable
data class EmblemAnchor(
    val source: String = "",
    val noSpat: AnchorSample? = null,
    val singleSpat: AnchorSample? = null,
    val delta: Double? = null,
    val note: String? = null,
)
