/*
 * Tests for CompParser on a bundled asset, on defaults for omitted keys and on the exact error
 * message for each invalid field. Messages come from IllegalArgumentException. The table test
 * matches only the start of each message, so the parser may add text after it.
 */
package dev.telneria.tftoverlay.data

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CompParserTest {
    @Test
    fun parsesABundledComp() {
        // The path is relative to the working directory of the test run. The test therefore reads
        // the real comp asset shipped with the app. Unit order is kept, and the third unit (Jinx)
        // is the carry.
        val comp = CompParser.parse(File("src/main/assets/comps/own_c_ironwall.json").readText())
        assertEquals("Iron Wall", comp.name)
        assertEquals(listOf("Garen", "Leona", "Jinx", "Vi"), comp.units.map { it.name })
        assertTrue(comp.units[2].carry)
        assertEquals(12, comp.oneTrick?.forced?.players)
        assertEquals(2, comp.levelPlan?.byLevel?.size)
    }

    @Test
    fun omittedKeysDecodeToDefaultsThatTheParserNames() {
        // Keys left out of the JSON decode to CompUnit defaults, so the short unit equals
        // CompUnit(name, cost). The second case shows an omitted cost being validated as 0 and
        // reported as "got 0".
        val comp = CompParser.parse("""{"name":"X","units":[{"name":"A","cost":2}],"counters":[{"name":"Y"}]}""")
        assertEquals(CompUnit(name = "A", cost = 2), comp.units.single())
        assertEquals("Unit A: \"cost\" must be 1-5 (got 0)", messageOf("""{"name":"X","units":[{"name":"A"}]}"""))
    }

    /**
     * Fails the test unless parsing throws IllegalArgumentException, and returns its non-null
     * message.
     */
    private fun messageOf(json: String): String =
        assertThrows(IllegalArgumentException::class.java) { CompParser.parse(json) }.message!!

    @Test
    fun namesEachBadValue() {
        // comp() wraps extra fields next to a fixed name so that each case breaks only one field.
        // unit is a valid unit body reused for the builds case.
        fun comp(extra: String) = """{"name":"C",$extra}"""
        val unit = """"name":"U","cost":1,"stars":1"""
        // The rules these cases check: cost 1-5, stars 1-4, positioning rows 1-8 and cols 1-10
        // with 1-based cells, level 1-10, winRate 0-100, avg 1.0-8.0 and delta -8.0 to 8.0. Counts
        // and margins must be 0 or more. Decimal fields print as doubles, such as 101.0. A
        // singleSpat without avg fails because it decodes to 0.0.
        val cases = mapOf(
            "not json" to "Not a valid comp JSON",
            """{"name":" "}""" to "Comp needs a non-empty \"name\"",
            comp(""""units":[{"cost":1}]""") to "Every unit needs a \"name\"",
            comp(""""units":[{"name":"U","cost":6}]""") to "Unit U: \"cost\" must be 1-5 (got 6)",
            comp(""""units":[{"name":"U","cost":1,"stars":5}]""") to "Unit U: \"stars\" must be 1-4 (got 5)",
            comp(""""units":[{$unit,"builds":[{"items":[" "]}]}]""") to
                "Unit U: every entry in \"builds\" needs a non-empty \"items\" list",
            comp(""""positioning":{"rows":9,"cols":7}""") to "\"positioning.rows\" must be 1-8 (got 9)",
            comp(""""positioning":{"rows":4,"cols":0}""") to "\"positioning.cols\" must be 1-10 (got 0)",
            comp(""""positioning":{"rows":4,"cols":7,"cells":[{"row":5,"col":1,"unit":"U"}]}""") to
                "positioning: cell (5, 1) is outside the 4x7 grid (rows/cols are 1-based)",
            comp(""""positioning":{"rows":4,"cols":7,"cells":[{"row":4,"col":7}]}""") to
                "positioning: cell (4, 7) needs a \"unit\" name",
            comp(""""stages":[{"stage":"2-1"}]""") to "Every stage needs \"stage\" and \"plan\"",
            comp(""""levels":[{"level":11,"units":["U"]}]""") to "\"levels\": level must be 1-10 (got 11)",
            comp(""""levels":[{"level":5}]""") to "Level 5: needs a non-empty \"units\" list of names",
            comp(""""levels":[{"level":5,"units":["U"],"winRate":101}]""") to "Level 5: \"winRate\" must be 0-100 (got 101.0)",
            comp(""""levels":[{"level":5,"units":["U"],"positioning":{"rows":0,"cols":1}}]""") to
                "\"levels[5].positioning.rows\" must be 1-8 (got 0)",
            comp(""""augments":[{"tier":"S"}]""") to "Every entry in \"augments\" needs a \"name\"",
            comp(""""carousel":[{}]""") to "Every entry in \"carousel\" needs an \"item\"",
            comp(""""counters":[{}]""") to "Every entry in \"counters\" needs a \"name\"",
            comp(""""traits":[{}]""") to "Every entry in \"traits\" needs a \"name\"",
            comp(""""traits":[{"name":"T","units":-1}]""") to "Trait T: \"units\" must be 0 or more (got -1)",
            comp(""""traits":[{"name":"T","active":-1}]""") to "Trait T: \"active\" must be 0 or more (got -1)",
            comp(""""artifacts":[{}]""") to "Every entry in \"artifacts\" needs a \"name\"",
            comp(""""emblems":[{}]""") to "Every entry in \"emblems\" needs a \"name\"",
            comp(""""emblems":[{"name":"E","have":-1}]""") to "Emblem E: \"have\" must be 0 or more (got -1)",
            comp(""""emblems":[{"name":"E","unlocks":-1}]""") to "Emblem E: \"unlocks\" must be 0 or more (got -1)",
            comp(""""emblems":[{"name":"E","evidence":{}}]""") to "Emblem E: \"evidence\" needs a non-empty \"source\"",
            comp(""""emblems":[{"name":"E","evidence":{"source":"s","games":-1}}]""") to
                "Emblem E: \"evidence.games\" must be 0 or more (got -1)",
            comp(""""emblems":[{"name":"E","evidence":{"source":"s","avg":0.5}}]""") to
                "Emblem E: \"evidence.avg\" must be 1.0-8.0 (got 0.5)",
            comp(""""emblems":[{"name":"E","evidence":{"source":"s","delta":9}}]""") to
                "Emblem E: \"evidence.delta\" must be -8.0-8.0 (got 9.0)",
            comp(""""emblems":[{"name":"E","evidence":{"source":"s","margin":-1}}]""") to
                "Emblem E: \"evidence.margin\" must be 0 or more (got -1.0)",
            comp(""""emblemAnchor":{}""") to "\"emblemAnchor\" needs a non-empty \"source\"",
            comp(""""emblemAnchor":{"source":"s","delta":-9}""") to "\"emblemAnchor.delta\" must be -8.0-8.0 (got -9.0)",
            comp(""""emblemAnchor":{"source":"s","noSpat":{"games":-1,"avg":4}}""") to
                "\"emblemAnchor.noSpat.games\" must be 0 or more (got -1)",
            comp(""""emblemAnchor":{"source":"s","singleSpat":{"games":3}}""") to
                "\"emblemAnchor.singleSpat.avg\" must be 1.0-8.0 (got 0.0)",
        )
        // Each case is checked against its message prefix. The failure text shows both the input
        // JSON and the message it produced.
        for ((json, expected) in cases) {
            val message = messageOf(json)
            assertTrue("$json gave $message", message.startsWith(expected))
        }
    }
}
