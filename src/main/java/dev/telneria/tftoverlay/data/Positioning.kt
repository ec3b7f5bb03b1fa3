package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

/**
 * Where the units stand on the board: a [rows] x [cols] grid with 1-based [cells]. Missing keys
 * decode to zero or empty, which [CompParser] reports.
 */
@Serializable
data class Positioning(
    val rows: Int = 0,
    val cols: Int = 0,
    val cells: List<Cell> = emptyList(),
) {
    /** One occupied hex: its 1-based row and column and the unit standing there. */
    @Serializable
    data class Cell(
        val row: Int = 0,
        val col: Int = 0,
        val unit: String = "",
    )
}
