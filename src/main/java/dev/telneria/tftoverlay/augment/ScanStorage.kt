package dev.telneria.tftoverlay.augment

import android.content.Context
import java.io.File

/**
 * The app's scan-debugging file layout, kept in one place.
 */
object ScanStorage {
    /**
     * The cache directory can be cleared by the system, so archived frames are disposable.
     */
    fun frameDir(context: Context): File = File(context.cacheDir, "captures")
    fun labelsFile(context: Context): File? = File(context.filesDir, "scan_labels.json")
    fun logFile(context: Context): File? = File(context.filesDir, "scan_log.json")
    /**
     * Tuning lives under filesDir, which the system does not clear like the cache.
     */
    fun tuningFile(context: Context): File = File(context.filesDir, "synced_data/scan_tuning.json")

    /** Loads the scan tuning from [tuningFile]. */
    fun tuning(context: Context): ScanTuning = ScanTuning.load(tuningFile(context))
}
