package dev.telneria.tftoverlay.data

/** "which 3rd item, and on whom" for an emblem comp. */
object EmblemAdvisor {

    /** Item slots per unit. */
    const val ITEM_SLOTS = 3

    // ---- trait math --------------------------------------------------------

    /** Fill-state of an emblem item, for presentation. */
    enum class State {
        /** Evidence says this item helps on its holder. */
        MEASURED,
        /** Evidence says the delta is non-negative. */
        FLAT,
        /** No evidence: treat as an unlock target. */
        UNLOCK,
        /** Declared as a hold. */
        HOLD,
        /** Authored: the author put it on their build(s). Not measured. */
        AUTHOR,
    }

    private const val EMBLEM_SUFFIX = " Emblem"
    private const val EMBLEM_WORD = "Emblem"
    private const val RADIANT_PREFIX = "Radiant "

    fun isEmblem(itemName: String): Boolean = traitOfEmblem(itemName) != null

    /** The trait behind an emblem ("Radiant Pirate Emblem" -> "Pirate"), or null. */
    fun traitOfEmblem(itemName: String): String? {
        // "Radiant " is stripped only when it is an exact prefix, so "Radiant Pirate Emblem" and
        // "Pirate Emblem" give the same trait.
        val base = itemName.trim().removePrefix(RADIANT_PREFIX).trim()
        if (!base.endsWith(EMBLEM_SUFFIX, ignoreCase = true)) return null
        // A bare "Emblem" leaves nothing after the suffix is dropped and returns null, so it never
        // counts as a trait.
        return base.dropLast(EMBLEM_SUFFIX.length).trim().takeIf { it.isNotEmpty() }
    }

    /** The craftable emblem for a trait ("Pirate" -> "Pirate Emblem"). The catalog is authoritative. */
    fun emblemName(trait: String, info: TraitInfo?): String =
        info?.emblem?.takeIf { it.isNotBlank() } ?: "$trait Emblem"

    /**
     * Trait tallies for a comp: the authored [Comp.traits] when present, else derived
     * from its units plus the emblems they carry, keeping only traits [traitInfo] knows.
     */
    fun traitLine(
        comp: Comp,
        champTraits: (String) -> List<String>,
        traitInfo: (String) -> TraitInfo?,
    ): List<CompTrait> =
        comp.traits.ifEmpty { deriveTraits(comp.units, champTraits, traitInfo) }

    /**
     * Derive trait tallies from units themselves: each unit counts once per trait,
     * weighted by [TraitInfo.worthOf], then matched against the sorted breakpoints.
     */
    fun deriveTraits(
        units: List<CompUnit>,
        champTraits: (String) -> List<String>,
        traitInfo: (String) -> TraitInfo?,
    ): List<CompTrait> {
        val traitUnits = mutableMapOf<String, MutableList<String>>()
        val seenUnits = HashSet<String>()
        for (unit in units) {
            // A unit listed twice under names that normalize alike is counted once, so duplicates
            // never inflate a trait tally.
            if (unit.name.isBlank() || !seenUnits.add(Names.normalize(unit.name))) continue
            // Keyed by normalized trait, so a native trait and an emblem of the same trait
            // collapse into one entry and the unit still counts once for it.
            val unitTraits = LinkedHashMap<String, String>()  // normalized -> display, one per trait
            for (trait in champTraits(unit.name)) {
                if (trait.isNotBlank()) unitTraits[Names.normalize(trait)] = trait
            }
            for (item in unit.items) {
                val trait = traitOfEmblem(item) ?: continue
                val key = Names.normalize(trait)
                // A native trait keeps its display spelling; an emblem only adds traits the unit
                // does not already have.
                if (key.isNotEmpty() && !unitTraits.containsKey(key)) unitTraits[key] = trait
            }
            for (trait in unitTraits.values) {
                // Traits that traitInfo does not know are dropped here, and a blank catalog name
                // falls back to the raw trait text.
                val name = traitInfo(trait)?.name?.ifBlank { trait } ?: continue
                traitUnits.getOrPut(name) { mutableListOf() }.add(unit.name)
            }
        }
        return traitUnits.map { (name, holders) ->
            val info = traitInfo(name)
            val breakpoints = info?.breakpoints.orEmpty().sorted()
            // A holder with no catalog weight counts as 1.
            val count = holders.sumOf { info?.worthOf(it) ?: 1 }
            CompTrait(
                name = name,
                units = count,
                active = breakpoints.lastOrNull { it <= count } ?: 0,
                next = breakpoints.firstOrNull { it > count },
                holders = holders.toList(),
            )
        }.sortedWith(compareByDescending<CompTrait> { it.active > 0 }.thenByDescending { it.units }.thenBy { it.name })
    }

