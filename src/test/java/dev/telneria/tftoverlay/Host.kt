package dev.telneria.tftoverlay

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.WindowManager
import dev.telneria.tftoverlay.augment.CaptureActivity
import dev.telneria.tftoverlay.data.CompRepository
import dev.telneria.tftoverlay.data.IconRepository
import dev.telneria.tftoverlay.data.Prefs
import dev.telneria.tftoverlay.standin.StandInServer
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowSettings

/** Test helpers: the app's host (Robolectric) as a player would drive it. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * A relative path, so it resolves against the working directory the tests run in, which must
     * be the module root.
     */
    val serverData = File("src/test/resources/server")

    /** Starts the stand-in server and points every origin of the code at it. */
    fun server(): StandInServer = StandInServer(serverData).also { server ->
        for (origin in listOf(CompRepository.SITE_ORIGIN, IconRepository.DDRAGON_ORIGIN, IconRepository.CDRAGON_ORIGIN)) {
            // Every origin is redirected here; a test that needs one origin elsewhere overrides it
            // after this call.
            Prefs.setOrigin(app, origin, server.origin)
        }
    }

    /** Runs the main looper, in [stepMs] steps of its clock, until [done] holds; fails after [timeoutMs] of real time. */
    fun waitFor(timeoutMs: Long = 20_000, stepMs: Long = 50, done: () -> Boolean) {
        // The limit is wall-clock time, while each pass only moves the looper's own clock by
        // stepMs, so 20 s real time bounds a test however far the looper clock runs.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // Checked before idling, so a condition already true returns without advancing the
            // looper at all.
            assertTrue("timed out", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS)
            // Gives background threads real time to finish and post back before the next looper
            // step.
            Thread.sleep(10)
        }
    }

    /** Let the looper run for [ms] of its clock, giving background work real time too. */
    fun settle(ms: Long) {
        // Whole 50 ms steps only: settle(120) runs two steps (100 ms), and anything under 50 runs
        // none.
        repeat((ms / 50).toInt()) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    /** From the launcher's btn_start through the consent to the running overlay service. */
    fun startOverlay(): ServiceController<OverlayService> {
        ShadowSettings.setCanDrawOverlays(true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btn_start).performClick()
        // nextStartedActivity removes the intent from the shadow's queue, so each started intent
        // is seen once.
        val capture = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(CaptureActivity::class.java, capture).setup().get()
        val consent = shadowOf(activity).nextStartedActivityForResult
        // No system consent dialog runs here; the OK result is fed back by hand.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        // startCommand(flags = 0, startId = 1), as for the first start of the service.
        return Robolectric.buildService(OverlayService::class.java, shadowOf(app).nextStartedService).create()
            .startCommand(0, 1)
    }

    /** The overlay panel's window, if it is on screen. */
    fun panel(): View? = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.firstOrNull { it.findViewById<View>(R.id.panel_title) != null }
}
