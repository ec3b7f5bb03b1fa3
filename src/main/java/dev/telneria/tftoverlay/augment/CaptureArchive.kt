package dev.telneria.tftoverlay.augment

import android.graphics.Bitmap
import android.util.Log
import java.io.File

/**
 * An on-disk archive of recently decoded frames, kept under [dir]:
 *  - [LAST] (`last_capture.png`) — the most recent decoded frame, overwritten in place.
 *  - `scan_<N>.png` — up to [cap] recent frames (default [CAP]), one per scan.
 *    Files beyond the [cap] most recent are deleted at write time, so the
 *    directory stays bounded.
 */
class CaptureArchive(private val dir: File, private val cap: Int = CAP) {

    companion object {
        const val CAP = 8
        private const val TAG = "CaptureArchive"
        /** Single-slot last frame. Overwritten in place. */
        const val LAST = "last_capture.png"

        /** A frame for one scan, named by its scan id. */
        fun frameName(id: Long) = "scan_$id.png"
        /** A frame name's numeric id, or null if it isn't a frame file we wrote. */
        internal fun idOf(name: String): Long? =
            if (name.startsWith("scan_") && name.endsWith(".png"))
                /**
                 * A name like "scan_abc.png" or "scan_.png" yields null and is never pruned.
                 */
                name.removePrefix("scan_").removeSuffix(".png").toLongOrNull() else null

        /**
         * The [names] to delete, keeping only the [cap] most-recent frames
         * (highest id) by the **numeric** id embedded in [frameName]. Names that
         * aren't frame files are ignored. Pure — no disk and no Android types.
         */
        internal fun prune(names: List<String>, cap: Int): List<String> {
            val frames = names.mapNotNull { name -> idOf(name)?.let { it to name } }
            // At or under the cap nothing is deleted, including an empty list or one with no frame
            // names.
            if (frames.size <= cap) return emptyList()
            // Sorting by the parsed Long keeps "scan_10" newer than "scan_9", which a string sort
            // would reverse.
            return frames.sortedByDescending { it.first } // most-recent id first
                .drop(cap)
                .map { it.second }
        }
    }

    /** The archived file named [name], or `null` if there is none. */
    fun file(name: String?): File? = name?.takeIf { it.isNotEmpty() }
        ?.let { File(dir, it) }?.takeIf { it.isFile }

    /** Delete every archived file. Best-effort. */
    fun clear() {
        // A missing or unreadable directory gives null here, so clearing it does nothing.
        dir.listFiles()?.forEach { if (it.isFile) runCatching { it.delete() } }
    }

    /** Rename, falling back to a copy+delete if the rename fails. */
    private fun replace(from: File, to: File) {
        // The fallback copy overwrites the target, so a stale file there is never left in place of
        // the new one.
        if (!from.renameTo(to)) { from.copyTo(to, overwrite = true); from.delete() }
    }

    /**
     * Delete every `scan_<N>.png` beyond the [cap] most-recent by **numeric** id.
     * Best-effort — a delete that fails leaves one extra frame, never corruption.
     */
    private fun pruneOld() {
        // Only regular files are listed, and a null listing is treated as an empty directory.
        val names = dir.listFiles()?.mapNotNull { if (it.isFile) it.name else null }.orEmpty()
        prune(names, cap).forEach { runCatching { File(dir, it).delete() } }
    }

    /**
     * Write [bitmap] as both the overwritten last frame ([LAST]) **and** a
     * per-scan sample ([frameName]([id])), then prune to the [cap] most-recent
     * `scan_<N>` frames. Failures log + return.
     */
    private fun saveFrame(id: Long, bitmap: Bitmap) {
        try {
            dir.mkdirs()
            val out = File(dir, frameName(id))
            // Compress to a unique temp in the same dir, then move it over the
            // real name, so a partial PNG is not left there.
            val tmp = File(dir, "${frameName(id)}.${System.nanoTime()}.tmp")
            try {
                tmp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                replace(tmp, out)
                // LAST: copy to its own unique temp, then move over LAST.
                val latest = File(dir, "$LAST.${System.nanoTime()}.tmp")
                // LAST is filled from the finished scan file, never from a half-written stream.
                out.copyTo(latest, overwrite = true)
                replace(latest, File(dir, LAST))
            } finally {
                // Remove a temp left behind when writing failed before the move.
                if (tmp.exists()) runCatching { tmp.delete() }
            }
            // Pruning runs after the new frame is in place, so the newest id is always among those
            // kept.
            pruneOld()
        } catch (e: Exception) {
            // Every failure, including an unwritable directory, is logged and swallowed; the
            // caller is never thrown at.
            Log.w(TAG, "Keeping the frame failed: ${e.message}")
        }
    }

    /** Write one decoded frame through [saveFrame]; its name, or `null` when it was not kept. */
    fun save(id: Long, bitmap: Bitmap): String? {
        saveFrame(id, bitmap)
        return frameName(id).takeIf { File(dir, it).isFile }
    }
}
