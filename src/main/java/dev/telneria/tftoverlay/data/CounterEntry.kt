package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

/** A comp this one is weak against. A missing name decodes as empty. */
@Serializable
data class CounterEntry(val name: String = "")
