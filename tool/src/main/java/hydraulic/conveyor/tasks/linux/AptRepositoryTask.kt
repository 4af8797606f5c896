/*
 * Builds a one-package APT repository for the .deb produced by DebianPackageTask. It hard-links
 * the package and writes a Packages index in plain and xz form. It then writes a Release file
 * holding hashes of both index files, and an InRelease file that is the clear-signed Release text.
 * Order matters: both Packages files must exist before generateReleaseFile hashes them, and
 * Release must be generated before it is signed. The cache key covers the Debian architecture, the
 * package file name and the signer's public key.
 */
package hydraulic.conveyor.tasks.linux

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.debianArchitecture
import hydraulic.factory.tasks.CachedTreeTask
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.Shell
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.io.path.relativeTo

@LinuxScope
class AptRepositoryTask(
    val build: ConveyorBuild,
    private val keys: LinuxKeys,
    private val appConfig: AppConfig,
    val debTask: DebianPackageTask
) : CachedTreeTask(build, 1) {
    /**
     * The Debian architecture and the key text here match what build() writes. If the package file
     * name or the signing key changes, the cache entry is invalidated.
     */
    override val cacheKey: String get() = """
        For architectures: ${debianArchitecture(debTask.machine.cpu)}
        Package: ${debTask.pathToGet.fileName}
        
        ## Signing key
        
    """.trimIndent() + keys.getSigner().publicKeyText

    override fun build(shell: Shell) {
        // Reading the package task's result requires that task to have been built first.
        val deb = debTask.result
        shell.hardLink(deb)
        // The package's control stanza is read from an extended attribute on the .deb; without it
        // the build fails.
        val control = shell.xattr(deb, "control") ?: throw IllegalStateException("DEB file didn't have the control xattr")
        val results = StringBuilder().run {
            // The control text is appended as-is, so it must end with a newline for the Filename
            // line to start its own line.
            append(control)
            append("Filename: ./${deb.fileName}").append('\n')
            append("Size: ${Files.size(deb)}").append('\n')
            append("SHA256: ${shell.sha256(deb)}").append('\n')
            toString()
        }
        shell.write("Packages", results)
        // The same stanza is written uncompressed and xz-compressed, and both files are hashed
        // into Release.
        writeXZ(shell, "Packages", results)

        // Packages and Packages.xz hashes needs to be captured in the Release file.
        val releaseContent = generateReleaseFile(shell)
        // Signed with the same signer whose public key text forms part of the cache key.
        shell.write("InRelease", keys.getSigner().clearSign(releaseContent))
    }

    private fun writeXZ(shell: Shell, name: String, content: String) {
        val path = shell.div(shell.dir(), "$name.xz")
        // use() closes the stream, which finishes the xz data before Release hashes the file.
        XZCompressorOutputStream(Files.newOutputStream(path).buffered()).use {
            it.write(content.toByteArray(Charsets.UTF_8))
        }
    }

    private fun generateReleaseFile(shell: Shell): String {
        val filesToHash = listOf("Packages", "Packages.xz")
        // Each algorithm yields one line per file, and postfix ends every line with a newline, so
        // the sections can be concatenated directly after their headings.
        val md5 = filesToHash.map { hashIt(shell, it, "MD5") }.joinToLines(postfix = "\n")
        val sha1 = filesToHash.map { hashIt(shell, it, "SHA-1") }.joinToLines(postfix = "\n")
        val sha256 = filesToHash.map { hashIt(shell, it, "SHA-256") }.joinToLines(postfix = "\n")
        val sha512 = filesToHash.map { hashIt(shell, it, "SHA-512") }.joinToLines(postfix = "\n")
        // Date is taken when build runs, in RFC 1123 form at UTC.
        val release = """
            Architectures: ${debianArchitecture(debTask.machine.cpu)}
            Components: main
            Date: ${Instant.now().atOffset(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME)}
            Description: Public archive for ${appConfig.site.displayName}
            Origin: ${appConfig.site.displayName}
            Suite: stable
        """.trimIndent() + "\n" +
                "MD5Sum:\n${md5}" +
                "SHA1:\n${sha1}" +
                "SHA256:\n${sha256}" +
                "SHA512:\n${sha512}"
        shell.write("Release", release)
        return release
    }

    /**
     * Returns a space-led line of hash, size and relative path; for a 1234-byte Packages file the
     * size is padded to 17 characters as 13 spaces followed by 1234.
     */
    private fun hashIt(shell: Shell, path: String, algo: String): String {
        val file = shell.div(shell.dir(), path)
        val hash = shell.hash(file, algo)
        return " $hash ${Files.size(file).toString().padStart(17)} ${file.relativeTo(shell.dir())}"
    }
}
