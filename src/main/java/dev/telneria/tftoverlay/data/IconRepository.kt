package dev.telneria.tftoverlay.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches TFT champion, item and trait icons (synced art index, Data Dragon,
 * CommunityDragon) into internal storage and serves them as downsampled bitmaps.
 * Also loads the item, trait and unit data indexes used alongside them.
 */
class IconRepository(private val context: Context) {

    private val dir: File = File(context.filesDir, "icons")
    private val memory = HashMap<String, Bitmap>()
    /** Raw item API name -> English display name. Loaded lazily from the cached tft-item index. */
    @Volatile private var itemNamesIndex: Map<String, String>? = null

    /** Champion portrait from disk, or null if not downloaded yet. */
    fun champBitmap(name: String): Bitmap? = bitmap(champFile(name))

    /** Item icon from disk, or null if not downloaded yet. */
    fun itemBitmap(name: String): Bitmap? = bitmap(itemFile(name))

    /**
     * English display name for an item, using the Data Dragon item index (keyed by
     * raw API name). Names without an underscore are returned unchanged.
     */
    fun itemLabel(name: String): String? {
        // Names without '_' are treated as display names already.
        if ('_' !in name) return name // already a display name, nothing to remap
        // An empty map is not cached, so lookups keep re-reading disk until an item index file
        // exists.
        val index = itemNamesIndex
            ?: loadItemNames().also { if (it.isNotEmpty()) itemNamesIndex = it }
        return Names.itemLabel(name, index)
    }

