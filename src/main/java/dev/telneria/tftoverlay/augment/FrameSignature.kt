package dev.telneria.tftoverlay.augment

/**
 * Whether a frame still shows what the last one showed.
 *
 * A cheap check: a [GRID] x [GRID] grid of coarse brightness values sampled from
 * the frame. It never reads a glyph and never keeps an image — only the grid.
 */
class FrameSignature(private val cells: IntArray) {

    companion object {
        /** Rows and columns of the sample grid. */
        const val GRID = 12

        /** How many changed cells it takes for a frame to count as different. */
        const val DEFAULT_TOLERANCE = 4

        /**
         * Sample a signature from a frame, reading its pixels through [pixelAt(x, y)]:
         * a function from screen coordinates to an ARGB packed int, whatever the source.
         * Returns `null` when the frame is too small to grid, so a caller can tell
         * "could not look" from "looked, nothing moved". Pure — no Android types.
         */
        fun sample(width: Int, height: Int, pixelAt: (Int, Int) -> Int): FrameSignature? {
            // Below GRID pixels per side a step of at least one pixel cannot be guaranteed.
            if (width < GRID || height < GRID) return null
            val stepX = width / (GRID + 1)
            val stepY = height / (GRID + 1)
            // For example a 12-pixel side gives step 12 / 13 = 0, so it is rejected here as well.
            if (stepX <= 0 || stepY <= 0) return null
            val cells = IntArray(GRID * GRID)
            var k = 0
            // Sample interior grid points only; the frame's edges are skipped.
            for (r in 1..GRID) {
                // Rows 1..GRID times the step stay inside the frame: at 1300 high the step is 100
                // and the last row is 1200.
                val y = r * stepY
                for (c in 1..GRID) {
                    val x = c * stepX
                    val argb = pixelAt(x, y)
                    val rr = (argb shr 16) and 0xFF
                    val gg = (argb shr 8) and 0xFF
                    val bb = argb and 0xFF
                    // Weights sum to 256; the extra shift keeps 16 brightness levels.
                    cells[k++] = (rr * 77 + gg * 151 + bb * 28) shr 12
                }
            }
            return FrameSignature(cells)
        }
    }

    /**
     * Whether [other] looks different enough to be a different screen: true when
     * there is no [other], the grids differ in size, or at least [tolerance] cells
     * changed.
     */
    fun differsFrom(other: FrameSignature?, tolerance: Int): Boolean {
        // A missing or differently sized signature always counts as a change, so the caller never
        // skips a read on it.
        if (other == null || other.cells.size != cells.size) return true
        var changed = 0
        for (i in cells.indices) {
            // Stops counting as soon as the tolerance is reached; a tolerance of 0 or less still
            // needs one differing cell to return true here.
            if (cells[i] != other.cells[i] && ++changed >= tolerance) return true
        }
        return false
    }

    /** A copy of the grid, for tests. */
    internal fun cellsForTest(): IntArray = cells.clone()
}
