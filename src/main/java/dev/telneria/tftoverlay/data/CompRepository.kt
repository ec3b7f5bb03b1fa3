package dev.telneria.tftoverlay.data

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.IOException
import kotlinx.serialization.builtins.ListSerializer
import org.json.JSONObject

/**
 * Loads comp definitions from four places:
 *
 *  - assets/comps/        — bundled with the app
 *  - <files>/synced_comps — comps from an applied sync bundle, used instead
 *                           of the bundled ones while they are current
 *  - <files>/site_comps   — single comps picked on the site
 *  - <files>/comps        — files the user imported themselves
 */
class CompRepository(private val context: Context) {

    private val json = CompParser.json

    /** key = Prefs form ("asset:file" / "site:file" / "user:file") */
    data class StoredComp(
        val key: String,
        val fileName: String,
        val bundled: Boolean,
        val comp: Comp,
        val fromSite: Boolean = false,
    )

    /**
     * The catalog, cached process-wide against a cheap signature of the
     * synced and user directories and the synced stamp.
     */
    fun list(): List<StoredComp> {
        val signature = listSignature()
        /**
         * The cache holds its own signature, so a change to either directory or to the synced
         * stamp misses it and forces a full reload.
         */
        listCache?.let { (sig, comps) -> if (sig == signature) return comps }
        return loadList().also { listCache = signature to it }
    }

    private fun listSignature(): String {
        val synced = syncedDir()
        val user = userDir()
        var bytes = 0L
        // Only the user directory is summed per file, as mtime plus length; an edited import
        // changes the sum even when the file count stays the same.
        user.listFiles()?.forEach { bytes += it.lastModified() + it.length() }
        val names = synced.list()
        // A missing synced directory gives -1, which differs from an empty directory's 0, so a
        // delete and a recreate both invalidate the cache.
        return "${synced.lastModified()}|${names?.size ?: -1}|$bytes|${Prefs.syncedStamp(context)}"
    }

    private fun loadList(): List<StoredComp> {
        val out = mutableListOf<StoredComp>()
        // Only bundled names starting with "own_" enter the catalog; other files in the bundle or
        // assets are never listed.
        out += bundledFileNames()
            .filter { it.startsWith("own_") }
            .mapNotNull { name ->
                try {
                    StoredComp("asset:$name", name, true,
                        parse(bundledText(name)))
                } catch (e: Exception) {
                    Log.w(TAG, "Skipping bundled comp $name: ${e.message}")
                    null
                }
            }
            // group by source prefix, each group ordered by rank (rank 0 means
            // unranked and sorts last), then by file name
            .sortedWith(compareBy({ sourceOrder(it.fileName) }, { it.comp.rank.takeIf { r -> r > 0 } ?: Int.MAX_VALUE }, { it.fileName }))
        // Imports come after every bundled comp, sorted by file name, and a file that fails to
        // parse is logged and skipped rather than failing the list.
        userDir().listFiles { f -> f.isFile && f.name.endsWith(".json") }
            ?.sortedBy { it.name }
            ?.forEach { file ->
                try {
                    out += StoredComp("user:${file.name}", file.name, false, parse(file.readText()))
                } catch (e: Exception) {
                    Log.w(TAG, "Skipping imported comp ${file.name}: ${e.message}")
                }
            }
        return out
    }

    /** Source order by file-name prefix; unknown prefixes sort last */
    private fun sourceOrder(fileName: String): Int = when (fileName.substringBefore('_')) {
        "mt" -> 0
        "bm" -> 1
        "pro" -> 2
        "ta" -> 3
        else -> 4
    }

