package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

/**
 * One item offer in the comp's carousel table. [weight] is optional and may be omitted.
 */
@Serializable
data class CarouselEntry(val item: String = "", val weight: Double? = null)
