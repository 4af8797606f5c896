package hydraulic.conveyor.mac

import hydraulic.types.progress.Progress

import java.net.URI
import java.nio.file.Path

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

    /** Uploads [zip] for notarization and returns the submission ID. */
    fun notarize(zip: Path): String = TODO("[mac]")

    /** True if the submission was accepted, false if it was rejected, null while it is still in review. */
    fun status(id: String): Boolean? = TODO("[mac]")

    /** The review log of a finished submission. */
    fun fetchIssueLog(id: String): IssueLog = TODO("[mac]")

    companion object {
        /** Apple's notary service, unless the system property `hydraulic.conveyor.mac.notarization-url` names another. */
        val defaultBaseURL: URI
            get() = URI(System.getProperty("hydraulic.conveyor.mac.notarization-url") ?: "https://appstoreconnect.apple.com/notary/v2/")
    }
}