    fun activeComp(): StoredComp? {
        val key = Prefs.activeCompKey(context) ?: return null
        val sep = key.indexOf(':')
        // A key with no ':' or an empty prefix (":x") is treated as no active comp.
        if (sep <= 0) return null
        val fileName = key.substring(sep + 1)
        return try {
            when (key.substring(0, sep)) {
                "site" -> StoredComp(key, fileName, false,
                    parse(File(siteDir(), fileName).readText()), fromSite = true)
                "user" -> StoredComp(key, fileName, false, parse(File(userDir(), fileName).readText()))
                "asset" -> StoredComp(key, fileName, true, parse(bundledText(fileName)))
                else -> null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Active comp $key unreadable: ${e.message}")
            null
        }
    }

    /**
     * The all-comps augment ranking: the synced global_tiers.json (the bundle's `augments`),
     * else the bundled augments/global_tiers.json. Empty only when neither holds any.
     */
    fun globalAugmentRanking(): List<AugmentRank> {
        val ranking = ListSerializer(AugmentRank.serializer())
        fun read(text: () -> String): List<AugmentRank> =
            runCatching { json.decodeFromString(ranking, text()) }.getOrDefault(emptyList())
        return syncedDataFile("global_tiers.json")?.let { file -> read { file.readText() } }.orEmpty()
            .ifEmpty { read { context.assets.open("augments/global_tiers.json").bufferedReader().use { it.readText() } } }
    }

    /**
     * Own-team stats from the synced data dir, else the bundled
     * stats/own_stats.json. Absent or empty → null. Cached against the
     * synced file's mtime and size.
     */
    fun ownStats(): OwnStats? {
        val synced = syncedDataFile("own_stats.json")
        // Without a current synced file the signature is the constant "asset", so the bundled
        // stats are read once per process and then served from the cache.
        val signature = if (synced != null) "${synced.lastModified()}|${synced.length()}" else "asset"
        ownStatsCache?.let { (sig, stats) -> if (sig == signature) return stats }
        return loadOwnStats(synced).also { ownStatsCache = signature to it }
    }

    private fun loadOwnStats(synced: File?): OwnStats? {
        return try {
            val text = synced?.readText()
                       ?: context.assets.open("stats/own_stats.json").bufferedReader().use { it.readText() }
            // A file that decodes but has no comps is cached as null, the same as a missing file.
            json.decodeFromString(OwnStats.serializer(), text)
                .takeIf { it.comps.isNotEmpty() }
        } catch (e: Exception) {
            Log.d(TAG, "No own stats bundled: ${e.message}")
            null
        }
    }

    /**
     * Augment effects from the synced data dir, else the bundled
     * augments/effects.json. Absent or empty → null.
     */
    fun augmentEffects(): AugmentEffects? {
        return try {
            val text = syncedDataFile("augment_effects.json")?.readText()
                ?: context.assets.open("augments/effects.json").bufferedReader().use { it.readText() }
            json.decodeFromString(AugmentEffects.serializer(), text).takeIf { it.augments.isNotEmpty() }
        } catch (e: Exception) {
            Log.d(TAG, "No augment effects bundled: ${e.message}")
            null
        }
    }

    data class ApplyResult(
        val changed: Boolean,
        val info: String,
        /** name of the active comp this bundle dropped, if any */
        val retired: String? = null,
    )

    /**
     * Validate a sync bundle (every comp is parsed, at least five must be
     * usable) and swap it in place of the synced comps, together with its
     * extra data sections.
     */
    fun applyBundle(text: String): ApplyResult {
        val obj = JSONObject(text)
        val generatedAt = obj.optString("generatedAt")
        // never go back behind the bundle built into this app
        bundledStamp()?.let { floor ->
            if (generatedAt.isNotEmpty() && generatedAt < floor) {
                throw IllegalArgumentException("That bundle ($generatedAt) is older than the one built into this app ($floor)")
            }
        }
        // same bundle already installed
        if (generatedAt.isNotEmpty() && generatedAt == Prefs.syncedStamp(context) && hasSynced()) {
            return ApplyResult(false, Prefs.lastSyncInfo(context) ?: generatedAt)
        }

        val comps = obj.getJSONObject("comps")
        val staging = File(context.filesDir, "synced_comps_staging")
        /**
         * Leftovers from an earlier interrupted apply are wiped first, so only this bundle's files
         * end up in the swap.
         */
        staging.deleteRecursively()
        staging.mkdirs()

        // first file to carry a comp name wins
        val fileByCompName = mutableMapOf<String, String>()
        var usable = 0
        var rejected = 0
        for (fileKey in comps.keys()) {
            // Keys containing '/' are skipped so a bundle entry cannot write outside the staging
            // directory.
            if (!fileKey.endsWith(".json") || '/' in fileKey) continue
            val body = comps.getJSONObject(fileKey).toString()
            try {
                val comp = parse(body)
                File(staging, fileKey).writeText(body)
                // The text written is the re-serialised JSON object, not the original substring of
                // the bundle.
                fileByCompName.putIfAbsent(comp.name, fileKey)
                usable++
            } catch (e: Exception) {
                rejected++
                Log.w(TAG, "Bundle comp $fileKey rejected: ${e.message}")
            }
        }
        /**
         * With fewer than five parsed comps nothing has been swapped yet. The staging directory
         * stays on disk and the current synced comps remain in use.
         */
        if (usable < 5) {
            throw IllegalArgumentException("Bundle looks broken ($usable usable comps, $rejected rejected)")
        }

        // still reads the old synced comps, so it runs before the swap
        val activeKey = keepActiveComp(fileByCompName)
        val bundleDir = syncedDir()
        bundleDir.deleteRecursively()
        /**
         * The renameTo result is ignored; if it fails, the synced directory is simply absent and
         * the asset comps are used.
         */
        staging.renameTo(bundleDir)

        // extra data sections ship in the same bundle; an absent section
        // deletes its file
        val dataDir = syncedDataDir()
        dataDir.mkdirs()
        /**
         * All nine sections are rewritten on every apply, so data left over from an older bundle
         * never survives alongside a newer one.
         */
        applyBundleSection(obj, dataDir, "augments", "global_tiers.json", array = true)
        applyBundleSection(obj, dataDir, "positions", "global_cells.json")
        applyBundleSection(obj, dataDir, "unitItems", "unit_items.json")
        applyBundleSection(obj, dataDir, "itemStats", "item_stats.json")
        applyBundleSection(obj, dataDir, "traitBreakpoints", "trait_breakpoints.json")
        applyBundleSection(obj, dataDir, "scanTuning", "scan_tuning.json")
        applyBundleSection(obj, dataDir, "ownStats", "own_stats.json")
        applyBundleSection(obj, dataDir, "augmentEffects", "augment_effects.json")
        applyBundleSection(obj, dataDir, "champArt", "champ_art.json")

        val patch = obj.optString("patch")
        val info = "$usable comps" +
            (if (patch.isNotEmpty()) " · patch $patch" else "") +
            " · ${generatedAt.ifEmpty { "unknown time" }}"
        Prefs.setLastSyncInfo(context, info)
        /**
         * The stamp is written last, so a failure earlier leaves the old stamp in place and the
         * same bundle can be applied again.
         */
        Prefs.setSyncedStamp(context, generatedAt)
        return ApplyResult(true, info, activeKey)
    }

    /**
     * Write (or remove) one section of the bundle's extra data. Absent means
     * "delete the file".
     */
    private fun applyBundleSection(
        obj: JSONObject, dataDir: File, key: String, fileName: String, array: Boolean = false,
    ) {
        val section: Any? = if (array) obj.optJSONArray(key) else obj.optJSONObject(key)
        val wanted = File(dataDir, fileName)
        if (section != null) wanted.writeText(section.toString()) else wanted.delete()
    }

    /**
     * The active comp's source file may have vanished with a new bundle or
     * been replaced by a differently-named file carrying the same comp. Keep
     * pointing at a live file with the same comp name; otherwise clear the
     * pointer. Returns the dropped comp's name when one was retired.
     */
    private fun keepActiveComp(fileByCompName: Map<String, String>): String? {
        val key = Prefs.activeCompKey(context) ?: return null
        // a site pick is never dropped by a bundle
        if (key.startsWith("site:")) {
            val siteFile = key.substringAfter(':')
            // the bundle now ships this file: point at the bundled copy
            if (siteFile in fileByCompName.values) {
                Prefs.setActiveCompKey(context, "asset:$siteFile")
            }
            return null
        }
        if (!key.startsWith("asset:")) return null // user imports survive every sync
        val fileName = key.substringAfter(':')
        if (fileName in fileByCompName.values) return null // file still ships as itself
        // The old name is read while the old synced files still exist. If that read fails, no
        // successor can be found.
        val oldName = runCatching { parse(bundledText(fileName)).name }.getOrNull()
        val successor = oldName?.let { fileByCompName[it] }
        if (successor != null) {
            Prefs.setActiveCompKey(context, "asset:$successor")
            return null
        }
        // a dropped site-origin comp lives on as a site pick
        if (fileName.startsWith("own_") && keepThroughSite(fileName)) return null
        Prefs.setActiveCompKey(context, null)
        // Falls back to the file name when the old comp could not be parsed.
        return oldName ?: fileName
    }

    /** Copy a bundled comp into the site dir and make that copy the active pick */
    private fun keepThroughSite(file: String): Boolean = runCatching {
        val text = bundledText(file)
        parse(text)
        val dir = siteDir()
        dir.mkdirs()
        File(dir, file).writeText(text)
        Prefs.setActiveCompKey(context, "site:$file")
    }.isSuccess

    /**
     * Drop the synced comps and data. Bundled comps, site picks and imports
     * are not affected.
     */
    fun clearSynced() {
        syncedDir().deleteRecursively()
        syncedDataDir().deleteRecursively()
        Prefs.setLastSyncInfo(context, null)
        Prefs.setSyncedStamp(context, null)
    }

    /** True once a synced bundle's comps are on disk */
    fun hasSynced(): Boolean = syncedDir().listFiles()?.isNotEmpty() == true

    // stamp of the bundle this app ships
    private fun bundledStamp(): String? = try {
        // The text is trimmed, and an empty file counts as no stamp.
        context.assets.open("bundle_stamp.txt").bufferedReader().use { it.readText() }.trim().takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        null
    }

    /** Synced global-data file (augments/tiers, item placements), or null when absent/stale */
    fun syncedDataFile(name: String): File? = File(syncedDataDir(), name)
        .takeIf { it.isFile && syncedIsCurrent() }

    /**
     * A synced bundle is only authoritative once it reaches the build this
     * app ships: an older synced bundle on disk must not shadow the app's
     * own asset bundle.
     */
    private fun syncedIsCurrent(): Boolean {
        val bundled = bundledStamp() ?: return true // no stamp shipped
        val synced = Prefs.syncedStamp(context)?.takeIf { it.isNotEmpty() }
        // Example: with bundled "2024b" and synced "2024a", the synced data is ignored. A missing
        // synced stamp is never current.
        return synced != null && synced >= bundled
    }

    private fun bundledFileNames(): List<String> {
        val dir = syncedDir()
        val synced = dir.listFiles { f -> f.isFile && f.name.endsWith(".json") }
        // An empty or stale synced directory falls back to the full asset list.
        if (!synced.isNullOrEmpty() && syncedIsCurrent()) {
            return synced.map { it.name }.toSortedSet().toList()
        }
        return assetCompNames()
    }

    private fun assetCompNames(): List<String> =
        try {
            context.assets.list(ASSET_DIR)?.sorted().orEmpty()
        } catch (_: IOException) {
            emptyList()
        }

    private fun bundledText(fileName: String): String {
        val synced = File(syncedDir(), fileName)
        // This applies the same currency rule as bundledFileNames, so a name listed from assets is
        // never read from a stale synced copy.
        return if (hasSynced() && syncedIsCurrent() && synced.isFile) synced.readText()
        else context.assets.open("$ASSET_DIR/$fileName")
            .bufferedReader().use { it.readText() }
    }

    private fun syncedDir(): File = File(context.filesDir, "synced_comps")

    private fun syncedDataDir(): File = File(context.filesDir, "synced_data")

    fun setActive(key: String?) {
        Prefs.setActiveCompKey(context, key)
    }

    /**
     * Load a comp picked on the site and make it active. A copy already in
     * the bundle is used without touching the network; otherwise the comp is
     * downloaded.
     */
    fun pickFromSite(id: String): StoredComp {
        require(SITE_ID.matches(id)) { "Not a comp id: $id" }
        val fileName = "own_$id.json"
        // A comp id already shipped in the current bundle is used offline and stored as an asset
        // key, never as a site key.
        val stored = if (fileName in bundledFileNames()) {
            StoredComp("asset:$fileName", fileName, true, parse(bundledText(fileName)))
        } else {
            StoredComp("site:$fileName", fileName, false,
                fetchSiteComp(fileName, id), fromSite = true)
        }
        setActive(stored.key)
        return stored
    }

    /**
     * Re-fetch the active site pick. When the site no longer has it, the
     * local copy is deleted, the active key cleared, and the comp's name
     * (or its file name) returned; null otherwise.
     */
    fun refreshSiteComp(): String? {
        val key = Prefs.activeCompKey(context) ?: return null
        if (!key.startsWith("site:")) return null
        val fileName = key.substringAfter(':')
        val id = fileName.removePrefix("own_").removeSuffix(".json")
        if (!SITE_ID.matches(id)) return null
        return try {
            fetchSiteComp(fileName, id)
            null
        } catch (gone: SiteCompGone) {
            val file = File(siteDir(), fileName)
            val name = runCatching { parse(file.readText()).name }.getOrNull()
            file.delete()
            // The key is re-read because another call may have changed the active pick in the
            // meantime; only a pointer that still names this file is cleared.
            if (Prefs.activeCompKey(context) == key) Prefs.setActiveCompKey(context, null)
            name ?: fileName
        }
    }

    /**
     * Download one comp definition and keep it locally. A download error
     * falls back to the copy already on disk, if any.
     * @throws SiteCompGone when the site answers 404 or 410 for the file.
     */
    private fun fetchSiteComp(fileName: String, id: String): Comp {
        val dir = siteDir().apply { mkdirs() }
        val dest = File(dir, fileName)
        val body = try {
            Http.getText("${Prefs.origin(context, SITE_ORIGIN)}/comps/overlay/$fileName", MAX_FILE_CHARS)
        } catch (e: Http.Status) {
            // Only 404 and 410 mean the comp is gone. Any other status falls back to the local
            // copy, just like a network error.
            if (e.code == 404 || e.code == 410) throw SiteCompGone(fileName)
            if (dest.isFile) return parse(dest.readText())
            throw IOException("Could not download that comp: ${e.message}", e)
        } catch (e: IOException) {
            if (dest.isFile) return parse(dest.readText())
            throw IOException("Could not download that comp: ${e.message}", e)
        }
        val parsed = parse(body)
        // A body with no id is accepted; one with a different id is rejected before anything is
        // written.
        require(parsed.id == null || parsed.id == id) {
            "The site sent another comp (${parsed.id})"
        }
        val tmp = File(dir, "$fileName.tmp")
        tmp.writeText(body)
        // The write goes to a temporary file and is renamed into place, so a partial download
        // never replaces a good copy. If the rename fails because the destination exists, the old
        // file is deleted and the rename retried.
        if (!tmp.renameTo(dest)) {
            dest.delete()
            tmp.renameTo(dest)
        }
        pruneSiteComps(fileName)
        return parsed
    }

    /**
     * Delete the oldest site comps: besides the one just fetched and the
     * active pick, only the newest [MAX_SITE_COMPS] - 1 are kept.
     */
    private fun pruneSiteComps(keep: String) {
        val active = Prefs.activeCompKey(context)?.substringAfter(':')
        val files = siteDir().listFiles { f -> f.isFile } ?: return
        // The newest MAX_SITE_COMPS - 1 are kept besides the fetched file and the active pick.
        // That means up to 13 files when the active pick is a separate site file.
        files.sortedByDescending { it.lastModified() }
            .filter { it.name != keep && it.name != active }
            .drop(MAX_SITE_COMPS - 1)
            .forEach { it.delete() }
    }

    /** Import a file the user picked (the SAF document Uri). */
    fun import(uri: Uri): StoredComp {
        val text = readBounded(uri)
        val comp = parse(text) // validates before we persist anything
        val dir = userDir().apply { mkdirs() }
        // Example: "Star Guardians!!" becomes "star-guardians". A name with no letters or digits
        // becomes "comp", and the result is capped at 60 characters.
        val base = comp.name.lowercase().replace(Regex("[^a-z0-9]+"), "-")
            .trim('-').ifEmpty { "comp" }.take(60)
        // never overwrite an existing import; pick the first free name
        var dest = File(dir, "$base.json")
        var n = 2
        // Example: with star-guardians.json taken, the file becomes star-guardians-2.json, then
        // -3, and so on.
        while (dest.exists()) dest = File(dir, "$base-$n.json").also { n++ }
        dest.writeText(text)
        return StoredComp("user:${dest.name}", dest.name, false, comp)
    }

    /** Reject pathological files before they drain RAM */
    private fun readBounded(uri: Uri): String {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("Could not read the selected file")
        return input.bufferedReader().use { reader ->
            val buf = CharArray(8 * 1024)
            val sb = StringBuilder()
            while (true) {
                val read = reader.read(buf)
                if (read == -1) break
                sb.append(buf, 0, read)
                // The check runs after each 8K chunk, so a file is refused after reading at most
                // about 8K characters past the limit.
                if (sb.length > MAX_FILE_CHARS) {
                    throw IllegalArgumentException("File is too large to be a comp definition")
                }
            }
            sb.toString()
        }
    }

    /** Raw JSON text of a stored comp */
    fun rawJson(stored: StoredComp): String = when {
        stored.bundled -> bundledText(stored.fileName)
        stored.fromSite -> File(siteDir(), stored.fileName).readText()
        else -> File(userDir(), stored.fileName).readText()
    }

    /** Remove an imported or site comp's file; bundled comps stay */
    fun delete(stored: StoredComp) {
        // Bundled comps live in assets or the synced directory and cannot be removed one by one.
        if (stored.bundled) return
        File(if (stored.fromSite) siteDir() else userDir(), stored.fileName).delete()
        if (Prefs.activeCompKey(context) == stored.key) Prefs.setActiveCompKey(context, null)
    }

    fun parse(text: String): Comp = CompParser.parse(text)

    private fun userDir(): File = File(context.filesDir, "comps")

    private fun siteDir(): File = File(context.filesDir, "site_comps")

    class SiteCompGone(file: String) : IOException("tftcodex.com no longer has that comp ($file)")

    companion object {
        private const val TAG = "CompRepository"
        private const val MAX_FILE_CHARS = 512 * 1024
        // comp ids on the site
        val SITE_ID = Regex("^c_[a-z0-9]{4,16}$")
        const val SITE_ORIGIN = "https://tftcodex.com"
        // where the site serves the sync bundle
        const val BUNDLE_PATH = "/comps/overlay/bundle.json"
        // how many site comps are kept on disk
        private const val MAX_SITE_COMPS = 12
        private const val ASSET_DIR = "comps"

        // process-wide, shared by every CompRepository instance
        @Volatile private var listCache: Pair<String, List<StoredComp>>? = null

        // own-stats cache, keyed like ownStats() builds its signature
        @Volatile private var ownStatsCache: Pair<String, OwnStats?>? = null
    }
}
