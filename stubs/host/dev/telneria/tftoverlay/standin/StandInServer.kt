// Stand-in for the app's remote origins (the comp site, Data Dragon, CommunityDragon), none of
// which is reachable here: a static file server on the JDK's com.sun.net.httpserver, serving a
// folder on a free loopback port. A path names a file under the folder; anything else is a 404.
package dev.telneria.tftoverlay.standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class StandInServer(private val root: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Paths asked for, in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** The server's address, such as `http://127.0.0.1:41234`. */
    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val path = it.requestURI.path
                requests += path
                val file = File(root, path.removePrefix("/")).canonicalFile
                if (!file.path.startsWith(root.canonicalPath) || !file.isFile) {
                    it.sendResponseHeaders(404, -1)
                } else {
                    it.sendResponseHeaders(200, file.length())
                    it.responseBody.use { out -> file.inputStream().use { input -> input.copyTo(out) } }
                }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
