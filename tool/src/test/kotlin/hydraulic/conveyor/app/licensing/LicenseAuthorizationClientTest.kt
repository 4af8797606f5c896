/*
 * Starts a stub licence server on a free local port and points a LicenseAuthorizationClient at it.
 * It checks two things: a refusal from the server reaches the caller as a LicenseServerError that
 * carries the server's message, and a base URL without a trailing slash is rejected as soon as the
 * client is built.
 */
package hydraulic.conveyor.app.licensing

import hydraulic.conveyor.licensing.protocol.ConveyorEvidence
import hydraulic.conveyor.licensing.protocol.ConveyorUsageDomain
import hydraulic.conveyor.licensing.protocol.licensingPublicKey
import hydraulic.diskcache.DiskCache
import java.net.URI
import java.nio.file.Path
import java.util.function.Supplier
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.LicenseServer

class LicenseAuthorizationClientTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a refusal from the licence server reaches the caller with its message, and the server URL must end in a slash`() {
        // Port 0 lets the system pick a free port, and the chosen port is read back from
        // server.address.
        val server = LicenseServer.start(0)
        try {
            // The path "/" makes the base URL end in a slash, which the client's constructor
            // requires.
            val url = URI("http", null, server.address.hostString, server.address.port, "/", null, null)
            val client = LicenseAuthorizationClient(DiskCache(dir), url, licensingPublicKey)
            val error = assertThrows<LicenseAuthorizationClient.LicenseServerError> {
                client.evaluate(ConveyorUsageDomain(URI("https://example.com/")), Supplier { ConveyorEvidence() })
            }
            assertTrue("No licence is granted for POST /auth" in error.message!!, error.message)
            // Resolving "/licences" gives a URL with no trailing slash, so construction itself
            // throws IllegalStateException before any request is made.
            assertThrows<IllegalStateException> { LicenseAuthorizationClient(DiskCache(dir), url.resolve("/licences"), licensingPublicKey) }
        } finally {
            // The server is stopped in finally, so its port is released even when an assertion
            // fails.
            server.stop(0)
        }
    }
}
