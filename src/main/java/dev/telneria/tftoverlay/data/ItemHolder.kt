package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

// A unit that should be holding an item you carry.
// `carry` = the unit you carry it to; `on` = the unit to hold it on.
@Serializable data class ItemHolder(
    val carry: String = "",
    val on: String = "",
)
