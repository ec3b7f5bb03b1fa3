/*
 * Serializable stage-and-plan text pair; defaulted fields may be absent when decoded.
 */
package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

@Serializable
data class StagePlan(
    val stage: String = "",
    val plan: String = "",
)
