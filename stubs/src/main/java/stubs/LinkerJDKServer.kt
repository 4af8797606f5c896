// A stand-in for the AdoptOpenJDK API that the linker JDK is downloaded from (system property
// hydraulic.conveyor.jvm.linker-jdk-url), so JVM apps are linked on this machine with a JDK it has.
package stubs

import com.sun.net.httpserver.HttpServer
import dev.hydraulic.types.machines.CPUArchitectures
import hydraulic.factory.jvm.JDK
import hydraulic.shell.Shell
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.absolute
import kotlin.io.path.div
import kotlin.io.path.fileSize

/**
 * Serves the JDK at [jdkDir] as a tar.gz, made when started, on the loopback address at [port] (0 picks a free one). It
 * answers `<url><major>/<ga|ea>/<os>/<arch>/jdk/hotspot/normal/adoptopenjdk` where these are the JDK's, as its `release`
 * file gives them, and 404 to anything else.
 */
class LinkerJDKServer(jdkDir: Path, port: Int = 0) : AutoCloseable {
    private val jdk = JDK.detect(jdkDir)
    private val tarball = Files.createTempDirectory("linker-jdk").let { dir -> Shell(dir).use { it.tar(jdkDir, dir / "jdk.tar.gz") } }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange ->
            val parts = exchange.requestURI.path.split('/').takeLast(8)
            val version = jdk.javaVersion
            val expected = listOf("${version.feature()}", if (version.pre().isPresent) "ea" else "ga", jdk.machine.os.identifier,
                parts.getOrElse(3) { "" }, "jdk", "hotspot", "normal", "adoptopenjdk")
            // Only the one JDK this server was started with is served; the AdoptOpenJDK API serves
            // any release its path names.
            if (parts == expected && CPUArchitectures.fromName(parts[3]) == jdk.machine.cpu) {
                exchange.sendResponseHeaders(200, tarball.fileSize())
                exchange.responseBody.use { Files.copy(tarball, it) }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}/"

    override fun close() {
        server.stop(0)
        tarball.parent.toFile().deleteRecursively()
    }

    companion object {
        /** stubs/start LinkerJDKServer PORT JDKDIR: serves the JDK at JDKDIR until stopped, then deletes its tar.gz. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = LinkerJDKServer(Path.of(args[1]).absolute(), args[0].toInt())
            Runtime.getRuntime().addShutdownHook(Thread(server::close))
            println("Serving the JDK at ${args[1]} at ${server.url}")
        }
    }
}
