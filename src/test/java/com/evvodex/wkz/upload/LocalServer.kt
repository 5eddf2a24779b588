/*
 * Runs a JDK HttpServer on a free loopback port. Every request on any path is recorded with its
 * path, headers and full body, and then answered with the status and body that answer returns for
 * that path. Tests read received after their calls and call stop when they are done.
 */
package com.evvodex.wkz.upload

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections

/** A server on 127.0.0.1 for answers the stand-in server has no path for: [answer] gives status and body per path. */
class LocalServer(private val answer: (path: String) -> Pair<Int, String>) {
    class Received(val path: String, val headers: Headers, val body: ByteArray) {
        val text get() = String(body)
    }

    /**
     * Synchronized because the server's handler thread adds entries while the test thread reads
     * them.
     */
    val received: MutableList<Received> = Collections.synchronizedList(mutableListOf())

    /**
     * Port 0 lets the system pick a free port, which url() reads back from the server's address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            received += Received(ex.requestURI.path, ex.requestHeaders, ex.requestBody.readAllBytes())
            val (status, body) = answer(ex.requestURI.path)
            val bytes = body.toByteArray()
            // For HttpServer, a length of -1 means no body, whereas 0 would mean a chunked body of
            // unknown length.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    fun url(path: String = "") = "http://127.0.0.1:${server.address.port}/$path"

    fun stop() = server.stop(0)
}
