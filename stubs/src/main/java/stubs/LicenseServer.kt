// Stand-in: the licence server that LicenseAuthorizationClient asks for authorizations isn't part of this tree. This one
// refuses every request, so the client can be run against a server that answers; it authorizes nothing.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Answers every request, whatever its method, path or body, with HTTP 403 and a text message naming the request. Started
 * by `stubs/start LicenseServer PORT`; the client's server URL is then `http://127.0.0.1:PORT/`.
 */
object LicenseServer {
    /** Starts the server on the loopback address at [port] (0 for any free port). */
    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange ->
            exchange.requestBody.use { it.readAllBytes() }
            val message = "No licence is granted for ${exchange.requestMethod} ${exchange.requestURI}: this licence server refuses every request.".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
            exchange.sendResponseHeaders(403, message.size.toLong())
            exchange.responseBody.use { it.write(message) }
        }
        start()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.firstOrNull()?.toInt() ?: 0)
        println("Licence server refusing every request at http://${server.address.hostString}:${server.address.port}/")
    }
}
