/*
 * Serializable data record for one trait: a name, integer fields, and holder names.
 */
package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding accepts input that omits any field.
 */
@Serializable
data class CompTrait(
    val name: String = "",
    val units: Int = 0,
    val active: Int = 0,
    val next: Int? = null,
    val holders: List<String> = emptyList(),
)
