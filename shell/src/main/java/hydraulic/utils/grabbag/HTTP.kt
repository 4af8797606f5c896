package hydraulic.utils.grabbag

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** Thrown when an HTTP server answers with a status other than 2xx. */
class HTTPException(val statusCode: Int, message: String) : IOException(message)

/** Simple HTTP access through one shared client that follows redirects, sending the app's User-Agent. */
object HTTP {
    /**
     * Volatile so a user agent set on one thread is seen by requests built on others.
     */
    @Volatile
    private var userAgent: String = "Java-http-client/${System.getProperty("java.version")}"

    /**
     * Built on first use; NORMAL follows redirects except from HTTPS to HTTP.
     */
    private val client: HttpClient by lazy {
        HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
    }

    fun setDefaultUserAgent(ua: String) {
        userAgent = ua
    }

    /** A request builder for [uri] with the User-Agent already set. */
    fun httpRequest(uri: URI): HttpRequest.Builder = HttpRequest.newBuilder(uri).header("User-Agent", userAgent)

    /** GETs [uri] and returns the body, or throws [HTTPException] if the status isn't 2xx. */
    fun requestAsBytes(uri: URI): ByteArray {
        val response = client.send(httpRequest(uri).GET().build(), HttpResponse.BodyHandlers.ofByteArray())
        val status = response.statusCode()
        if (status !in 200..299) {
            // The body is decoded as UTF-8 whatever its charset, trimmed and cut to 1000 chars to
            // keep the message bounded.
            val body = String(response.body(), Charsets.UTF_8).trim().take(1000)
            throw HTTPException(status, "HTTP $status from $uri" + if (body.isNotEmpty()) ": $body" else "")
        }
        return response.body()
    }
}
