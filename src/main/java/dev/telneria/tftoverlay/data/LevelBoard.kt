package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

// One "level band" on the leveling plan: at ~this level, this much of your
// board is part of the target comp. `units` is the core; `flex`
// is optional spots you can fill with ANY champion the plan doesn't pin.
@Serializable data class LevelBoard(
    val level: Int = 0,
    val share: Double = 0.0,
    val boards: Int = 0,
    val units: List<LevelUnit> = emptyList(),
    val flex: List<LevelUnit> = emptyList(),
    val open: Int = 0,
)
