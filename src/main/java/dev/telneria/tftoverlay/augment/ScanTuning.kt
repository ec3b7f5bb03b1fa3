package dev.telneria.tftoverlay.augment

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The scan's knobs, shipped in the sync bundle's `scanTuning` section. Every field has a default,
 * so a section that omits a key still decodes.
 */
@Serializable
data class ScanTuning(
    /** Least similarity of a line to "Choose One" for the choice title to count as up. */
    val titleThreshold: Float = 0.75f,
    /** Least similarity of a recognised line to an augment name for it to count as read. */
    val matchThreshold: Float = 0.8f,
    /** Whether a grab in which OCR saw nothing is tried once more. */
    val retryOnEmpty: Boolean = true,
    /** The retry is only made this long after the scan started. */
    val retryBudgetMs: Long = 2_500L,
    /** Wait before the retry grab. */
    val retryDelayMs: Long = 350L,
) {
    companion object {
        val DEFAULT = ScanTuning()
        private val json = Json { ignoreUnknownKeys = true }

        /** The tuning in [file], or [DEFAULT] when the file is missing or unreadable. */
        fun load(file: File): ScanTuning =
            runCatching { json.decodeFromString<ScanTuning>(file.readText()) }.getOrDefault(DEFAULT)
    }
}
