package dev.telneria.tftoverlay.augment

import java.io.File
import kotlinx.serialization.json.Json

/**
 * The labels a player gave scans, scan id to text, kept as a small JSON object in [file]. A null
 * file keeps nothing; a missing or unreadable one reads as empty.
 */
class ScanLabels(private val file: File?) {
    private val lock = Any()

    fun all(): Map<Long, String> = synchronized(lock) { read() }

    fun set(id: Long, text: String) = synchronized(lock) { write(read() + (id to text)) }

    fun clear() = synchronized(lock) { write(emptyMap()) }

    private fun read(): Map<Long, String> = runCatching {
        if (file?.isFile != true) emptyMap()
        else json.decodeFromString<Map<String, String>>(file.readText())
            .mapNotNull { (k, v) -> k.toLongOrNull()?.let { it to v } }.toMap()
    }.getOrDefault(emptyMap())

    private fun write(labels: Map<Long, String>) {
        val target = file ?: return
        target.parentFile?.mkdirs()
        target.writeText(json.encodeToString(labels.mapKeys { it.key.toString() }))
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
