package dev.telneria.tftoverlay.augment

import android.content.Context
import java.io.File

/**
 * Every scan this device has done, made browsable.
 *
 * The recent scans, each with its outcome ([ScanHealth]) and, where the device kept one, the
 * frame itself.
 *
 * It is a thin seam over [ScanStorage]'s three stores — reading the log, matching the labels,
 * fetching frame files — exposing that as presentation-shaped data.
 *
 * Construct it where the context is: `ScanDiagnostics(context)`.
 */
class ScanDiagnostics(private val context: Context) {
    /**
     * Each store is opened lazily, so constructing this touches no file until a method first needs
     * one.
     */
    private val log by lazy { ScanLog(ScanStorage.logFile(context)) }
    private val labels by lazy { ScanLabels(ScanStorage.labelsFile(context)) }
    private val archive by lazy { CaptureArchive(ScanStorage.frameDir(context)) }

    /**
     * One recorded scan, joined to whatever label was written for it and, where it produced one,
     * the frame the device kept.
     *
     * [line] is the scan's readable outcome ([ScanHealth.line]) and [frame] the image to show
     * beside it; [frame] may be null.
     */
    data class Entry(
        val record: ScanRecord,
        val line: String,
        val frame: File?,
    )

    /** The most recent [limit] scans, carrying their labels. */
    fun records(limit: Int = ScanLog.CAP): List<ScanRecord> {
        /**
         * Refreshed on every call so records written since the last read appear; the labels are
         * re-read each time too.
         */
        log.refresh()
        val labels = labels.all()
        return log.recent(limit).map { r ->
            val label = labels[r.id]
            // A scan with no stored label keeps the record as it came from the log, so only
            // labelled scans are copied.
            if (label != null) r.copy(label = label) else r
        }
    }

    /** True before any scan has been recorded — the Diagnostics view's empty state. */
    val isEmpty: Boolean get() = records(1).isEmpty()

    /** That history rolled up into its headline numbers ([ScanHealth]). */
    fun summary(): ScanHealth.Summary = ScanHealth.summarize(records())

    /**
     * The health view as lines, ready to render: the headline, the detail when there is one, then
     * why the scans failed.
     */
    fun summaryLines(): List<String> {
        // Computed once, so the headline, detail and failure lines all describe the same snapshot
        // of the log.
        val summary = summary()
        return buildList {
            add(ScanHealth.headline(summary))
            // An empty detail adds no line, so the list is the headline followed directly by the
            // failure lines.
            ScanHealth.detail(summary).takeIf { it.isNotEmpty() }?.let(::add)
            addAll(ScanHealth.failureLines(summary))
        }
    }

    /** The recent scans with their outcome lines and frames — what the Diagnostics view renders. */
    fun entries(limit: Int = 20): List<Entry> =
        records(limit).map { r -> Entry(r, ScanHealth.line(r), archive.file(r.frame)) }

    /** The frame file for [record], whether or not the device kept one. */
    fun frameFor(record: ScanRecord): File? = archive.file(record.frame)

    /** Labels the scan [id] with [text]. */
    fun label(id: Long, text: String) = labels.set(id, text)

    /** The diagnostics export as text. */
    fun report(): String = ScanHealth.report(records())

    /** Wipes all three stores. */
    fun clear() {
        // The three stores are cleared in turn; a failure part-way leaves the later stores
        // untouched.
        log.clear()
        labels.clear()
        archive.clear()
    }

    /** Whether the archive holds a kept frame. */
    val retains: Boolean get() = archive.file(CaptureArchive.LAST) != null
}
