package dev.telneria.tftoverlay.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Minimal GET helper on top of HttpURLConnection.
 */
internal object Http {
    /**
     * GET [url] as text. Throws Status on non-200 and IOException when the body exceeds [maxChars].
     * Redirects are followed automatically.
     */
    fun getText(url: String, maxChars: Int, connectMs: Int = 15_000, readMs: Int = 30_000): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = connectMs
            readTimeout = readMs
            instanceFollowRedirects = true
        }
        try {
            val code = conn.responseCode
            if (code != 200) throw Status(code)
            val reader = conn.inputStream.bufferedReader()
            return reader.use {
                val buf = CharArray(8192)
                val sb = StringBuilder()
                while (true) {
                    val n = it.read(buf)
                    if (n == -1) break
                    sb.appendRange(buf, 0, n)
                    if (sb.length > maxChars) throw IOException("Response over ${maxChars / 1024}")
                }
                sb.toString()
            }
        } finally {
            conn.disconnect()
        }
    }

    class Status(val code: Int) : IOException("HTTP $code")
}
