/*
 * Serializable name with optional holder and tier, which decode as null when absent.
 */
package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

@Serializable
data class ArtifactRec(val name: String = "", val holder: String? = null, val tier: String? = null)
