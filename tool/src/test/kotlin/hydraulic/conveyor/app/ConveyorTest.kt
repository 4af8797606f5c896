package hydraulic.conveyor.app

import dev.hydraulic.types.machines.Machine
import hydraulic.app.impl.runFromToolProvider
import hydraulic.conveyor.config.views.loadAppConfig
import hydraulic.conveyor.win.PEResourceEditor
import java.awt.image.BufferedImage
import java.io.InputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.channels.FileChannel
import java.nio.file.FileSystems
import java.nio.file.Path
import java.security.KeyStore
import java.util.Base64
import java.util.spi.ToolProvider
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.io.path.appendText
import kotlin.io.path.bufferedReader
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.outputStream
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeText
import net.jsign.pe.PEFile
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.LinkerJDKServer
import stubs.TimestampServer

class ConveyorTest {
    @TempDir
    lateinit var home: Path

    private val appDir = System.getProperty("app.dir") ?: Path.of("tool/src/main/app").toAbsolutePath().toString()

    /** Runs the program in [dir] with [home] as the user's home and more [properties] (`-Dname=value`); [typed] is typed into a terminal (made by `script`). */
    private fun conveyor(dir: Path, vararg args: String, typed: String? = null, properties: List<String> = emptyList()): Pair<Int, String> {
        val java = listOf(ProcessHandle.current().info().command().get(), "-Duser.home=$home", "-Dapp.dir=$appDir") + properties +
            listOf("-cp", System.getProperty("java.class.path"), ConveyorApplication::class.java.name) + args
        val command = if (typed == null) java else listOf("script", "-qec", "stty cols 120; " + java.joinToString(" ") { "'$it'" }, "/dev/null")
        val process = ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start()
        process.outputStream.use { it.write((typed ?: "").toByteArray()) }
        val output = process.inputStream.readAllBytes().decodeToString()
        return process.waitFor() to output
    }

