package dev.telneria.tftoverlay.augment

import dev.telneria.tftoverlay.data.AugmentEffects
import dev.telneria.tftoverlay.data.CompProfile

/**
 * Turns what we know about an augment's effects and what we know about the comp the player is
 * most likely playing into advice.
 */
object AugmentAdvisor {

    /** Average level at or above which an xp/gold augment means "levelling is the plan". */
    private const val FAST_LEVEL = 8.9

    /** Below this best 3-star rate across all costs, the comp is not a reroll comp. */
    private const val NOT_REROLL_RATE = 0.10

    /** 3-star rate a cost has to reach to count as a reroll target. */
    private const val REROLL_RATE = 0.5

    fun advise(augment: String, effects: AugmentEffects?, profile: CompProfile?): AugmentAdvice? {
        // No known effects for this augment means no advice at all, even with a solid comp
        // profile.
        val effect = effects?.forAugment(augment) ?: return null

        // Everything below needs the comp to be real.
        if (profile == null || profile.boards <= 0) return null

        // Order is priority: a measured trait spread beats a stat match, then econ, items and
        // units; only the first non-null result is returned.
        return traitAdvice(effect, profile)
            ?: statAdvice(effect, profile)
            ?: econAdvice(effect, profile)
            ?: itemAdvice(effect, profile)
            ?: unitAdvice(effect, profile)
    }

    /** The first granted trait whose break point has a measured spread. */
    private fun traitAdvice(e: AugmentEffects.Effect, p: CompProfile): AugmentAdvice? {
        for (trait in e.grants.traits) {
            // Trait names are matched ignoring case, so "Bastion" in grants finds a "bastion"
            // break point.
            val bp = p.breakpoints.firstOrNull { it.trait.equals(trait, true) } ?: continue
            // A break point without a measured spread is skipped and the next granted trait is
            // tried.
            val spread = bp.spread() ?: continue
            val (peak, deficit) = spread

            return AugmentAdvice.Measured(
                headline = "$trait ${peak.units}",
                detail = "averages ${fmt(peak.avg)} here, against ${fmt(deficit.avg)} at $trait ${deficit.units} " +
                    "(${peak.boards + deficit.boards} boards)",
                boards = peak.boards + deficit.boards,
            )
        }
        return null
    }

    /** Checks whether the damage stats an augment grants match the damage type the carry is built for. */
    private fun statAdvice(e: AugmentEffects.Effect, p: CompProfile): AugmentAdvice? {
        val carry = p.carry ?: return null
        val carryDamage = carry.damage ?: return null
        val grantedDamage = e.grants.stats.filter { it == "ad" || it == "ap" }
        if (grantedDamage.isEmpty()) return null

        val matches = grantedDamage.any { it == carryDamage }
        val type = if (carryDamage == "ad") "attack damage" else "ability power"
        return AugmentAdvice.Fit(
            headline = if (matches) "Suits this carry" else "Wrong damage type",
            detail = "${carry.name} is built for $type here (${carry.boards} boards)",
            matches = matches,
            boards = carry.boards,
        )
    }

    /**
     * Reroll augments are checked against the comp's 3-star rates; xp and gold augments against
     * its average level.
     */
    private fun econAdvice(e: AugmentEffects.Effect, p: CompProfile): AugmentAdvice? {
        // A reroll grant settles econ advice on its own; xp or gold in the same grant is never
        // looked at.
        if ("reroll" in e.grants.econ) {
            val target = p.archetype.rerollTarget(REROLL_RATE)
            if (target != null) {
                val (cost, rate) = target
                return AugmentAdvice.Fit(
                    headline = "Suits this comp",
                    detail = "it 3-stars a $cost-cost in ${pct(rate)} of its boards (${p.boards})",
                    matches = true,
                    boards = p.boards,
                )
            }
            // With no 3-star rates recorded the best rate counts as 0.0, which always reads as
            // "Not a reroll comp".
            val bestRate = p.archetype.star3RateByCost.values.maxOrNull() ?: 0.0
            if (bestRate < NOT_REROLL_RATE) {
                return AugmentAdvice.Fit(
                    headline = "Not a reroll comp",
                    detail = "it 3-stars a unit in under ${pct(NOT_REROLL_RATE)} of boards, averaging level " +
                        "${fmt(p.archetype.avgLevel)} (${p.boards})",
                    matches = false,
                    boards = p.boards,
                )
            }
            // Between 10% and the 50% target the comp is ambiguous, so nothing is said.
            return null
        }

        for (k in e.grants.econ) {
            when (k) {
                "xp", "gold" -> {
                    // Only the first xp or gold key decides; a low average level returns null
                    // instead of trying other keys.
                    return if (p.archetype.avgLevel >= FAST_LEVEL)
                        AugmentAdvice.Fit(
                            headline = "Suits this comp",
                            detail = "it averages level ${fmt(p.archetype.avgLevel)}, so levelling is the plan (${p.boards} boards)",
                            matches = true,
                            boards = p.boards,
                        )
                    else null
                }
            }
        }
        return null
    }

    /** Names the two most played item rows, unit and item together. */
    private fun itemAdvice(e: AugmentEffects.Effect, p: CompProfile): AugmentAdvice? {
        if (!e.grants.items) return null
        // Rows are ranked by boards played; the count shown is the top row's alone, not the sum.
        val top = p.items.sortedByDescending { it.boards }.take(2)
        if (top.isEmpty()) return null

        return AugmentAdvice.Fit(
            headline = "Items here",
            detail = top.joinToString(", ") { "${it.unit} runs ${pretty(it.item)}" } +
                " (${top.first().boards} boards)",
            matches = null,  // a lead, not a verdict
            boards = top.first().boards,
        )
    }

    private fun unitAdvice(e: AugmentEffects.Effect, p: CompProfile): AugmentAdvice? {
        if (!e.grants.units) return null
        // Units are ranked by rate, not boards; the board count shown is the whole comp's.
        val top = p.units.sortedByDescending { it.rate }.take(3)
        if (top.isEmpty()) return null

        return AugmentAdvice.Fit(
            headline = "Core units",
            detail = top.joinToString(", ") { it.name } + " (${p.boards} boards)",
            matches = null,
            boards = p.boards,
        )
    }

    private fun fmt(v: Double) = "%.2f".format(v)
    /**
     * Rounds a fraction to a whole percent: 0.456 becomes "46%".
     */
    private fun pct(v: Double) = "${Math.round(v * 100)}%"

    /** "TFT15_GoldWings" -> "Gold Wings". */
    internal fun pretty(api: String): String =
        api.substringAfterLast('_').replace(Regex("(?<=[a-z])(?=[A-Z])"), " ")
}
