/*
 * Tests for EmblemAdvisor with a small set of native traits and a trait table. traitLine tallies
 * each trait from units, emblem items and per-champion counts. heuristicHolder and rows then use
 * that line to pick holders and to order emblem and artifact suggestions.
 */
package dev.telneria.tftoverlay.data

import dev.telneria.tftoverlay.data.EmblemAdvisor.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class EmblemAdvisorTest {
    private val natives = mapOf("Garen" to listOf("Bastion", "Warden"), "Leona" to listOf("Bastion"), "Jinx" to listOf("Sniper"))
    /**
     * Unknown champions, such as Vi, have no native traits.
     */
    private val champTraits: (String) -> List<String> = { natives[it].orEmpty() }
    /**
     * Bastion's breakpoints are deliberately unsorted. Sniper counts Jinx twice through counts.
     * Warden has no entry, so it never appears in a derived line.
     */
    private val table = mapOf(
        "bastion" to TraitInfo(name = "Bastion", breakpoints = listOf(6, 2, 4), emblem = "Bastion Emblem", craftable = listOf("Spatula", "Cloak")),
        "sniper" to TraitInfo(name = "Sniper", breakpoints = listOf(2, 4), emblem = "Sniper Emblem", counts = mapOf("jinx" to 2)),
    )
    /**
     * Trait lookups normalise the name first, matching the lower-case keys above.
     */
    private val traitInfo: (String) -> TraitInfo? = { table[Names.normalize(it)] }

    /**
     * Garen appears twice and Vi carries a "Radiant Bastion Emblem". So Bastion counts Garen once,
     * Leona and Vi, giving 3 units. That reaches breakpoint 2, with 4 next. Sniper reaches 2 from
     * Jinx alone.
     */
    private val units = listOf(
        CompUnit("Garen", 1), CompUnit("Leona", 4), CompUnit("Garen", 1),
        CompUnit("Vi", 3, items = listOf("Radiant Bastion Emblem")),
        CompUnit("Jinx", 5, items = listOf("Infinity Edge"), carry = true),
    )

    @Test
    fun traitLineDerivesTalliesUnlessAuthored() {
        val line = EmblemAdvisor.traitLine(Comp(units = units), champTraits, traitInfo)
        assertEquals(
            listOf(
                CompTrait("Bastion", units = 3, active = 2, next = 4, holders = listOf("Garen", "Leona", "Vi")),
                CompTrait("Sniper", units = 2, active = 2, next = 4, holders = listOf("Jinx")),
            ),
            line,
        )
        val authored = listOf(CompTrait("Warden", 1))
        // An authored traits list is returned as is, with no derivation.
        assertEquals(authored, EmblemAdvisor.traitLine(Comp(units = units, traits = authored), champTraits, traitInfo))
    }

    @Test
    fun heuristicHolderSkipsTraitRunnersAndPrefersFreeItemizedCarry() {
        val line = EmblemAdvisor.traitLine(Comp(units = units), champTraits, traitInfo)
        // Garen, Leona and Vi already run Bastion, so the emblem goes to Jinx, the itemised carry.
        // In the second case A already holds three items, so carry C beats plain B. A trait name
        // of "!!" yields no holder.
        assertEquals("Jinx", EmblemAdvisor.heuristicHolder("Bastion", units, line, champTraits))
        val full = listOf(CompUnit("A", items = listOf("x", "y", "z")), CompUnit("B"), CompUnit("C", carry = true))
        assertEquals("C", EmblemAdvisor.heuristicHolder("Sniper", full))
        assertNull(EmblemAdvisor.heuristicHolder("!!", full))
        // Strips the "Radiant" prefix and the "Emblem" suffix. A bare "Emblem" leaves no trait, so
        // the result is null.
        assertEquals("Sniper", EmblemAdvisor.traitOfEmblem("Radiant Sniper Emblem"))
        assertNull(EmblemAdvisor.traitOfEmblem("Emblem"))
    }

    @Test
    fun rowsOrderMeasuredArtifactsHeuristicAndFlat() {
        // Rows are ordered measured first, then artifacts, heuristic holds and flat entries. Delta
        // -0.5 against margin 0.2 counts as MEASURED, and delta 0.1 against the same margin as
        // FLAT. Bastion goes to Vi, who carries its emblem. The artifact goes to Jinx, who holds
        // it. "Nobody" is kept but flagged as not in the comp.
        val comp = Comp(
            units = units,
            emblems = listOf(
                EmblemRec("Flat Emblem", evidence = EmblemEvidence("own", delta = 0.1, margin = 0.2)),
                EmblemRec("Hold Emblem", state = "HEURISTIC_HOLD", holder = "Nobody"),
                EmblemRec("Bastion Emblem", evidence = EmblemEvidence("own", delta = -0.5, margin = 0.2)),
            ),
            artifacts = listOf(ArtifactRec("Infinity Edge", tier = "P1")),
        )
        val rows = EmblemAdvisor.rows(comp, EmblemAdvisor.traitLine(comp, champTraits, traitInfo), champTraits, traitInfo)
        assertEquals(listOf("Bastion Emblem", "Infinity Edge", "Hold Emblem", "Flat Emblem"), rows.map { it.name })
        assertEquals(listOf(State.MEASURED, State.AUTHOR, State.HOLD, State.FLAT), rows.map { it.state })
        assertEquals(listOf("Vi", "Jinx", "Nobody"), rows.take(3).map { it.holder })
        assertFalse(rows[2].holderInComp)
        assertEquals(listOf("Spatula", "Cloak"), rows[0].craftable)
        // With evidence disallowed, the measured Bastion row becomes an UNLOCK suggestion.
        assertEquals(State.UNLOCK, EmblemAdvisor.rows(comp, emptyList(), allowEvidence = false).first { it.name == "Bastion Emblem" }.state)
    }

    @Test
    fun rowsSuggestUnlocksOnlyWithoutAuthoredEmblems() {
        // With no authored emblems, only Bastion is suggested: holder Jinx, 3 units now, unlocking
        // at 4.
        val comp = Comp(units = units)
        val rows = EmblemAdvisor.rows(comp, EmblemAdvisor.traitLine(comp, champTraits, traitInfo), champTraits, traitInfo)
        val unlock = rows.single()
        assertEquals("Bastion Emblem" to State.UNLOCK, unlock.name to unlock.state)
        assertEquals(Triple("Jinx", 3, 4), Triple(unlock.holder, unlock.have, unlock.unlocks))
    }
}
