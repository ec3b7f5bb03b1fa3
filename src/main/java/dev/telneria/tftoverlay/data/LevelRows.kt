package dev.telneria.tftoverlay.data

/**
 * Flattens an [OwnLevelPlan] into one row per level, in ascending level order. It merges two
 * sources:
 *
 *  - **committed** levels come from [OwnLevelPlan.byLevel], carrying the board's share;
 *  - **planned** levels come from [OwnLevelPlan.planned] (levels 1..[MAX_LEVEL]), shown
 *    without a share.
 *
 * A level appears once: a planned entry replaces the committed board at the same level.
 * When there is no committed board with units, no rows are produced. Each row carries the
 * units **added since the previous row** so the panel can highlight the step change.
 */
object LevelRows {

    private const val MAX_LEVEL = 11

    /** A single tier row, in ascending level order. */
    data class Row(
        val level: Int,
        val units: List<LevelUnit>,        // board units followed by flex units
        val share: Double?,               // null for planned rows
        val planned: Boolean,             // planned vs committed
        val added: Set<String> = emptySet(),
        val traits: List<PlannedTrait> = emptyList(),
        val holders: List<ItemHolder> = emptyList(),
        val flex: Set<String> = emptySet(),
        val open: Int = 0,
    )

    fun of(plan: OwnLevelPlan?): List<Row> {
        if (plan == null) return emptyList()

        // Committed levels; entries without units are meaningless.
        val committed = plan.byLevel.filter { it.units.isNotEmpty() }
        /**
         * Planned levels alone produce no rows; at least one committed board with units is
         * required.
         */
        if (committed.isEmpty()) return emptyList()

        // Planned levels that are in range and carry units, keyed by level.
        val aspirational = plan.planned
            .filter { it.units.isNotEmpty() && it.level in 1..MAX_LEVEL }
            .associateBy { it.level }

        val rows = mutableListOf<Row>()
        for (c in committed) {
            // A planned entry at the same level takes this level's place.
            if (c.level in aspirational) continue
            rows += Row(
                level = c.level,
                units = c.units + c.flex,
                share = c.share,
                planned = false,
                flex = c.flex.map { it.name }.toSet(),
                open = c.open,
            )
        }
        for (p in aspirational.values) {
            rows += Row(p.level, p.units, null, true, traits = p.traits, holders = p.holders)
        }

        /**
         * Both loops append out of order, so sorting is what makes the previous row the next lower
         * level.
         */
        rows.sortBy { it.level }

        // Each row's unit names minus those of the previous row: the step in.
        var prev: Set<String>? = null
        return rows.map { row ->
            val names = row.units.map { it.name }.toSet()
            // The first row has no predecessor and gets an empty set, not all its units. For
            // example, units {A,B} then {A,B,C} gives {C}.
            val added = prev?.let { names - it } ?: emptySet()
            val delta = row.copy(added = added)
            // Flex units count in names, so a flex unit promoted to the board is not marked as
            // added.
            prev = names
            delta
        }
    }
}
