/*
 * Unit tests for the scan and watcher timing rules, candidate annotation, frame change signatures
 * and the loading of tuning settings. Each test calls a pure helper or factory with fixed numbers
 * and checks the decision at and just past each boundary.
 */
package dev.telneria.tftoverlay.augment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScanRulesTest {
    @Test
    fun retryOnlyAnEmptyFirstReadWithinBudget() {
        // With a 1000 ms budget, only an empty first read retries. An elapsed time of exactly 1000
        // ms still retries and 1001 ms does not. A second attempt, a non-empty read or a disabled
        // retryOnEmpty never retries.
        val tuning = ScanTuning(retryBudgetMs = 1000)
        assertTrue(ScanPipeline.shouldRetry(blocks = 0, attempts = 1, elapsedMs = 1000, tuning = tuning))
        assertFalse(ScanPipeline.shouldRetry(blocks = 1, attempts = 1, elapsedMs = 10, tuning = tuning))
        assertFalse(ScanPipeline.shouldRetry(blocks = 0, attempts = 2, elapsedMs = 10, tuning = tuning))
        assertFalse(ScanPipeline.shouldRetry(blocks = 0, attempts = 1, elapsedMs = 1001, tuning = tuning))
        assertFalse(ScanPipeline.shouldRetry(blocks = 0, attempts = 1, elapsedMs = 10, tuning = tuning.copy(retryOnEmpty = false)))
    }

    @Test
    fun candidatesAreFlaggedByTheCompsAugments() {
        // annotate sets inComp again from the given set and ignores the flag passed in. "Iron
        // Trail" matches "irontrail", but the ITEM copy stays false. "Stone Skin" goes from true
        // to false because it is missing from the set.
        val scored = listOf(ScanCandidate("Iron Trail", inComp = false), ScanCandidate("Iron Trail", kind = "ITEM"), ScanCandidate("Stone Skin", inComp = true))
        assertEquals(listOf(true, false, false), ScanPipeline.annotate(scored, setOf("irontrail")).map { it.inComp })
    }

    @Test
    fun watcherFiresOnTheTitleOnceUntilAChangeOrTheCeiling() {
        // Once latched at 1000, a detected change fires at 2200 but not at 2199. With no change,
        // firing waits until 4000. An unlatched title (latchedAt 0) fires at once. Without a
        // change, the title is read again only 5000 ms after the last read.
        assertFalse(ChoiceWatcher.shouldFire(titleUp = false, latchedAt = 0, now = 5000))
        assertTrue(ChoiceWatcher.shouldFire(titleUp = true, latchedAt = 0, now = 5000))
        assertFalse(ChoiceWatcher.shouldFire(titleUp = true, latchedAt = 1000, now = 2199, changed = true))
        assertTrue(ChoiceWatcher.shouldFire(titleUp = true, latchedAt = 1000, now = 2200, changed = true))
        assertFalse(ChoiceWatcher.shouldFire(titleUp = true, latchedAt = 1000, now = 3999))
        assertTrue(ChoiceWatcher.shouldFire(titleUp = true, latchedAt = 1000, now = 4000))
        assertFalse(ChoiceWatcher.shouldReadTitle(changed = false, lastReadAt = 1000, now = 5999))
        assertTrue(ChoiceWatcher.shouldReadTitle(changed = false, lastReadAt = 1000, now = 6000))
        assertFalse(ChoiceWatcher.isChoiceTitle(listOf("Choose", "Augment Selected")))
    }

    @Test
    fun frameSignatureCountsChangedCells() {
        // A 130x130 frame with its top-left 40x40 lit turns on 9 cells. So a threshold of 9 counts
        // as differing and 10 does not. A null previous signature always differs. A frame only 12
        // pixels wide gives null.
        val dark = FrameSignature.sample(130, 130) { _, _ -> 0 }!!
        val lit = FrameSignature.sample(130, 130) { x, y -> if (x < 40 && y < 40) 0xFFFFFF else 0 }!!
        assertEquals(9, lit.cellsForTest().count { it != 0 })
        assertTrue(lit.differsFrom(dark, 9))
        assertFalse(lit.differsFrom(dark, 10))
        assertTrue(lit.differsFrom(null, 4))
        assertNull(FrameSignature.sample(12, 200) { _, _ -> 0 })
    }

    @Test
    fun tuningFallsBackToDefaults() {
        // Known keys are applied over DEFAULT and unknown keys are ignored. Malformed JSON and a
        // missing file both give DEFAULT unchanged.
        val file = java.io.File.createTempFile("tuning", ".json").apply { deleteOnExit() }
        file.writeText("""{"titleThreshold":0.6,"unknown":1}""")
        assertEquals(ScanTuning.DEFAULT.copy(titleThreshold = 0.6f), ScanTuning.load(file))
        file.writeText("{")
        assertEquals(ScanTuning.DEFAULT, ScanTuning.load(file))
        assertEquals(ScanTuning.DEFAULT, ScanTuning.load(java.io.File(file.path + ".missing")))
    }
}
