package hydraulic.conveyor.mac

import hydraulic.progress.inputStreamWithProgress
import hydraulic.types.progress.Progress

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.util.Base64

import kotlin.io.path.name

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

import org.bouncycastle.util.encoders.Hex

/**
 * Submits zips to Apple's notary service and follows their review, authenticating with an Apple ID, team ID and
 * app-specific password. Failures the server reports are thrown as [AppleServerException].
 *
 * @param baseURL The service's base address, a setting so that a local stand-in can answer instead.
 */
class NotarizationClient(
    private val appleID: String,
    private val teamID: String,
    private val appSpecificPassword: String,
    private val progress: Progress.Consumer,
    val baseURL: URI = defaultBaseURL
) {
    /** One problem Apple found in a submission. */
    data class Issue(val severity: String, val path: String?, val message: String) {
        override fun toString() = "$severity: ${if (path != null) "$path: " else ""}$message"
    }

    /** The review log of a submission; [issues] is null when the log lists none. */
    class IssueLog(val issues: List<Issue>?)

    /**
     * Redirect.NORMAL follows redirects, except from HTTPS to HTTP.
     */
    private val http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()

    /**
     * Uploads [zip] for notarization and returns the submission ID: a submission is created for the file's name and
     * SHA-256 hash (`POST submissions`), then the file is uploaded to it (`PUT submissions/<id>/file`).
     */
    fun notarize(zip: Path): String {
        val submission = buildJsonObject {
            put("submissionName", zip.name)
            put("sha256", Hex.toHexString(zip.digestToByteArray("SHA-256")))
            put("teamId", teamID)
        }
        /**
         * The upload needs the ID from this answer, so the two requests must run in this order.
         */
        val id = call(request("submissions").header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(submission.toString())))
            .data("id")
        call(request("submissions/$id/file").header("Content-Type", "application/zip")
            .PUT(HttpRequest.BodyPublishers.ofInputStream { zip.inputStreamWithProgress(progress, "Uploading ${zip.name} for notarization") }))
        return id
    }

    /** True if the submission was accepted, false if it was rejected, null while it is still in review. */
    fun status(id: String): Boolean? = when (call(request("submissions/$id").GET()).data("attributes", "status")) {
        "Accepted" -> true
        "Invalid", "Rejected" -> false
        else -> null    // "In Progress"
    }

    /** The review log of a finished submission, fetched from the address the service gives for it. */
    fun fetchIssueLog(id: String): IssueLog {
        // The log address may be relative or absolute, and resolve leaves an absolute one as it
        // is.
        val logURL = baseURL.resolve(call(request("submissions/$id/logs").GET()).data("attributes", "developerLogUrl"))
        // This is built without request(), so it carries no Authorization header.
        val log = call(HttpRequest.newBuilder(logURL).GET())
        // A log without an issues array gives null rather than an empty list. A missing severity
        // counts as an error.
        return IssueLog((log["issues"] as? JsonArray)?.map {
            val issue = it.jsonObject
            Issue(issue.string("severity") ?: "error", issue.string("path"), issue.string("message") ?: "")
        })
    }

    // Requests to the service carry the Apple ID and app-specific password as basic authentication.
    private fun request(path: String): HttpRequest.Builder = HttpRequest.newBuilder(baseURL.resolve(path))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$appleID:$appSpecificPassword".toByteArray()))

    /**
     * Sends the request and parses the JSON answer. Server errors and failed connections are tried again a few times;
     * other errors throw at once, with bad credentials reported as UNAUTHENTICATED.
     */
    private fun call(builder: HttpRequest.Builder): JsonObject {
        val request = builder.build()
        var attempt = 1
        while (true) {
            val response = try {
                http.send(request, HttpResponse.BodyHandlers.ofString())
            } catch (e: IOException) {
                // The attempt count starts at 1, so with ATTEMPTS = 3 there are at most three
                // sends, with waits of 2 s and then 3 s between them.
                if (attempt++ >= ATTEMPTS) throw e
                Thread.sleep(1000L * attempt)
                continue
            }
            val status = response.statusCode()
            if (status in 200..299)
                // A blank success body becomes an empty object, so data() then reports missing
                // data instead of a parse error.
                return if (response.body().isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(response.body()).jsonObject
            if (status >= 500 && attempt++ < ATTEMPTS) {
                Thread.sleep(1000L * attempt)
                continue
            }
            // Other 4xx answers, and a 5xx on the last attempt, throw without retrying.
            throw AppleServerException(status, (if (status == 401) "UNAUTHENTICATED: " else "") + "HTTP $status from ${request.uri()}: ${response.body()}")
        }
    }

    private fun JsonObject.string(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull

    /** The string at `data.<path>` of an answer. */
    private fun JsonObject.data(vararg path: String): String {
        // Missing fields are reported as status 200 because the HTTP call itself succeeded.
        var node: JsonObject = get("data")?.jsonObject ?: throw AppleServerException(200, "No data in the answer: $this")
        for (key in path.dropLast(1))
            node = node[key]?.jsonObject ?: throw AppleServerException(200, "No $key in the answer: $this")
        return node.string(path.last()) ?: throw AppleServerException(200, "No ${path.last()} in the answer: $this")
    }

    companion object {
        /**
         * This is the total number of sends per call, not the number of retries.
         */
        private const val ATTEMPTS = 3

        /** Apple's notary service, unless the system property `hydraulic.conveyor.mac.notarization-url` names another. */
        val defaultBaseURL: URI
            get() = URI(System.getProperty("hydraulic.conveyor.mac.notarization-url") ?: "https://appstoreconnect.apple.com/notary/v2/")
    }
}
