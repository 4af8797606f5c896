/*
 * Checks that an AbstractLayoutTreeTask lays out plain files, globbed files and remapped zip
 * entries into one tree, and that a missing input surfaces as a UserError naming it. The inner
 * Layout binds the task to a Build rooted at the JUnit temp directory and parses its inputs from a
 * HOCON string, so each case is just a config literal.
 */
package hydraulic.factory.config

import com.typesafe.config.ConfigFactory
import hydraulic.factory.builds.Build
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.outputStream
import kotlin.io.path.relativeTo
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue

class AbstractLayoutTreeTaskTest {
    @TempDir
    lateinit var dir: Path

    /**
     * This is an inner class so it can read the injected dir, which becomes the origin that
     * relative input paths resolve against.
     */
    private inner class Layout(private val inputs: String) : AbstractLayoutTreeTask(object : Build {
        override val originDirectory = dir
        override val cacheDirectory: Path = dir.resolve("cache")
    }) {
        override fun calculateImports() = importFromInputDefinitions(InputDefinition.fromConfig("inputs", ConfigFactory.parseString("inputs = $inputs")))
    }

    @Test
    fun `inputs are laid out`() {
        dir.resolve("readme.txt").writeText("hello")
        dir.resolve("libs").createDirectories()
        for (jar in listOf("a.jar", "b.jar", "c.txt")) dir.resolve("libs/$jar").writeText(jar)
        ZipOutputStream(dir.resolve("bundle.zip").outputStream()).use { zip ->
            for (name in listOf("data/x.txt", "junk/y.txt")) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(name.toByteArray())
                zip.closeEntry()
            }
        }
        val task = Layout("""[ "readme.txt", "libs/*.jar -> lib", { from = "bundle.zip", remap = [ "data/** -> stuff", "-junk/**" ] } ]""")
        assertTrue(task.hasImports())
        val root = task.result
        val files = Files.walk(root).use { s -> s.filter { Files.isRegularFile(it) }.map { it.relativeTo(root).toString() }.sorted().toList() }
        assertEquals(listOf("lib/a.jar", "lib/b.jar", "readme.txt", "stuff/x.txt"), files)
        // This is true here because a.jar and b.jar were laid out.
        assertTrue(task.jarFilesWereImported)

        val missing = assertThrows<UserError> { Layout("""[ "readme.txt", "nope.txt" ]""").result }
        // The message must state both the problem and the path that was missing.
        assertTrue("Input file not found" in missing.message && "nope.txt" in missing.message, missing.message)
    }
}
