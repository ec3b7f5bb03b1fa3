package dev.telneria.tftoverlay.augment

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/**
 * A per-capture wrapper around [TextRecognizer]. The recogniser is created
 * lazily on first use and released at most once, through one `synchronized`
 * [close]; the lifecycle is an explicit [recognize]/[close] pair.
 */
class OcrSession {
    data class Line(val text: String, val box: Rect?)

    /**
     * One capture's worth of OCR output. [failure] is `null` for a READ (zero
     * lines is then a genuine "nothing on this screen"), and a human-readable
     * reason otherwise — so a crashed or dead recogniser is never reported as
     * a successful, empty scan.
     */
    data class Result(
        val lines: List<Line>,
        val blocks: Int,
        val failure: String?,
    ) {
        val ok: Boolean get() = failure == null

        companion object {
            /**
             * A read with no lines and no failure, so ok is true.
             */
            val EMPTY = Result(emptyList(), 0, null)
            fun failed(reason: String) = Result(emptyList(), 0, reason)
        }
    }

    private val lock = Any()
    private var closed = false
    private var recognizer: TextRecognizer? = null

    /**
     * Run OCR on [bitmap], delivering the lines and block count to [onResult].
     * After [close], or when no recogniser can be created, resolves immediately
     * with [Result.failed] so the caller always gets a result.
     */
    fun recognize(bitmap: Bitmap, onResult: (Result) -> Unit) {
        // A recogniser already handed out here may keep running after a concurrent close. Its
        // listeners still deliver a result.
        val client = client()
        if (client == null) {
            onResult(Result.failed("capture session closed"))
            return
        }
        // A bitmap the recogniser cannot ingest (degenerate / recycled) can
        // throw synchronously from `process`; report it as a failed result
        // instead of letting the exception escape.
        try {
            client.process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener { text ->
                    val lines = buildList {
                        for (block in text.textBlocks) {
                            block.lines.forEach { add(Line(it.text, it.boundingBox)) }
                        }
                    }
                    // The block count is reported separately because lines are flattened across
                    // blocks. For example, two blocks of three lines each give six lines and a
                    // count of two.
                    onResult(Result(lines, text.textBlocks.size, null))
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "OCR failed: ${e.message}")
                    onResult(Result.failed(e.message ?: "OCR failed"))
                }
        } catch (e: Exception) {
            Log.w(TAG, "OCR could not start: ${e.message}")
            onResult(Result.failed(e.message ?: "OCR could not start"))
        }
    }

    private fun client(): TextRecognizer? = synchronized(lock) {
        if (closed) return null
        // Creation failure yields null rather than throwing, so recognize reports it as a failed
        // result. Nothing is cached, so the next call tries to create the client again.
        recognizer ?: runCatching { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
            .getOrNull()
            ?.also { recognizer = it }
    }

    /**
     * Idempotent; safe to call concurrently with [recognize]. Releases the ML
     * Kit client at most once even when several callers race here.
     */
    fun close() {
        // Marking closed and taking the recogniser happen under one lock, so only one caller
        // receives a non-null client to close. A racing client() then sees closed and returns null
        // instead of creating a new recogniser.
        val taken = synchronized(lock) {
            closed = true
            recognizer.also { recognizer = null }
        }
        // Closed outside the lock so a slow or throwing release never blocks recognize. Any
        // exception from it is swallowed.
        runCatching { taken?.close() }
    }

    private companion object {
        const val TAG = "OcrSession"
    }
}
