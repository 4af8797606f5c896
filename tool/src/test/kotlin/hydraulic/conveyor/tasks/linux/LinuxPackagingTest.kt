/*
 * Builds a sample app for linux aarch64 and asks ConveyorBuild for its apt repository and tarball
 * tasks. It then opens the outputs with commons-compress and Bouncy Castle to check them. The
 * dependency lookup downloads a Contents index. A local HTTP server installed as the JVM's default
 * proxy serves a fixed gzipped index and records each URL asked for. The .deb is checked member by
 * member. Packages, Release and InRelease are then checked against the .deb and against each
 * other, ending with a PGP signature check using the key the package itself installs.
 */
package hydraulic.conveyor.tasks.linux

import com.sun.net.httpserver.HttpServer
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.views.loadAppConfig
import hydraulic.conveyor.tasks.LinuxTarballTask
import hydraulic.cryptography.CryptographyTest
import hydraulic.factory.builds.Build
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.bouncycastle.bcpg.ArmoredInputStream
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LinuxPackagingTest {
    @TempDir
    lateinit var dir: Path

    /**
     * This machine shows up as the Debian architecture arm64 in the package name and the index
     * URL.
     */
    private val machine = Machine.parse("linux.aarch64.glibc")

    /** Reads a (compressed) tarball into its entries and the text of its files. */
    private fun untar(input: InputStream): Map<String, Pair<TarArchiveEntry, String>> =
        TarArchiveInputStream(CompressorStreamFactory().createCompressorInputStream(input.buffered())).use { tar ->
            generateSequence { tar.nextEntry }.associate { it.name to (it to tar.readBytes().decodeToString()) }
        }

    /**
     * Lowercase hex SHA-256 of the whole file, in the form the Packages and Release files use.
     */
    private fun sha256(file: Path) = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file.readBytes()))

    @Test
    fun `a sample app becomes a tarball, a deb with the dependencies the index names, and a signed apt repository`() {
        // Copying /bin/true gives the app a real executable binary to package.
        Files.copy(Path.of("/bin/true"), dir.resolve("sample"))
        // A blank 64×64 PNG, matched by the icon-*.png glob in the config.
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("icon-64.png").toFile())
        dir.resolve("conveyor.conf").writeText("""
            app {
              vendor = Acme, fsname = sample, version = 1.2, revision = 3, compression-level = low
              site.base-url = "https://example.com/sample/"
              machines = [ $machine ]
              inputs = [ "sample -> bin" ]
              icons = [ "icon-*.png" ]
              signing-key = "${CryptographyTest.WORDS}"
              linux.contact-email = "dev@acme.com"
              linux.services = [ { file-name = sample.service, content = "[Service]\nExecStart=/usr/bin/sample" } ]
            }""".trimIndent())
        val appConfig = loadAppConfig(dir.resolve("conveyor.conf"), null, null)
        // The anonymous Build supplies only the origin and cache directories that the tasks need.
        val build = ConveyorBuild(object : Build {
            override val originDirectory = dir
            override val cacheDirectory: Path = dir.resolve("cache")
        }, appConfig)

        // The archive can't be reached, so Ubuntu's Contents index is served to the task's download by a local proxy.
        // The lib32 copy is shorter but the architecture's own library directory wins.
        val index = ByteArrayOutputStream().also { out ->
            GZIPOutputStream(out).use { it.write("FILE    LOCATION\nusr/lib32/libc.so.6    libs/lib32c6\nusr/lib/aarch64-linux-gnu/libc.so.6    libs/libc6\nusr/lib/aarch64-linux-gnu/ld-linux-aarch64.so.1    libs/libc6\n".toByteArray()) }
        }.toByteArray()
        val requested = mutableListOf<String>()
        // Listens on loopback with an OS-chosen port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            requested += exchange.requestURI.toString()
            exchange.sendResponseHeaders(200, index.size.toLong())
            exchange.responseBody.use { it.write(index) }
        }
        // Saves the JVM-wide selector so the finally block can restore it. Otherwise later code in
        // the same JVM would keep routing through the stopped server.
        val proxy = ProxySelector.getDefault()
        server.start()
        // ProxySelector.of sends every URI to this server, so requests arrive in proxy form with
        // the full absolute URL. That is why requested holds complete http URLs.
        ProxySelector.setDefault(ProxySelector.of(server.address))
        val repo = try {
            // result is the repository directory, and the files below are resolved inside it.
            build.objectForMachine<AptRepositoryTask>(machine)!!.result
        } finally {
            ProxySelector.setDefault(proxy)
            server.stop(0)
        }
        // Exactly one download is made: the arm64 Contents index for focal.
        assertEquals(listOf("http://ports.ubuntu.com/ubuntu-ports/dists/focal/Contents-arm64.gz"), requested)

        // The .deb: debian-binary, then the control and data tarballs.
        val deb = repo.resolve("acme.sample_1.2-3_arm64.deb")
        // associate keeps insertion order, so the map's keys follow the order of the members in
        // the ar file.
        val members = ArArchiveInputStream(deb.inputStream().buffered()).use { ar -> generateSequence { ar.nextEntry }.associate { it.name to ar.readBytes() } }
        assertEquals(listOf("debian-binary", "control.tar.gz", "data.tar.gz"), members.keys.toList())
        assertEquals("2.0\n", members.getValue("debian-binary").decodeToString())
        // Control tar entries are named with a leading "./", which is stripped so lookups use bare
        // names.
        val control = untar(members.getValue("control.tar.gz").inputStream()).mapKeys { it.key.removePrefix("./") }
        val fields = control.getValue("control").second
        // Each field must match a whole line, so a Depends line naming any extra package would
        // fail.
        for (field in listOf("Package: acme.sample", "Version: 1.2-3", "Architecture: arm64", "Maintainer: Acme <dev@acme.com>", "Depends: libc6"))
            assertTrue(field in fields.lines(), fields)
        assertTrue("systemctl enable sample.service" in control.getValue("postinst").second)
        // 0b111_101_101 is mode 0755; the 0777 mask drops the file-type bits from the tar mode.
        assertEquals(0b111_101_101, control.getValue("postinst").first.mode and 0b111_111_111)
        // Keys become absolute paths without a trailing slash, so "./usr/bin/" is looked up as
        // "/usr/bin".
        val data = untar(members.getValue("data.tar.gz").inputStream()).mapKeys { "/" + it.key.removePrefix("./").trimEnd('/') }
        assertEquals(0b111_101_101, data.getValue("/usr/lib/acme.sample/bin/sample").first.mode and 0b111_111_111)
        // The command in /usr/bin is a symlink to the binary installed under /usr/lib.
        assertEquals("/usr/lib/acme.sample/bin/sample", data.getValue("/usr/bin/sample").first.linkName)
        for (file in listOf("/usr/share/applications/acme.sample.desktop", "/usr/share/icons/hicolor/64x64/apps/acme.sample.png", "/usr/lib/systemd/system/sample.service"))
            assertTrue(file in data.keys, file)
        // Only the fixed mtime is recorded: other times would need PAX headers, which dpkg can't unpack.
        assertTrue(data.values.all { it.first.creationTime == null && it.first.lastAccessTime == null })
        // The apt source points at the site base URL as a flat repository, "./".
        assertEquals("deb https://example.com/sample/ ./\n", data.getValue("/etc/apt/sources.list.d/acme.sample.list").second)
        // This check runs only where dpkg-deb is installed; exit code 0 means it could read the
        // archive's metadata.
        if (Files.isExecutable(Path.of("/usr/bin/dpkg-deb")))
            assertEquals(0, ProcessBuilder("dpkg-deb", "--info", deb.toString()).start().waitFor())

        // Packages lists the .deb under its control paragraph; Release hashes Packages; InRelease is Release, signed with
        // the PGP key derived from the root key, which the .deb installs for apt.
        val packages = repo.resolve("Packages").readText()
        // Packages is exactly the control paragraph followed by Filename, Size and SHA256 lines.
        assertEquals(fields + "Filename: ./${deb.fileName}\nSize: ${deb.fileSize()}\nSHA256: ${sha256(deb)}\n", packages)
        val release = repo.resolve("Release").readText()
        // Each Release entry is a space, the hash, the size right-aligned in 17 characters, then
        // the name. A 600-character Packages file gives 14 spaces then "600".
        assertTrue(" ${sha256(repo.resolve("Packages"))} ${packages.length.toString().padStart(17)} Packages\n" in release, release)
        val armor = ArmoredInputStream(repo.resolve("InRelease").inputStream())
        // Collects bytes only while the armored stream reports clear text, stopping at end of
        // stream or where the armored signature begins.
        val clear = generateSequence { armor.read().takeIf { it >= 0 && armor.isClearText } }.map { it.toByte() }.toList().toByteArray()
        assertEquals(release, clear.decodeToString())
        // After the clear text, the object factory reads the signature packet from the same
        // stream.
        val signature = (JcaPGPObjectFactory(armor).nextObject() as PGPSignatureList)[0]
        val keyText = data.getValue("/etc/apt/trusted.gpg.d/acme.sample.asc").second
        val publicKey = PGPPublicKeyRing(ArmoredInputStream(keyText.byteInputStream()), JcaKeyFingerprintCalculator()).publicKey
        // The installed key must be the PGP key that CryptographyTest derives from its root words.
        assertArrayEquals(CryptographyTest.keys.getValue(CodeSigningKey.Type.PGP).public.encoded, JcaPGPKeyConverter().getPublicKey(publicKey).encoded)
        signature.init(JcaPGPContentVerifierBuilderProvider(), publicKey)
        // OpenPGP cleartext signatures cover the lines with trailing whitespace removed, joined by
        // CRLF, without the final line break.
        signature.update(release.removeSuffix("\n").lines().joinToString("\r\n") { it.trimEnd() }.toByteArray())
        assertTrue(signature.verify())

        // The tarball holds the same app under one versioned directory, without the package's symlinks.
        val tarball = untar(build.objectForMachine<LinuxTarballTask>(machine)!!.result.inputStream()).mapKeys { it.key.removePrefix("./") }
        assertTrue("sample-1.2/bin/sample" in tarball.keys && "sample-1.2/share/applications/acme.sample.desktop" in tarball.keys, tarball.keys.toString())
        // The tarball must contain no symlinks at all.
        assertTrue(tarball.values.none { it.first.isSymbolicLink })
    }
}
