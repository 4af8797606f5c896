/*
 * Builds a Sparkle appcast, an RSS feed of macOS app updates, for one CPU architecture. addVersion
 * signs each release zip with Ed25519 and records its download URL, size, modification time and
 * signature in the shared versions list. render then formats the channel with one item per
 * recorded version, in the order added. If no versions were added, the channel has no items.
 */
package hydraulic.conveyor.mac

import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.conveyor.app.xmlEscapeForAttribute
import hydraulic.conveyor.config.models.EdDSASigningKey
import hydraulic.conveyor.config.models.SiteConfigModel
import hydraulic.progress.ProgressReport
import hydraulic.progress.withProgress
import hydraulic.types.progress.Progress
import java.net.URI
import java.nio.file.Path
import java.security.Signature
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.LinkedList
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.inputStream

class AppCastRenderer(private val siteConfig: SiteConfigModel, val displayName: String, val fsname: String,
                      val cpu: CPUArchitecture, val signingKey: EdDSASigningKey) {
    /**
     * Only addVersion appends to this list and only render reads it, so feed items follow
     * insertion order.
     */
    private val versions = LinkedList<Version>()
    private inner class Version(val zip: URI, val zipSizeInBytes: Long, val version: String, val description: String, val publishedAt: Instant, val signature: ByteArray)

    /**
     * Placeholders are filled by position with the version, the site base URL as the link, the
     * version again, the description, a UTC pubDate in RFC 1123 form such as "Tue, 3 Jun 2008
     * 11:05:30 GMT", the zip URI and the Base64 signature. The byte length is interpolated
     * directly.
     */
    private fun renderVersion(version: Version): String {
        return """
        <item>
            <title>Version %s</title>
            <link>%s</link>
            <sparkle:version>%s</sparkle:version>
            <description>
                <![CDATA[ %s ]]>
            </description>
            <pubDate>%s</pubDate>
            <enclosure url="%s" 
                       length="${version.zipSizeInBytes}" 
                       type="application/octet-stream" 
                       sparkle:edSignature="%s"/>
        </item>
        """.trimIndent()
            .prependIndent(" ".repeat(8))
            .format(version.version, siteConfig.baseURL, version.version,
                    version.description, version.publishedAt.atOffset(ZoneOffset.UTC)
                            .format(DateTimeFormatter.RFC_1123_DATE_TIME), version.zip.toASCIIString(),
                    Base64.getEncoder().encodeToString(version.signature))
    }

    /**
     * Requires the file to exist. The download URL comes from the file name alone, and the publish
     * time is the file's last-modified time.
     */
    fun addVersion(version: String, localPath: Path, progress: Progress.Consumer?) {
        require(localPath.exists())
        val zipURI = siteConfig.packagesDirectoryURL(localPath.fileName.toString())
        val zipSizeInBytes = localPath.fileSize()
        val description = "New release: version $version"
        val publishedAt = localPath.getLastModifiedTime().toInstant()
        val signature = signFile(localPath, progress)
        versions += Version(zipURI, zipSizeInBytes, version, description, publishedAt, signature)
    }

    private fun signFile(localPath: Path, progress: Progress.Consumer?): ByteArray {
        val sig = Signature.getInstance("Ed25519")
        sig.initSign(signingKey.keyPair.private)
        // The file is streamed into the signature in 64 KiB chunks until read returns -1.
        val buf = ByteArray(65536)

        // Total work is the file size, so progress is reported in bytes up to that size.
        val progressReport = ProgressReport(
                name = "Signing ${localPath.fileName}",
                totalWork = localPath.fileSize(),
                units = Progress.Units.BYTES
        )
        localPath.inputStream().buffered().withProgress(progress, progressReport).use {
            while (true) {
                val read = it.read(buf)
                if (read == -1)
                    break
                sig.update(buf, 0, read)
            }
        }
        val sigBytes = sig.sign()
        // Ed25519 signatures are always 64 bytes.
        check(sigBytes.size == 64)
        return sigBytes
    }

    /**
     * trimMargin strips everything up to each margin bar. The items, each already indented eight
     * spaces, are joined with no separator into the %s line. The channel link is the appcast URL
     * for this CPU.
     */
    fun render(): String = """
        |<rss xmlns:sparkle="http://www.andymatuschak.org/xml-namespaces/sparkle" xmlns:dc="http://purl.org/dc/elements/1.1/" version="2.0">
        |    <channel>
        |        <title>%s Changelog</title>
        |        <link>%s</link>
        |        <description>Most recent changes with links to updates.</description>
        |        <language>en</language>
        |%s            
        |    </channel>
        |</rss>
    """.trimMargin()
            .format(displayName.xmlEscapeForAttribute(), siteConfig.appcastURL(cpu), versions.joinToString(separator = "", transform = { renderVersion(it) }))
}
