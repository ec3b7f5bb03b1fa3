/*
 * Drives MainActivity through Robolectric as a player would: each test builds the activity from an
 * intent, clicks its buttons and rows, and checks the comp list, the status line and what lands in
 * Prefs or on disk. The private helpers read the list by walking the children of comp_list, and
 * they return a field's text only when it is visible, so a hidden field compares as null. Tests
 * that sync or follow links call Host.server() first, so the repositories fetch from that server,
 * and close it at the end; Host.waitFor then idles the main looper until the background result
 * reaches the screen.
 */
package dev.telneria.tftoverlay

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import dev.telneria.tftoverlay.augment.CaptureActivity
import dev.telneria.tftoverlay.augment.ScanLabels
import dev.telneria.tftoverlay.augment.ScanLog
import dev.telneria.tftoverlay.augment.ScanOutcome
import dev.telneria.tftoverlay.augment.ScanRecord
import dev.telneria.tftoverlay.augment.ScanStorage
import dev.telneria.tftoverlay.data.CompRepository
import dev.telneria.tftoverlay.data.Prefs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs onCreate, onStart and onResume, so the list is filled before any assertion;
     * link tests pass an ACTION_VIEW intent in place of the plain launch.
     */
    private fun launch(intent: Intent = Intent(Host.app, MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * Children are taken in index order, so this list is the display order the tests compare
     * against.
     */
    private fun rows(activity: Activity): List<View> =
        activity.findViewById<LinearLayout>(R.id.comp_list).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /**
     * Gives null for a GONE or INVISIBLE field, so one assertEquals covers both what a row shows
     * and what it hides.
     */
    private fun shown(view: View, id: Int): String? =
        view.findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    private fun names(activity: Activity) = rows(activity).map { shown(it, R.id.comp_name) }

    /**
     * single() fails the test if no row, or more than one row, shows that name.
     */
    private fun row(activity: Activity, name: String) = rows(activity).single { shown(it, R.id.comp_name) == name }

    private fun status(activity: Activity) = activity.findViewById<TextView>(R.id.sync_status).text.toString()

    @Test
    fun listsCompsByOwnStatsWithTheirDetails() {
        // Iron Wall is made active before launch, so its row must carry the active badge.
        CompRepository(Host.app).setActive("asset:own_c_ironwall.json")
        val activity = launch()
        // With the bundled own stats, Sky Fire comes above Iron Wall; the next test removes those
        // stats and the order flips.
        assertEquals(listOf("Sky Fire", "Iron Wall"), names(activity))
        val iron = row(activity, "Iron Wall")
        assertEquals(listOf("S", "Fast 8", "Improving by 0.31", "Forced by 12 one-trick players (avg 3.90)"),
            listOf(R.id.comp_tier, R.id.comp_style, R.id.comp_meta, R.id.comp_one_trick).map { shown(iron, it) })
        // The per-rank lines add up to the total: 70 Diamond boards plus 50 Platinum boards give
        // the 120 boards on the first line.
        assertEquals("Your games: avg 4.10 ± 0.41 · 120 boards\nDiamond: avg 3.90 · 70 boards\nPlatinum: avg 4.30 · 50 boards",
            shown(iron, R.id.comp_own_stats))
        assertEquals(View.VISIBLE, iron.findViewById<View>(R.id.comp_active_badge).visibility)
        // A bundled comp, keyed asset:, hides its delete button; the imported and linked comps
        // below show one.
        assertEquals(View.GONE, iron.findViewById<View>(R.id.comp_delete).visibility)
        val sky = row(activity, "Sky Fire")
        // Sky Fire has no meta or one-trick line, so both fields are hidden and read as null.
        assertEquals(listOf("Reroll 3", null, null), listOf(R.id.comp_style, R.id.comp_meta, R.id.comp_one_trick).map { shown(sky, it) })
        assertEquals(View.GONE, sky.findViewById<View>(R.id.comp_active_badge).visibility)
    }

    @Test
    fun withoutOwnStatsCompsGoByRank() {
        // An empty own_stats.json plus a synced stamp gives synced data with no stats, so the list
        // falls back to rank order and hides the own-stats line.
        File(Host.app.filesDir, "synced_data").mkdirs()
        File(Host.app.filesDir, "synced_data/own_stats.json").writeText("{}")
        Prefs.setSyncedStamp(Host.app, "2026-12-05T00:00:00Z")
        val activity = launch()
        assertEquals(listOf("Iron Wall", "Sky Fire"), names(activity))
        assertNull(shown(row(activity, "Iron Wall"), R.id.comp_own_stats))
    }

    @Test
    fun tappingARowMakesItActive() {
        val activity = launch()
        row(activity, "Sky Fire").performClick()
        // The tap saves the row's key through Prefs, and the badge moves to the tapped row.
        assertEquals("asset:own_c_skyfire.json", Prefs.activeCompKey(Host.app))
        assertEquals(View.VISIBLE, row(activity, "Sky Fire").findViewById<View>(R.id.comp_active_badge).visibility)
    }

    /**
     * Registers the JSON under a content Uri, clicks import, checks that a document picker was
     * requested, and answers it with that Uri.
     */
    private fun import(activity: Activity, json: String) {
        val uri = Uri.parse("content://picker/comp.json")
        shadowOf(Host.app.contentResolver).registerInputStream(uri, json.byteInputStream())
        activity.findViewById<View>(R.id.btn_import).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun importedCompIsListedSharedAndDeleted() {
        val activity = launch()
        val json = """{"name":"My Comp","rank":1,"units":[{"name":"Vi","cost":3,"stars":2}]}"""
        import(activity, json)
        assertEquals("Imported My Comp", status(activity))
        val mine = row(activity, "My Comp")
        mine.findViewById<View>(R.id.comp_share).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Share opens a chooser wrapping an ACTION_SEND whose text is exactly the imported JSON.
        assertEquals(Intent.ACTION_SEND to json, send.action to send.getStringExtra(Intent.EXTRA_TEXT))
        mine.findViewById<View>(R.id.comp_delete).performClick()
        assertEquals(listOf("Sky Fire", "Iron Wall"), names(activity))
        // Delete removes both the row and the comp's file under comps/.
        assertFalse(File(Host.app.filesDir, "comps/my-comp.json").exists())
    }

    @Test
    fun importShowsTheParsersMessage() {
        val activity = launch()
        import(activity, """{"name":"Bad","units":[{"name":"Vi","cost":9}]}""")
        // A cost of 9 is outside 1-5, so the parser's message follows the prefix and the list
        // keeps only its two bundled rows.
        assertEquals("Import failed: Unit Vi: \"cost\" must be 1-5 (got 9)", status(activity))
        assertEquals(2, rows(activity).size)
    }

    @Test
    fun resyncAppliesTheBundleOnceAndReportsFailures() {
        val server = Host.server()
        val activity = launch()
        val resync = activity.findViewById<View>(R.id.btn_resync)
        resync.performClick()
        // Sync finishes off the main thread; waitFor idles the looper until a status appears.
        Host.waitFor { status(activity).isNotEmpty() }
        assertEquals("Synced: 5 comps · patch 15.24 · 2026-12-10T00:00:00Z", status(activity))
        assertEquals(listOf("Alpha", "Beta", "Iron Wall", "Gamma", "Delta"), names(activity))
        // The status is blanked before each later click, so the next waitFor sees only the message
        // from that click.
        activity.findViewById<TextView>(R.id.sync_status).text = ""
        resync.performClick()
        Host.waitFor { status(activity).isNotEmpty() }
        // Syncing the same bundle again applies nothing and says so.
        assertEquals("Already up to date", status(activity))
        server.close()
        activity.findViewById<TextView>(R.id.sync_status).text = ""
        resync.performClick()
        Host.waitFor { status(activity).isNotEmpty() }
        // With the server closed the sync fails; only the prefix is fixed, and the rest of the
        // message comes from the error.
        assertTrue(status(activity), status(activity).startsWith("Sync failed: "))
    }

    @Test
    fun resyncTellsOfARetiredComp() {
        val server = Host.server()
        // mt_old.json is active before the sync, so the sync clears the active key and names that
        // file in the status.
        CompRepository(Host.app).setActive("asset:mt_old.json")
        val activity = launch()
        activity.findViewById<View>(R.id.btn_resync).performClick()
        Host.waitFor { status(activity).isNotEmpty() }
        assertEquals("Synced; your comp mt_old.json was retired, pick another", status(activity))
        assertNull(Prefs.activeCompKey(Host.app))
        server.close()
    }

    @Test
    fun siteLinkPicksThatComp() {
        val server = Host.server()
        // A link under the site origin opens the activity; the comp it names is fetched from the
        // server and listed as Site Pick.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(CompRepository.SITE_ORIGIN + "/comps/c_sitepick"))
        val activity = launch(link)
        Host.waitFor { "Site Pick" in names(activity) }
        val pick = row(activity, "Site Pick")
        assertEquals(View.VISIBLE, pick.findViewById<View>(R.id.comp_active_badge).visibility)
        // A comp opened from a link is active and, unlike the bundled ones, deletable.
        assertEquals(View.VISIBLE, pick.findViewById<View>(R.id.comp_delete).visibility)
        // An id the server lacks ends in the error status, not a new row.
        val missing = launch(Intent(Intent.ACTION_VIEW, Uri.parse(CompRepository.SITE_ORIGIN + "/comps/c_missing")))
        Host.waitFor { status(missing).startsWith("Could not load that comp: ") }
        server.close()
    }

    @Test
    fun autoScanSwitchIsKept() {
        val activity = launch()
        activity.findViewById<CompoundButton>(R.id.switch_auto_scan).performClick()
        assertTrue(Prefs.autoScan(Host.app))
        // The value must be saved, because a freshly launched activity has to start checked.
        assertTrue(launch().findViewById<CompoundButton>(R.id.switch_auto_scan).isChecked)
    }

    @Test
    fun startAsksForTheOverlayPermissionFirst() {
        // Without the overlay permission, Start goes to the system permission screen; once it is
        // granted, the same button starts CaptureActivity.
        ShadowSettings.setCanDrawOverlays(false)
        val activity = launch()
        activity.findViewById<View>(R.id.btn_start).performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        activity.findViewById<View>(R.id.btn_start).performClick()
        assertEquals(ComponentName(Host.app, CaptureActivity::class.java), shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun stopStopsTheOverlayAndTheStateSaysSo() {
        Host.startOverlay()
        val activity = launch()
        assertEquals("Overlay is running", activity.findViewById<TextView>(R.id.txt_service_state).text.toString())
        activity.findViewById<View>(R.id.btn_stop).performClick()
        assertEquals(ComponentName(Host.app, OverlayService::class.java), shadowOf(Host.app).nextStoppedService.component)
    }

    @Test
    fun scanHealthShowsTheScansAndActsOnThem() {
        // The inline executor writes record 4 to disk before the activity opens.
        ScanLog(ScanStorage.logFile(Host.app), io = { it.run() }).append(ScanRecord(id = 4, outcome = ScanOutcome.NO_TEXT, totalMs = 80))
        val activity = launch()
        activity.findViewById<View>(R.id.btn_scan_health).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val texts = mutableListOf<TextView>()
        // Collects every TextView in the dialog depth-first, so the headline is the first one
        // found.
        fun walk(v: View) {
            if (v is TextView) texts += v
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(shadowOf(dialog).view)
        // One NO_TEXT scan gives 0% read and a median equal to its 80 ms.
        assertEquals("1 scans · 0% read · median 80 ms", texts.first().text.toString())
        val entry = texts.single { it.text.contains("no text in the frame  80 ms") }
        // Tapping an entry opens a dialog whose whole view is the label's EditText.
        entry.performClick()
        val label = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(label).view as EditText).setText("lobby")
        label.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Labels are stored by scan id, so id 4 maps to the typed text.
        assertEquals(mapOf(4L to "lobby"), ScanLabels(ScanStorage.labelsFile(Host.app)).all())
        activity.findViewById<View>(R.id.btn_scan_health).performClick()
        // The positive button shares a report, which must now carry the label.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        @Suppress("DEPRECATION")
        val report = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT)!!.contains("labelled: lobby"))
        activity.findViewById<View>(R.id.btn_scan_health).performClick()
        // The neutral button clears the labels in the background, so the test waits until the file
        // reads empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick()
        Host.waitFor { ScanLabels(ScanStorage.labelsFile(Host.app)).all().isEmpty() }
    }
}
