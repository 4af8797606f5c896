/*
 * Runs loadAppConfig end to end by writing a project conveyor.conf and a user defaults file into a
 * temporary directory, then reading back the AppConfig. Every case goes through the load helper,
 * so the project file is always layered over the user defaults and the built-in defaults. The
 * tests cover three areas. The first is keys calculated from a few inputs, such as display names,
 * reverse DNS names, Windows and Mac manifests and Linux desktop files. The second is error
 * messages that name the offending key and file. The third is how command-running includes behave
 * in each ExecIncluder mode.
 */
package hydraulic.conveyor.config.views

import hydraulic.config.ExecIncluder
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.net.URI
import java.nio.file.Path
import kotlin.io.path.writeText

class AppConfigLoaderTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Both files are rewritten on every call, so a second load in one test replaces what the first
     * wrote. An empty userDefaults still creates an empty defaults file, and the third argument is
     * passed as null.
     */
    private fun load(conf: String, userDefaults: String = "", mode: ExecIncluder.Mode = ExecIncluder.Mode.EXECUTE): AppConfig {
        val file = dir.resolve("conveyor.conf").apply { writeText(conf) }
        val defaults = dir.resolve("defaults.conf").apply { writeText(userDefaults) }
        return loadAppConfig(file, defaults, null, mode)
    }

    @Test
    fun `a project config is read over the user and built-in defaults, with calculated keys filled in`() {
        // The project sets compression-level to medium while the user defaults set it to low, so
        // the check below shows the project file wins. The contact email appears only in the
        // defaults and still comes through.
        val config = load(
            """
            app {
              vendor = acme
              fsname = super-app
              version = 1.2.3
              revision = 2
              compression-level = medium
              site.base-url = "https://downloads.example.com/super"
              machines = [ windows.amd64, linux.amd64.glibc, mac.aarch64 ]
              jvm.system-properties { java.awt.headless = false }
              windows.console = true
              mac.notarization { apple-id = "a@example.com", team-id = T1, app-specific-password = p }
            }
            """.trimIndent(),
            userDefaults = """app { compression-level = low, linux.contact-email = "dev@acme.com" }"""
        )
        assertEquals("super-app", config.fsname)
        assertEquals("1.2.3", config.version)
        // The config lists the machines as windows, linux, mac, but they come back in alphabetical
        // order.
        assertEquals(listOf("linux.amd64.glibc", "mac.aarch64", "windows.amd64"), config.machines.map { it.toString() })
        assertEquals(AppConfig.CompressionLevel.MEDIUM, config.compressionLevel)
        // Calculated by the enhancer.
        assertEquals("acme Super App", config.displayName)
        // longFsname joins vendor and fsname with a dot, so acme and super-app give
        // acme.super-app.
        assertEquals("acme.super-app", config.longFsname)
        // The host downloads.example.com is reversed to com.example.downloads, and fsname is
        // appended.
        assertEquals("com.example.downloads.super-app", config.rdnsName)
        // The base URL gains a trailing slash that the config did not have.
        assertEquals(URI("https://downloads.example.com/super/"), config.site.baseURL)
        assertEquals("acme Super App", config.site.displayName)
        // Windows: the version quad carries the revision; the EXE manifest gets the code page.
        val windows = config.windows!!
        // Version 1.2.3 with revision 2 gives 1.2.3.2.
        assertEquals("1.2.3.2", windows.manifests.msix.versionQuad)
        assertEquals(true, windows.console)
        // The config has no update setting, so updates stays null.
        assertNull(windows.updates)
        assertTrue(windows.manifests.exe.render().contains("<ws3:activeCodePage>UTF-8</ws3:activeCodePage>"))
        // No Windows certificate is given in either file, and the result is expected to be
        // self-signed.
        assertTrue(windows.isSelfSigned)
        // Mac and Linux.
        assertEquals("T1", config.mac!!.notarization!!.teamID)
        // CFBundleVersion is the plain version, 1.2.3, without the revision.
        assertEquals("1.2.3", config.mac!!.infoPlist.toConfig().getString("CFBundleVersion"))
        val linux = config.linux!!
        assertEquals("dev@acme.com", linux.contactEmail)
        assertEquals("acme.super-app.desktop", linux.desktopFile.fileName)
        // The desktop file must open with its header and category, and its Name line carries the
        // calculated display name.
        assertTrue(linux.desktopFile.content.startsWith("[Desktop Entry]\nCategories=Utility;\n") && "\nName=acme Super App\n" in linux.desktopFile.content, linux.desktopFile.content)
        // The symlink maps /usr/bin/<fsname> to the binary under /usr/lib/<longFsname>/bin.
        assertEquals(mapOf("/usr/bin/super-app" to "/usr/lib/acme.super-app/bin/super-app"), linux.symlinks)
        // JVM section.
        assertEquals(mapOf("java.awt.headless" to "false"), config.jvm.systemProperties)
        // No modules are configured, so the set holds only "detect".
        assertEquals(setOf("detect"), config.jvm.modules)
    }

    @Test
    fun `config errors name the key and the file`() {
        val missing = assertThrows<UserError> {
            // The notarization block lacks team-id, so the error must name that key and the
            // project file.
            load("""app { fsname = x, version = 1, site.base-url = "https://e.com", mac.notarization { apple-id = a, app-specific-password = p } }""")
        }
        assertTrue(missing.message.contains("team-id") && missing.message.contains("conveyor.conf"), missing.message)
        // An unknown enum value produces an error that names the key and lists the allowed values.
        val bad = assertThrows<UserError> { load("""app { fsname = x, version = 1, site.base-url = "https://e.com", compression-level = extreme }""") }
        assertTrue(bad.message.contains("compression-level") && bad.message.contains("none, low, medium, high"), bad.message)
        // Without inputs nothing can be calculated, so the name and version must be given.
        assertThrows<UserError> { load("""app.site.base-url = "https://e.com"""") }
    }

    @Test
    fun `includes that run commands are honoured or ignored by the includer's mode`() {
        // The command include comes after fsname = plain, so whatever it outputs overrides that
        // value. The file include supplies the vendor.
        val conf = """
            app { fsname = plain, version = 1, site.host = example.com }
            include "#!echo app.fsname = from-command"
            include "vendor.conf"
            """.trimIndent()
        dir.resolve("vendor.conf").writeText("app.vendor = acme")
        // In the default EXECUTE mode the echoed line is parsed as config, which turns fsname into
        // from-command.
        assertEquals("from-command", load(conf).fsname)
        // Other includes work as usual in both modes.
        assertEquals("acme", load(conf, mode = ExecIncluder.Mode.IGNORE).vendor)
        assertEquals("plain", load(conf, mode = ExecIncluder.Mode.IGNORE).fsname)
        // A command that exits with a non-zero status becomes a UserError whose message quotes the
        // command.
        val failed = assertThrows<UserError> { load("""include "#!exit 3"""") }
        assertTrue(failed.message.contains("exit 3"), failed.message)
    }
}
