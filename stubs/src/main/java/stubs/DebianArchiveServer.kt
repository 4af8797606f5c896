// A stand-in for the Ubuntu and Debian archives that DebianIndexesTask downloads a Contents index from, which can't be
// reached from here. Started as the JVM's HTTP proxy (-Dhttp.proxyHost, -Dhttp.proxyPort), it makes that index from this
// machine's dpkg database: the files that its installed packages hold.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.zip.GZIPOutputStream
import kotlin.io.path.div
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readLines
import kotlin.io.path.readText

/**
 * Answers `.../dists/<dist>/Contents-<arch>.gz`, for this machine's Debian architecture, with the lines
 * `<file> <section>/<package>` of every file that the packages installed here hold; 404 to anything else.
 */
object DebianArchiveServer {
    /** Starts the server on the loopback address at [port] (0 for any free port), reading the dpkg database at [dpkg]. */
    fun start(port: Int, dpkg: Path = Path.of("/var/lib/dpkg")): HttpServer {
        val arch = ProcessBuilder("dpkg", "--print-architecture").start().inputReader().readText().trim()
        return HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange ->
                if (!exchange.requestURI.path.matches(Regex(".*/dists/[^/]+/Contents-$arch\\.gz"))) {
                    exchange.sendResponseHeaders(404, -1)
                    exchange.close()
                    return@createContext
                }
                val index = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).bufferedWriter().use { contents(dpkg, it) } }.toByteArray()
                exchange.sendResponseHeaders(200, index.size.toLong())
                exchange.responseBody.use { it.write(index) }
            }
            start()
        }
    }

    private fun contents(dpkg: Path, out: Appendable) {
        val sections = (dpkg / "status").readText().split("\n\n").associate { stanza ->
            fun field(name: String) = stanza.lineSequence().firstOrNull { it.startsWith("$name: ") }?.substringAfter(": ")
            field("Package") to (field("Section") ?: "misc")
        }
        out.append("FILE    LOCATION\n")
        for (list in (dpkg / "info").listDirectoryEntries("*.list")) {
            val pkg = list.name.removeSuffix(".list").substringBefore(':')
            for (file in list.readLines().filter { it.length > 1 })
                out.append("${file.removePrefix("/")}    ${sections[pkg]}/$pkg\n")
        }
    }

    /** stubs/start DebianArchiveServer PORT: serves until stopped. */
    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args[0].toInt())
        println("Serving this machine's Contents index as the Debian archives' at proxy 127.0.0.1:${server.address.port}")
    }
}
