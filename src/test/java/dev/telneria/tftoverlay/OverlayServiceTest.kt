/*
 * Runs OverlayService end to end through Host.startOverlay: StandInScreen supplies the frames and
 * the StandInServer the data, and each test checks the floating panel, its advice and the scan
 * records on disk. setUp makes Iron Wall active and puts the choice screen up. tearDown closes the
 * server and clears the screen, so no frame carries into the next test. Because log() re-reads the
 * scan file on each call, Host.waitFor can poll it until a background scan has been written.
 */
package dev.telneria.tftoverlay

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import dev.telneria.tftoverlay.augment.ScanHealth
import dev.telneria.tftoverlay.augment.ScanLog
import dev.telneria.tftoverlay.augment.ScanOutcome
import dev.telneria.tftoverlay.augment.ScanStorage
import dev.telneria.tftoverlay.augment.ScanTrigger
import dev.telneria.tftoverlay.augment.ScreenCapturer
import dev.telneria.tftoverlay.data.CompRepository
import dev.telneria.tftoverlay.data.IconRepository
import dev.telneria.tftoverlay.data.Prefs
import dev.telneria.tftoverlay.standin.StandInScreen
import dev.telneria.tftoverlay.standin.StandInServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-mdpi")
class OverlayServiceTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = Host.server()
        StandInScreen.show(BitmapFactory.decodeFile("src/test/resources/choice_screen.png"))
        CompRepository(Host.app).setActive("asset:own_c_ironwall.json")
    }

    @After
    fun tearDown() {
        server.close()
        StandInScreen.show(null)
    }

    /**
     * Joins the box's children with newlines; a child that is not a TextView adds an empty line.
     */
    private fun panelText(id: Int): String {
        val box = Host.panel()!!.findViewById<LinearLayout>(id)
        return (0 until box.childCount).joinToString("\n") { (box.getChildAt(it) as? TextView)?.text?.toString().orEmpty() }
    }

    /**
     * A fresh ScanLog refreshed from the file, so each call sees scans written since the last one.
     */
    private fun log() = ScanLog(ScanStorage.logFile(Host.app)).also { it.refresh() }

    @Test
    fun manualScanReadsTheChoiceAndAdvises() {
        Host.startOverlay()
        val panel = Host.panel()!!
        assertEquals("Iron Wall", panel.findViewById<TextView>(R.id.panel_title).text.toString())
        // Waits until the augment icon list has been saved under icons/ before checking icons or
        // scanning.
        Host.waitFor { File(Host.app.filesDir, "icons/augments_15.24.1.json").isFile }
        val units = panel.findViewById<LinearLayout>(R.id.section_units_list)
        // The first unit row's image has a drawable only once its icon has loaded.
        Host.waitFor { ((units.getChildAt(0) as LinearLayout).getChildAt(0) as ImageView).drawable != null }
        assertEquals("Jinx · Infinity Edge · Last Whisper · Giant Slayer", ((units.getChildAt(0) as LinearLayout).getChildAt(1) as TextView).text)
        assertEquals("Bastion 4 / 6", panelText(R.id.section_traits_list))
        assertEquals("Level 6 (60%): Garen, Vi\nLevel 8 (80%): Garen, Vi, +Jinx", panelText(R.id.section_levels_list))
        panel.findViewById<View>(R.id.panel_augments).performClick()
        Host.waitFor { log().all().isNotEmpty() }
        val record = log().all().single()
        assertEquals(ScanOutcome.OK, record.outcome)
        assertEquals(setOf("Iron Trail", "Golden Harvest", "Stone Skin"), record.chosen.map { it.name }.toSet())
        // An OK scan keeps its frame in the frame directory, under the name stored in the record.
        assertTrue(File(ScanStorage.frameDir(Host.app), record.frame!!).isFile)
        val advice = panelText(R.id.panel_stats)
        assertTrue(advice, advice.contains("Iron Trail · S · Bastion 4"))
        assertTrue(advice, advice.contains("Stone Skin · A · Wrong damage type"))
    }

    @Test
    fun autoScanFiresOnceWhenTheTitleShows() {
        Prefs.setAutoScan(Host.app, true)
        // A plain frame of the screen's size, with no text on it, must not start an auto scan.
        StandInScreen.show(Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF1C2433.toInt()) })
        Host.startOverlay()
        Host.waitFor { File(Host.app.filesDir, "icons/augments_15.24.1.json").isFile }
        // Two seconds of looper time on the plain frame must leave the log empty.
        Host.settle(2_000)
        assertTrue(log().all().isEmpty())
        StandInScreen.show(BitmapFactory.decodeFile("src/test/resources/choice_screen.png"))
        Host.waitFor { log().all().isNotEmpty() }
        // Settling again after the first record checks that the title, still on screen, does not
        // start a second scan.
        Host.settle(2_000)
        val record = log().all().single()
        assertEquals(ScanTrigger.AUTO, record.trigger)
        assertEquals(3, record.chosen.size)
    }

    @Test
    fun blankScreenGivesBlankFrame() {
        Host.startOverlay()
        Host.waitFor { File(Host.app.filesDir, "icons/augments_15.24.1.json").isFile }
        // With no frame, the scan is logged as BLANK_FRAME, and the panel shows that outcome's own
        // description.
        StandInScreen.show(null)
        Host.panel()!!.findViewById<View>(R.id.panel_augments).performClick()
        Host.waitFor { log().all().isNotEmpty() }
        assertEquals(ScanOutcome.BLANK_FRAME, log().all().single().outcome)
        assertEquals(ScanHealth.describe(ScanOutcome.BLANK_FRAME), panelText(R.id.panel_stats))
    }

    @Test
    fun blankFallbackGoesOnlyToTheRequestItWasHeldFor() {
        // ScreenCapturer is used directly, with no frame shown, to see which callbacks receive a
        // bitmap and which get null.
        StandInScreen.show(null)
        val capturer = ScreenCapturer(Host.app)
        assertTrue(capturer.start(Activity.RESULT_OK, Intent()) {})
        val got = mutableListOf<Bitmap?>()
        capturer.grabLatest { got += it }
        Host.waitFor { got.size == 1 }
        // The first grab gets a bitmap even though nothing is shown.
        val first = got[0]!!
        capturer.grabLatest { got += it }
        Host.waitFor { got.size == 2 }
        // The second grab must not recycle the bitmap handed to the first request.
        assertFalse(first.isRecycled)
        capturer.grabRegion(Rect(0, 0, 10, 10)) { got += it }
        Host.settle(500)
        StandInScreen.stopFeed()
        Host.settle(1_000)
        capturer.grabLatest { got += it }
        Host.waitFor { got.size == 4 }
        // Once the feed stops, the region grab and the next latest grab both get null.
        assertEquals(listOf(null, null), got.drop(2))
        capturer.stop()
    }

    @Test
    fun emptyPoolGivesNoCandidatesWithoutHidingThePanel() {
        // The CDRAGON origin points at a path the server lacks, so the augment list cannot load
        // and the scan has no names to match.
        Prefs.setOrigin(Host.app, IconRepository.CDRAGON_ORIGIN, server.origin + "/gone")
        Host.startOverlay()
        val panel = Host.panel()!!
        panel.findViewById<View>(R.id.panel_augments).performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        // The panel stays visible and says the list is missing.
        assertEquals(Host.app.getString(R.string.augment_list_missing), panelText(R.id.panel_stats))
        Host.waitFor { log().all().isNotEmpty() }
        assertEquals(ScanOutcome.NO_CANDIDATES, log().all().single().outcome)
    }

    @Test
    fun stoppingReleasesEverything() {
        val service = Host.startOverlay()
        assertTrue(OverlayService.running && StandInScreen.projecting)
        // The panel's stop button makes the service stop itself; destroy must then remove the
        // panel, end the projection and clear the running flag.
        Host.panel()!!.findViewById<View>(R.id.panel_stop).performClick()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertEquals(null, Host.panel())
        assertFalse(StandInScreen.projecting)
        assertFalse(OverlayService.running)
    }
}
