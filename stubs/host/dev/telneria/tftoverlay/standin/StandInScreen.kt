// Stand-in for the device's screen capture under Robolectric, which has no MediaProjection and
// whose ImageReader gives images without pixels. Robolectric shadows (listed in
// robolectric.properties) hand ScreenCapturer a projection, a virtual display and frames at the
// reader's size, their pixels taken from the bitmap set as "the screen" with [StandInScreen.show].
// Those frames reach a Bitmap through copyPixelsFromBuffer, which Robolectric's legacy bitmap
// reads in another byte order than the platform; its shadow here reads them as the platform does.
package dev.telneria.tftoverlay.standin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.view.Surface
import java.nio.Buffer
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowLegacyBitmap
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object StandInScreen {
    /** What the screen shows; null is a black screen. */
    @Volatile private var screen: Bitmap? = null
    @Volatile private var pixels: IntArray? = null

    /** The open projection's frame feed, if any. */
    @Volatile private var feed: Thread? = null

    /** Whether a projection is open: granted and not yet stopped. */
    val projecting: Boolean get() = feed != null

    /** Puts [bitmap] on the screen. */
    fun show(bitmap: Bitmap?) {
        pixels = bitmap?.let { b -> IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) } }
        screen = bitmap
    }

    /** The screen scaled to [width] x [height], as RGBA bytes the way the display writes them. */
    internal fun frame(width: Int, height: Int): ByteBuffer {
        val bytes = ByteBuffer.allocate(width * height * 4)
        val source = screen
        val argb = pixels
        if (source != null && argb != null) {
            for (y in 0 until height) {
                val sy = y * source.height / height
                for (x in 0 until width) {
                    val c = argb[sy * source.width + x * source.width / width]
                    bytes.put((c shr 16).toByte()).put((c shr 8).toByte()).put(c.toByte()).put((c ushr 24).toByte())
                }
            }
        } else {
            while (bytes.hasRemaining()) bytes.put(if (bytes.position() % 4 == 3) -1 else 0)
        }
        bytes.rewind()
        return bytes
    }

    /** Starts delivering a frame to [reader]'s listener every [FRAME_MS], as a display does. */
    internal fun startFeed(listener: () -> Unit) {
        stopFeed()
        feed = Thread {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    listener()
                    Thread.sleep(FRAME_MS)
                }
            } catch (_: InterruptedException) {
            }
        }.apply { isDaemon = true; name = "standin-display"; start() }
    }

    internal fun stopFeed() {
        feed?.interrupt()
        feed = null
    }

    private const val FRAME_MS = 40L
}

/** The consent screen always grants; the grant opens a stand-in projection. */
@Implements(MediaProjectionManager::class)
class ShadowStandInProjectionManager {
    @Implementation
    fun createScreenCaptureIntent(): Intent = Intent("dev.telneria.tftoverlay.standin.CAPTURE_CONSENT")

    @Implementation
    fun getMediaProjection(resultCode: Int, resultData: Intent): MediaProjection? =
        if (resultCode != Activity.RESULT_OK) null
        else ReflectionHelpers.callConstructor(
            MediaProjection::class.java,
            ClassParameter(Context::class.java, null),
            ClassParameter(IMediaProjection::class.java, null),
            ClassParameter(DisplayManager::class.java, null),
        )
}

/** A projection that mirrors [StandInScreen] into the reader behind the virtual display's surface. */
@Implements(MediaProjection::class)
class ShadowStandInProjection {
    @Implementation
    protected fun __constructor__(context: Context?, impl: IMediaProjection?, displayManager: DisplayManager?) {
    }

    @Implementation
    fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) {
    }

    @Implementation
    fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface?,
        callback: VirtualDisplay.Callback?, handler: Handler?,
    ): VirtualDisplay {
        val reader = ShadowStandInImageReader.readers.firstOrNull { it.surface === surface }
        val shadow = reader?.let { ShadowStandInImageReader.of(it) }
        if (reader != null && shadow != null) StandInScreen.startFeed { shadow.frameAvailable(reader) }
        return ReflectionHelpers.callConstructor(
            VirtualDisplay::class.java,
            ClassParameter(Class.forName("android.hardware.display.DisplayManagerGlobal"), null),
            ClassParameter(Class.forName("android.view.Display"), null),
            ClassParameter(Class.forName("android.hardware.display.IVirtualDisplayCallback"), null),
            ClassParameter(Surface::class.java, surface),
        )
    }

    @Implementation
    fun stop() = StandInScreen.stopFeed()
}

/** An ImageReader whose images hold the stand-in screen's pixels. */
@Implements(ImageReader::class)
class ShadowStandInImageReader : ShadowImageReader() {
    @RealObject private lateinit var real: ImageReader
    @Volatile private var listener: ImageReader.OnImageAvailableListener? = null
    @Volatile private var handler: Handler? = null

    @Implementation
    fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener?, handler: Handler?) {
        this.listener = listener
        this.handler = handler
        if (listener != null) readers += real
    }

    @Implementation
    fun acquireLatestImage(): Image = StandInImage(real.width, real.height, StandInScreen.frame(real.width, real.height))

    @Implementation
    public override fun close() {
        readers -= real
        listener = null
    }

    internal fun frameAvailable(reader: ImageReader) {
        val l = listener ?: return
        handler?.post { l.onImageAvailable(reader) }
    }

    companion object {
        internal val readers: MutableList<ImageReader> = java.util.concurrent.CopyOnWriteArrayList()
        internal fun of(reader: ImageReader): ShadowStandInImageReader? =
            org.robolectric.shadow.api.Shadow.extract<Any>(reader) as? ShadowStandInImageReader
    }
}

/** Bitmap.copyPixelsFromBuffer as on a device: an ARGB_8888 pixel is R, G, B, A bytes in memory. */
@Implements(Bitmap::class)
class ShadowStandInBitmap : ShadowLegacyBitmap() {
    @RealObject private lateinit var bitmap: Bitmap

    @Implementation
    override fun copyPixelsFromBuffer(dst: Buffer) {
        if (dst !is ByteBuffer || bitmap.config != Bitmap.Config.ARGB_8888) return super.copyPixelsFromBuffer(dst)
        val pixels = IntArray(bitmap.width * bitmap.height) {
            val r = dst.get().toInt() and 0xFF
            val g = dst.get().toInt() and 0xFF
            val b = dst.get().toInt() and 0xFF
            val a = dst.get().toInt() and 0xFF
            (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    }
}

/** One RGBA_8888 frame, rows without padding. */
private class StandInImage(private val w: Int, private val h: Int, private val bytes: ByteBuffer) : Image() {
    private val plane = object : Plane() {
        override fun getRowStride() = w * 4
        override fun getPixelStride() = 4
        override fun getBuffer(): ByteBuffer = bytes
    }

    override fun getFormat() = android.graphics.PixelFormat.RGBA_8888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = System.nanoTime()
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = arrayOf(plane)
    override fun close() {}
}
