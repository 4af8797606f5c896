/*
 * Produces a notarized copy of the signed macOS app bundle. It copies the bundle into this task's
 * directory, then looks up an existing notarization ticket by the bundle's code directory hash. If
 * a ticket is found, it is written into the copy and the task stops there. Otherwise the
 * unnotarized zip is submitted with the configured Apple ID credentials, and the submission is
 * polled every five seconds until it is accepted or rejected. Once accepted, the ticket is fetched
 * and written into the copy. Hashes are read from MacAppTask's result, but tickets are written
 * only into the copy.
 */
package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.CPUArchitectures
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.conveyor.mac.AppleServerException
import hydraulic.conveyor.mac.MacBundle
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.NotarizationClient
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.CachedTreeTask
import hydraulic.kotlin.utils.getSingleEntry
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.progress.indeterminate
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import org.bouncycastle.util.encoders.Base64
import org.tinylog.kotlin.Logger
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path

@MacScope
class NotarizedMacAppTask(build: ConveyorBuild, private val unnotarizedMacZip: UnnotarizedMacZipTask,
    private val macApp: MacAppTask, private val macConfig: MacConfig, private val keys: MacKeys
) : CachedTreeTask(build) {
    /**
     * Checks run in order and only the first failing one is reported, so a missing notarization
     * section hides a disabled sign flag. The key check runs only after every configuration check
     * has passed.
     */
    override val unavailability: BuildTask.Unavailable? = when {
        macConfig.notarization == null -> BuildTask.DisabledByConfiguration("app.mac.notarization", "The app.mac.notarization section is required, try setting app.mac.sign = false")
        !macConfig.sign -> BuildTask.DisabledByConfiguration("app.mac.sign")
        macConfig.isSelfSigned -> BuildTask.Unavailable("You cannot notarize self-signed applications. Please provide an Apple Developer certificate to proceed, or set app.mac.sign = false")
        !keys.canNotarizeQuick -> BuildTask.Unavailable("No signing key has been supplied.")
        else -> null
    }

    /**
     * The key is a fixed string and contains no input values.
     */
    override val cacheKey: String get() = "Submitting app for approval by Apple (notarization)."

    override fun build(shell: Shell) {
        // The zip is used only for the submission, never for stapling.
        val zip = unnotarizedMacZip.result
        val appDir = with(shell) {
            // The copy keeps the entry's file name, so an entry named Foo.app becomes Foo.app
            // inside this task's directory.
            val dest = macApp.result.getSingleEntry().fileName
            cp(macApp.result.getSingleEntry(), dest.toString())
            dir() / dest
        }

        // A false result means the lookup reported NOT_FOUND, so the zip must be submitted.
        if (staple(appDir)) {
            // There was already a notarization ticket on the server.
            return
        }

        // unavailability reports this task as disabled whenever this section is null.
        val notar = macConfig.notarization!!
        val client = NotarizationClient(
            notar.appleID,
            notar.teamID,
            notar.appSpecificPassword,
            progressTracker
        )
        // The returned ID is what status and fetchIssueLog are queried with below.
        val submissionID = try {
            client.notarize(zip)
        } catch (e: AppleServerException) {
            Logger.debug { "Notarization submission failed: ${e.message}" }
            // A null message counts as empty text. UNAUTHENTICATED maps to a password error, and
            // 5xx statuses map to a retry-later error. Anything else is rethrown unchanged.
            if ((e.message ?: "").contains("UNAUTHENTICATED")) {
                throw UserError("Apple GateKeeper servers reported that the specified app-specific password for ${notar.appleID} isn't valid. Create one at https://appleid.apple.com")
            } else if (e.statusCode in 500..599) {
                throw UserError("Apple's notarization servers returned errors despite retries. This happens sometimes. Please try again in a few minutes.")
            } else {
                throw e
            }
        }
        progressTracker.indeterminate("Waiting for approval") {
            while (true) {
                // Treated as three-valued: true means accepted, false means rejected, and any
                // other result, such as null, means it is still pending.
                val result = client.status(submissionID)
                if (result == true) {
                    break
                } else if (result == false) {
                    // The rejection error lists the log's issues as bullets, or shows a
                    // placeholder when the log has none.
                    val info = client.fetchIssueLog(submissionID)
                    throw UserError(
                        "Apple did not approve the notarization request for submission $submissionID.\n${info.issues?.bulletedList() ?: "<no issues found, consult log>"}"
                    )
                } else {
                    // Still waiting.
                    Thread.sleep(5000)
                }
            }
        }

        // staple() can now get and write the notarization ticket.
        staple(appDir)
    }

    /**
     * Returns true only when a ticket was found and written. A NOT_FOUND lookup gives false, while
     * HTTP or parse failures throw AppleServerException.
     */
    private fun staple(appDir: Path): Boolean {
        val bundleDir = macApp.result.getSingleEntry()
        val hashes = MacBundle.from(bundleDir).codeDirectoryHashes
        check(hashes.isNotEmpty()) { "Bundle $bundleDir wasn't signed by Conveyor?" }
        // Only one hash is looked up: the AMD64 entry when present, otherwise the map's first
        // entry. For example, a bundle with a single ARM hash uses that hash.
        val cdHash = hashes[CPUArchitectures.AMD64] ?: hashes.entries.first().value
        val ticket = getGatekeeperTicket(cdHash) ?: return false

        // Files.write creates the file, or truncates and replaces an existing CodeResources file
        // in the copied bundle.
        val codeResources = appDir.resolve("Contents").resolve("CodeResources")
        Files.write(codeResources, ticket)
        return true
    }

    private fun getGatekeeperTicket(cdHash: String): ByteArray? {
        Logger.debug { "Looking for notarization ticket with hash $cdHash on the server" }

        // The record name embeds the chosen hash. This body is posted to a fixed lookup endpoint.
        val json = """
            {
              "records": [
                {
                  "recordName": "2/2/$cdHash"
                }
              ]
            }
        """.trimIndent()
        val client = HttpClient.newHttpClient()
        val request = HttpRequest.newBuilder()
            .uri(URI.create("https://api.apple-cloudkit.com/database/1/com.apple.gk.ticket-delivery/production/public/records/lookup"))
            .apply { POST(HttpRequest.BodyPublishers.ofString(json)) }
            .build()
        // The send blocks until the reply arrives. Any status other than 200 becomes an
        // AppleServerException carrying the code and body.
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200)
            throw AppleServerException(response.statusCode(), response.body())

        Logger.debug { "Received notarization response: ${response.body()}" }

        // Crude extraction of the base64 ticket value from the JSON response, without a full parse.
        try {
            // Any occurrence of NOT_FOUND anywhere in the body counts as no ticket.
            if (response.body().contains("NOT_FOUND"))
                return null
            // The ticket is the text between the first value marker and the next quote, decoded
            // from base64.
            return Base64.decode(
                response.body()
                    .substringAfter("\"value\" : \"")
                    .substringBefore('"')
            )
        } catch (e: Exception) {
            // Any extraction or decoding failure is reported with status 200 and the raw body.
            throw AppleServerException(200, "Could not parse GateKeeper response: ${response.body()}")
        }
    }
}
