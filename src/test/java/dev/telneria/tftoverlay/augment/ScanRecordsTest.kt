/*
 * Tests the scan stores one by one: ScanLog, ScanLabels and CaptureArchive, then ScanDiagnostics,
 * which joins all three, and the text ScanHealth builds from records. record() sets each record's
 * time to id * 1000 ms and its OCR time to half the total, so the times and medians in the
 * expected strings follow from the ids and totals. The direct executor runs ScanLog's writes
 * inline, so a file can be read back right after append.
 */
package dev.telneria.tftoverlay.augment

import android.graphics.Bitmap
import dev.telneria.tftoverlay.Host
import java.io.File
import java.time.ZoneOffset
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanRecordsTest {
    private val direct = Executor { it.run() }

    private fun record(id: Long, outcome: ScanOutcome = ScanOutcome.OK, trigger: ScanTrigger = ScanTrigger.MANUAL, totalMs: Int = 100,
                       candidates: List<ScanCandidate> = emptyList(), frame: String? = null, attempts: Int = 1) =
        ScanRecord(id = id, at = id * 1000, trigger = trigger, outcome = outcome, totalMs = totalMs, ocrMs = totalMs / 2,
            candidates = candidates, frame = frame, attempts = attempts, compDeclared = true)

    @Test
    fun scanLogKeepsTheNewestInItsFile() {
        val file = File(Host.app.filesDir, "log.json")
        // cap = 3 keeps only the newest three: after ids 1 to 4 the file holds 4, 3 and 2, and the
        // next id is 5.
        val log = ScanLog(file, cap = 3, io = direct)
        (1L..4L).forEach { log.append(record(it)) }
        assertEquals(5L, log.nextId())
        val reread = ScanLog(file, io = direct)
        assertEquals(listOf(4L, 3L, 2L), reread.recent().map { it.id })
        reread.clear()
        // A cleared log and an unparsable file both read back as empty instead of failing.
        assertEquals(emptyList<ScanRecord>(), ScanLog(file).all())
        file.writeText("{broken")
        assertEquals(emptyList<ScanRecord>(), ScanLog(file).all())
    }

    @Test
    fun labelsAreKeptByScanId() {
        val file = File(Host.app.filesDir, "labels.json")
        ScanLabels(file).set(7, "three augments")
        ScanLabels(file).set(9, "loading screen")
        assertEquals(mapOf(7L to "three augments", 9L to "loading screen"), ScanLabels(file).all())
        ScanLabels(file).clear()
        assertEquals(emptyMap<Long, String>(), ScanLabels(file).all())
        // A null file gives an empty map.
        assertEquals(emptyMap<Long, String>(), ScanLabels(null).all())
    }

    @Test
    fun archiveSavesFramesAndPrunesByNumericId() {
        val dir = File(Host.app.cacheDir, "frames")
        val archive = CaptureArchive(dir, cap = 2)
        val frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        for (id in listOf(9L, 10L, 11L)) assertEquals("scan_$id.png", archive.save(id, frame))
        // With cap = 2, only the two highest ids survive, along with the LAST file.
        assertEquals(setOf("scan_10.png", "scan_11.png", CaptureArchive.LAST), dir.list()!!.toSet())
        assertNull(archive.file("scan_9.png"))
        // Pruning orders names by their number. As plain text, scan_9 would sort after scan_11 and
        // scan_10 would go; by number, scan_9 is the oldest and the only one returned, and scan_x,
        // which has no number, is not returned.
        assertEquals(listOf("scan_9.png"), CaptureArchive.prune(listOf("scan_10.png", "scan_9.png", "scan_x.png", "scan_11.png"), 2))
        // The directory given is an existing file, so save cannot write and returns null.
        assertNull(CaptureArchive(File(dir, "scan_10.png")).save(1, frame))
    }

    @Test
    fun diagnosticsJoinLogLabelsAndFrames() {
        val diagnostics = ScanDiagnostics(Host.app)
        assertTrue(diagnostics.isEmpty)
        assertFalse(diagnostics.retains)
        val frame = CaptureArchive(ScanStorage.frameDir(Host.app)).save(2, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        val log = ScanLog(ScanStorage.logFile(Host.app), io = direct)
        log.append(record(1, ScanOutcome.NO_TEXT))
        log.append(record(2, frame = frame))
        diagnostics.label(1, "menu")
        // retains turns true once a label is set.
        assertTrue(diagnostics.retains)
        val entries = diagnostics.entries()
        // Entries come newest first, each with its label and saved frame joined to the record.
        assertEquals(listOf(2L, 1L), entries.map { it.record.id })
        assertEquals("menu", entries[1].record.label)
        assertEquals(frame, entries[0].frame?.name)
        // Two scans with one OK give 50% read; both total 100 ms, so each OCR time is 50 ms.
        assertEquals(listOf("2 scans · 50% read · median 100 ms", "OCR median 50 ms · slowest 100 ms · 0 auto / 2 manual", "1× no text in the frame"),
            diagnostics.summaryLines())
        assertTrue(diagnostics.report().contains("labelled: menu"))
        diagnostics.clear()
        // clear runs in the background, so the test waits for it.
        Host.waitFor { diagnostics.isEmpty }
        assertFalse(diagnostics.retains)
    }

    @Test
    fun healthSummaryAndLines() {
        val chosen = listOf(ScanCandidate("Iron Trail", score = 0.97f, chosen = true, inComp = true), ScanCandidate("Stone Skin", score = 0.9f, chosen = true))
        val misses = listOf(ScanCandidate("Iron Will", score = 0.74f), ScanCandidate("Twin Blades", score = 0.5f), ScanCandidate("X", score = 0.1f))
        val records = listOf(
            record(1, totalMs = 100, candidates = chosen),
            record(2, ScanOutcome.NO_MATCH, ScanTrigger.AUTO, totalMs = 201, candidates = misses, attempts = 2),
            record(3, ScanOutcome.NO_TEXT, totalMs = 300),
            record(4, ScanOutcome.NO_MATCH, totalMs = 50),
        )
        val summary = ScanHealth.summarize(records)
        // Failures are counted by outcome, most frequent first; the OK scan is not counted.
        assertEquals(listOf(ScanOutcome.NO_MATCH to 2, ScanOutcome.NO_TEXT to 1), summary.failures)
        // Totals 50, 100, 201 and 300 give a median of (100 + 201) / 2 = 150 in whole ms; record 2
        // made two attempts, so one scan counts as retried.
        assertEquals(Triple(150, 300, 1), Triple(summary.medianTotalMs, summary.slowestMs, summary.retried))
        // One OK scan out of four gives 25% read.
        assertEquals("4 scans · 25% read · median 150 ms", ScanHealth.headline(summary))
        assertEquals("No scans recorded yet.", ScanHealth.headline(ScanHealth.summarize(emptyList())))
        // The time is at = 1000 ms shown in UTC; one of the two chosen candidates is inComp, hence
        // 1 of 2.
        assertEquals("00:00:01  manual  read  100 ms  ·  Iron Trail 0.97, Stone Skin 0.90  ·  1 of 2 in your comp",
            ScanHealth.line(records[0], ZoneOffset.UTC))
        // A retried miss lists its best-scoring misses; only the top two appear, so X at 0.10 is
        // left out.
        assertEquals("00:00:02  auto  text, but no name matched  201 ms  ·  retried  ·  best miss Iron Will 0.74, Twin Blades 0.50",
            ScanHealth.line(records[1], ZoneOffset.UTC))
        assertEquals("00:00:03  manual  no text in the frame  300 ms  ·  0 blocks", ScanHealth.line(records[2], ZoneOffset.UTC))
        // The report ends with a blank line, then one line per record, newest first.
        assertTrue(ScanHealth.report(records, ZoneOffset.UTC).endsWith("\n\n" + ScanHealth.line(records[3], ZoneOffset.UTC) + "\n" +
            ScanHealth.line(records[2], ZoneOffset.UTC) + "\n" + ScanHealth.line(records[1], ZoneOffset.UTC) + "\n" + ScanHealth.line(records[0], ZoneOffset.UTC)))
    }
}
