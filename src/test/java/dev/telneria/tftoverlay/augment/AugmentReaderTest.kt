/*
 * Runs AugmentReader on a saved choice screen and on edge cases; each result arrives through a
 * callback on the main looper. The pool puts the three offered names next to close ones such as
 * Iron Will and Golden Egg, so the reader has to choose the exact names over near misses.
 */
package dev.telneria.tftoverlay.augment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import dev.telneria.tftoverlay.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AugmentReaderTest {
    private val pool = listOf("Iron Trail", "Golden Harvest", "Stone Skin", "Quick Study", "Twin Blades", "Iron Will", "Golden Egg", "Gold")
        .map { AugmentReader.Candidate(it) }

    /**
     * analyze reports through a callback, so waitFor idles the looper until it has fired.
     */
    private fun analyze(frame: Bitmap, ocr: OcrSession = OcrSession()): AugmentReader.Analysis {
        var analysis: AugmentReader.Analysis? = null
        AugmentReader().analyze(frame, pool, ocr) { analysis = it }
        Host.waitFor { analysis != null }
        return analysis!!
    }

    @Test
    fun readsTheThreeOfferedNamesFromAChoiceScreen() {
        val analysis = analyze(BitmapFactory.decodeFile("src/test/resources/choice_screen.png"))
        assertNull(analysis.failure)
        assertEquals(setOf("Iron Trail", "Golden Harvest", "Stone Skin"), analysis.matches.map { it.name }.toSet())
        assertEquals(analysis.matches.map { it.name }.toSet(), analysis.scored.filter { it.chosen }.map { it.name }.toSet())
        // More candidates than the three matches are scored, and the scores come back highest
        // first.
        assertTrue(analysis.scored.size > 3 && analysis.scored.zipWithNext().all { (a, b) -> a.score >= b.score })
        assertTrue(analysis.lines >= 2)
        // The title check still accepts a title with zeros read in place of o.
        assertTrue(ChoiceWatcher.isChoiceTitle(listOf("Ch0ose 0ne")))
    }

    @Test
    fun closedSessionIsAFailureNotAnEmptyRead() {
        // A session closed before use must give a failure message, not an empty list of matches.
        val ocr = OcrSession().apply { close() }
        val analysis = analyze(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), ocr)
        assertEquals("capture session closed", analysis.failure)
        assertEquals(emptyList<AugmentReader.Match>(), analysis.matches)
    }

    @Test
    fun similarityOfNormalisedStrings() {
        val reader = AugmentReader()
        // Case, repeated spaces and punctuation are ignored, so these two compare as equal.
        assertEquals(1f, reader.similarity("Iron  Trail!", "iron trail"), 0f)
        assertEquals(0.9f, reader.similarity("irontrai1", "irontrail"), 0.12f)
        // An empty string scores 0 against anything.
        assertEquals(0f, reader.similarity("", "x"), 0f)
    }
}
