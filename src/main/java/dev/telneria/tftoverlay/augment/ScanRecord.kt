package dev.telneria.tftoverlay.augment

import kotlinx.serialization.Serializable

/**
 * One OCR/augment scan cycle, with its timings and the candidate list with match scores.
 */
@Serializable
data class ScanRecord(
    val id: Long = 0,
    val at: Long = 0,
    val trigger: ScanTrigger = ScanTrigger.MANUAL,
    val outcome: ScanOutcome = ScanOutcome.OK,
    val grabMs: Int = 0,
    val ocrMs: Int = 0,
    val matchMs: Int = 0,
    val totalMs: Int = 0,
    val blocks: Int = 0,
    val lines: Int = 0,
    val attempts: Int = 1,                              // more than 1 when the scan was retried
    val compDeclared: Boolean = false,
    val candidates: List<ScanCandidate> = emptyList(),
    val frame: String? = null,
    val label: String? = null,
) {
    /** Candidates marked as chosen. */
    val chosen: List<ScanCandidate> get() = candidates.filter { it.chosen }

    /** Highest match score seen, chosen or not; 0 when there are no candidates. */
    val bestScore: Float get() = candidates.maxOfOrNull { it.score } ?: 0f

    /** How many chosen candidates are in the composition. */
    val chosenInComp: Int get() = chosen.count { it.inComp }

    /**
     * Derived from attempts, which defaults to 1, so a record built or decoded without that field
     * counts as not retried. Zero or negative attempts also read as false, since only values above
     * 1 mark a retried scan, matching the comment on the attempts field.
     */
    val retried: Boolean get() = attempts > 1
}
