package dev.telneria.tftoverlay.augment

import kotlinx.serialization.Serializable

/** What started a scan -- recorded per run so manual and automatic rounds read apart in the log. */
@Serializable
enum class ScanTrigger { MANUAL, AUTO }
