package dev.telneria.tftoverlay

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import dev.telneria.tftoverlay.augment.CaptureActivity
import dev.telneria.tftoverlay.augment.ScanDiagnostics
import dev.telneria.tftoverlay.data.CompRepository
import dev.telneria.tftoverlay.data.CompRepository.StoredComp
import dev.telneria.tftoverlay.data.Http
import dev.telneria.tftoverlay.data.OwnStats
import dev.telneria.tftoverlay.data.Prefs
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * The launcher: the comp catalogue (pick, share, delete, import, resync, site links), the
 * overlay's start and stop, the auto-scan setting and the scan-health sheet.
 */
class MainActivity : Activity() {

    private lateinit var repo: CompRepository
    private lateinit var diagnostics: ScanDiagnostics
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        repo = CompRepository(this)
        diagnostics = ScanDiagnostics(this)
        findViewById<View>(R.id.btn_import).setOnClickListener {
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
                REQUEST_IMPORT,
            )
        }
        findViewById<View>(R.id.btn_resync).setOnClickListener { resync() }
        findViewById<View>(R.id.btn_start).setOnClickListener { startOverlay() }
        findViewById<View>(R.id.btn_stop).setOnClickListener {
            stopService(Intent(this, OverlayService::class.java))
            showServiceState()
        }
        findViewById<View>(R.id.btn_scan_health).setOnClickListener { showScanHealth() }
        findViewById<CompoundButton>(R.id.switch_auto_scan).apply {
            isChecked = Prefs.autoScan(this@MainActivity)
            setOnCheckedChangeListener { _, on -> Prefs.setAutoScan(this@MainActivity, on) }
        }
        openSiteLink(intent)
    }

    override fun onResume() {
        super.onResume()
        showServiceState()
        loadComps()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openSiteLink(intent)
    }

    private fun showServiceState() {
        findViewById<TextView>(R.id.txt_service_state).setText(
            if (OverlayService.running) R.string.overlay_running else R.string.overlay_stopped
        )
    }

    private fun status(text: String) {
        findViewById<TextView>(R.id.sync_status).text = text
    }

    /** The catalogue, own-stat order when there are own stats, else by rank; a site pick is listed too. */
    private fun loadComps() {
        val stats = repo.ownStats()
        val active = repo.activeComp()
        val comps = repo.list().let { list ->
            if (active != null && list.none { it.key == active.key }) list + active else list
        }
        val order: Comparator<StoredComp> =
            if (stats != null) BoardsTiebreakComparator(AvgStatComparator(stats), stats) else RankComparator()
        val list = findViewById<LinearLayout>(R.id.comp_list)
        list.removeAllViews()
        for (stored in comps.sortedWith(order)) list.addView(compRow(list, stored, stats, active?.key))
    }

    private fun compRow(parent: LinearLayout, stored: StoredComp, stats: OwnStats?, activeKey: String?): View {
        val row = layoutInflater.inflate(R.layout.row_comp, parent, false)
        val comp = stored.comp
        fun show(id: Int, text: String?) = row.findViewById<TextView>(id).apply {
            this.text = text
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        show(R.id.comp_name, comp.name)
        show(R.id.comp_tier, comp.tier)
        show(R.id.comp_style, comp.styleLabel)
        show(R.id.comp_own_stats, stats?.forComp(comp.name)?.let { own ->
            (listOf(getString(R.string.own_stats_line, own.avg, own.margin, own.boards)) +
                stats.bracketsForComp(comp.name).map { (bracket, s) ->
                    getString(R.string.own_stats_bracket_line, OwnStats.bracketLabel(bracket), s.avg, s.boards)
                }).joinToString("\n")
        })
        show(R.id.comp_meta, comp.trendSignal?.let {
            // A falling average placement is an improvement.
            getString(if (it < 0) R.string.trend_improving else R.string.trend_declining, abs(it))
        })
        show(R.id.comp_one_trick, comp.oneTrick?.forced?.takeIf { it.players > 0 }?.let {
            getString(R.string.one_trick_forced, it.players, it.avg)
        })
        row.findViewById<View>(R.id.comp_active_badge).visibility =
            if (stored.key == activeKey) View.VISIBLE else View.GONE
        row.setOnClickListener {
            repo.setActive(stored.key)
            loadComps()
        }
        row.findViewById<View>(R.id.comp_delete).apply {
            visibility = if (stored.bundled) View.GONE else View.VISIBLE
            setOnClickListener {
                repo.delete(stored)
                loadComps()
            }
        }
        row.findViewById<View>(R.id.comp_share).setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).setType("application/json")
                .putExtra(Intent.EXTRA_SUBJECT, comp.name)
                .putExtra(Intent.EXTRA_TEXT, repo.rawJson(stored))
            startActivity(Intent.createChooser(send, getString(R.string.share_comp)))
        }
        return row
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != REQUEST_IMPORT || resultCode != RESULT_OK || uri == null) return
        try {
            val stored = repo.import(uri)
            status(getString(R.string.import_ok, stored.comp.name))
        } catch (e: Exception) {
            status(getString(R.string.import_failed, e.message))
        }
        loadComps()
    }

    /** Downloads the sync bundle off the main thread, applies it, and re-checks the site pick. */
    private fun resync() {
        val url = Prefs.origin(this, CompRepository.SITE_ORIGIN) + CompRepository.BUNDLE_PATH
        io.execute {
            val message = try {
                val result = repo.applyBundle(Http.getText(url, MAX_BUNDLE_CHARS))
                when {
                    result.retired != null -> getString(R.string.resync_retired, result.retired)
                    result.changed -> getString(R.string.resync_ok, result.info)
                    else -> getString(R.string.resync_unchanged)
                }
            } catch (e: Exception) {
                getString(R.string.resync_failed, e.message)
            }
            val gone = runCatching { repo.refreshSiteComp() }.getOrNull()
            main.post {
                status(listOfNotNull(message, gone?.let { getString(R.string.site_pick_stopped, it) }).joinToString("\n"))
                loadComps()
            }
        }
    }

    /** A VIEW link of the site whose last path segment is a comp id makes that comp the active one. */
    private fun openSiteLink(intent: Intent?) {
        val uri = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return
        val link = uri.toString()
        val fromSite = listOf(CompRepository.SITE_ORIGIN, Prefs.origin(this, CompRepository.SITE_ORIGIN))
            .any { link.startsWith("$it/") }
        val id = uri.lastPathSegment
        if (!fromSite || id == null || !CompRepository.SITE_ID.matches(id)) return
        status(getString(R.string.site_pick_running, id))
        io.execute {
            val failure = try {
                repo.pickFromSite(id)
                null
            } catch (e: Exception) {
                getString(R.string.site_pick_failed, e.message)
            }
            main.post {
                status(failure.orEmpty())
                loadComps()
            }
        }
    }

    private fun startOverlay() {
        if (!Settings.canDrawOverlays(this)) {
            status(getString(R.string.perm_overlay_missing))
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        } else {
            startActivity(Intent(this, CaptureActivity::class.java))
        }
    }

    /** The scan-health sheet: the summary, then each recent scan with its kept frame. */
    private fun showScanHealth() {
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        lateinit var dialog: AlertDialog
        for (line in diagnostics.summaryLines()) body.addView(TextView(this).apply { text = line })
        for (entry in diagnostics.entries()) {
            body.addView(TextView(this).apply {
                text = entry.line
                setOnClickListener {
                    dialog.dismiss()
                    labelScan(entry.record.id)
                }
            })
            entry.frame?.let { frame ->
                body.addView(ImageView(this).apply { setImageBitmap(BitmapFactory.decodeFile(frame.path)) })
            }
        }
        dialog = AlertDialog.Builder(this)
            .setTitle(R.string.btn_scan_health)
            .setView(ScrollView(this).apply { addView(body) })
            .setPositiveButton(R.string.btn_share_capture) { _, _ ->
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, diagnostics.report())
                startActivity(Intent.createChooser(send, getString(R.string.btn_share_capture)))
            }
            .setNeutralButton(R.string.scan_clear) { _, _ -> diagnostics.clear() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun labelScan(id: Long) {
        val input = EditText(this).apply { setHint(R.string.scan_label_hint) }
        AlertDialog.Builder(this)
            .setTitle(R.string.scan_label_title)
            .setView(input)
            .setPositiveButton(R.string.scan_label_save) { _, _ -> diagnostics.label(id, input.text.toString()) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private companion object {
        const val REQUEST_IMPORT = 1
        const val MAX_BUNDLE_CHARS = 16 * 1024 * 1024
        val io = Executors.newSingleThreadExecutor { r -> Thread(r, "tft-main-io").apply { isDaemon = true } }
    }
}
