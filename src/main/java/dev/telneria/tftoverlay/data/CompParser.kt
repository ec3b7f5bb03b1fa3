/*
 * Turns comp JSON text into a Comp and then checks required names and numeric ranges, returning
 * the Comp only if every check passes. Any failure, whether from decoding or from a check, comes
 * out as an IllegalArgumentException whose message names the field. Checks run in a fixed order
 * (name, units, positioning, stages, levels, augments, carousel, counters, traits, artifacts,
 * emblems, emblemAnchor), so only the first broken rule in that order is reported. The top-level
 * grid and each level's grid share validatePositioning, and a path prefix tells them apart in
 * messages.
 */
package dev.telneria.tftoverlay.data

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Parses and validates a comp's JSON. Each error names the offending field (and, where
 * relevant, the unit, level, trait or emblem it belongs to).
 */
object CompParser {

    /**
     * Unknown keys are skipped, so JSON carrying fields Comp does not declare still decodes
     * instead of failing.
     */
    val json = Json { ignoreUnknownKeys = true }

    fun parse(text: String): Comp {
        val comp = try {
            json.decodeFromString<Comp>(text)
        } catch (e: SerializationException) {
            // Wrapping the decode error lets callers catch a single exception type for both bad
            // JSON and failed checks, and the cause is kept.
            throw IllegalArgumentException("Not a valid comp JSON: ${e.message}", e)
        }
        require(comp.name.isNotBlank()) { "Comp needs a non-empty \"name\"" }
        for (u in comp.units) {
            require(u.name.isNotBlank()) { "Every unit needs a \"name\"" }
            require(u.cost in 1..5) { "Unit ${u.name}: \"cost\" must be 1-5 (got ${u.cost})" }
            require(u.stars in 1..4) { "Unit ${u.name}: \"stars\" must be 1-4 (got ${u.stars})" }
            // A build fails if its items list is empty or if any entry is blank; for example, ["",
            // "X"] is rejected.
            for (b in u.builds) require(b.items.isNotEmpty() && b.items.all { it.isNotBlank() }) {
                "Unit ${u.name}: every entry in \"builds\" needs a non-empty \"items\" list"
            }
        }
        // An absent positioning is skipped rather than treated as an error.
        comp.positioning?.let { validatePositioning(it, "positioning") }
        for (s in comp.stages) require(s.stage.isNotBlank() && s.plan.isNotBlank()) {
            "Every stage needs \"stage\" and \"plan\""
        }
        for (lp in comp.levels) {
            require(lp.level in 1..10) { "\"levels\": level must be 1-10 (got ${lp.level})" }
            require(lp.units.isNotEmpty() && lp.units.all { it.isNotBlank() }) {
                "Level ${lp.level}: needs a non-empty \"units\" list of names"
            }
            // winRate is optional, and the range is closed, so 0.0 and 100.0 pass while 100.5
            // fails.
            lp.winRate?.let { r ->
                require(r in 0.0..100.0) { "Level ${lp.level}: \"winRate\" must be 0-100 (got $r)" }
            }
            lp.positioning?.let { validatePositioning(it, "levels[${lp.level}].positioning") }
        }
        for (a in comp.augments) require(a.name.isNotBlank()) { "Every entry in \"augments\" needs a \"name\"" }
        for (c in comp.carousel) require(c.item.isNotBlank()) { "Every entry in \"carousel\" needs an \"item\"" }
        for (c in comp.counters) require(c.name.isNotBlank()) { "Every entry in \"counters\" needs a \"name\"" }
        for (t in comp.traits) {
            require(t.name.isNotBlank()) { "Every entry in \"traits\" needs a \"name\"" }
            require(t.units >= 0) { "Trait ${t.name}: \"units\" must be 0 or more (got ${t.units})" }
            require(t.active >= 0) { "Trait ${t.name}: \"active\" must be 0 or more (got ${t.active})" }
        }
        for (a in comp.artifacts) require(a.name.isNotBlank()) { "Every entry in \"artifacts\" needs a \"name\"" }
        for (e in comp.emblems) {
            require(e.name.isNotBlank()) { "Every entry in \"emblems\" needs a \"name\"" }
            require(e.have >= 0) { "Emblem ${e.name}: \"have\" must be 0 or more (got ${e.have})" }
            require(e.unlocks >= 0) { "Emblem ${e.name}: \"unlocks\" must be 0 or more (got ${e.unlocks})" }
            e.evidence?.let { ev ->
                require(ev.source.isNotBlank()) { "Emblem ${e.name}: \"evidence\" needs a non-empty \"source\"" }
                require(ev.games >= 0) { "Emblem ${e.name}: \"evidence.games\" must be 0 or more (got ${ev.games})" }
                // The optional avg, delta and margin are checked only when present; avg's range
                // includes both 1.0 and 8.0.
                ev.avg?.let { a -> require(a in 1.0..8.0) { "Emblem ${e.name}: \"evidence.avg\" must be 1.0-8.0 (got $a)" } }
                ev.delta?.let { d -> require(d in -8.0..8.0) { "Emblem ${e.name}: \"evidence.delta\" must be -8.0-8.0 (got $d)" } }
                ev.margin?.let { m -> require(m >= 0) { "Emblem ${e.name}: \"evidence.margin\" must be 0 or more (got $m)" } }
            }
        }
        comp.emblemAnchor?.let { a ->
            require(a.source.isNotBlank()) { "\"emblemAnchor\" needs a non-empty \"source\"" }
            a.delta?.let { d -> require(d in -8.0..8.0) { "\"emblemAnchor.delta\" must be -8.0-8.0 (got $d)" } }
            // Pairing each optional stat block with its label lets one loop check both and name
            // the right one in the message; null blocks are skipped.
            listOf("noSpat" to a.noSpat, "singleSpat" to a.singleSpat).forEach { (label, s) ->
                if (s != null) {
                    require(s.games >= 0) { "\"emblemAnchor.$label.games\" must be 0 or more (got ${s.games})" }
                    require(s.avg in 1.0..8.0) { "\"emblemAnchor.$label.avg\" must be 1.0-8.0 (got ${s.avg})" }
                }
            }
        }
        return comp
    }

    private fun validatePositioning(pos: Positioning, where: String) {
        require(pos.rows in 1..8) { "\"$where.rows\" must be 1-8 (got ${pos.rows})" }
        require(pos.cols in 1..10) { "\"$where.cols\" must be 1-10 (got ${pos.cols})" }
        for (c in pos.cells) {
            // Rows and cols are 1-based and inclusive: in a 4x7 grid, cell (4, 7) passes, but (0,
            // 1) and (5, 1) fail.
            require(c.row in 1..pos.rows && c.col in 1..pos.cols) {
                "$where: cell (${c.row}, ${c.col}) is outside the ${pos.rows}x${pos.cols} grid " +
                    "(rows/cols are 1-based)"
            }
            require(c.unit.isNotBlank()) { "$where: cell (${c.row}, ${c.col}) needs a \"unit\" name" }
        }
    }
}