    private fun loadItemNames(): Map<String, String> {
        return try {
            // Any cached tft-item index is used, newest by mtime, regardless of version.
            val file = dir.listFiles { f -> f.name.startsWith("index_tft-item_") }
                ?.maxByOrNull { it.lastModified() }
                ?: return emptyMap()
            val data = JSONObject(file.readText()).getJSONObject("data")
            buildMap {
                data.keys().forEach { key ->
                    val display = data.getJSONObject(key).optString("name")
                    // Keys may be paths; only the last segment is the API name.
                    if (display.isNotBlank()) put(key.substringAfterLast('/'), display)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "No item names: ${e.message}")
            emptyMap()
        }
    }

    /**
     * Component item names for an item, from the CommunityDragon-derived components
     * index. Empty until that index exists.
     */
    fun itemComponents(name: String): List<String> =
        (componentsIndex ?: loadComponentsIndex().also { componentsIndex = it })[normalize(name)].orEmpty()

    // Built lazily: the augment catalogue of the newest set.
    @Volatile private var augmentsIndex: List<String>? = null
    fun augmentNames(): List<String> =
        augmentsIndex ?: loadAugmentIndex().also { augmentsIndex = it }

    /** Item -> component display names, loaded once from the newest components index file. */
    @Volatile private var componentsIndex: Map<String, List<String>>? = null

    fun popularItems(name: String): PopularItems? =
        (unitItemsIndex ?: loadUnitItemsIndex().also { unitItemsIndex = it })[normalize(name)]
    @Volatile private var unitItemsIndex: Map<String, PopularItems>? = null

    /**
     * Measured stats for an item, keyed by normalized item name, from the synced or
     * bundled item_stats.json.
     */
    fun itemStat(name: String): ItemStat? =
        (itemStatsIndex ?: loadItemStats().also { itemStatsIndex = it })[normalize(name)]
    @Volatile private var itemStatsIndex: Map<String, ItemStat>? = null

    /** Names of all items that have measured stats. */
    fun itemStatNames(): List<String> =
        (itemStatsIndex ?: loadItemStats().also { itemStatsIndex = it }).values.map { it.name }

    private fun loadItemStats(): Map<String, ItemStat> {
        return try {
            val raw = CompRepository(context).syncedDataFile("item_stats.json")?.readText()
                ?: context.assets.open("items/item_stats.json").bufferedReader().use { it.readText() }
            val json = JSONObject(raw)
            buildMap {
                json.keys().forEach { key ->
                    val s = json.getJSONObject(key)
                    put(key, ItemStat(s.optString("name"), s.optString("kind"),
                        s.optDouble("place"), s.optDouble("top4"), s.optDouble("won"),
                        s.optInt("n")))
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "No item stats index: ${e.message}"); emptyMap()
        }
    }

    /**
     * Trait table keyed by the file's trait key and by the normalized trait name:
     * breakpoints, emblem, craftable recipe, styles, icon, champions and descriptions.
     */
    fun traitInfo(trait: String): TraitInfo? =
        (traitTableIndex ?: loadTraitTable().also { traitTableIndex = it })[normalize(trait)]
    @Volatile private var traitTableIndex: Map<String, TraitInfo>? = null

    /**
     * Sorted here, so callers get ascending breakpoints whatever the file order.
     */
    fun traitBreakpoints(trait: String): List<Int> = traitInfo(trait)?.breakpoints.orEmpty().sorted()
    fun emblemForTrait(trait: String): String? = traitInfo(trait)?.emblem?.takeIf { it.isNotBlank() }
    fun traitCraftable(trait: String): List<String>? = traitInfo(trait)?.craftable

    private fun loadTraitTable(): Map<String, TraitInfo> {
        return try {
            val raw = CompRepository(context).syncedDataFile("trait_breakpoints.json")?.readText()
                ?: context.assets.open("traits/trait_breakpoints.json").bufferedReader().use { it.readText() }
            val json = JSONObject(raw)
            buildMap {
                json.keys().forEach { key ->
                    val obj = json.getJSONObject(key)
                    val bps = obj.optJSONArray("breakpoints")
                    val crafted = obj.optJSONArray("craftable")
                    val styles = obj.optJSONArray("styles")
                    val champs = obj.optJSONArray("champions")
                    val info = TraitInfo(
                        obj.optString("name"),
                        bps?.let { arr -> (0 until arr.length()).map { arr.getInt(it) } }.orEmpty(),
                        obj.optString("emblem"),
                        crafted?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }.orEmpty(),
                        styles?.let { arr -> (0 until arr.length()).map { arr.getInt(it) } }.orEmpty(),
                        obj.optString("icon"),
                        champs?.let { arr -> (0 until arr.length()).map {
                            val ch = arr.getJSONObject(it)
                            TraitChampion(ch.optString("name"), ch.optInt("cost"))
                        } }.orEmpty(),
                        obj.optJSONObject("counts")?.let { c ->
                            buildMap<String, Int> { c.keys().forEach { k -> put(k, c.optInt(k, 1)) } }
                        }.orEmpty(),
                        obj.optJSONArray("effects")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }.orEmpty(),
                        obj.optString("desc"))
                    put(key, info)
                    // Each trait is stored twice, under its file key and its normalized name, so
                    // both lookups hit; missingTraitIcons deduplicates by name.
                    if (info.name.isNotBlank()) put(normalize(info.name), info)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "No trait breakpoint table: ${e.message}"); emptyMap()
        }
    }

    /** Champion -> its trait names, from the CommunityDragon-derived traits index. */
    fun champTraits(name: String): List<String> =
        (traitsIndex ?: loadTraitsIndex().also { traitsIndex = it })[normalize(name)].orEmpty()
    @Volatile private var traitsIndex: Map<String, List<String>>? = null

    /**
     * Fetch the missing icons for a set of champions plus the given items: synced
     * champion art first, then Data Dragon, then CommunityDragon's per-champion icon
     * for whatever is still missing. Calls [onDone] on completion.
     */
    fun prefetchChampions(names: Collection<String>, itemNames: Collection<String> = emptyList(), onDone: () -> Unit) {
        // Checked on the caller's thread; if nothing is missing onDone runs synchronously,
        // otherwise on an executor thread.
        val missing = names.distinct().filter { it.isNotBlank() && !champFile(it).exists() }
        val missingItems = itemNames.distinct().filter { it.isNotBlank() && !itemFile(it).exists() }
        if (missing.isEmpty() && missingItems.isEmpty()) { onDone(); return }
        executor.execute {
            try {
                dir.mkdirs()
                val version = latestVersion()
                // Synced champion art first.
                val ourMissing = fetchOurPortraits(missing)
                if (ourMissing.isNotEmpty()) {
                    val tft = indexData(version, "tft-champion")
                    val lol = indexData(version, "champion")
                    ourMissing.forEach { n -> champUrl(version, tft, lol, n)?.let { download(it, champFile(n)) } }
                }
                if (missingItems.isNotEmpty()) {
                    val tftItems = indexData(version, "tft-item")
                    missingItems.forEach { n -> itemUrl(version, tftItems, n)?.let { download(it, itemFile(n)) } }
                }
                // CommunityDragon for whatever's still missing.
                val stillMissing = missing.filterNot { champFile(it).exists() }
                if (stillMissing.isNotEmpty()) {
                    // Failure here is ignored: the icon index then loads empty or from an older
                    // version and those names just stay missing.
                    runCatching { ensureCDragonIndexes(version) }
                    val index = champIconsIndex ?: loadChampIconsIndex().also { champIconsIndex = it }
                    stillMissing.forEach { n ->
                        val tex = index[normalize(n)] ?: return@forEach
                        // The texture path is lowercased and its .tex/.dds suffix swapped for .png
                        // to get the raw CommunityDragon file.
                        download("$CDRAGON_ORIGIN/latest/game/${tex.lowercase().replace(Regex("\\.(tex|dds)$"), ".png")}", champFile(n))
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "champion prefetch failed: ${e.message}")
            }
            // Runs after success or any failure, so the caller is always notified.
            onDone()
        }
    }

    /**
     * Fetch the missing icons for a comp (champions, items, emblems, trait icons and
     * item components) and call [onDone] with the champion and item names whose icons
     * are still missing afterwards.
     */
    fun prefetch(comp: Comp?, onDone: (List<String>) -> Unit) {
        val boardUnits = comp?.units.orEmpty()
        val champions = boardUnits.map { it.name } + comp?.levels.orEmpty().flatMap { it.units }
        // Champion names, plus every item that might need icon art: each unit's items
        // and build items, the item carousel, and artifact names.
        val champ = champions.distinct()
        val itemNames = (
            boardUnits.flatMap { it.items + it.builds.flatMap { b -> b.items } } +
                comp?.carousel.orEmpty().map { it.item } +
                comp?.artifacts.orEmpty().map { it.name }).distinct()

        // Also the popular item builds of each champion.
        val builds = champ.flatMap { popularItems(it)?.items.orEmpty() }
        val allItems = (itemNames + builds).distinct()

        val neededChamps = champ.filter { !champFile(it).exists() }
        val neededItems = allItems.filter { !itemFile(it).exists() }
        // Emblem icons for the comp's emblems and its champions' traits.
        val emblemIcons = emblemIconNames(comp, champ).filter { !itemFile(it).exists() }
        // The CDragon indexes count as ready only when all of them exist for the
        // cached version (components only matter when there are items).
        val version = cachedFreshVersion()
        // If the cached version is stale or absent the indexes count as not ready, forcing a
        // background pass.
        val indexesReady = version != null &&
            File(dir, "augments_$version.json").exists() &&
            File(dir, "champtraits_$version.json").exists() &&
            File(dir, "champicons_$version.json").exists() &&
            (allItems.isEmpty() || File(dir, "components_$version.json").exists())
        // Base trait icons not yet on disk.
        val missingTraitIcons = missingTraitIcons()

        // Early exit only when every icon and every index is present; onDone then runs on the
        // caller's thread.
        if (neededChamps.isEmpty() && neededItems.isEmpty() && emblemIcons.isEmpty() &&
            missingTraitIcons.isEmpty() && indexesReady) { onDone(emptyList()); return }

        executor.execute {
            try {
                dir.mkdirs()
                val version = latestVersion()
                // Re-filtered on the worker: another prefetch may have fetched some of these
                // meanwhile.
                val missing = neededChamps.filterNot { champFile(it).exists() }
                val missingItems = (neededItems + emblemIcons).filterNot { itemFile(it).exists() }
                // 1) Synced champion art, 2) Data Dragon for what it doesn't cover.
                val ourMissing = fetchOurPortraits(missing)
                if (ourMissing.isNotEmpty()) {
                    val tftChamps = indexData(version, "tft-champion")
                    val champs = indexData(version, "champion")
                    ourMissing.forEach { name ->
                        champUrl(version, tftChamps, champs, name)?.let { download(it, champFile(name)) }
                    }
                }
                if (missingItems.isNotEmpty()) {
                    val tftItems = indexData(version, "tft-item")
                    missingItems.forEach { name -> itemUrl(version, tftItems, name)?.let { download(it, itemFile(name)) } }
                }
                // Run even when no champion is missing, so the indexes get built; its failure is
                // logged and the rest continues.
                runCatching { ensureCDragonIndexes(version) }.onFailure { Log.w(TAG, "CDragon indexes failed: ${it.message}") }
                // 3) Any remaining champion gap from CommunityDragon per-champion icons.
                val stillMissing = missing.filterNot { champFile(it).exists() }
                if (stillMissing.isNotEmpty()) {
                    val index = champIconsIndex ?: loadChampIconsIndex().also { champIconsIndex = it }
                    stillMissing.forEach { name ->
                        val tex = index[normalize(name)] ?: return@forEach
                        val url = "$CDRAGON_ORIGIN/latest/game/${tex.lowercase().replace(Regex("\\.(tex|dds)$"), ".png")}"
                        download(url, champFile(name))
                    }
                }
                // Trait icons for every trait in the trait table that lacks one on disk.
                missingTraitIcons.forEach { (name, tex) ->
                    if (!traitFile(name).exists()) {
                        val url = "$CDRAGON_ORIGIN/latest/game/${tex.lowercase().replace(Regex("\\.(tex|dds)$"), ".png")}"
                        runCatching { download(url, traitFile(name)) }
                    }
                }
                // Emblem icons again, now that the champion->traits index may have been built.
                val emblems = emblemIconNames(comp, champ).filter { !itemFile(it).exists() }
                if (emblems.isNotEmpty()) {
                    val tftItems = indexData(version, "tft-item")
                    emblems.forEach { name -> itemUrl(version, tftItems, name)?.let { download(it, itemFile(name)) } }
                }
                // Components of this comp's items.
                // itemComponents reads the components index, which ensureCDragonIndexes may have
                // just reset and written.
                val components = allItems.flatMap { itemComponents(it) }.distinct()
                    .filter { !itemFile(it).exists() }
                if (components.isNotEmpty()) {
                    val tftItems = indexData(version, "tft-item")
                    components.forEach { name -> itemUrl(version, tftItems, name)?.let { download(it, itemFile(name)) } }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Icon prefetch failed: ${e.message}")
            }
            // Reports only champions and items still lacking icons; emblems, components and trait
            // icons are not included.
            onDone(neededChamps.filterNot { champFile(it).exists() } +
                neededItems.filterNot { itemFile(it).exists() })
        }
    }

    /**
     * One streaming pass over CommunityDragon's TFT data builds four per-version
     * indexes: item components, the newest set's augment names, champion -> traits
     * and champion -> portrait texture path. Each is written only when missing; after
     * a pass, index files of other versions are deleted.
     */
    private fun ensureCDragonIndexes(version: String) {
        // One pull at a time; a caller that waited finds the files on disk and skips.
        synchronized(indexLock) {
            val compsFile = File(dir, "components_$version.json")
            val augFile = File(dir, "augments_$version.json")
            val traitsFile = File(dir, "champtraits_$version.json")
            val iconsFile = File(dir, "champicons_$version.json")
            // Re-checked inside the lock: a second caller that waited here returns without a
            // second download.
            if (compsFile.exists() && augFile.exists() && traitsFile.exists() && iconsFile.exists()) return

            val items = ArrayList<Entry>()
            val augments = linkedMapOf<Int, List<String>>() // key = set number
            val setChamps = linkedMapOf<Int, List<ChampMeta>>()
            val setRegex = Regex("^TFTSet(\\d+)$")
            val conn = open("$CDRAGON_ORIGIN/latest/cdragon/tft/en_us.json")
            try {
                /**
                 * A non-200 response throws before any index file is written, so all four stay
                 * missing and the next prefetch retries.
                 */
                if (conn.responseCode != 200) throw IllegalArgumentException("HTTP ${conn.responseCode} from CommunityDragon")
                JsonReader(conn.inputStream.bufferedReader()).use { reader ->
                    reader.beginObject()
                    while (reader.hasNext()) when (reader.nextName()) {
                        "items" -> { reader.beginArray()
                            while (reader.hasNext()) {
                                var api = ""; var name = ""; val composition = ArrayList<String>()
                                reader.beginObject()
                                while (reader.hasNext()) when (reader.nextName()) {
                                    "apiName" -> api = reader.nextString()
                                    "name" -> { if (reader.peek() == JsonToken.STRING) name = reader.nextString() else reader.skipValue() }
                                    "composition" -> { reader.beginArray(); while (reader.hasNext()) composition.add(reader.nextString()); reader.endArray() }
                                    else -> reader.skipValue()
                                }
                                reader.endObject()
                                if (api.isNotEmpty() && name.isNotEmpty()) items.add(Entry(api, name, composition))
                            }
                            reader.endArray() }
                        "setData" -> { reader.beginArray()
                            while (reader.hasNext()) {
                                var mutator = ""; var setAugs = emptyList<String>()
                                val setChampsRaw = mutableListOf<ChampMeta>()
                                reader.beginObject()
                                while (reader.hasNext()) when (reader.nextName()) {
                                    "mutator" -> mutator = reader.nextString()
                                    "augments" -> { val a = ArrayList<String>(); setAugs = a
                                        reader.beginArray(); while (reader.hasNext()) a.add(reader.nextString()); reader.endArray() }
                                    "champions" -> { reader.beginArray(); while (reader.hasNext()) {
                                        var cname = ""; val traits = ArrayList<String>(); var icon = ""
                                        reader.beginObject()
                                        while (reader.hasNext()) when (reader.nextName()) {
                                            "name" -> { if (reader.peek() == JsonToken.STRING) cname = reader.nextString() else reader.skipValue() }
                                            "traits" -> { reader.beginArray(); while (reader.hasNext())
                                                if (reader.peek() == JsonToken.STRING) traits.add(reader.nextString()) else reader.skipValue()
                                                reader.endArray() }
                                            "squareIcon" -> { if (reader.peek() == JsonToken.STRING) icon = reader.nextString() else reader.skipValue() }
                                            else -> reader.skipValue()
                                        }
                                        reader.endObject()
                                        if (cname.isNotEmpty()) setChampsRaw.add(ChampMeta(cname, traits.toList(), icon))
                                    } ; reader.endArray() }
                                    else -> reader.skipValue()
                                }
                                reader.endObject()
                                // mutator names the set (TFTSetN); the highest set number is used below.
                                setRegex.find(mutator)?.groupValues?.get(1)?.toInt()?.let {
                                    // A later setData entry with the same set number overwrites
                                    // the earlier one.
                                    augments[it] = setAugs; setChamps[it] = setChampsRaw
                                }
                            }
                            reader.endArray() }
                        else -> reader.skipValue()
                    }
                }
            } finally { conn.disconnect() }

            val nameByApi = HashMap<String, Entry>(items.size)
            for (item in items) nameByApi[item.apiName] = item
            if (!compsFile.exists()) {
                // Items with a composition, keyed by normalized display name.
                val combos = HashMap<String, Entry>()
                for (item in items) {
                    if (item.composition.isEmpty()) continue
                    val key = normalize(item.name)
                    val prev = combos[key]
                    // prefer the TFT_Item_* variant when several items share a name
                    if (prev == null || (prev.apiName.startsWith("TFT_Item_").not() && item.apiName.startsWith("TFT_Item_")))
                        combos[key] = item
                }
                val root = JSONObject()
                for ((key, item) in combos) {
                    // Resolve each component api name to its display name; unknown ones are dropped.
                    val components = item.composition.mapNotNull { a -> nameByApi[a]?.name }
                    if (components.isNotEmpty()) root.put(key, JSONArray(components))
                }
                writeAtomic(compsFile, root.toString())
                // Cleared so the next itemComponents call reloads from the new file instead of the
                // empty map cached before it existed.
                componentsIndex = null
            }
            if (!augFile.exists()) {
                // Only the highest set number's augments are kept; api names with no matching item
                // entry are dropped, then deduplicated and sorted for a stable catalogue.
                val names = augments.keys.maxOrNull()?.let { augments[it] }
                    .orEmpty().mapNotNull { nameByApi[it]?.name }.distinct().sorted()
                // An empty list writes nothing, so the file stays missing and the next pass tries
                // again.
                if (names.isNotEmpty()) { writeAtomic(augFile, JSONArray(names).toString()); augmentsIndex = null }
            }
            if (!traitsFile.exists()) {
                JSONObject().apply {
                    setChamps.keys.maxOrNull()?.let { setChamps[it] }.orEmpty()
                        .forEach { c -> if (c.traits.isNotEmpty()) put(normalize(c.name), JSONArray(c.traits)) }
                }.also {
                    if (it.length() > 0) { writeAtomic(traitsFile, it.toString()); traitsIndex = null }
                }
            }
            if (!iconsFile.exists()) {
                JSONObject().apply {
                    setChamps.keys.maxOrNull()?.let { setChamps[it] }.orEmpty().forEach { c ->
                        if (c.icon.isEmpty()) return@forEach
                        // Prefer a "teamplannersplash" icon over any other path for the same champion.
                        val key = normalize(c.name)
                        val existing = optString(key)
                        // optString returns "" for an absent key, so the first icon for a champion
                        // is kept unless a later one contains "teamplannersplash" and it doesn't.
                        if (existing.isEmpty() || (!existing.contains("teamplannersplash") && c.icon.contains("teamplannersplash"))) {
                            put(key, c.icon)
                        }
                    }
                }.also {
                    if (it.length() > 0) { writeAtomic(iconsFile, it.toString()); champIconsIndex = null }
                }
            }
            // Delete the index files of every other version.
            for (prefix in listOf("components_", "augments_", "champtraits_", "champicons_")) {
                // The filter already excludes the current version; the inner name check repeats
                // it, so only other versions' files are ever deleted.
                dir.listFiles { f -> f.name.startsWith(prefix) && !f.name.endsWith("_$version.json") }
                    ?.forEach { f -> if (f.name != (prefix + version + ".json")) f.delete() }
            }
        }
    }

    /** Atomic-ish replace: write to a temp sibling, then rename over [dest]. */
    private fun writeAtomic(dest: File, text: String) {
        val tmp = File(dest.path + ".tmp")
        tmp.writeText(text)
        // renameTo's result is ignored; if it fails the .tmp stays and dest stays missing, so the
        // next pass rebuilds it.
        tmp.renameTo(dest)
    }

    /** The newest-version index file matching an index prefix, or null. */
    private fun newestIndexFile(prefix: String): File? {
        val matches = dir.listFiles { f -> f.name.startsWith(prefix) && f.name.endsWith(".json") } ?: return null
        // With ties the comparator reports 0, so which of the equal files is returned is not
        // defined here.
        return when (matches.size) { 0 -> null; 1 -> matches[0]; else -> matches.maxWithOrNull(IndexFileComparator(prefix)) }
    }

    private fun loadUnitItemsIndex(): Map<String, PopularItems> {
        return try {
            val raw = CompRepository(context).syncedDataFile("unit_items.json")?.readText()
                ?: context.assets.open("items/unit_items.json").bufferedReader().use { it.readText() }
            val json = JSONObject(raw)
            buildMap {
                json.keys().forEach { key ->
                    val entry = json.getJSONObject(key)
                    val arr = entry.getJSONArray("items")
                    put(key, PopularItems((0 until arr.length()).map { arr.getString(it) },
                        entry.optInt("n"), entry.optDouble("place")))
                }
            }
        } catch (e: Exception) { Log.w(TAG, "No unit item index: ${e.message}"); emptyMap() }
    }

    private fun loadTraitsIndex(): Map<String, List<String>> {
        val file = newestIndexFile("champtraits_") ?: return emptyMap()
        return try {
            val json = JSONObject(file.readText())
            buildMap { json.keys().forEach { key -> val arr = json.getJSONArray(key); put(key, (0 until arr.length()).map { arr.getString(it) }) } }
        } catch (e: Exception) {
            // The unreadable file is deleted so the next CDragon pass sees it missing and rebuilds
            // it.
            Log.w(TAG, "Bad traits index, dropping it: ${e.message}"); file.delete(); emptyMap() }
    }

    /** Normalized champion name -> CommunityDragon portrait texture path. */
    private var champIconsIndex: Map<String, String>? = null
    private fun loadChampIconsIndex(): Map<String, String> {
        val file = newestIndexFile("champicons_") ?: return emptyMap()
        return try {
            val json = JSONObject(file.readText())
            buildMap { json.keys().forEach { key -> put(key, json.getString(key)) } }
        } catch (e: Exception) {
            Log.w(TAG, "Bad champ icons index, dropping it: ${e.message}"); file.delete(); emptyMap() }
    }

    /** Full catalogue of final-set augment names (newest set). [] until the indexes exist. */
    private fun loadAugmentIndex(): List<String> {
        val file = newestIndexFile("augments_") ?: return emptyList()
        return try {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { arr.getString(it) }
        } catch (e: Exception) {
            Log.w(TAG, "Bad augments index, dropping it: ${e.message}"); file.delete(); emptyList() }
    }

    /** Components index keyed by normalized item name. A file that fails to parse gives
     *  an empty index and is deleted, so the next pull rebuilds it. Empty until the indexes exist. */
    private fun loadComponentsIndex(): Map<String, List<String>> {
        val file = newestIndexFile("components_") ?: return emptyMap()
        return try {
            val json = JSONObject(file.readText())
            buildMap { json.keys().forEach { k -> val a = json.getJSONArray(k)
                put(k, (0 until a.length()).map { a.getString(it) }) } }
        } catch (e: Exception) {
            Log.w(TAG, "Bad components index, dropping it: ${e.message}"); file.delete(); emptyMap() }
    }

    /** Icon names of the comp's emblems plus the emblems of each given champion's
     *  traits (via the champ->trait index and the trait table). */
    private fun emblemIconNames(comp: Comp?, champNames: List<String>): List<String> {
        val fromComp = comp?.emblems.orEmpty().map { it.name }
        val fromChamps = champNames.flatMap { champTraits(it) }.distinct()
            .mapNotNull { emblemForTrait(it) }
        return (fromComp + fromChamps).filter { it.isNotBlank() }.distinct()
    }

    /** Traits from the trait table lacking a base icon on disk, each paired with the
     *  texture path to fetch. */
    private fun missingTraitIcons(): List<Pair<String, String>> {
        val table = traitTableIndex ?: loadTraitTable().also { traitTableIndex = it }
        return table.values.distinctBy { it.name }
            .filter { it.name.isNotBlank() && it.icon.isNotBlank() && !traitFile(it.name).exists() }
            .map { it.name to it.icon }
    }

    /** Download portraits listed in the synced champion art index for the given names.
     *  Returns the names still without a portrait so the caller can fall back to
     *  Data Dragon / CommunityDragon. */
    private fun fetchOurPortraits(names: Collection<String>): List<String> {
        val art = champArt()
        names.forEach { n ->
            if (!champFile(n).exists()) art[normalize(n)]?.let { download(it, champFile(n)) }
        }
        return names.filter { !champFile(it).exists() }
    }

    @Volatile private var champArtIndex: Pair<Long, Map<String, String>>? = null
    private fun champArt(): Map<String, String> {
        val synced: File? = CompRepository(context).syncedDataFile("champ_art.json")
        if (synced == null) return emptyMap()
        // Cached by the file's mtime so a replaced file is re-read.
        val mtime = synced.lastModified()
        // Reused only while the synced file's mtime is unchanged.
        champArtIndex?.let { (cachedMtime, cachedMap) -> if (cachedMtime == mtime) return cachedMap }
        val map: Map<String, String> = try {
            val json = JSONObject(synced.readText())
            // Only https URLs are kept; other values are skipped.
            buildMap { json.keys().forEach { k -> json.optString(k).takeIf { it.startsWith("https://") }?.let { put(k, it) } } }
        } catch (e: Exception) {
            Log.w(TAG, "No champion art index: ${e.message}"); emptyMap()
        }
        champArtIndex = mtime to map
        return map
    }

    private fun champFile(name: String) = File(dir, "champ_${normalize(name)}.png")
    private fun itemFile(name: String) = File(dir, "item_${normalize(name)}.png")
    /** On-disk path of a trait's base icon. */
    private fun traitFile(name: String) = File(dir, "trait_${normalize(name)}.png")

    /** Trait base icon, or null if not yet downloaded. */
    fun traitBitmap(name: String): Bitmap? = bitmap(traitFile(name))

    /** [Names.normalize], with "x" for names that normalize to nothing. */
    private fun normalize(name: String) = Names.normalize(name).ifEmpty { "x" }

    // ---- On-disk cache -> bitmap --------------------------------------------------

    private fun bitmap(file: File): Bitmap? {
        if (!file.exists()) return null
        // Cached by file name, not path; every icon lives in the one dir, so names are unique. A
        // cached bitmap is returned even if the file was replaced since.
        memory[file.name]?.let { return it }
        // Decode downsampled so the shorter edge stays at or above TARGET_PX, and cache it.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only pass: fills outWidth/outHeight without allocating pixels, so the sample size
        // is known before the real decode.
        BitmapFactory.decodeFile(file.path, opts)
        // Integer division picks a power-of-two-style step that keeps the shorter edge at or above
        // TARGET_PX: a 300x500 icon gives 300 / 128 = 2, decoding to 150x250; anything under 256
        // px on the short edge decodes at full size.
        val sample = maxOf(1, minOf(opts.outWidth, opts.outHeight) / TARGET_PX)
        val decoded = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
        // A null decode (corrupt file) is stored too, so that file stays null for the life of this
        // instance.
        memory[file.name] = decoded
        return decoded
    }

    // ---- Data Dragon --------------------------------------------------------------

    /** The cached Data Dragon version, or null when it is missing, older than
     *  [VERSION_TTL_MS] or empty. */
    private fun cachedFreshVersion(): String? {
        val vf = File(dir, "version.txt")
        // Stale after VERSION_TTL_MS, measured from the file's mtime, which writeText resets on
        // each successful fetch.
        if (!vf.exists() || System.currentTimeMillis() - vf.lastModified() > VERSION_TTL_MS) return null
        return vf.readText().trim().ifEmpty { null }
    }

    private fun latestVersion(): String {
        cachedFreshVersion()?.let { return it }
        val vf = File(dir, "version.txt")
        return try {
            val arr = JSONArray(fetch("$DDRAGON_ORIGIN/api/versions.json"))
            // The first entry of versions.json is taken as the newest.
            arr.getString(0).also { vf.writeText(it) }
        } catch (e: Exception) {
            // Offline or DDragon down: keep using the cached version rather than fail.
            if (vf.exists()) vf.readText().trim() else throw e
        }
    }

    private fun indexData(version: String, kind: String): JSONObject {
        val cache = File(dir, "index_${kind}_$version.json")
        // Cached per version and kind forever; a new version fetches fresh files, old ones are not
        // deleted here.
        val text = if (cache.exists()) cache.readText()
        else fetch("$CDN/$version/data/en_US/$kind.json").also { cache.writeText(it) }
        return JSONObject(text).getJSONObject("data")
    }

    /** Champion portrait URL: the TFT entry with the highest set number among those
     *  whose name matches (normalized), else the matching live-game champion square. */
    private fun champUrl(version: String, tft: JSONObject, lol: JSONObject, name: String): String? {
        // -1 so even a set-0 match is taken.
        var latestSet = -1
        var tftImage: String? = null
        for (key in tft.keys()) {
            val entry = tft.getJSONObject(key)
            if (!nameMatches(entry.optString("name"), name)) continue
            // Keys without a TFTSetN part count as set 0, so any numbered set beats them; ties
            // keep the first match.
            val set = Regex("""TFTSet(\d+)""").find(key)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            if (set > latestSet) { tftImage = entry.getJSONObject("image").getString("full"); latestSet = set }
        }
        // TFT art is preferred; the live-game square is only a fallback when no TFT entry matches.
        tftImage?.let { return "$CDN/$version/img/tft-champion/$it" }

        for (key in lol.keys()) {
            val entry = lol.getJSONObject(key)
            if (nameMatches(entry.optString("name"), name)) {
                return "$CDN/$version/img/champion/${entry.getJSONObject("image").getString("full")}"
            }
        }
        return null
    }

    /** TFT item lookup: match the key's last path segment first, then the display
     *  name, preferring a `TFT_Item_*` key over other entries sharing that name.
     */
    private fun itemUrl(version: String, data: JSONObject, name: String): String? {
        var aliased: String? = null
        for (key in data.keys()) {
            val entry = data.getJSONObject(key)
            // Exact match on the key's last path segment.
            if (key.substringAfterLast('/') == name) {
                return "$CDN/$version/img/tft-item/${entry.getJSONObject("image").getString("full")}"
            }
            if (nameMatches(entry.optString("name"), name)) {
                val file = entry.getJSONObject("image").getString("full")
                if (key.startsWith("TFT_Item_")) return "$CDN/$version/img/tft-item/$file"
                // First non-TFT_Item_ display-name match is remembered and used only if no
                // TFT_Item_ match or key match turns up.
                if (aliased == null) aliased = file
            }
        }
        aliased?.let { return "$CDN/$version/img/tft-item/$it" }
        return null
    }

    private fun nameMatches(a: String, b: String) = normalize(a) == normalize(b)

    // ---- HTTP ---------------------------------------------------------------------

    private fun fetch(url: String): String {
        val conn = open(url)
        try {
            if (conn.responseCode != 200) throw IllegalArgumentException("HTTP ${conn.responseCode} for $url")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }

    private fun download(url: String, dest: File): Boolean = try {
        val conn = open(url)
        try {
            if (conn.responseCode != 200) false
            else {
                // Stream to a temp file, then rename, so no half-written PNG is left behind.
                val tmp = File(dest.path + ".tmp")
                conn.inputStream.use { tmp.outputStream().use { out -> it.copyTo(out) } }
                // Returns renameTo's result; a partial copy that throws leaves only the .tmp,
                // never a half-written dest.
                tmp.renameTo(dest)
            }
        } finally { conn.disconnect() }
    } catch (e: Exception) {
        Log.w(TAG, "Download failed $url: ${e.message}"); false
    }

    private fun open(url: String) =
        (URL(relocated(url)).openConnection() as HttpURLConnection).apply {
            // Timeouts in milliseconds: 10 s to connect, 15 s per read.
            connectTimeout = 10_000; readTimeout = 15_000
        }

    /** [url] with its Data Dragon or CommunityDragon origin swapped for the address set in [Prefs]. */
    private fun relocated(url: String): String =
        listOf(DDRAGON_ORIGIN, CDRAGON_ORIGIN).firstOrNull { url.startsWith("$it/") }
            ?.let { Prefs.origin(context, it) + url.removePrefix(it) } ?: url

    companion object {
        const val DDRAGON_ORIGIN = "https://ddragon.leagueoflegends.com"
        const val CDRAGON_ORIGIN = "https://raw.communitydragon.org"
        private const val TAG = "IconRepository"
        private const val CDN = "$DDRAGON_ORIGIN/cdn"
        // Shorter edge that decoded icons are downsampled towards (never below).
        private const val TARGET_PX = 128
        // How long the cached Data Dragon version counts as fresh: one day.
        private const val VERSION_TTL_MS = 86_400_000L
        // Two workers for the background downloads and index pulls.
        private val executor = Executors.newFixedThreadPool(2)
        // Serializes the CDragon index pulls: one streams and builds, the rest see
        // the finished files on the re-check and return.
        private val indexLock = Any()
    }

    data class ItemStat(
        val name: String, val kind: String,
        val place: Double, val top4: Double, val won: Double, val games: Int
    )

    data class PopularItems(
        val items: List<String>,
        val games: Int,
        val place: Double
    )
}

/** Orders the index files of one [prefix] by the version in their names, comparing
 *  (major, minor) numerically; names that don't match the pattern sort lowest. */
private class IndexFileComparator(private val prefix: String) : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val av = Regex(Regex.escape(prefix) + """([\d.]+)\.json$""")
            .find(a.name)?.groupValues?.getOrNull(1) ?: ""
        val bv = Regex(Regex.escape(prefix) + """([\d.]+)\.json$""")
            .find(b.name)?.groupValues?.getOrNull(1) ?: ""
        // Numeric, not lexicographic: "17.10" ranks above "17.9".
        fun vkey(s: String): Pair<Int, Int> {
            val dot = s.indexOf('.')
            // A bare number like "17" ranks as (17, 0); anything unparsable ranks as (0, 0) and
            // sorts lowest.
            if (dot < 0) return s.toIntOrNull().let { (it ?: 0) to 0 }
            // Only the first two components count: "14.23.1" and "14.23.5" compare equal.
            return (s.substring(0, dot).toIntOrNull() ?: 0) to
                (s.substring(dot + 1).substringBefore('.').toIntOrNull() ?: 0)
        }
        val (aMaj, aMin) = vkey(av)
        val (bMaj, bMin) = vkey(bv)
        if (aMaj != bMaj) return aMaj.compareTo(bMaj)
        if (aMin != bMin) return aMin.compareTo(bMin)
        return 0
    }
}
