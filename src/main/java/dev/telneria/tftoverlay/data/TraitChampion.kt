/*
 * Serializable champion name and cost; defaulted fields may be absent when decoded.
 */
package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

@Serializable
data class TraitChampion(
    val name: String = "",
    val cost: Int = 0,
)
