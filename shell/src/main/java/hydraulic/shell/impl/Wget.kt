/*
 * Downloads an HTTP resource to a file for a Shell, following redirects with a fresh cookie store
 * and the configured connect timeout. A single Content-Length value, when present, drives both a
 * disk-space check and a sized progress report. When the target is a directory, the file name
 * comes from Content-Disposition, then the URL path, then index.html. Non-200 responses are
 * rejected before reading, or with saveErrors are saved and then reported by exception.
 */
package hydraulic.shell.impl

import hydraulic.progress.ProgressReport
import hydraulic.progress.withProgress
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress.Units
import hydraulic.utils.error.UserError

import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.CookieManager
import java.net.http.HttpClient
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlin.io.path.isDirectory
import kotlin.io.path.outputStream

/**
 * Exact names refused by isAcceptableFileName on top of its separator and blank checks; "." and
 * ".." would otherwise point at directories rather than a new file.
 */
private val illegalNameSuggestions = listOf("..", ".", "|", "~", "")

/**
 * Returns the path actually written, which differs from to when to is an existing directory.
 */
fun Shell.wgetImpl(options: Shell.DownloadOptions, to: Path): Path {
    val client =
        HttpClient
            .newBuilder()
            .followRedirects(HttpClient.Redirect.ALWAYS)
            .cookieHandler(CookieManager())
            .connectTimeout(Duration.ofSeconds(options.connectTimeoutSeconds.toLong()))
            .build()
    log("download {}    (as {})", options.url, options.userAgent)
    val resp =
        try {
            // Only ConnectException becomes a UserError naming scheme and authority; other
            // failures from send propagate unchanged.
            client.send(options.request.header("User-Agent", options.userAgent).build(), HttpResponse.BodyHandlers.ofInputStream())
        } catch (e: ConnectException) {
            throw UserError("Could not connect to ${options.url.scheme}://${options.url.authority}", e)
        }
    // Without saveErrors a non-200 status aborts before anything is written, closing the unread
    // body first.
    if (resp.statusCode() != 200 && !options.saveErrors) {
        resp.body().close()
        throw Shell.HttpException(resp.statusCode(), options.url)
    }

    // read the size header for a more useful progress report
    val maxBytes = resp.headers().map()["Content-Length"]?.singleOrNull()?.let { java.lang.Long.decode(it) }

    // A file target has its parent checked for free space; a path with no parent is checked
    // itself.
    val dest = to.parent ?: to

    // if we know enough details about the size of the file, check if it will fit
    Files.getFileStore(dest).usableSpace.let { usableSpace ->
        if (maxBytes != null && maxBytes + options.diskSpacePaddingBytes > usableSpace) {
            resp.body().close()
            throw IOException(
                "Insufficient disk space: server indicates the file is $maxBytes bytes but the destination path ($to) has " +
                    "only $usableSpace bytes available."
            )
        }
    }

    val nameFromHeader = extractFileNameFromContentDisposition(resp)
    // For the path /files/pkg.txz/ the segments are "", files, pkg.txz, "", so the last non-blank
    // one, pkg.txz, is used; a path with no slash gives one segment and no name.
    val pathSegments = resp.uri().path.split('/')
    val nameFromPath: String? =
        if (pathSegments.size > 1) pathSegments.lastOrNull { it.isNotBlank() }?.takeIf { isAcceptableFileName(it) } else null
    val outF: Path =
        if (!to.isDirectory()) {
            to
        } else {
            // The header name is used only on success, so a saved error page falls back to the URL
            // name or index.html.
            if (resp.statusCode() == 200 && nameFromHeader != null) {
                log("Server suggested file name of {}", nameFromHeader)
                to / nameFromHeader
            } else {
                if (nameFromPath != null) to / nameFromPath else to / "index.html"
            }
        }

    val label = "Downloading ${outF.fileName}"
    resp.body().use { body ->
        outF.outputStream().use { out ->
            val progress =
                if (maxBytes != null) {
                    ProgressReport(label, maxBytes, 0L, Units.BYTES)
                } else {
                    ProgressReport(label)
                }
            // use closes both streams even if the copy throws.
            body.withProgress(progressTracker, progress).use { it.transferTo(out) }
        }
    }

    // Reached only with saveErrors on a non-200 status: the body is already saved to outF, but the
    // failure is still raised.
    if (resp.statusCode() != 200) {
        throw Shell.HttpException(resp.statusCode(), options.url)
    }

    return outF
}

private fun extractFileNameFromContentDisposition(resp: HttpResponse<InputStream>): String? {
    val header =
        resp
            .headers()
            .map()
            .get("Content-Disposition")
            ?.singleOrNull() ?: return null
    // header format, looks like: attachment; filename="openssl.txz"
    val hParts = header.split("; ")
    // header isn't a "attachment" type, so no filename?
    if (hParts[0] != "attachment") return null
    // Exactly one filename= parameter must be present after splitting on "; "; none or several
    // return null.
    val filenameAttr = hParts.filter { it.startsWith("filename=") }.singleOrNull() ?: return null
    // Surrounding quotes are stripped, so filename="openssl.txz" gives openssl.txz.
    val attrVal = filenameAttr.removePrefix("filename=").let { if (it.startsWith('"') && it.endsWith('"')) it.substring(1, it.lastIndex) else it }
    if (!isAcceptableFileName(attrVal)) return null
    return attrVal
}

/**
 * Rejects names with either path separator, listed names and blank names, keeping the result a
 * single entry inside the target directory.
 */
private fun isAcceptableFileName(name: String): Boolean =
    !(name.contains('/') || name.contains('\\') || name in illegalNameSuggestions || name.isBlank())
