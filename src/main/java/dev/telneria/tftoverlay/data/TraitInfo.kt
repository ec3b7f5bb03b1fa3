package dev.telneria.tftoverlay.data

import kotlinx.serialization.Serializable

@Serializable
data class TraitInfo(
    val name: String = "",
    val breakpoints: List<Int> = emptyList(),  // unit-count breakpoints
    val emblem: String = "",
    val craftable: List<String> = emptyList(),
    val styles: List<Int> = emptyList(),       // style per breakpoint
    val icon: String = "",                     // trait icon key
    val champions: List<TraitChampion> = emptyList(), // champions with this trait
    val counts: Map<String, Int> = emptyMap(), // per-champion weight, keyed by normalized name
    val effects: List<String> = emptyList(),
    val desc: String = ""
) {
    /**
     * An index past the end of the effects gives an empty string.
     */
    fun effectAt(index: Int): String = effects.getOrNull(index).orEmpty()

    /** How much this champion counts toward the trait; 1 when it has no positive entry in `counts`. */
    fun worthOf(champion: String): Int = counts[Names.normalize(champion)]?.coerceAtLeast(1) ?: 1

    /**
     * Only a single breakpoint of exactly 1 counts as unique; [1,2] does not.
     */
    val unique: Boolean get() = breakpoints == listOf(1)

    /** The style for the highest breakpoint a given unit count reaches — `styles` is indexed by breakpoint. */
    fun styleAt(units: Int): Int {
        var style = 0
        // The loop stops at the first breakpoint not reached, so breakpoints must be ascending.
        // With breakpoints [2,4,6], styles [1,2,3] and 5 units the result is 2. A breakpoint
        // without a style gives 0.
        for (i in breakpoints.indices) if (units >= breakpoints[i]) style = styles.getOrElse(i) { 0 } else break
        return style
    }
}
