/*
 * Gets a signed authorization for a usage domain from a license server and caches the signed reply
 * on disk. evaluate opens a cache entry for the domain and asks the server for a new authorization
 * only when no cached file exists or a forced check is requested. The cached bytes are verified
 * against the one configured public key and then decoded. An expired result is deleted and
 * requested again, up to three attempts. Evidence instructions are fetched lazily from the same
 * auth endpoint.
 */
package hydraulic.conveyor.app.licensing

import hydraulic.conveyor.licensing.protocol.Authorization
import hydraulic.conveyor.licensing.protocol.AuthorizationRequest
import hydraulic.conveyor.licensing.protocol.Evidence
import hydraulic.conveyor.licensing.protocol.SignedData
import hydraulic.conveyor.licensing.protocol.UsageDomain
import hydraulic.conveyor.licensing.protocol.licenseProtobufs
import hydraulic.diskcache.DiskCache
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.HTTPException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.PublicKey
import java.time.Clock
import java.time.Instant
import java.util.function.Supplier
import kotlin.io.path.exists
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.serializer

class LicenseAuthorizationClient(
    private val diskCache: DiskCache,
    private val server: URI,
    private val publicKey: PublicKey,
    private val clock: Clock = Clock.systemUTC()
) {
    init {
        val path = server.path
        // The trailing slash makes resolve("auth") append to the path rather than replace its last
        // segment: .../v1/ resolves to .../v1/auth, but .../v1 would give .../auth.
        check(path != null && path.endsWith("/")) { "Server URL must end in a / character" }
    }

    private val httpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /**
     * Lazy, so the server is contacted only when instructions are first read, and HTTP failures
     * are rethrown as LicenseServerError.
     */
    private val evidenceInstructions: ByteArray by lazy {
        try {
            HTTP.requestAsBytes(server.resolve("auth"))
        } catch (e: HTTPException) {
            throw LicenseServerError(e.message ?: "HTTP error ${e.statusCode}")
        }
    }

    fun getEvidenceInstructionsAsString(): String = String(evidenceInstructions, Charsets.UTF_8)

    fun evaluate(domain: UsageDomain, evidence: Supplier<Evidence>): Authorization {
        // Holder for the result, because the result is produced inside the cache edit lambda.
        var authBox: Authorization? = null
        diskCache.edit("Authorization request for $domain") { cachePath ->
            val authBinFile = cachePath.resolve("auth.bin")
            for (attempt in 1..3) {
                // The evidence supplier is called only here, so a cache hit skips gathering
                // evidence unless FORCE_AUTH_CHECK is set in the environment.
                if (Files.notExists(authBinFile) || System.getenv("FORCE_AUTH_CHECK") != null) {
                    val ev = evidence.get()
                    val authReq = AuthorizationRequest(domain, ev, Instant.now())
                    requestAndWriteBytes(licenseProtobufs.encodeToByteArray(authReq), authBinFile)
                }

                check(authBinFile.exists()) // either it was found or requestAndWriteBytes() should have thrown.

                val signedData = licenseProtobufs.decodeFromByteArray<SignedData>(Files.readAllBytes(authBinFile))
                // The payload is decoded only after checkPublicKeyIsIn accepts the signature
                // against the configured key.
                val authorization = licenseProtobufs.decodeFromByteArray(serializer<Authorization>(), signedData.checkPublicKeyIsIn(setOf(publicKey)).bytes)
                // On expiry the cached file is deleted so the next attempt sends a new request;
                // attempts 1 and 2 loop again, and attempt 3 throws.
                if (authorization.expiresAt.isBefore(clock.instant())) {
                    Files.delete(authBinFile)
                    if (attempt < 3)
                        continue
                    else
                        throw LicenseServerError("Repeatedly received expired authorizations.")
                } else {
                    authBox = authorization
                    break
                }
            }
        }
        // Once the loop has run, it has either set authBox and broken out, or thrown.
        val authorization = authBox!!

        // A validly signed authorization is still rejected if it names another domain than the one
        // requested.
        if (authorization.forDomain != domain)
            throw AuthorizationException("License usage domain mismatch")

        return authorization
    }

    private fun requestAndWriteBytes(authReqBytes: ByteArray, authBinFile: Path) {
        val request = HTTP.httpRequest(server.resolve("auth"))
            .POST(HttpRequest.BodyPublishers.ofByteArray(authReqBytes))
            .build()
        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray())
        val body = response.body()

        // The body is treated as error text and nothing is written, so no failed reply is ever
        // cached.
        if (response.statusCode() != 200) {
            val text = String(body, Charsets.UTF_8)
            throw LicenseServerError(text)
        }

        Files.write(authBinFile, body)
    }

    /**
     * Open so callers can catch server errors and domain mismatches through this one type.
     */
    open class AuthorizationException(message: String): Exception(message)
    class LicenseServerError(message: String): AuthorizationException(message)
}
