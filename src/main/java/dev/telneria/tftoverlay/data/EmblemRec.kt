/*
 * Holds one emblem entry's trait, holder, counts, tier, note, state and optional evidence as a
 * serializable value.
 */
package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any field; holderInComp then
 * becomes true.
 */
@Serializable
data class EmblemRec(
    val name: String = "",
    val trait: String? = null,
    val holder: String? = null,
    val holderInComp: Boolean = true,
    val have: Int = 0,
    val unlocks: Int = 0,
    val tier: String? = null,
    val note: String? = null,
    val state: String? = null,
    val evidence: EmblemEvidence? = null,
)
