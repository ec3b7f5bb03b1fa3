package dev.telneria.tftoverlay.augment

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import dev.telneria.tftoverlay.data.Names

/**
 * Watches the screen for the Augment "Choose One" screen and tells you when it opens.
 *
 * Every [POLL_MS] it asks the overlay for a small image of the title band and reads
 * it with on-device OCR, at most one read at a time. While the frame has not
 * changed, reads are skipped for up to [IDLE_READ_MS].
 */
class ChoiceWatcher(
    private val grabTitleBand: (((Bitmap?) -> Unit) -> Unit),
    private val onChoiceScreen: () -> Unit,
    /** A counter that moves when the frame changes. Null means treat every poll as
     *  a change. */
    private val changeCount: (() -> Long)? = null,
    /** An [OcrSession] kept by the caller, read through and never closed here.
     *  Leave it out and a session is opened for each read. */
    private val ocr: OcrSession? = null,
    /** Read live, so a re-calibration applies while it watches. */
    private val tuning: ScanTuning = ScanTuning.DEFAULT
) {
    /**
     * Everything runs on the main looper, so the state fields below are touched from one thread
     * and need no locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    /**
     * Set while a grab or OCR read is outstanding; a poll that sees it only reschedules, keeping
     * at most one read going.
     */
    private var inFlight = false

    /** The frame change count the last read was made against; -1 before any. */
    private var seenChange = -1L

    /** When the title was last actually read — bounds how long it goes without. */
    private var lastReadAt = 0L

    /** A change seen on a poll that skipped the read; carried to the next read. */
    private var pendingChange = false

    /** When the title was last seen and accepted — the latch's re-fire anchor. 0 = not latched. */
    private var latchedAt = 0L

    private val tick = object : Runnable {
        override fun run() = poll()
    }

    fun start() {
        if (running) return
        running = true
        // Clearing the latch on start makes the first title seen after a restart fire at once.
        latchedAt = 0L
        seenChange = -1L
        lastReadAt = 0L
        pendingChange = false
        handler.postDelayed(tick, POLL_MS)
    }

    fun stop() {
        running = false
        latchedAt = 0L
        handler.removeCallbacks(tick)
    }

    private fun schedule() {
        if (running) handler.postDelayed(tick, POLL_MS)
    }

    private fun poll() {
        // Even a skipped poll reschedules while running, so the loop keeps ticking.
        if (!running || inFlight) return schedule()
        val now = System.currentTimeMillis()
        val count = changeCount?.invoke()
        // A null counter makes every poll a change, so the title is read on every tick.
        val changed = count == null || count != seenChange
        if (count != null) seenChange = count

        // Skip the read while nothing has changed, but never for longer than
        // IDLE_READ_MS. A change seen on a skipped poll is kept for the next read.
        pendingChange = pendingChange || changed
        if (!shouldReadTitle(changed, lastReadAt, now)) {
            return schedule()
        }

        val changedNow = pendingChange
        pendingChange = false

        lastReadAt = now
        inFlight = true
        // inFlight must be cleared on every path out of this callback, or polling stops for good.
        grabTitleBand { band ->
            if (band == null) {
                inFlight = false; return@grabTitleBand schedule()
            }
            // The decision uses the change captured before the grab, not one seen while OCR ran.
            readTitle(band) { lines -> onDecision(isChoiceTitle(lines, tuning.titleThreshold), changedNow) }
        }
    }

    /** OCR the title band and hand back the text of each recognised line. */
    private fun readTitle(band: Bitmap, onLines: (List<String>) -> Unit) {
        val shared = ocr
        if (shared != null) {
            // The shared session is left open; the caller owns its lifetime.
            shared.recognize(band) { result -> onLines(result.lines.map { it.text }) }
            return
        }
        // No shared session: open one for this read and close it once the result is in.
        val session = OcrSession()
        session.recognize(band) { result ->
            session.close()
            onLines(result.lines.map { it.text })
        }
    }

    /** Apply one read's verdict: update the latch, fire if due, and schedule the next poll. */
    private fun onDecision(titleUp: Boolean, changed: Boolean) {
        val now = System.currentTimeMillis()
        val shouldFire = shouldFire(titleUp, latchedAt, now, changed)
        // Re-anchor on a fire, hold while the title stays up, let go once it is gone.
        latchedAt = if (titleUp) (if (shouldFire) now else latchedAt) else 0L
        // A read that was outstanding when the watcher stopped never fires.
        if (shouldFire && running) onChoiceScreen()
        inFlight = false
        schedule()
    }

    companion object {
        /** How often the watcher polls. */
        const val POLL_MS = 900L
        /** The longest the title goes unread while the frame does not change. */
        const val IDLE_READ_MS = 5000L
        /** The minimum time after a fire before a frame change may fire again. */
        const val MIN_REFIRE_MS = 1_200L
        /** While the title stays up, fire again after this long even without a change. */
        const val REFIRE_MS = 3_000L

        /** Whether a title read is owed THIS poll, rather than left unpaid. */
        fun shouldReadTitle(changed: Boolean, lastReadAt: Long, now: Long): Boolean =
            changed || lastReadAt == 0L || now - lastReadAt >= IDLE_READ_MS

        /**
         * Whether any recognised line, normalised, is at least six characters and
         * matches "Choose One" with a similarity of at least [threshold].
         */
        fun isChoiceTitle(
            lines: List<String>,
            threshold: Float = ScanTuning.DEFAULT.titleThreshold
        ): Boolean {
            // Normalising both sides lets case and spacing differences still match.
            val target = Names.normalize("Choose One")
            val reader = AugmentReader()
            return lines.any { line ->
                val normalised = Names.normalize(line)
                // The six-character floor keeps short OCR fragments from scoring high on
                // similarity alone.
                normalised.length >= 6 && reader.similarity(normalised, target) >= threshold
            }
        }

        /**
         * Whether a fire should happen now. [titleUp] is whether the title is on screen
         * *right now* — a title that is gone never fires, even if [latchedAt] is stale.
         * [latchedAt] is when the title last fired (0 = not latched). [now] is passed in
         * so the logic can be driven without a clock.
         *
         * [changed] is whether the frame changed before this read; a change fires again
         * once [MIN_REFIRE_MS] has passed, even while the title is still standing.
         */
        fun shouldFire(
            titleUp: Boolean,
            latchedAt: Long,
            now: Long,
            changed: Boolean = false
        ): Boolean = when {
            !titleUp -> false                                   // title gone — never fire
            latchedAt == 0L -> true                             // not latched — always fire
            // Example: latched at 1000, a change at 2100 fires (1100 is under 1200, so at 2199 it
            // would not).
            changed && now - latchedAt >= MIN_REFIRE_MS -> true
            // Checked after the change rule, so an unchanged frame re-fires only every 3000 ms.
            now - latchedAt >= REFIRE_MS -> true                // ceiling while the title stays up
            else -> false                                       // latched — suppress
        }
    }
}
