package dev.telneria.tftoverlay.augment

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager

/**
 * Grabs the current screen as a [Bitmap] from a user-consented MediaProjection.
 *
 * Two ways to read a frame:
 *  - [grabLatest] renders the whole next frame, or
 *  - [grabRegion] renders only a rect of the next frame.
 *
 * Both are bounded by a timeout and always deliver on the main thread.
 */
class ScreenCapturer(private val context: Context) {

    // Guards the capture session and request state below; the ImageReader and projection
    // callbacks run on the capture thread.
    private val lock = Any()

    // All guarded by [lock].
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    /**
     * The size is 0x0 until a session opens, and titleBand and sampleIfDue treat that as unknown.
     */
    private var size = Point(0, 0)

    // Latest frame that failed the content check; handed to the pending caller if the timeout
    // fires first, so a real frame is preferred while one may still come.
    private var blankFallback: Bitmap? = null

    /** Whether a live capture session is currently open. */
    val isActive: Boolean
        get() = synchronized(lock) { projection != null && display != null }

    /**
     * Consumes the projection token and opens the capture session. Returns false if no
     * projection is obtained or the platform refuses. [onStopped] is invoked on the main
     * thread if the system stops the projection.
     */
    fun start(resultCode: Int, data: Intent, onStopped: () -> Unit): Boolean {
        // Tearing down first means a second start never leaves a previous display, reader or
        // thread running.
        stop() // never leak a previous session
        return try {
            val mpm = context.getSystemService(MediaProjectionManager::class.java)
            val projection = mpm.getMediaProjection(resultCode, data) ?: return false
            val captureThread = HandlerThread("tft-capture").apply { start() }
            val captureHandler = Handler(captureThread.looper)
            val size = displaySize()
            // The reader holds up to three images. onFrame uses acquireLatestImage, so older
            // queued frames are dropped in favor of the newest.
            val reader = ImageReader.newInstance(size.x, size.y, PixelFormat.RGBA_8888, 3)
            // Frames are acquired here; they're rendered into a Bitmap only while a grab is pending.
            reader.setOnImageAvailableListener({ onFrame(it) }, captureHandler)
            // Published before the display is made, so a failure from here on is released by the
            // catch's stop. isActive stays false until the display exists.
            synchronized(lock) {
                this.projection = projection; this.reader = reader
                this.thread = captureThread; this.handler = captureHandler
            }
            projection.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    Log.i(TAG, "projection stopped by the system")
                    // The session is released first, so isActive is already false when onStopped
                    // runs.
                    stop(); main.post(onStopped)
                }
            }, captureHandler)
            // The mirror is created at the same size as the reader so that frame pixels map one to
            // one onto screen coordinates.
            val vd = projection.createVirtualDisplay(
                "tft-augment-read", size.x, size.y, context.resources.configuration.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, captureHandler
            )
            synchronized(lock) { display = vd; this.size = size }
            Log.i(TAG, "capture session open at ${size.x}x${size.y}")
            true
        } catch (e: Exception) {
            Log.w(TAG, "Could not open capture session: ${e.message}"); stop(); false
        }
    }

    // Latest capture request. A new [grab] replaces it (subject to [mayReplace]): the previous
    // caller is resolved with null, and a superseded request's timeout sees the id mismatch
    // and does nothing. All guarded by [lock].
    private var pending: ((Bitmap?) -> Unit)? = null
    private var pendingRegion: Rect? = null // non-null ⇒ crop this screen rect, else whole screen
    private var pendingId = 0L
    private var seq = 0L

    // --- Passive frame sampling (no rendering) ---
    // The projection stream produces frames whether or not anyone reads them, so idle frames
    // are sampled on a coarse grid (no Bitmap) to count screen changes.

    /** Monotonic count of sampled frame changes; reset by [stop], so only its delta is meaningful. */
    fun changeCount(): Long = synchronized(lock) { changeCount }

    /** Per-cell tolerance for [FrameSignature.differsFrom], at least 1. */
    fun setChangeTolerance(cells: Int) { synchronized(lock) { changeTolerance = cells.coerceAtLeast(1) } }

    private var signature: FrameSignature? = null
    private var changeCount = 0L
    private var changeTolerance = FrameSignature.DEFAULT_TOLERANCE
    private var lastSampleAt = 0L

    // Main-thread helper for timeouts and result hand-off.
    private val main = Handler(Looper.getMainLooper())

    /** Delivers the next full-screen frame, or null / the blank fallback on failure or timeout. */
    fun grabLatest(onResult: (Bitmap?) -> Unit) = grab(region = null, onResult)

    /** Like [grabLatest] but renders only [region] of the frame. */
    fun grabRegion(region: Rect, onResult: (Bitmap?) -> Unit) = grab(region, onResult)

    private fun grab(region: Rect?, onResult: (Bitmap?) -> Unit) {
        // When no session is open, the result is delivered synchronously on the calling thread,
        // unlike the other paths.
        if (!isActive) { onResult(null); return }
        val id = synchronized(lock) {
            // Single pending slot: a region request never displaces a pending whole-screen request.
            if (!mayReplace(pendingRegion, region, pending != null)) {
                // A refused request still gets its null through a post, so it is resolved
                // asynchronously on the main thread like every other outcome.
                main.post { onResult(null) }
                return
            }
            pending?.let { old -> main.post { old(null) } } // preempting the other request
            // A fallback held for an earlier request is of its region, and never handed out.
            runCatching { blankFallback?.recycle() }; blankFallback = null
            pending = onResult
            pendingRegion = region
            (++seq).also { pendingId = it }
        }
        // If no usable frame lands in time, give up and hand the caller the blank fallback.
        main.postDelayed({
            // Only the request that is still current may time out. A replaced or already-delivered
            // request finds a different id or 0.
            val cb = synchronized(lock) {
                if (pendingId != id) null else {
                    pending.also { pending = null; pendingRegion = null; pendingId = 0 }
                }
            } ?: return@postDelayed
            // The last frame held back for lacking content, or null if there is none. Once handed
            // over it is the caller's, so it is no longer held (or recycled) here.
            val last = synchronized(lock) { blankFallback.also { blankFallback = null } }
            // This may be null when no blank frame was held back.
            cb(last)
        }, GRAB_TIMEOUT_MS)
    }

    /** Releases all capture resources. Safe to call repeatedly. */
    fun stop() {
        // References are taken and cleared under the lock, and the release calls run after it is
        // dropped.
        val (d, r, p, t) = synchronized(lock) {
            val snapshot = Quad(display, reader, projection, thread)
            display = null; reader = null; projection = null; thread = null; handler = null
            // Don't strand a caller waiting on a grab when the session tears down mid-capture.
            pending?.let { cb -> main.post { cb(null) } }
            pending = null; blankFallback = null
            // Clearing the change counter and baseline means sampling restarts from scratch in the
            // next session.
            signature = null; changeCount = 0; lastSampleAt = 0 // fresh session → no stale baseline
            snapshot
        }
        // Each release is guarded on its own, so one failure does not skip the rest. The display
        // goes before its reader surface and the projection, and the thread quits last.
        runCatching { d?.release() }
        runCatching { r?.close() }
        runCatching { p?.stop() }
        runCatching { t?.quitSafely() }
    }

    private fun onFrame(r: ImageReader) {
        // Idle frames are only sampled, never rendered into a Bitmap.
        val image = runCatching { r.acquireLatestImage() }.getOrNull() ?: return
        // The lock is released here. The caller is re-read when the frame is delivered, and gets
        // it only if its request is still the one the frame was rendered for.
        val caller = synchronized(lock) { pending }
        if (caller == null) {
            // Passive frame: just sample it for change detection, never render.
            runCatching { sampleIfDue(image) }
            runCatching { image.close() }
            return
        }
        // A caller is waiting: render the whole frame, or only the requested region.
        val (size, region, id) = synchronized(lock) { Triple(this.size, pendingRegion, pendingId) }
        val bmp = runCatching {
            image.use { img -> if (region != null) img.toBitmapRegion(region) else img.toBitmap(size.x, size.y) }
        }.getOrNull() ?: return
        // Hold back a frame with no lit content as the blank fallback: a later real frame is
        // delivered instead, or the timeout hands this one over.
        if (!hasContent(bmp)) {
            synchronized(lock) {
                // A frame rendered for a request that has since been replaced is not kept.
                if (pendingId != id) return
                // Recycle the fallback being replaced.
                if (blankFallback !== bmp) runCatching { blankFallback?.recycle() }
                blankFallback = bmp
            }
            return
        }
        // Deliver only to the caller this frame was rendered for, on the main thread.
        val deliver = synchronized(lock) {
            if (pendingId != id) return
            val cb = pending
            pending = null; pendingRegion = null; pendingId = 0
            cb
        }
        if (deliver != null) main.post { deliver(bmp) }
    }

    /**
     * Samples the frame's first plane on a coarse grid (no Bitmap) and counts a change when
     * the signature differs from the last one. Throttled to once per [SAMPLE_MS].
     */
    private fun sampleIfDue(image: Image) {
        val size = synchronized(lock) {
            val now = SystemClock.uptimeMillis()
            // The check and the update share the lock, so a single frame per SAMPLE_MS window is
            // sampled.
            if (now - lastSampleAt < SAMPLE_MS) return
            lastSampleAt = now
            this.size
        }
        // The size stays 0x0 until start stores it, so nothing is sampled before then.
        if (size.x <= 0 || size.y <= 0) return
        val plane = image.planes.firstOrNull() ?: return
        val buf = plane.buffer
        val ps = plane.pixelStride; val rs = plane.rowStride
        // The first three bytes of each sampled pixel are packed as RGB, and alpha is ignored.
        val sig = FrameSignature.sample(size.x, size.y) { x, y ->
            val off = y * rs + x * ps
            ((buf.get(off).toInt() and 0xFF) shl 16) or
                ((buf.get(off + 1).toInt() and 0xFF) shl 8) or
                (buf.get(off + 2).toInt() and 0xFF)
        } ?: return
        synchronized(lock) {
            // The first signature of a session has no baseline. Whether it counts as a change is
            // decided by differsFrom.
            if (sig.differsFrom(signature, changeTolerance)) changeCount++
            signature = sig
        }
    }

    /** Decodes only [region] of the frame into a bitmap of the region's size. */
    private fun Image.toBitmapRegion(region: Rect): Bitmap {
        val plane = planes[0]
        val ps = plane.pixelStride; val rs = plane.rowStride
        val buf = plane.buffer
        val w = region.width(); val h = region.height()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Only the region's w pixels are read from each row, at pixelStride bytes apiece.
        val row = ByteArray(w * ps)
        val line = IntArray(w)
        for (yr in 0 until h) {
            // Each row is located by the row stride, so any padding at the end of a row is
            // skipped. The region must lie inside the frame, or position/get throws and the grab
            // yields nothing.
            buf.position((region.top + yr) * rs + region.left * ps)
            buf.get(row, 0, row.size)
            for (x in 0 until w) {
                // RGBA_8888 stores the bytes as R, G, B, A. They are repacked into the ARGB int
                // order that setPixels expects.
                val p = x * ps; val a = row[p + 3].toInt() and 0xFF; val r = row[p].toInt() and 0xFF
                val g = row[p + 1].toInt() and 0xFF; val b = row[p + 2].toInt() and 0xFF
                line[x] = (a shl 24) or (r shl 16) or (g shl 8) or b
            }
            bmp.setPixels(line, 0, w, 0, yr, w, 1)
        }
        return bmp
    }

    /** The top band of the captured (display-sized) frame, or null while the size is unknown. */
    fun titleBand(): Rect? {
        val size = synchronized(lock) { this.size }
        if (size.x <= 0 || size.y <= 0) return null
        // For example, a height of 2400 gives 2400 × 0.14 = 336 pixels. The band is always at
        // least 1 pixel high.
        return Rect(0, 0, size.x, (size.y * TITLE_BAND_FRACTION).toInt().coerceAtLeast(1))
    }

    private fun displaySize(): Point {
        val wm = context.getSystemService(WindowManager::class.java)
        // On API 30 and above, the maximum window bounds are used. Older versions fall back to the
        // real display size.
        return if (Build.VERSION.SDK_INT >= 30) {
            val b = wm.maximumWindowMetrics.bounds
            Point(b.width(), b.height())
        } else {
            @Suppress("DEPRECATION") val p = Point(); @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealSize(p); p
        }
    }

    /**
     * Copies the frame's pixels into one ARGB_8888 bitmap.
     *
     * Rows may be padded up to [Image.Plane.getRowStride], so the bitmap is made as wide as
     * the stride and then cropped to [maxWidth].
     */
    private fun Image.toBitmap(maxWidth: Int, height: Int): Bitmap {
        val plane = planes[0]
        val ps = plane.pixelStride
        val rs = plane.rowStride
        // copyPixelsFromBuffer reads rows back to back, so a single copy is only correct when rows
        // carry no padding.
        if (rs == ps * maxWidth) {
            // No row padding: one bulk copy of the whole frame.
            return Bitmap.createBitmap(maxWidth, height, Bitmap.Config.ARGB_8888)
                .apply { copyPixelsFromBuffer(plane.buffer) }
        }
        // The stride expressed in pixels. For example, a width of 1080, pixelStride 4 and
        // rowStride 4352 gives (4352 − 4320) / 4 + 1080 = 1088, so each bitmap row takes one
        // padded buffer row and copyPixelsFromBuffer lines up.
        val paddedWidth = (rs - ps * maxWidth) / ps + maxWidth
        val bmp = Bitmap.createBitmap(paddedWidth, height, Bitmap.Config.ARGB_8888)
        bmp.copyPixelsFromBuffer(plane.buffer)
        // Crops away the padding columns. The crop is a new bitmap, and the padded one is not
        // returned.
        return if (bmp.width != maxWidth) Bitmap.createBitmap(bmp, 0, 0, maxWidth, height) else bmp
    }

    private data class Quad(
        val display: VirtualDisplay?, val reader: ImageReader?,
        val projection: MediaProjection?, val thread: HandlerThread?,
    )

    companion object {
        private const val TAG = "ScreenCapturer"
        private const val GRAB_TIMEOUT_MS = 4000L
        // How often passive frames are sampled for change detection, rather than every frame.
        private const val SAMPLE_MS = 250L
        // Top fraction of the captured frame returned by [titleBand].
        private const val TITLE_BAND_FRACTION = 0.14f

        // Content check: a loading or blank frame is near-black. Sample the frame on a coarse
        // grid and require a handful of clearly-lit samples — not a single pixel, so one bright
        // pixel on a dark splash doesn't fool it.
        private const val SAMPLE_STEP = 48
        private const val DARK_LEVEL = 16
        private const val MIN_LIT_SAMPLES = 12

        /** Whether [bitmap] has enough lit pixels to count as real content. */
        fun hasContent(bitmap: Bitmap): Boolean =
            hasContent(bitmap.width, bitmap.height) { x, y -> bitmap.getPixel(x, y) }

        internal fun hasContent(width: Int, height: Int, pixelAt: (Int, Int) -> Int): Boolean {
            // An empty bitmap never counts as content.
            if (width <= 0 || height <= 0) return false
            var lit = 0
            for (y in 0 until height step SAMPLE_STEP) {
                for (x in 0 until width step SAMPLE_STEP) {
                    val c = pixelAt(x, y)
                    // The lit count only grows for pixels brighter than DARK_LEVEL in some
                    // channel, and the scan stops at the twelfth. For example, a 1080x2400 frame
                    // gives 23 × 50 = 1150 samples, of which 12 must be lit.
                    if (maxOf(c shr 16 and 0xFF, c shr 8 and 0xFF, c and 0xFF) > DARK_LEVEL && ++lit >= MIN_LIT_SAMPLES) {
                        return true
                    }
                }
            }
            return false
        }

        /** Whether an incoming request may take the pending slot: a pending whole-screen request is
         *  only displaced by another whole-screen request. */
        internal fun mayReplace(pendingRegion: Rect?, incomingRegion: Rect?, busy: Boolean): Boolean =
            !busy || pendingRegion != null || incomingRegion == null
    }
}
