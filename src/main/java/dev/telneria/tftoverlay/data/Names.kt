package dev.telneria.tftoverlay.data

/** Champion and item name helpers. */
object Names {
    /**
     * Lowercase and drop everything except letters, digits, and `+`.
     */
    fun normalize(s: String): String = s.lowercase().filter { it.isLetterOrDigit() || it == '+' }

    /**
     * A human-readable label for an item id.
     *
     * Names containing `_` and no spaces are looked up in [known] first; failing that they are
     * reduced to the part after the last `_`, with camel-case words split by spaces
     * (`TFT9_Item_ActualBFSword` -> `Actual BFSword`). Any other name is returned unchanged.
     */
    fun itemLabel(name: String, known: Map<String, String> = emptyMap()): String {
        // Plain ids and names already containing spaces are treated as display text and returned
        // as given.
        if (!name.contains('_') || name.contains(' ')) return name
        known[name]?.let { return it }
        // The split only falls between a lowercase letter and an uppercase letter, so "BFSword"
        // stays whole. With no lowercase letters the segment comes back unsplit.
        return name.substringAfterLast('_').replace(Regex("(?<=[a-z])(?=[A-Z])"), " ")
    }
}
