/*
 * Serializable name with optional tier and note, which decode as null when absent.
 */
package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

@Serializable
data class AugmentRank(val name: String = "", val tier: String? = null, val note: String? = null)