    /**
     * Who a [trait]'s item goes on, by heuristic priority. Units already counted
     * for the trait, natively carrying it (per [champTraits]) or already holding
     * its emblem are skipped; of the rest, prefer a free item slot, then a unit
     * that already has items, then the carry, then the earliest unit.
     */
    fun heuristicHolder(
        trait: String,
        units: List<CompUnit>,
        traits: List<CompTrait> = emptyList(),
        champTraits: (String) -> List<String> = { emptyList() },
    ): String? {
        val tkey = Names.normalize(trait)
        // A trait that normalizes to empty would match any unit's empty emblem key, so it is
        // rejected at the start.
        if (tkey.isEmpty()) return null
        val holders = traits.firstOrNull { Names.normalize(it.name) == tkey }?.holders.orEmpty()
        // The holder sets are compared after normalization, so differences in spelling or case do
        // not let a current holder be picked again.
        val holderKeys = holders.map(Names::normalize).toSet()
        return units.withIndex()
            .filterNot { (_, u) ->
                // already running this trait (counted, native or by emblem): never pile a dead extra on
                Names.normalize(u.name) in holderKeys ||
                    champTraits(u.name).any { Names.normalize(it) == tkey } ||
                    u.items.any { Names.normalize(traitOfEmblem(it).orEmpty()) == tkey }
            }
            .sortedWith(
                compareBy(
                    { if (it.value.items.size < ITEM_SLOTS) 0 else 1 },  // a free slot is the point
                    { if (it.value.items.isNotEmpty()) 0 else 1 },       // prefer a unit already itemized
                    { if (it.value.carry) 0 else 1 },                    // the carry gets carried
                    { it.index },                                        // stable: front of the line
                )
            )
            .firstOrNull()?.value?.name
    }

    // ---- presentation rows -------------------------------------------------

    data class Row(
        val name: String,
        val state: State,
        val holder: String? = null,       // who it's for (named actor, else heuristic)
        val holderInComp: Boolean = true, // false = the holder isn't a comp unit: say who holds instead
        val trait: String? = null,        // displayed trait, even when the item has no measured win
        val have: Int = 0,
        val unlocks: Int = 0,             // the breakpoint the emblem would reach
        val tier: String? = null,         // author priority P1.. as given; no tier computed
        val note: String? = null,         // authored nuance, carried verbatim
        val evidence: EmblemEvidence? = null,
        val craftable: List<String>? = null,  // craftable emblems for this name's trait
    ) {
        /** Fill state is verdict wording, not pool evidence. */
        val heuristic: Boolean
            get() = state == State.UNLOCK || state == State.HOLD
    }

    /**
     * The comp's item guidance: measured rows first, then the authored artifacts,
     * then heuristic rows, then suggested unlock emblems, flat evidence last.
     * Unlock emblems are only suggested when the comp declares no emblems.
     */
    fun rows(
        comp: Comp,
        traitLine: List<CompTrait>,
        champTraits: (String) -> List<String> = { emptyList() },
        traitInfo: (String) -> TraitInfo? = { null },
        allowEvidence: Boolean = true,
    ): List<Row> {
        fun unit(holder: String?) = holder?.takeIf { it.isNotBlank() }
        val authored = comp.emblems.map { e ->
            val trait = e.trait?.takeIf { it.isNotBlank() } ?: traitOfEmblem(e.name)
            val evidence = if (allowEvidence) e.evidence else null
            // The holder falls back step by step: the named holder, then a unit whose items or
            // builds list this emblem, then the heuristic pick for its trait.
            val holder = unit(e.holder) ?: declaredBuildHolder(e.name, comp.units)
                ?: if (trait != null) heuristicHolder(trait, comp.units, traitLine, champTraits) else null
            Row(
                name = e.name,
                state = stateOf(e.state, evidence),
                holder = holder,
                holderInComp = e.holderInComp && holder.inComp(comp.units),
                trait = trait,
                have = e.have, unlocks = e.unlocks, tier = e.tier, note = e.note?.takeIf { it.isNotBlank() },
                evidence = evidence,
                craftable = trait?.let { traitInfo(it)?.craftable },
            )
        }
        // Unlock suggestions appear only when no emblem is authored, and only for traits exactly
        // one unit short of their next breakpoint, for example 3 units with the next breakpoint at
        // 4.
        val named = if (authored.isNotEmpty()) emptyList()
        else traitLine.filter { it.next?.minus(it.units) == 1 }.mapNotNull { t ->
            val info = traitInfo(t.name) ?: return@mapNotNull null
            // A trait whose catalog entry names no emblem cannot be suggested, since there is no
            // item to craft for it.
            val emblem = info.emblem?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val holder = heuristicHolder(t.name, comp.units, traitLine, champTraits)
            Row(
                name = emblem,
                state = State.UNLOCK,
                holder = holder,
                holderInComp = holder.inComp(comp.units),
                trait = t.name,
                have = t.units, unlocks = t.next ?: 0,
                craftable = info.craftable,
            )
        }.sortedWith(compareByDescending<Row> { it.have }.thenBy { it.name })
        val artifacts = comp.artifacts.map { a ->
            val holder = unit(a.holder) ?: declaredBuildHolder(a.name, comp.units)
            Row(
                name = a.name,
                state = State.AUTHOR,
                holder = holder,
                holderInComp = holder.inComp(comp.units),
                tier = a.tier,
            )
        }
        val measuredRows = authored.filter { it.state == State.MEASURED }
        val heuristicRows = authored.filter { it.heuristic }
        val flatEvidenceRows = authored.filter { it.state == State.FLAT }
        // The order is fixed: measured, artifacts, heuristic, unlock suggestions, then flat
        // evidence. Rows in the same group keep their authored order.
        return measuredRows + artifacts + heuristicRows + named + flatEvidenceRows
    }

