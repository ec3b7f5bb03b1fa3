/*
 * Robolectric tests for CompRepository and IconRepository against a local test server. They cover
 * site picks with pruning of the local cache, refreshing a pick, resyncing a full bundle and icon
 * prefetching. Each test gets a fresh server, which is closed afterwards. Site comps are cached as
 * files whose modification times set their age.
 */
package dev.telneria.tftoverlay.data

import dev.telneria.tftoverlay.Host
import dev.telneria.tftoverlay.augment.ScanStorage
import java.io.File
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    /**
     * Local HTTP server whose origin and recorded request paths the tests use. It is closed after
     * each test.
     */
    private val server = Host.server()
    private val repo = CompRepository(Host.app)
    private val siteDir = File(Host.app.filesDir, "site_comps")

    @Before
    fun setUp() {
        siteDir.mkdirs()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Writes a cached site comp and backdates its modification time by age milliseconds, so
     * pruning order can be controlled.
     */
    private fun siteComp(id: String, name: String, age: Long = 0) = File(siteDir, "own_$id.json").apply {
        writeText("""{"name":"$name","units":[]}""")
        setLastModified(System.currentTimeMillis() - age)
    }

    @Test
    fun siteCompIsDownloadedKeptAndOlderOnesPruned() {
        // Thirteen cached comps aged 10 to 22 minutes. After a new pick, the 11 newest (10-20
        // minutes) stay beside the new file and the two oldest are deleted. A site id that matches
        // a bundled asset resolves to its asset: key instead.
        val old = (10..22).map { siteComp("c_old$it", "Old $it", age = it * 60_000L) }
        val picked = repo.pickFromSite("c_sitepick")
        assertEquals("site:own_c_sitepick.json" to "Site Pick", picked.key to picked.comp.name)
        assertEquals("site:own_c_sitepick.json", Prefs.activeCompKey(Host.app))
        assertTrue(File(siteDir, "own_c_sitepick.json").isFile)
        assertEquals(old.take(11).map { it.name }.toSet() + "own_c_sitepick.json", siteDir.list()!!.toSet())
        assertEquals("asset:own_c_skyfire.json", repo.pickFromSite("c_skyfire").key)
    }

    @Test
    fun goneAndUnreachableSiteComps() {
        // An id the server lacks throws SiteCompGone. With the server down, a cached copy is still
        // returned, but an uncached id fails with IOException.
        assertThrows(CompRepository.SiteCompGone::class.java) { repo.pickFromSite("c_nothere") }
        siteComp("c_sitepick", "Local Copy")
        server.close()
        assertEquals("Local Copy", repo.pickFromSite("c_sitepick").comp.name)
        assertThrows(IOException::class.java) { repo.pickFromSite("c_elsewhere") }
    }

    @Test
    fun refreshDropsASitePickTheSiteNoLongerHas() {
        // Refreshing a pick the site still has returns null and keeps the key. A pick the site no
        // longer has returns its name, clears the active key and deletes the cached file.
        repo.pickFromSite("c_sitepick")
        assertNull(repo.refreshSiteComp())
        assertEquals("site:own_c_sitepick.json", Prefs.activeCompKey(Host.app))
        siteComp("c_gone", "Gone Comp")
        repo.setActive("site:own_c_gone.json")
        assertEquals("Gone Comp", repo.refreshSiteComp())
        assertNull(Prefs.activeCompKey(Host.app))
        assertTrue(!File(siteDir, "own_c_gone.json").exists())
    }

    /**
     * Downloads the bundle with a size cap of 1 shl 20 (1,048,576 bytes) and applies it.
     */
    private fun resync() = repo.applyBundle(Http.getText(server.origin + CompRepository.BUNDLE_PATH, 1 shl 20))

    @Test
    fun resyncWritesEverySectionWhereItsReadersLook() {
        // Before a resync, the bundled ranking is used. Afterwards, stats, effects, ranking, item
        // and trait data and scan tuning all come from the synced data, which holds exactly 9
        // files.
        assertEquals(listOf("Golden Harvest", "Twin Blades"), repo.globalAugmentRanking().map { it.name })
        resync()
        assertEquals(3.2, repo.ownStats()!!.forComp("Alpha")!!.avg, 0.0)
        assertNotNull(repo.augmentEffects()!!.forAugment("Wild Growth"))
        assertEquals(listOf(AugmentRank("Wild Growth", "S")), repo.globalAugmentRanking())
        val icons = IconRepository(Host.app)
        assertEquals(900, icons.itemStat("Infinity Edge")!!.games)
        assertEquals(listOf("Bramble Vest"), icons.popularItems("Garen")!!.items)
        assertEquals(listOf(2, 4, 6), icons.traitBreakpoints("Bastion"))
        assertEquals(0.7f, ScanStorage.tuning(Host.app).matchThreshold)
        assertEquals(9, File(Host.app.filesDir, "synced_data").list()!!.size)
    }

    @Test
    fun prefetchFetchesIconsAndBuildsTheIndexes() {
        resync()
        val icons = IconRepository(Host.app)
        var missing: List<String>? = null
        // Prefetches the active comp, or Iron Wall, and waits for the callback. The callback lists
        // items with no icon. Afterwards, champion bitmaps are 32 px wide and each index file
        // exists under icons/ with the version suffix.
        icons.prefetch(repo.activeComp()?.comp ?: repo.list().first { it.comp.name == "Iron Wall" }.comp) { missing = it }
        Host.waitFor { missing != null }
        assertEquals(listOf("Bramble Vest", "Warmog's Armor", "Giant Slayer", "Titan's Resolve"), missing)
        for (champ in listOf("Garen", "Leona", "Jinx", "Vi")) assertEquals(champ, 32, icons.champBitmap(champ)?.width)
        for (item in listOf("Infinity Edge", "Last Whisper", "Bastion Emblem", "B.F. Sword")) assertNotNull(item, icons.itemBitmap(item))
        assertNotNull(icons.traitBitmap("Bastion"))
        val dir = File(Host.app.filesDir, "icons")
        for (index in listOf("components", "augments", "champtraits", "champicons")) assertTrue(index, File(dir, "${index}_15.24.1.json").isFile)
        assertEquals(listOf("Golden Egg", "Golden Harvest", "Iron Trail", "Iron Will", "Quick Study", "Stone Skin", "Twin Blades", "Wild Growth"),
            icons.augmentNames())
        assertEquals(listOf("Bastion", "Warden"), icons.champTraits("Garen"))
        assertEquals(listOf("B.F. Sword", "B.F. Sword"), icons.itemComponents("Infinity Edge"))
        assertEquals("Infinity Edge", icons.itemLabel("TFT_Item_InfinityEdge"))
    }

    @Test
    fun prefetchChampionsFallsBackThroughTheSources() {
        val icons = IconRepository(Host.app)
        var done = false
        // Jinx, Vi and Leona are found through the fallback sources and Nobody is not. The
        // recorded request shows that the champion CDN path was tried.
        icons.prefetchChampions(listOf("Jinx", "Vi", "Leona", "Nobody"), listOf("Last Whisper")) { done = true }
        Host.waitFor { done }
        assertEquals(listOf(true, true, true, false), listOf("Jinx", "Vi", "Leona", "Nobody").map { icons.champBitmap(it) != null })
        assertNotNull(icons.itemBitmap("Last Whisper"))
        assertTrue(server.requests.contains("/cdn/15.24.1/img/tft-champion/TFT15_Jinx.png"))
    }
}