    /** A tiny Windows EXE with a manifest, made with Debian's binutils-mingw-w64-x86-64, and an icon.png, in [project]. */
    private fun windowsApp(project: Path) {
        project.resolve("app.rc").writeText("1 24 { \"<assembly/>\" }\n")
        project.resolve("start.s").writeText(".globl start\nstart:\n ret\n")
        val mingw = "x86_64-w64-mingw32-windres --preprocessor=cpp app.rc -O coff -o res.o && x86_64-w64-mingw32-as start.s -o start.o" +
            " && x86_64-w64-mingw32-ld -e start -s start.o res.o -o hello.exe"
        assertEquals(0, ProcessBuilder("sh", "-ec", mingw).directory(project.toFile()).inheritIO().start().waitFor())
        ImageIO.write(BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", project.resolve("icon.png").toFile())
    }

    @Test
    fun `keys generate, passphrase and export`() {
        val defaults = home.resolve(".config/hydraulic/conveyor/defaults.conf")
        assertEquals(0, conveyor(home, "--passphrase", "old", "keys", "generate", "-s", "CN=Test").first)
        val written = defaults.readText()
        for (csr in listOf("apple.csr", "windows.csr"))
            assertTrue(PEMParser(defaults.resolveSibling(csr).bufferedReader()).readObject() is PKCS10CertificationRequest)
        assertEquals(0, conveyor(home, "--passphrase", "old", "keys", "generate").first)
        assertEquals(written, defaults.readText())

        // After re-encryption the old passphrase is refused and the new one accepted; the comments stay.
        assertEquals(0, conveyor(home, "keys", "passphrase", typed = "old\nnew\nnew\n").first)
        val (refused, message) = conveyor(home, "--passphrase", "old", "keys", "generate")
        assertTrue(refused != 0 && "incorrect" in message, message)
        assertEquals(0, conveyor(home, "--passphrase", "new", "keys", "generate").first)
        assertNotEquals(written, defaults.readText())
        assertTrue(defaults.readText().startsWith("# Your private root key"))

        val project = home.resolve("project").createDirectories()
        project.resolve("conveyor.conf").writeText("""app { fsname = test-app, version = "1.0", site.base-url = "https://example.com" }""")
        assertEquals(0, conveyor(project, "--passphrase", "new", "keys", "export").first)
        KeyStore.getInstance("PKCS12").load(project.resolve("apple.p12").inputStream(), "conveyor".toCharArray())
        assertTrue(project.resolve("windows.key").readText().startsWith("-----BEGIN PRIVATE KEY-----"))
        assertEquals(96, Base64.getDecoder().decode(project.resolve("sparkle.key").readText().trim()).size)
        assertTrue(project.resolve("gpg.key").exists())

        val (mismatch, text) = conveyor(home, "keys", "generate", "-o", "other", typed = "a\nb\n")
        assertTrue(mismatch != 0 && "didn't match" in text, text)
    }

    @Test
    fun `generate makes each template's project ready to package, and refuses what it didn't make, changed projects and bad names`() {
        System.setProperty("app.dir", appDir)
        fun generate(vararg args: String): Pair<Int, String> {
            val err = StringWriter()
            return runFromToolProvider(Conveyor(), null, PrintWriter(StringWriter()), PrintWriter(err, true), "generate", *args) to err.toString()
        }
        for (template in listOf("javafx", "compose", "cmake", "electron")) {
            generate(template, "--rdns", "com.example.my-app", "--output-dir", "$home/$template").let { assertEquals(0, it.first, it.second) }
            val config = loadAppConfig(home.resolve("$template/conveyor.conf"), null, null)
            assertEquals("My App" to "my-app", config.displayName to config.fsname)
        }
        assertEquals("com.example.my-app", loadAppConfig(home.resolve("electron/conveyor.conf"), null, null).rdnsName)
        assertTrue("package com.example.my_app;" in home.resolve("javafx/src/main/java/com/example/my_app/App.java").readText())

        // The cmake project's site offers the Linux package of what CMake builds; a stand-in file takes the program's place.
        assertEquals(0, conveyor(home, "keys", "generate", "--no-passphrase").first)
        home.resolve("cmake/build").createDirectories().resolve("my-app").writeText("#!/bin/sh\n")
        conveyor(home.resolve("cmake"), "make", "site").let { assertEquals(0, it.first, it.second) }
        assertTrue("my-app_1.0_amd64.deb" in home.resolve("cmake/output/download.html").readText())

        assertEquals(0, generate("electron", "--rdns", "com.example.my-app", "--output-dir", "$home/electron").first)
        home.resolve("electron/index.html").writeText("changed")
        home.resolve("foreign").createDirectories()
        for ((args, error) in listOf(
            listOf("--rdns", "com.example.x", "--output-dir", "$home/electron") to "has been modified",
            listOf("--rdns", "com.example.x", "--output-dir", "$home/foreign") to "wasn't created by Conveyor",
            listOf("--rdns", "bad name!") to "only of letters, digits",
            listOf("--rdns", "") to "RDNS name must be specified",
        )) {
            val (code, message) = generate("electron", *args.toTypedArray())
            assertTrue(code != 0 && error in message, message)
        }

        // The javafx project offers its Linux tasks for its JARs.
        ZipOutputStream(home.resolve("javafx/build/libs").createDirectories().resolve("my-app-1.0.jar").outputStream()).use { it.putNextEntry(ZipEntry("App.class")) }
        conveyor(home.resolve("javafx"), "make", "nosuch").let { assertTrue("linux-tarball" in it.second, it.second) }

        // The Electron project's site: Electron is taken from the download base URL (a tiny EXE stands in for it), signed
        // and timestamped, and packaged with the template's icon.
        windowsApp(home)
        ZipOutputStream(home.resolve("v31.0.0").createDirectories().resolve("electron-v31.0.0-win32-x64.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("electron.exe"))
            it.write(home.resolve("hello.exe").readBytes())
        }
        TimestampServer().use { tsa ->
            home.resolve("electron/conveyor.conf").appendText("app { electron.download-base-url = \"${home.toUri()}\", windows.timestamping-server = \"${tsa.url}\" }")
            conveyor(home.resolve("electron"), "make", "site").let { assertEquals(0, it.first, it.second) }
        }
        val site = home.resolve("electron/output").listDirectoryEntries().map { it.name }
        for (file in listOf("my-app-1.0-windows-amd64.zip", "my-app-1.0.x64.msix", "my-app.appinstaller", "my-app.exe", "download.html"))
            assertTrue(file in site, site.toString())
    }

    @Test
    fun `make electron takes Electron's darwin build for a Mac`() {
        val project = home.resolve("project").createDirectories()
        ZipOutputStream(home.resolve("v31.0.0").createDirectories().resolve("electron-v31.0.0-darwin-x64.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("Electron.app/Contents/Resources/electron.asar"))
        }
        project.resolve("conveyor.conf").writeText("""
            include required("/stdlib/electron/electron.conf")
            app { fsname = hello, version = "1.0", site.base-url = "https://example.com", machines = [ mac.amd64 ], electron { version = "31.0.0", download-base-url = "${home.toUri()}" } }
        """)
        assertEquals(0, conveyor(home, "keys", "generate", "--no-passphrase").first)
        conveyor(project, "make", "electron").let { assertEquals(0, it.first, it.second) }
        assertTrue(project.resolve("output/Contents/Resources/electron.asar").exists())
    }

    @Test
    fun `make builds a task into the output directory, from the cache when run again, and refuses unknown or disabled tasks`() {
        val project = home.resolve("project").createDirectories()
        project.resolve("hello").writeText("#!/bin/sh\necho hello\n")
        fun conf(machine: String) = project.resolve("conveyor.conf").writeText(
            """app { fsname = hello, version = "1.0", site.base-url = "https://example.com", machines = [ $machine ], inputs = [ hello ], linux.inputs = [], windows { inputs = [ hello.exe ], icons = [ icon.png ], sign = false } }""")
        conf("linux.amd64.glibc")
        assertEquals(0, conveyor(home, "keys", "generate", "--no-passphrase").first)
        assertEquals(0, conveyor(project, "make", "app").first)
        assertTrue(project.resolve("output/hello").exists())

        val cache = home.resolve(".cache/hydraulic/conveyor/tasks")
        assertEquals(0, conveyor(project, "make", "linux-tarball").first)
        val entries = cache.listDirectoryEntries()
        TarArchiveInputStream(GzipCompressorInputStream(project.resolve("output/hello-1.0-linux-amd64.tar.gz").inputStream())).use {
            assertEquals(listOf("hello-1.0/", "hello-1.0/hello"), generateSequence { it.nextEntry?.name }.toList())
        }
        assertEquals(0, conveyor(project, "make", "linux-tarball").first)
        assertEquals(entries, cache.listDirectoryEntries())

        val (unknown, tasks) = conveyor(project, "make", "nosuch")
        assertTrue(unknown != 0 && "There is no task called 'nosuch'" in tasks && "linux-tarball" in tasks, tasks)
        conf("windows.amd64")
        val (disabled, why) = conveyor(project, "make", "windows-msix")
        assertTrue(disabled != 0 && "app.windows.sign" in why, why)

        // A native Windows app, given the app's icon and manifest.
        windowsApp(project)
        assertEquals(0, conveyor(project, "make", "windows-zip").first)
        FileSystems.newFileSystem(project.resolve("output/hello-1.0-windows-amd64.zip")).use { zip ->
            assertEquals(setOf("hello", "hello.exe", "app.ico"), zip.getPath("/").listDirectoryEntries().map { it.name }.toSet())
            val exe = FileChannel.open(zip.getPath("hello.exe")).use { PEResourceEditor.loadFrom(it) }
            assertTrue("PerMonitorV2" in exe.manifest && exe.icons.size == 1, exe.toString())
        }
    }

    @Test
    fun `make site names Linux files after the vendor, types tar entries, and counts a symlinked file once`() {
        val project = home.resolve("project").createDirectories()
        val bin = project.resolve("bin").createDirectories()
        bin.resolve("hello").writeText("#!/bin/sh\necho hello\n".padEnd(4000))
        bin.resolve("hello-link").createSymbolicLinkPointingTo(Path.of("hello"))
        windowsApp(project)
        project.resolve("conveyor.conf").writeText("""app { vendor = "Example Co", fsname = hello, version = "1.0", site.base-url = "https://example.com/",
            machines = [ linux.amd64.glibc, windows.amd64 ], inputs = [ "bin -> bin" ], linux { inputs = [], contact-email = "dev@example.com" },
            windows { inputs = [ hello.exe ], icons = [ icon.png ], sign = false } }""")
        assertEquals(0, conveyor(home, "keys", "generate", "--no-passphrase").first)
        conveyor(project, "make", "site").let { assertEquals(0, it.first, it.second) }

        val output = project.resolve("output")
        val deb = output.resolve("example-co.hello_1.0_amd64.deb")
        assertTrue("\"https://example.com/${deb.name}\"" in output.resolve("download.html").readText())
        fun entries(input: InputStream) =
            TarArchiveInputStream(CompressorStreamFactory().createCompressorInputStream(input.buffered())).use { generateSequence { it.nextEntry }.toList() }
        val data = ArArchiveInputStream(deb.inputStream()).use { ar ->
            generateSequence { ar.nextEntry }.first { it.name.startsWith("data.tar") }.let { entries(ar.readBytes().inputStream()) }
        }
        assertTrue(data.any { it.name == "usr/lib/example-co.hello/bin/hello-link" && it.isSymbolicLink }, data.map { it.name }.toString())
        // The type bits of a tar entry's mode: 0x4000 for a directory, 0x8000 for a file.
        for (entry in data + entries(output.resolve("hello-1.0-linux-amd64.tar.gz").inputStream()))
            if (!entry.isSymbolicLink) assertEquals(if (entry.isDirectory) 0x4000 else 0x8000, entry.mode and 0xF000, entry.name)
        // The linked file is counted once, as dpkg unpacks it.
        val installedSize = data.filter { it.isFile }.sumOf { it.size } / 1024 + 1
        val packages = output.resolve("Packages").readText()
        assertTrue("Installed-Size: $installedSize\n" in packages, packages)
    }

    @Test
    fun `make windows-zip signs the EXE, timestamped by the timestamping server, and app-installer fills in the install EXE`() {
        val project = home.resolve("project").createDirectories()
        windowsApp(project)
        for (size in listOf(256, 512))
            ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", project.resolve("icon$size.png").toFile())
        assertEquals(0, conveyor(home, "keys", "generate", "--no-passphrase").first)
        TimestampServer().use { tsa ->
            project.resolve("conveyor.conf").writeText("""app { vendor = Example, fsname = hello, version = "1.0", site.base-url = "https://example.com", machines = [ windows.amd64 ], windows { inputs = [], amd64.inputs = [ hello.exe ], icons = [ "icon*.png" ], timestamping-server = "${tsa.url}" } }""")
            val (code, output) = conveyor(project, "make", "windows-zip")
            assertEquals(0, code, output)
            FileSystems.newFileSystem(project.resolve("output/hello-1.0-windows-amd64.zip")).use { zip ->
                val signature = FileChannel.open(zip.getPath("hello.exe")).use { PEFile(it).signatures.single() }
                val countersigner = signature.signerInfos.signers.single().counterSignatures.signers.single()
                assertTrue(countersigner.sid.match(JcaX509CertificateHolder(tsa.certificate)), "timestamped by the server")
            }
            val (made, log) = conveyor(project, "make", "app-installer")
            assertEquals(0, made, log)
            assertTrue("https://example.com/hello.appinstaller" in project.resolve("output/hello.exe").readBytes().decodeToString())
            // The package's manifest names the CPU that the App Installer file names, and the vendor.
            val manifest = FileSystems.newFileSystem(project.resolve("output").listDirectoryEntries("*.msix").single()).use { it.getPath("AppxManifest.xml").readText() }
            val arch = Regex("ProcessorArchitecture=\"(\\w+)\"")
            assertEquals(arch.find(project.resolve("output/hello.appinstaller").readText())?.value, arch.find(manifest)?.value)
            assertTrue("<PublisherDisplayName>Example</PublisherDisplayName>" in manifest, manifest)
        }
    }

    @Test
    fun `make linux-tarball packages a JVM app that its launcher runs on the linked runtime`() {
        val project = home.resolve("project").createDirectories()
        project.resolve("Hello.java").writeText("""public class Hello { public static void main(String[] a) { System.out.println("hello " + String.join(",", a)); } }""")
        assertEquals(0, ToolProvider.findFirst("javac").get().run(System.out, System.err, "-d", "$project/classes", "$project/Hello.java"))
        assertEquals(0, ToolProvider.findFirst("jar").get().run(System.out, System.err, "-cfe", "$project/hello.jar", "Hello", "-C", "$project/classes", "."))
        // The running JDK (with its jmods) is both the app's JVM input and, served by the stand-in, the linker JDK.
        val jdk = System.getProperty("java.home")
        val machine = Machine.current()
        project.resolve("conveyor.conf").writeText("""
            include required("/stdlib/jvm/enhancements/client/v1.conf")
            app { fsname = hello, version = "1.0", site.base-url = "https://example.com", machines = [ $machine ], inputs = [ hello.jar ], linux.inputs = [], jvm.$machine.inputs = [ "$jdk" ] }
        """)
        assertEquals(0, conveyor(home, "keys", "generate", "--no-passphrase").first)
        LinkerJDKServer(Path.of(jdk)).use { server ->
            val (code, output) = conveyor(project, "make", "linux-tarball", properties = listOf("-Dhydraulic.conveyor.jvm.linker-jdk-url=${server.url}"))
            assertTrue(code == 0 && "Tip." !in output, output)
        }
        val tarball = project.resolve("output/hello-1.0-linux-${machine.cpu.identifier}.tar.gz")
        assertEquals(0, ProcessBuilder("tar", "xzf", "$tarball", "-C", "$home").inheritIO().start().waitFor())
        // Run through a link, as a Debian package's /usr/bin/hello runs it.
        val link = home.resolve("hello").createSymbolicLinkPointingTo(home.resolve("hello-1.0/bin/hello"))
        val app = ProcessBuilder("$link", "a", "b").redirectErrorStream(true).start()
        assertEquals("hello a,b\n", app.inputStream.readAllBytes().decodeToString())
    }
}
