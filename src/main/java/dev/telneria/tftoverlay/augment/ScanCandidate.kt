package dev.telneria.tftoverlay.augment

import kotlinx.serialization.Serializable

/** One candidate for a scanned label, with its match score. */
@Serializable
data class ScanCandidate(
    val name: String = "",
    val kind: String = "AUGMENT",
    val score: Float = 0f,
    val chosen: Boolean = false,
    val inComp: Boolean = false,
)
