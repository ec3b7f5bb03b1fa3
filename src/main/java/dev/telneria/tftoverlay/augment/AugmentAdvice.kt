package dev.telneria.tftoverlay.augment

/**
 * What we can say about an augment for the comp being played.
 */
sealed class AugmentAdvice {
    /**
     * Shown as the short label; detail carries the numbers and board count behind it.
     */
    abstract val headline: String
    abstract val detail: String

    /** An angle that can cut either way. */
    data class Fit(
        override val headline: String,
        override val detail: String,
        /** true = lean in, false = avoid, null = a consideration with no verdict. */
        val matches: Boolean?,
        /** How many boards this is resting on. */
        val boards: Int,
    ) : AugmentAdvice()

    /** A measured break point. */
    data class Measured(
        override val headline: String,
        override val detail: String,
        val boards: Int,
    ) : AugmentAdvice()
}
