package dev.telneria.tftoverlay.augment

import kotlinx.serialization.Serializable

/**
 * Result category of a single scan attempt. Every outcome other than OK is a failure.
 */
@Serializable
enum class ScanOutcome {
    OK,
    /** There were no augment names to match the frame against. */
    NO_CANDIDATES,
    /** Screen capture failed. */
    CAPTURE_FAILED,
    /** The captured frame was blank. */
    BLANK_FRAME,
    /** Text recognition returned no usable text. */
    NO_TEXT,
    /** Recognised text matched no known augment. */
    NO_MATCH,
    /** Text recognition failed to run. */
    OCR_FAILED;

    /**
     * Only OK counts as success, so any outcome added later is a failure unless it is OK.
     */
    val isFailure: Boolean get() = this != OK
}
