/*
 * Tests the comp and unit comparators from the app package. Some of them wrap another comparator
 * and only break its ties, so the chained order checks each stage in turn. Comps come from a
 * helper that fills in only the fields a comparator reads.
 */
package dev.telneria.tftoverlay.data

import dev.telneria.tftoverlay.AvgStatComparator
import dev.telneria.tftoverlay.BoardsTiebreakComparator
import dev.telneria.tftoverlay.CarryTiebreakComparator
import dev.telneria.tftoverlay.CostTiebreakComparator
import dev.telneria.tftoverlay.HasItemsComparator
import dev.telneria.tftoverlay.ItemCountTiebreakComparator
import dev.telneria.tftoverlay.PlayersComparator
import dev.telneria.tftoverlay.RankComparator
import org.junit.Assert.assertEquals
import org.junit.Test

class ComparatorsTest {
    /**
     * Builds an asset-keyed StoredComp. A players value becomes OneTrick(ForcedStat(players)), and
     * leaving it out gives no oneTrick.
     */
    private fun stored(name: String, rank: Int = 0, players: Int? = null) = CompRepository.StoredComp(
        "asset:$name", "$name.json", true,
        Comp(name = name, rank = rank, oneTrick = players?.let { OneTrick(ForcedStat(players = it)) }),
    )

    private fun List<CompRepository.StoredComp>.names() = map { it.comp.name }

    @Test
    fun compsByRankWithUnrankedLast() {
        // Positive ranks sort ascending, rank 0 comes next and negative ranks come last.
        val comps = listOf(stored("none"), stored("b", 2), stored("neg", -1), stored("a", 1))
        assertEquals(listOf("a", "b", "none", "neg"), comps.sortedWith(RankComparator()).names())
    }

    @Test
    fun compsByOwnAverageThenBoards() {
        // Lower own average wins. The two 4.5 comps are split by boards, 90 before 10. "Below One"
        // (avg 0.5) sorts after every valid average, and a comp with no stat comes last.
        val stats = OwnStats(comps = mapOf(
            "Slow" to OwnStats.CompStat(avg = 4.5, boards = 10),
            "Fast" to OwnStats.CompStat(avg = 3.9, boards = 10),
            "Tied Big" to OwnStats.CompStat(avg = 4.5, boards = 90),
            "Below One" to OwnStats.CompStat(avg = 0.5, boards = 500),
        ))
        val comps = listOf("Slow", "Missing", "Below One", "Tied Big", "Fast").map { stored(it) }
        val order = BoardsTiebreakComparator(AvgStatComparator(stats), stats)
        assertEquals(listOf("Fast", "Tied Big", "Slow", "Below One", "Missing"), comps.sortedWith(order).names())
    }

    @Test
    fun compsByOneTrickPlayers() {
        // More one-trick players sort first, and a comp with no oneTrick sorts last.
        val comps = listOf(stored("none"), stored("few", players = 3), stored("many", players = 30))
        assertEquals(listOf("many", "few", "none"), comps.sortedWith(PlayersComparator()).names())
    }

    @Test
    fun unitsByItemsThenCountThenCostThenCarry() {
        // Units with items come first, then more items, then higher cost, then the carry. So among
        // the three two-item units, cost 4 beats cost 1 and the carry beats the non-carry.
        // Item-less units end with cost 5 before cost 1.
        val units = listOf(
            CompUnit("bare5", cost = 5),
            CompUnit("one", cost = 1, items = listOf("a")),
            CompUnit("two", cost = 1, items = listOf("a", "b")),
            CompUnit("twoCost4", cost = 4, items = listOf("a", "b")),
            CompUnit("twoCost4Carry", cost = 4, items = listOf("a", "b"), carry = true),
            CompUnit("bare1", cost = 1),
        )
        val order = CarryTiebreakComparator(CostTiebreakComparator(ItemCountTiebreakComparator(HasItemsComparator())))
        assertEquals(listOf("twoCost4Carry", "twoCost4", "two", "one", "bare5", "bare1"), units.sortedWith(order).map { it.name })
    }
}
