package dev.telneria.tftoverlay.augment

import android.graphics.Bitmap
import android.os.SystemClock
import dev.telneria.tftoverlay.data.Names

/**
 * Reads the augment names on a choice screen: OCRs the frame and scores every candidate name
 * against each recognised line. A line may hold several names side by side, so a name is matched
 * against the best-fitting stretch of a line, and two matches may not share a stretch.
 */
class AugmentReader(private val tuning: ScanTuning = ScanTuning.DEFAULT) {

    /** A name that may be on the screen. */
    data class Candidate(val name: String, val kind: String = "AUGMENT")

    /** A candidate read on the screen, with its score and the line it was read in. */
    data class Match(val name: String, val score: Float, val line: String)

    /**
     * One frame's reading. [scored] holds the closest candidates, best first, the matches among
     * them marked chosen; [failure] is the OCR's reason when it could not read.
     */
    data class Analysis(
        val matches: List<Match>,
        val scored: List<ScanCandidate>,
        val blocks: Int,
        val lines: Int,
        val ocrMs: Int,
        val matchMs: Int,
        val failure: String?,
    )

    /** Best alignment of one candidate: its score and where in which line it stands. */
    private class Hit(val candidate: Candidate, val score: Float, val line: Int, val start: Int, val end: Int) {
        fun overlaps(other: Hit) = line == other.line && start < other.end && other.start < end
    }

    /** 0..1 similarity of the normalised strings: 1 - edit distance / longer length; 0 when either is empty. */
    fun similarity(a: String, b: String): Float {
        val x = Names.normalize(a)
        val y = Names.normalize(b)
        if (x.isEmpty() || y.isEmpty()) return 0f
        return 1f - align(x, y, anywhere = false).first.toFloat() / maxOf(x.length, y.length)
    }

    /** OCR [frame] through [ocr] and match it against [pool]; [onDone] gets the analysis. */
    fun analyze(frame: Bitmap, pool: List<Candidate>, ocr: OcrSession, onDone: (Analysis) -> Unit) {
        val ocrStart = SystemClock.elapsedRealtime()
        ocr.recognize(frame) { result ->
            val ocrMs = (SystemClock.elapsedRealtime() - ocrStart).toInt()
            if (!result.ok) {
                onDone(Analysis(emptyList(), emptyList(), result.blocks, result.lines.size, ocrMs, 0, result.failure))
                return@recognize
            }
            val matchStart = SystemClock.elapsedRealtime()
            val texts = result.lines.map { it.text }
            val hits = pool.distinctBy { Names.normalize(it.name) }
                .mapNotNull { bestHit(it, texts) }
                .sortedWith(compareByDescending<Hit> { it.score }.thenByDescending { it.candidate.name.length })
            val chosen = mutableListOf<Hit>()
            for (hit in hits) {
                if (chosen.size == MAX_MATCHES || hit.score < tuning.matchThreshold) break
                if (chosen.none { it.overlaps(hit) }) chosen += hit
            }
            val closest = (chosen + hits.filterNot { it in chosen }.take(SCORED))
                .sortedByDescending { it.score }
            val scored = closest.map {
                ScanCandidate(it.candidate.name, it.candidate.kind, it.score, chosen = it in chosen)
            }
            val matches = chosen.map { Match(it.candidate.name, it.score, texts[it.line]) }
            val matchMs = (SystemClock.elapsedRealtime() - matchStart).toInt()
            onDone(Analysis(matches, scored, result.blocks, result.lines.size, ocrMs, matchMs, null))
        }
    }

    /** The line stretch that [candidate] fits best, scored 1 - edits / name length. */
    private fun bestHit(candidate: Candidate, lines: List<String>): Hit? {
        val name = Names.normalize(candidate.name)
        if (name.isEmpty()) return null
        return lines.mapIndexedNotNull { index, line ->
            val text = Names.normalize(line)
            if (text.isEmpty()) return@mapIndexedNotNull null
            val (edits, span) = align(name, text, anywhere = true)
            Hit(candidate, (1f - edits.toFloat() / name.length).coerceAtLeast(0f), index, span.first, span.last + 1)
        }.maxByOrNull { it.score }
    }

    /**
     * Edit distance of [pattern] against [text], and the stretch of [text] it aligned with. With
     * [anywhere] the pattern may start and end anywhere in the text, so the text's other
     * characters cost nothing.
     */
    private fun align(pattern: String, text: String, anywhere: Boolean): Pair<Int, IntRange> {
        var cost = IntArray(text.length + 1) { if (anywhere) 0 else it }
        var start = IntArray(text.length + 1) { it }
        for (i in 1..pattern.length) {
            val next = IntArray(text.length + 1)
            val nextStart = IntArray(text.length + 1)
            next[0] = i
            for (j in 1..text.length) {
                val diagonal = cost[j - 1] + if (pattern[i - 1] == text[j - 1]) 0 else 1
                val up = cost[j] + 1
                val left = next[j - 1] + 1
                when {
                    diagonal <= up && diagonal <= left -> { next[j] = diagonal; nextStart[j] = start[j - 1] }
                    up <= left -> { next[j] = up; nextStart[j] = start[j] }
                    else -> { next[j] = left; nextStart[j] = nextStart[j - 1] }
                }
            }
            cost = next
            start = nextStart
        }
        val end = if (anywhere) cost.indices.minByOrNull { cost[it] } ?: 0 else text.length
        return cost[end] to (start[end] until end)
    }

    private companion object {
        /** The choice screen offers three augments. */
        const val MAX_MATCHES = 3
        /** How many near misses are kept beside the matches. */
        const val SCORED = 5
    }
}
