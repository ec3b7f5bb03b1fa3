package dev.telneria.tftoverlay.augment

import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Ring buffer of recent scan attempts, persisted as a small JSON file.
 *
 * By default all disk I/O goes through one shared single-thread executor per process, so
 * writes run in the order they were submitted and a later write always wins in its output file.
 */
class ScanLog(
    private val file: File?,
    private val cap: Int = CAP,
    private val io: Executor = sharedIo,
) {
    @Serializable
    private data class Stored(val version: Int = 1, val records: List<ScanRecord> = emptyList())

    private val lock = Any()
    private val records = ArrayList<ScanRecord>()
    private var loaded = false

    /**
     * Newest first: records are stored oldest first, so the list is reversed before taking limit.
     */
    fun recent(limit: Int = cap): List<ScanRecord> =
        synchronized(lock) { ensureLoaded(); records.asReversed().take(limit).toList() }

    fun all(): List<ScanRecord> =
        synchronized(lock) { ensureLoaded(); records.toList() }

    /** Next id to use for a record. Max + 1 keeps ids unique. */
    fun nextId(): Long = synchronized(lock) { ensureLoaded(); (records.maxOfOrNull { it.id } ?: 0L) + 1L }

    fun append(record: ScanRecord) {
        val snapshot: List<ScanRecord>
        synchronized(lock) {
            ensureLoaded()
            records.add(record)
            // Oldest records sit at index 0, so trimming drops from the front until size is back
            // at cap.
            while (records.size > cap) records.removeAt(0)
            snapshot = records.toList()
        }
        // Flush runs outside the lock so callers never wait on disk; the snapshot is a copy, so
        // later appends cannot change what is written.
        flush(snapshot)
    }

    /** Discard the in-memory cache and reread the file. */
    fun refresh() {
        synchronized(lock) {
            loaded = false
            records.clear()
            ensureLoaded()
        }
    }

    fun clear() {
        synchronized(lock) { ensureLoaded(); records.clear() }
        flush(emptyList())
    }

    private fun ensureLoaded() {
        if (loaded) return
        loaded = true
        // A missing or unreadable file counts as empty, and loaded is set first so a failed read
        // is not retried until refresh.
        val text = runCatching { if (file?.isFile == true) file.readText() else "" }.getOrDefault("")
        if (text.isBlank()) return
        // Corrupt JSON yields an empty log; the next flush then overwrites the file with only new
        // records.
        val parsed = runCatching { json.decodeFromString<Stored>(text).records }.getOrDefault(emptyList())
        // A file written with a larger cap is trimmed to the newest cap records.
        records += parsed.takeLast(cap)
    }

    /**
     * Snapshot is taken under the lock; the executor serializes the writes, so ordering is
     * guaranteed by append order, not by who wins the race for the disk.
     */
    private fun flush(snapshot: List<ScanRecord>) {
        val target = file ?: return
        io.execute {
            runCatching {
                target.parentFile?.mkdirs()
                val tmp = File(target.parentFile, "${target.name}.tmp")
                tmp.writeText(json.encodeToString(Stored(records = snapshot)))
                // If rename fails, the content is copied over the target instead, so that write is
                // not atomic.
                if (!tmp.renameTo(target)) {
                    target.writeText(tmp.readText())
                    tmp.delete()
                }
            }
        }
    }

    companion object {
        const val CAP = 60
        private val json = Json { ignoreUnknownKeys = true }

        /** One daemon writer thread for the whole process. */
        private val sharedIo by lazy {
            Executors.newSingleThreadExecutor { r -> Thread(r, "tft-scanlog").apply { isDaemon = true } }
        }
    }
}
