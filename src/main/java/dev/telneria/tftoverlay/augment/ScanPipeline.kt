package dev.telneria.tftoverlay.augment

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import dev.telneria.tftoverlay.data.Names

/**
 * The asynchronous screen->analyze->result pipeline. One code path serves both a
 * manual single-shot and the auto-detect round loop, so the whole frame lifecycle
 * (hide windows -> capture -> OCR -> record -> restore) is in exactly one place.
 *
 * Every stage checks [owns] before touching state and bails quietly if a [cancel] has
 * happened since, so a slow capture or OCR that lands after a cancel changes nothing.
 */
class ScanPipeline(
    private val capturer: ScreenCapturer,
    private val ocr: OcrSession,
    private val log: ScanLog,
    private val archive: CaptureArchive,
    private val tuning: ScanTuning,
    private val windowHideMs: Long,
    /**
     * Toggles the overlay's windows off (true) and back on (false) around a capture,
     * so our own panel stays out of the frame.
     */
    private val setWindowsHidden: (Boolean) -> Unit,
    private val candidates: () -> List<AugmentReader.Candidate>,
    private val compAugments: () -> Set<String>,
    private val onResult: (Result) -> Unit,
) {
    data class Result(val record: ScanRecord, val matches: List<AugmentReader.Match>)

    private val handler = Handler(Looper.getMainLooper())
    private val reader = AugmentReader(tuning)

    /** The id of the scan we are waiting on, or 0 when idle. */
    private var currentId = 0L
    val isBusy get() = currentId != 0L

    /**
     * Everything threaded through the stages. A retry is a re-entry into [attempt]
     * with the same run, so its timings accumulate.
     */
    private class Run(
        val id: Long,
        val trigger: ScanTrigger,
        val pool: List<AugmentReader.Candidate>,
        val startedAt: Long,
    ) {
        var attempts = 0
        var grabMs = 0
        var ocrMs = 0
        var matchMs = 0
        var blocks = 0
        var lines = 0
        var frame: String? = null
    }

    /**
     * Only one scan runs at a time; a trigger that arrives while busy is dropped, not queued.
     */
    fun scan(trigger: ScanTrigger) {
        if (isBusy) return
        val id = log.nextId()
        val pool = candidates()
        // This path never sets currentId, so deliver sees the pipeline idle and leaves the windows
        // alone.
        if (pool.isEmpty()) {
            // Nothing to match against: do not burn a capture or hide the windows.
            deliver(Run(id, trigger, emptyList(), SystemClock.elapsedRealtime()),
                ScanOutcome.NO_CANDIDATES, emptyList(), emptyList())
            return
        }
        val run = Run(id, trigger, pool, SystemClock.elapsedRealtime())
        // The id is set before hiding, so a cancel from here on restores the windows.
        currentId = id
        setWindowsHidden(true)
        attempt(run, windowHideMs)
    }

    /** Abort everything pending and restore the windows if a scan was running. */
    fun cancel() {
        // This drops a pending delayed attempt; a capture or OCR already in flight is stopped by
        // the owns check instead.
        handler.removeCallbacksAndMessages(null)
        val wasBusy = isBusy
        // The id is cleared first, so late callbacks from the old run fail owns.
        currentId = 0L
        if (wasBusy) setWindowsHidden(false)
    }

    private fun attempt(run: Run, settleMs: Long) {
        // Counted when scheduled, so the first attempt is already 1 when shouldRetry sees it.
        run.attempts++
        handler.postDelayed({
            if (!owns(run)) return@postDelayed
            val grabStart = SystemClock.elapsedRealtime()
            capturer.grabLatest { frame ->
                if (!owns(run)) return@grabLatest
                // This adds up across retries; with a 40 ms grab and then a 55 ms retry grab,
                // grabMs is 95.
                run.grabMs += (SystemClock.elapsedRealtime() - grabStart).toInt()
                if (frame == null) {
                    deliver(run, ScanOutcome.CAPTURE_FAILED, emptyList(), emptyList())
                } else if (!ScreenCapturer.hasContent(frame)) {
                    // A blank frame is archived anyway, for diagnosis.
                    archive.save(run.id, frame)?.let { run.frame = it }
                    deliver(run, ScanOutcome.BLANK_FRAME, emptyList(), emptyList())
                } else {
                    // Save before analyzing, so the frame is kept even if the analysis fails.
                    archive.save(run.id, frame)?.let { run.frame = it }
                    reader.analyze(frame, run.pool, ocr) { analysis -> onAnalysis(run, analysis) }
                }
            }
        }, settleMs)
    }

    private fun onAnalysis(run: Run, a: AugmentReader.Analysis) {
        if (!owns(run)) return
        run.ocrMs += a.ocrMs
        run.matchMs += a.matchMs
        // Block and line counts are overwritten, so they describe the last attempt only.
        run.blocks = a.blocks
        run.lines = a.lines

        if (a.failure != null) {
            deliver(run, ScanOutcome.OCR_FAILED, emptyList(), a.scored)
            return
        }
        // An empty grab is retried once, and only while the retry budget has room.
        if (a.matches.isEmpty() && shouldRetry(a.blocks, run.attempts, elapsed(run), tuning)) {
            // currentId is unchanged, so the windows stay hidden through the retry delay.
            attempt(run, tuning.retryDelayMs)
            return
        }
        deliver(
            run,
            when {
                a.matches.isNotEmpty() -> ScanOutcome.OK
                a.blocks == 0 -> ScanOutcome.NO_TEXT
                else -> ScanOutcome.NO_MATCH
            },
            a.matches,
            a.scored,
        )
    }

    private fun deliver(run: Run, outcome: ScanOutcome, matches: List<AugmentReader.Match>, scored: List<ScanCandidate>) {
        // The id is cleared before onResult, so a callback that starts a new scan is not refused
        // as busy.
        val wasBusy = isBusy
        currentId = 0L
        if (wasBusy) setWindowsHidden(false)

        // The live comp is re-read here, not captured when the scan started, so a comp
        // change mid-OCR shows on this scan. Best-effort and guarded, like the log: a
        // failing lookup must not eat a result that was otherwise computed.
        val comp = runCatching { compAugments() }.getOrDefault(emptySet())

        val record = ScanRecord(
            id = run.id,
            at = System.currentTimeMillis(),
            trigger = run.trigger,
            outcome = outcome,
            grabMs = run.grabMs,
            ocrMs = run.ocrMs,
            matchMs = run.matchMs,
            totalMs = elapsed(run).toInt(),
            blocks = run.blocks,
            lines = run.lines,
            attempts = run.attempts.coerceAtLeast(1),
            compDeclared = comp.isNotEmpty(),
            candidates = annotate(scored, comp),
            frame = run.frame,
        )
        runCatching { log.append(record) }  // diagnostics never block the overlay
        onResult(Result(record, matches))
    }

    /**
     * A zero id never owns, so nothing runs after a cancel or delivery.
     */
    private fun owns(run: Run) = currentId != 0L && currentId == run.id

    private fun elapsed(run: Run): Long = SystemClock.elapsedRealtime() - run.startedAt

    companion object {
        /**
         * Whether an attempt that found nothing is worth one more grab.
         *
         * Only when OCR saw *nothing* (not text that simply failed to match), only on
         * the first attempt, only within the retry budget, and only if retries are on.
         */
        internal fun shouldRetry(
            blocks: Int,
            attempts: Int,
            elapsedMs: Long,
            tuning: ScanTuning,
        ): Boolean =
            tuning.retryOnEmpty &&
                attempts <= 1 &&
                blocks == 0 &&
                elapsedMs <= tuning.retryBudgetMs

        /**
         * Overwrite each augment candidate's comp flag with whether its normalized
         * name is in [compAugments]; other kinds are flagged false.
         */
        internal fun annotate(scored: List<ScanCandidate>, compAugments: Set<String>): List<ScanCandidate> =
            if (scored.isEmpty()) scored
            else scored.map {
                val inComp = it.kind == "AUGMENT" && Names.normalize(it.name) in compAugments
                // An unchanged candidate is returned as the same instance rather than a copy.
                if (inComp == it.inComp) it else it.copy(inComp = inComp)
            }
    }
}