    private fun stateOf(declared: String?, evidence: EmblemEvidence?): State = when (declared?.uppercase()) {
        "DATA" -> if (evidence == null) State.UNLOCK else State.MEASURED
        "DATA_FLAT" -> if (evidence == null) State.UNLOCK else State.FLAT
        "HEURISTIC_UNLOCK" -> State.UNLOCK
        "HEURISTIC_HOLD" -> State.HOLD
        else -> when {
            // With no declared state, the sign of delta plus margin decides: a sum below zero
            // counts as measured, zero or above as flat; a missing delta or margin counts as 0.0,
            // so delta -0.5 with margin 0.2 gives -0.3 and MEASURED.
            evidence == null -> State.UNLOCK
            (evidence.delta ?: 0.0) + (evidence.margin ?: 0.0) < 0.0 -> State.MEASURED
            else -> State.FLAT
        }
    }

    /**
     * Both the raw name and the name without "Radiant " are keys, so a radiant item and its base
     * item match each other in either direction.
     */
    private fun keys(name: String): Set<String> = setOf(
        Names.normalize(name.trim()),
        Names.normalize(name.trim().removePrefix(RADIANT_PREFIX).trim()),
    )

    /** A unit whose items or displayed builds name the artifact/emblem, carries first. */
    internal fun declaredBuildHolder(itemName: String, units: List<CompUnit>): String? {
        val wanted = keys(itemName)
        // sortedByDescending is stable, so carries come first and each group keeps its comp order.
        return units.sortedByDescending { it.carry }.firstOrNull { unit ->
            (unit.items + unit.builds.flatMap { it.items }).any { item -> keys(item).any(wanted::contains) }
        }?.name
    }

    /** Unit-build holders of one declared unique item, primary carry first. */
    internal fun declaredBuildHolders(itemName: String, units: List<CompUnit>): List<String> {
        val wanted = keys(itemName)
        return units.sortedByDescending { it.carry }
            .filter { unit -> (unit.items + unit.builds.flatMap { it.items }).any { keys(it).any(wanted::contains) } }
            .map { it.name }
            .distinct()
    }

    /** The holder named on the matching emblem record, else on the matching artifact record. */
    internal fun declaredHolder(
        itemName: String,
        emblems: List<EmblemRec>,
        artifacts: List<ArtifactRec>,
    ): String? {
        val wanted = keys(itemName)
        // Emblem records take precedence, and a matching record with a blank holder falls through
        // to the next source instead of returning blank.
        emblems.firstOrNull { keys(it.name).any(wanted::contains) }?.holder?.takeIf(String::isNotBlank)?.let { return it }
        artifacts.firstOrNull { keys(it.name).any(wanted::contains) }?.holder?.takeIf(String::isNotBlank)?.let { return it }
        return null
    }

    /**
     * A null holder is never considered in-comp.
     */
    private fun String?.inComp(units: List<CompUnit>): Boolean =
        this != null && units.any { Names.normalize(it.name) == Names.normalize(this) }
}
