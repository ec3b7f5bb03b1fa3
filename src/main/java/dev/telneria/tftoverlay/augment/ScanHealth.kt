package dev.telneria.tftoverlay.augment

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Turns raw [ScanRecord]s into numbers and lines worth reading.
 *
 * The sheet only has to lay this out: how often scans read, how fast they
 * were, what failed, and for each scan which candidates were chosen or, when
 * nothing was, the closest candidates the matcher saw.
 */
object ScanHealth {

    data class Summary(
        val total: Int,
        val ok: Int,
        val auto: Int,
        val retried: Int,
        val medianTotalMs: Int,
        val medianOcrMs: Int,
        val slowestMs: Int,
        /** Failure modes only, most common first, OK omitted. */
        val failures: List<Pair<ScanOutcome, Int>>,
        val since: Long,
    ) {
        val failed: Int get() = total - ok
        /**
         * Zero scans gives 0 instead of dividing by zero.
         */
        val successRate: Float get() = if (total == 0) 0f else ok.toFloat() / total
    }

    fun summarize(records: List<ScanRecord>): Summary {
        // An empty list would make maxOf and minOf throw, so every field is zero here and since is
        // 0L.
        if (records.isEmpty()) return Summary(0, 0, 0, 0, 0, 0, 0, emptyList(), 0L)
        val failures = records
            .filter { it.outcome.isFailure }
            .groupingBy { it.outcome }
            .eachCount()
            .toList()
            .sortedWith(compareByDescending<Pair<ScanOutcome, Int>> { it.second }.thenBy { it.first.name })
        return Summary(
            total = records.size,
            ok = records.count { !it.outcome.isFailure },
            auto = records.count { it.trigger == ScanTrigger.AUTO },
            retried = records.count { it.retried },
            medianTotalMs = median(records.map { it.totalMs }),
            medianOcrMs = median(records.map { it.ocrMs }),
            slowestMs = records.maxOf { it.totalMs },
            failures = failures,
            since = records.minOf { it.at },
        )
    }

    /** 0 on `[]`. With an even count, the mean of the two middle values. */
    fun median(values: List<Int>): Int {
        if (values.isEmpty()) return 0
        val sorted = values.sorted()
        val mid = sorted.size / 2
        // Even count averages the two middle values with integer division, so [100, 201] gives
        // 150, not 150.5.
        return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2
    }

    /** One sentence for the top of the sheet. */
    fun headline(summary: Summary): String = when {
        summary.total == 0 -> "No scans recorded yet."
        else -> {
            // Truncates rather than rounds: 2 of 3 read gives 66%, never 67%.
            val pct = (summary.successRate * 100).toInt()
            "${summary.total} scans · $pct% read · median ${summary.medianTotalMs} ms"
        }
    }

    /** Second line: speed and where the time goes. */
    fun detail(summary: Summary): String = when {
        summary.total == 0 -> ""
        else -> buildString {
            append("OCR median ")
            append(summary.medianOcrMs)
            append(" ms · slowest ")
            append(summary.slowestMs)
            append(" ms · ")
            append(summary.auto)
            append(" auto / ")
            // Manual is derived as total minus auto, so any trigger other than AUTO counts as
            // manual.
            append(summary.total - summary.auto)
            append(" manual")
            if (summary.retried > 0) append(" · ").append(summary.retried).append(" retried")
        }
    }

    /** One line per failure mode: `3× no text in the frame`. */
    fun failureLines(summary: Summary): List<String> =
        summary.failures.map { (outcome, count) -> "$count× ${describe(outcome)}" }

    /**
     * The when has no else, so a new ScanOutcome value stops this from compiling until it gets a
     * description.
     */
    fun describe(outcome: ScanOutcome): String = when (outcome) {
        ScanOutcome.OK -> "read"
        ScanOutcome.NO_CANDIDATES -> "no augment list on the device"
        ScanOutcome.CAPTURE_FAILED -> "no frame from the projection"
        ScanOutcome.BLANK_FRAME -> "frame came back blank"
        ScanOutcome.NO_TEXT -> "no text in the frame"
        ScanOutcome.NO_MATCH -> "text, but no name matched"
        ScanOutcome.OCR_FAILED -> "OCR itself failed"
    }

    // ── Per-record lines ────────────────────────────────────────────────────

    private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US)

    /**
     * `21:04:12  auto  text, but no name matched  840 ms  ·  best miss Iron Trail 0.74`
     *
     * The suffix lists what was chosen (and how many of those were in the
     * declared comp), or else the two closest candidates, plus any label
     * attached to the record.
     */
    fun line(record: ScanRecord, zone: ZoneId = ZoneId.systemDefault()): String {
        val clock = TIME.format(
            Instant.ofEpochMilli(record.at).atZone(zone),
        )
        val trigger = if (record.trigger == ScanTrigger.AUTO) "auto" else "manual"
        val head = "$clock  $trigger  ${describe(record.outcome)}  ${record.totalMs} ms"

        val tail = buildList {
            if (record.retried) add("retried")
            when {
                // Chosen candidates win over near misses; the two branches never both appear.
                record.chosen.isNotEmpty() -> {
                    add(record.chosen.joinToString(", ") { "${it.name} ${score(it.score)}" })
                    if (record.compDeclared) {
                        // Shown only when a comp was declared, since without one the in-comp count
                        // has nothing to compare against.
                        add("${record.chosenInComp} of ${record.chosen.size} in your comp")
                    }
                }
                // Nothing chosen: show the two closest candidates.
                record.candidates.isNotEmpty() -> {
                    add(
                        "best miss " +
                            record.candidates.take(2).joinToString(", ") { "${it.name} ${score(it.score)}" },
                    )
                }
            }
            // The block count is shown only for NO_TEXT, where zero blocks explains the outcome;
            // other outcomes leave it out.
            if (record.blocks == 0 && record.outcome == ScanOutcome.NO_TEXT) add("0 blocks")
            record.label?.let { add("labelled: $it") }
        }

        // Fields join with "  ·  " after the head; an empty tail adds no trailing separator, so a
        // plain OK scan with nothing chosen ends at its duration.
        return if (tail.isEmpty()) head else head + "  ·  " + tail.joinToString("  ·  ")
    }

    /** Whole sheet as text: the summary lines, then one line a scan. Newest first. */
    fun report(records: List<ScanRecord>, zone: ZoneId = ZoneId.systemDefault()): String {
        val summary = summarize(records)
        return buildString {
            append(headline(summary))
            detail(summary).takeIf { it.isNotEmpty() }?.let { append('\n').append(it) }
            failureLines(summary).forEach { append('\n').append(it) }
            // The extra newline leaves a blank line between the summary block and the per-scan
            // lines.
            if (records.isNotEmpty()) append('\n')
            // Sorts a copy by time, so the caller's list order is kept and the newest scan prints
            // first.
            records.sortedByDescending { it.at }.forEach { append('\n').append(line(it, zone)) }
        }
    }

    /** Two decimals, locale-proof: `0.74` on a German phone is still `0.74`. */
    private fun score(value: Float): String = "%.2f".format(Locale.US, value)
}
