package dev.telneria.tftoverlay.augment

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import dev.telneria.tftoverlay.OverlayService

/**
 * A thin, invisible trampoline. The platform's screen-capture consent has to be
 * requested from an Activity — we can't show that dialog from a Service. So this
 * asks, hands the result to [OverlayService] to start the MediaProjection
 * session, and gets out of the way immediately.
 */
class CaptureActivity : ComponentActivity() {

    /**
     * Registered as a property initializer so the launcher exists before the activity is STARTED,
     * which registerForActivityResult requires.
     */
    private val consent: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        // A denied or cancelled consent starts nothing; the service is only told about a granted
        // projection.
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            startService(
                Intent(this, OverlayService::class.java)
                    .setAction(OverlayService.ACTION_CAPTURE)
                    .putExtra(OverlayService.EXTRA_RESULT_CODE, result.resultCode)
                    .putExtra(OverlayService.EXTRA_RESULT_DATA, data)
            )
        }
        // Finishes on every outcome, so the invisible activity never lingers over the game.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mpm = getSystemService(MediaProjectionManager::class.java)
        // Launched on every create, including a re-create, so a rotation can ask for consent a
        // second time.
        consent.launch(mpm.createScreenCaptureIntent())
    }
}
