/*
 * Runs NotarizationClient against a local HTTP server that answers each request by its method and
 * path. The run covers submission, upload, status polling, fetching the issue log and an
 * authentication failure, all without network access. The handler shares a mutable status string
 * and an uploads list with the test body. This lets the test change the reported status between
 * calls and then check exactly what was uploaded.
 */
package hydraulic.conveyor.mac

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Path
import java.util.Base64
import kotlin.io.path.div
import kotlin.io.path.writeText

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class NotarizationClientTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `submits, polls and reads the issue log from a local stand-in`() {
        val uploads = ArrayList<String>()
        var status = "In Progress"
        // Port 0 lets the operating system pick a free port, and the base URI is built from
        // server.address.port afterwards.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/notary/") { exchange ->
            val credentials = Base64.getEncoder().encodeToString("me@example.com:secret".toByteArray())
            val (code, body) = when {
                // Credentials are checked first, so any request whose Basic header differs gets
                // 401. The log.json path is the one exemption and is answered whatever its header.
                exchange.requestHeaders.getFirst("Authorization") != "Basic $credentials" && "log.json" !in exchange.requestURI.path ->
                    401 to """{"errors":[{"status":"401"}]}"""
                exchange.requestMethod == "POST" -> 200 to """{"data":{"id":"sub-1","type":"newSubmissions"}}"""
                exchange.requestMethod == "PUT" -> {
                    uploads += exchange.requestBody.readAllBytes().decodeToString()
                    200 to ""
                }
                exchange.requestURI.path.endsWith("/logs") -> 200 to """{"data":{"attributes":{"developerLogUrl":"log.json"}}}"""
                exchange.requestURI.path.endsWith("log.json") -> 200 to """{"issues":[{"severity":"error","path":"a.zip/x","message":"not signed"}]}"""
                else -> 200 to """{"data":{"id":"sub-1","attributes":{"status":"$status"}}}"""
            }
            // A length of -1 tells HttpServer that no body follows, which is what the empty PUT
            // answer needs; a zero here would mean chunked encoding instead.
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            val base = URI("http://127.0.0.1:${server.address.port}/notary/")
            val zip = (dir / "app.zip").also { it.writeText("zip bytes") }
            val client = NotarizationClient("me@example.com", "TEAM1", "secret", {}, base)
            // The returned id is taken from the POST answer's data.id, and exactly one PUT carried
            // the zip's text.
            assertEquals("sub-1", client.notarize(zip))
            assertEquals(listOf("zip bytes"), uploads)
            // An "In Progress" status yields null, and the "Invalid" status set next yields false.
            assertNull(client.status("sub-1"))
            status = "Invalid"
            assertEquals(false, client.status("sub-1"))
            // The single issue prints as "severity: path: message", joined from the three fields
            // of the log entry.
            assertEquals("error: a.zip/x: not signed", client.fetchIssueLog("sub-1").issues!!.single().toString())

            // The password "wrong" produces a different Basic header, so the handler answers 401
            // and the client throws with statusCode 401.
            val e = assertThrows<AppleServerException> { NotarizationClient("me@example.com", "TEAM1", "wrong", {}, base).status("sub-1") }
            assertTrue("UNAUTHENTICATED" in e.message!! && e.statusCode == 401)
        } finally {
            // Delay 0 stops the server at once, and the finally block runs this even when an
            // assertion fails.
            server.stop(0)
        }
    }
}
