/*
 * Checks AugmentAdvisor.advise against a small effects table and a CompProfile from profile(). Its
 * defaults give a 200-board comp with one Bastion breakpoint, Garen and Vi as units, two item rows
 * and no carry. Each case changes one input, such as the carry's damage type, the average level or
 * the 3-star rates, and expects the advice, or null where none applies.
 */
package dev.telneria.tftoverlay.augment

import dev.telneria.tftoverlay.data.AugmentEffects
import dev.telneria.tftoverlay.data.AugmentEffects.Effect
import dev.telneria.tftoverlay.data.AugmentEffects.Grants
import dev.telneria.tftoverlay.data.CompProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AugmentAdvisorTest {
    private val effects = AugmentEffects(augments = mapOf(
        "Trait Up" to Effect(grants = Grants(traits = listOf("Ghost", "Bastion"))),
        "Power" to Effect(grants = Grants(stats = listOf("ap"))),
        "Reroll" to Effect(grants = Grants(econ = listOf("reroll", "xp"))),
        "Levels" to Effect(grants = Grants(econ = listOf("xp"))),
        "Anvil" to Effect(grants = Grants(items = true)),
        "Recruit" to Effect(grants = Grants(units = true)),
    ))

    /**
     * The tier with at = null and only 5 boards stays out of the trait advice below.
     */
    private fun profile(level: Double = 8.0, star3: Map<String, Double> = emptyMap(), damage: String? = null) = CompProfile(
        boards = 200,
        archetype = CompProfile.Archetype(avgLevel = level, star3RateByCost = star3),
        breakpoints = listOf(CompProfile.Breakpoint("bastion", listOf(
            CompProfile.Breakpoint.Tier(at = 2, avg = 4.6, boards = 50),
            CompProfile.Breakpoint.Tier(at = 4, avg = 3.7, boards = 120),
            CompProfile.Breakpoint.Tier(at = null, avg = 2.0, boards = 5),
        ))),
        units = listOf(CompProfile.UnitRow(name = "Garen", rate = 0.9), CompProfile.UnitRow(name = "Vi", rate = 0.95)),
        items = listOf(CompProfile.ItemRow("Jinx", "TFT_Item_InfinityEdge", boards = 80), CompProfile.ItemRow("Vi", "TFT_Item_Bramble", boards = 30)),
        carry = damage?.let { CompProfile.Carry(name = "Jinx", boards = 150, damage = it) },
    )

    private fun advise(augment: String, p: CompProfile? = profile()) = AugmentAdvisor.advise(augment, effects, p)

    @Test
    fun noAdviceWithoutEffectOrRealComp() {
        assertNull(advise("Unknown"))
        assertNull(advise("Trait Up", null))
        // A profile with zero boards gets no advice, the same as null.
        assertNull(advise("Trait Up", CompProfile(boards = 0)))
    }

    @Test
    fun measuredTraitSpread() {
        // Trait Up grants Ghost and Bastion, but only Bastion has a breakpoint: tier 4 (avg 3.70)
        // is set against tier 2 (4.60), over 120 + 50 = 170 boards.
        assertEquals(
            AugmentAdvice.Measured("Bastion 4", "averages 3.70 here, against 4.60 at Bastion 2 (170 boards)", 170),
            advise("Trait Up"),
        )
    }

    @Test
    fun damageTypeAgainstTheCarry() {
        assertEquals("Suits this carry", advise("Power", profile(damage = "ap"))?.headline)
        assertEquals(
            AugmentAdvice.Fit("Wrong damage type", "Jinx is built for attack damage here (150 boards)", false, 150),
            advise("Power", profile(damage = "ad")),
        )
        // With no carry there is no damage type to compare, so there is no advice.
        assertNull(advise("Power"))
    }

    @Test
    fun econAgainstRerollRatesAndLevel() {
        // The 3-cost rate 0.62 shows as 62% of the 200 boards.
        assertEquals("it 3-stars a 3-cost in 62% of its boards (200)", advise("Reroll", profile(star3 = mapOf("3" to 0.62)))?.detail)
        assertEquals("Not a reroll comp", advise("Reroll", profile(level = 9.0, star3 = mapOf("1" to 0.05)))?.headline)
        // At level 9, a 5% 1-cost rate gives the negative headline, while a 30% 2-cost rate gives
        // no advice at all.
        assertNull(advise("Reroll", profile(level = 9.0, star3 = mapOf("2" to 0.3))))
        assertEquals("Suits this comp", advise("Levels", profile(level = 8.9))?.headline)
        // Levels grants only xp; it suits an average level of 8.9 but gets nothing at 8.0.
        assertNull(advise("Levels", profile(level = 8.0)))
    }

    @Test
    fun itemsAndUnitsAsLeads() {
        assertEquals(
            AugmentAdvice.Fit("Items here", "Jinx runs Infinity Edge, Vi runs Bramble (80 boards)", null, 80),
            advise("Anvil"),
        )
        // Units come in order of rate, Vi at 0.95 before Garen at 0.9.
        assertEquals("Vi, Garen (200 boards)", advise("Recruit")?.detail)
    }
}
