/*
 * Tests how LevelRows merges committed and planned level boards, how OwnStats finds a comp by
 * tolerant name and by bracket, and when Comp.trendSignal passes its band. Every check uses plain
 * constructed data.
 */
package dev.telneria.tftoverlay.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlanAndStatsTest {
    /**
     * Wraps names as LevelUnits.
     */
    private fun units(vararg names: String) = names.map { LevelUnit(it) }

    @Test
    fun levelRowsMergeCommittedAndPlannedLevels() {
        // Only committed levels with units make rows, so level 5 is dropped. Planned levels 12 and
        // 9 have no committed board and are dropped too. Planned level 8 replaces the committed
        // one and has no share. added is this row's units and flex minus the previous row's: level
        // 7 {A,B,D} minus {A,B} gives {D}, and level 8 {A,B,D,E} minus {A,B,D} gives {E}.
        val plan = OwnLevelPlan(
            byLevel = listOf(
                LevelBoard(level = 8, share = 0.8, units = units("A", "B", "C")),
                LevelBoard(level = 6, share = 0.6, units = units("A", "B")),
                LevelBoard(level = 7, share = 0.7, units = units("A", "B"), flex = units("D"), open = 1),
                LevelBoard(level = 5, share = 0.5),
            ),
            planned = listOf(
                PlannedLevel(level = 8, units = units("A", "B", "D", "E")),
                PlannedLevel(level = 12, units = units("Z")),
                PlannedLevel(level = 9),
            ),
        )
        val rows = LevelRows.of(plan)
        assertEquals(listOf(6, 7, 8), rows.map { it.level })
        assertEquals(listOf(emptySet(), setOf("D"), setOf("E")), rows.map { it.added })
        assertEquals(listOf(0.6, 0.7, null), rows.map { it.share })
        assertEquals(listOf(false, false, true), rows.map { it.planned })
        assertEquals(setOf("D") to 1, rows[1].flex to rows[1].open)
    }

    @Test
    fun levelRowsNeedACommittedBoard() {
        // A null plan, or one with only planned levels, yields no rows.
        assertEquals(emptyList<LevelRows.Row>(), LevelRows.of(null))
        assertEquals(emptyList<LevelRows.Row>(), LevelRows.of(OwnLevelPlan(planned = listOf(PlannedLevel(8, units("A"))))))
    }

    @Test
    fun ownStatsLookUpByTolerantNameAndBracket() {
        val stats = OwnStats(
            comps = mapOf("Iron Wall!" to OwnStats.CompStat(avg = 4.1, boards = 100)),
            byBracket = mapOf(
                "GOLD" to mapOf("iron wall" to OwnStats.CompStat(avg = 4.6)),
                "MASTER" to mapOf("Iron-Wall" to OwnStats.CompStat(avg = 3.6)),
                "IRON" to mapOf("ironwall" to OwnStats.CompStat(avg = 5.0)),
                "DIAMOND" to mapOf("Other" to OwnStats.CompStat(avg = 4.0)),
            ),
        )
        // "iron  WALL" finds "Iron Wall!" and a blank name finds nothing. Brackets match loosely
        // too, but DIAMOND's "Other" is skipped. With avg 4.1 over 100 boards, margin is about
        // 0.449, and with no boards it is 0.0.
        assertEquals(4.1, stats.forComp("iron  WALL")!!.avg, 0.0)
        assertNull(stats.forComp(" "))
        assertEquals(listOf("MASTER", "GOLD", "IRON"), stats.bracketsForComp("Iron Wall").map { it.first })
        assertEquals(emptyList<Pair<String, OwnStats.CompStat>>(), stats.bracketsForComp(null))
        assertEquals(0.449, stats.forComp("Iron Wall")!!.margin, 0.001)
        assertEquals(0.0, OwnStats.CompStat(avg = 4.0).margin, 0.0)
    }

    @Test
    fun trendSignalIsGatedByItsBand() {
        // Delta -0.3 with se 0.1 passes, and 0.196 with se 0.1 is held back. An explicit
        // trendDelta overrides trend: 0.05 passes and 0.04 does not. With no data the signal is
        // null. An se of 0 lets a delta of 0.01 through.
        assertEquals(-0.3, Comp(trend = Trend(delta = -0.3, se = 0.1)).trendSignal!!, 0.0)
        assertNull(Comp(trend = Trend(delta = 0.196, se = 0.1)).trendSignal)
        assertEquals(0.5, Comp(trendDelta = 0.5, trend = Trend(delta = 0.01, se = 0.2)).trendSignal!!, 0.0)
        assertEquals(0.05, Comp(trendDelta = 0.05).trendSignal!!, 0.0)
        assertNull(Comp(trendDelta = 0.04).trendSignal)
        assertNull(Comp().trendSignal)
        assertTrue(Comp(trend = Trend(delta = 0.01, se = 0.0)).trendSignal != null)
    }
}
