/*
 * Robolectric tests for CompRepository. They cover how bundled assets, synced files, user imports
 * and site picks combine into the comp list and the active comp. State lives in files under the
 * app's filesDir and in Prefs. The synced stamp decides whether synced files or bundled assets are
 * read. applyBundle checks a bundle and then either throws or reports whether anything changed.
 */
package dev.telneria.tftoverlay.data

import android.net.Uri
import dev.telneria.tftoverlay.Host
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CompRepositoryTest {
    /**
     * The repository is built on the shared Robolectric application, so every read and write goes
     * through its filesDir and Prefs.
     */
    private val repo = CompRepository(Host.app)

    /**
     * Minimal valid comp JSON with one unit, so that only name and rank differ between fixtures.
     */
    private fun comp(name: String, rank: Int = 0) = JSONObject("""{"name":"$name","rank":$rank,"units":[{"name":"Vi","cost":3,"stars":2}]}""")

    /**
     * Serialises a bundle as generatedAt plus a map from file name to comp JSON, the shape
     * applyBundle expects.
     */
    private fun bundle(stamp: String, vararg comps: Pair<String, JSONObject>) =
        JSONObject().put("generatedAt", stamp).put("comps", JSONObject(comps.toMap())).toString()

    /**
     * Five valid comps, ranked 1 to 5, used wherever a bundle has to pass the usable-comp check.
     */
    private val five = arrayOf("own_a.json" to comp("A", 1), "own_b.json" to comp("B", 2), "own_c.json" to comp("C", 3),
        "own_d.json" to comp("D", 4), "own_e.json" to comp("E", 5))

    /**
     * Names in the order list() returns them, so the assertions also check ordering.
     */
    private fun names() = repo.list().map { it.comp.name }

    @Test
    fun syncedCompsReplaceBundledOnesOnlyWhileCurrent() {
        assertEquals(listOf("Iron Wall", "Sky Fire"), names())
        // Writes a synced comp, a synced file without the own_ prefix, and stats and
        // augment-effect sections. Only own_x.json shows up in the list.
        val synced = File(Host.app.filesDir, "synced_comps").apply { mkdirs() }
        File(synced, "own_x.json").writeText(comp("Synced X").toString())
        File(synced, "other.json").writeText(comp("Not Listed").toString())
        val data = File(Host.app.filesDir, "synced_data").apply { mkdirs() }
        File(data, "own_stats.json").writeText("""{"comps":{"Synced X":{"avg":2.0,"boards":9}}}""")
        File(data, "augment_effects.json").writeText("""{"augments":{"Synced Aug":{"kind":"econ"}}}""")
        // With the later stamp, the synced comps, stats and effects win. With the earlier stamp,
        // all three fall back to the bundled assets, which is why the built-in "Iron Trail" effect
        // reappears.
        Prefs.setSyncedStamp(Host.app, "2026-12-05T00:00:00Z")
        assertEquals(listOf("Synced X"), names())
        assertEquals(setOf("Synced X"), repo.ownStats()?.comps?.keys)
        Prefs.setSyncedStamp(Host.app, "2026-11-01T00:00:00Z")
        assertEquals(listOf("Iron Wall", "Sky Fire"), names())
        assertEquals(setOf("Iron Wall", "Sky Fire"), repo.ownStats()?.comps?.keys)
        assertTrue(repo.augmentEffects()!!.augments.containsKey("Iron Trail"))
    }

    @Test
    fun importsGetFreeFileNames() {
        fun import(json: String): CompRepository.StoredComp {
            // A fresh URI per call, registered with the shadow content resolver, lets the same
            // JSON be imported more than once.
            val uri = Uri.parse("content://picker/${System.nanoTime()}")
            shadowOf(Host.app.contentResolver).registerInputStream(uri, json.byteInputStream())
            return repo.import(uri)
        }
        // File names are slugs of the comp name ("Star Guardians!!" gives star-guardians). A clash
        // adds -2. A name with no usable characters becomes comp.json under the user: key prefix.
        assertEquals("star-guardians.json", import(comp("Star Guardians!!").toString()).fileName)
        assertEquals("star-guardians-2.json", import(comp("Star Guardians!!").toString()).fileName)
        assertEquals("user:comp.json", import(comp("!!!").toString()).key)
        assertEquals(listOf("Iron Wall", "Sky Fire", "!!!", "Star Guardians!!", "Star Guardians!!"), names())
    }

    @Test
    fun bundledCompsCannotBeDeleted() {
        // Deleting a bundled comp is a no-op. The comp stays listed and stays the active key.
        val iron = repo.list().first()
        repo.setActive(iron.key)
        repo.delete(iron)
        assertEquals(listOf("Iron Wall", "Sky Fire"), names())
        assertEquals(iron.key, Prefs.activeCompKey(Host.app))
    }

    @Test
    fun activeKeyIsParsedByItsPrefix() {
        // Each of these keys makes activeComp return null: no colon, an empty prefix, an unknown
        // prefix, or a user file that does not exist. Only a known prefix with an existing file
        // resolves.
        for (key in listOf("nocolon", ":own_c_skyfire.json", "web:own_c_skyfire.json", "user:missing.json")) {
            repo.setActive(key)
            assertNull(key, repo.activeComp())
        }
        repo.setActive("asset:own_c_skyfire.json")
        assertEquals("Sky Fire", repo.activeComp()?.comp?.name)
    }

    @Test
    fun bundleNeedsFiveUsableCompsAndANewEnoughStamp() {
        // With 2 usable comps and 1 rejected, the bundle fails with both counts in the message. A
        // bundle with an older stamp is rejected too. Neither failure changes the list.
        val broken = assertThrows(IllegalArgumentException::class.java) {
            repo.applyBundle(bundle("2026-12-10", "own_a.json" to comp("A"), "own_b.json" to comp("B"), "own_bad.json" to JSONObject()))
        }
        assertEquals("Bundle looks broken (2 usable comps, 1 rejected)", broken.message)
        assertTrue(assertThrows(IllegalArgumentException::class.java) { repo.applyBundle(bundle("2026-11-01", *five)) }
            .message!!.contains("older than the one built into this app"))
        assertEquals(listOf("Iron Wall", "Sky Fire"), names())
        // A valid bundle replaces the bundled list and reports true with its count and stamp.
        // Applying the same bundle again reports false with the same summary.
        val applied = repo.applyBundle(bundle("2026-12-10", *five))
        assertEquals(CompRepository.ApplyResult(true, "5 comps · 2026-12-10"), applied)
        assertEquals(listOf("A", "B", "C", "D", "E"), names())
        assertEquals(CompRepository.ApplyResult(false, "5 comps · 2026-12-10"), repo.applyBundle(bundle("2026-12-10", *five)))
    }

    @Test
    fun bundleKeepsTheActiveCompThroughASuccessorOrASitePick() {
        // The active Iron Wall follows its same-named successor in the bundle, under the asset:
        // prefix. When no successor exists, as for Sky Fire after clearSynced, the key moves to
        // site: and nothing is reported as retired. Sky Fire is still the active comp.
        repo.setActive("asset:own_c_ironwall.json")
        repo.applyBundle(bundle("2026-12-10", *five, "own_iron2.json" to comp("Iron Wall")))
        assertEquals("asset:own_iron2.json", Prefs.activeCompKey(Host.app))
        repo.clearSynced()
        repo.setActive("asset:own_c_skyfire.json")
        assertNull(repo.applyBundle(bundle("2026-12-11", *five)).retired)
        assertEquals("site:own_c_skyfire.json", Prefs.activeCompKey(Host.app))
        assertEquals("Sky Fire", repo.activeComp()?.comp?.name)
    }
}
