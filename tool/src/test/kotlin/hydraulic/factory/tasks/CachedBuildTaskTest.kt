/*
 * Exercises CachedTreeTask caching: tasks reuse earlier output when their cacheKey matches,
 * rebuild when their key or a dependency's output changes, report unavailability through required
 * dependencies, and leave no cache entry after a failed build. The builds counter is shared state
 * bumped by each Write.build, so checks on it tell cache hits apart from rebuilds. The Build is
 * lazy because JUnit injects the @TempDir field only after the test instance is constructed, so
 * reading dir in a plain initializer would fail.
 */
package hydraulic.factory.tasks

import hydraulic.factory.builds.Build
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue

class CachedBuildTaskTest {
    @TempDir
    lateinit var dir: Path

    private val build by lazy { object : Build { override val originDirectory = dir; override val cacheDirectory: Path = dir.resolve("cache") } }

    private var builds = 0

    /**
     * The output is this task's text followed by its dependency's trimmed output, so Write("b",
     * Write("a")) writes "ba", and the dependency's result is read inside build.
     */
    private inner class Write(private val text: String, private val input: Write? = null) : CachedTreeTask(build) {
        override val cacheKey get() = "Write $text"
        override fun build(shell: Shell) {
            builds++
            shell.write("out.txt", text + (input?.result?.resolve("out.txt")?.readText()?.trim() ?: ""))
        }
    }

    private inner class Off : CachedTreeTask(build) {
        override val cacheKey get() = "Off"
        override val unavailability get() = BuildTask.DisabledByConfiguration("app.off")
        /**
         * Throws if ever called; the tests rely on an unavailable task never being built.
         */
        override fun build(shell: Shell) = error("Never built")
    }

    /**
     * The dependency is required, so Off's unavailability has to carry over to this task.
     */
    private inner class Needs(val off: Off) : CachedTreeTask(build) {
        override val cacheKey get() = "Needs"
        override fun build(shell: Shell) = error("Never built")
    }

    /**
     * Marked optional, an unavailable dependency is set to null instead of making this task
     * unavailable, as the checks on mayUse show.
     */
    private inner class MayUse(@OptionalDependency var off: Off?) : CachedTreeTask(build) {
        override val cacheKey get() = "MayUse"
        override fun build(shell: Shell) { shell.write("out.txt", "built without ${off}") }
    }

    @Test
    fun `unchanged tasks come from the cache and changed inputs rebuild`() {
        // The first run builds both "a" and "b", making two builds.
        assertEquals("ba", Write("b", Write("a")).result.resolve("out.txt").readText().trim())
        assertEquals(2, builds)
        // Fresh instances with the same keys are loaded, not rebuilt.
        assertEquals("ba", Write("b", Write("a")).pathToGet.resolve("out.txt").readText().trim())
        assertEquals(2, builds)
        // A changed key rebuilds the task, and so does a change in one of its dependencies.
        Write("c").result
        assertEquals(3, builds)
        // "z" is new and builds (4), and "b" rebuilds (5) despite reusing the key "Write b",
        // because its dependency's output changed.
        assertEquals("bz", Write("b", Write("z")).result.resolve("out.txt").readText().trim())
        assertEquals(5, builds)
    }

    @Test
    fun `unavailable dependencies`() {
        val needs = Needs(Off())
        val why = assertInstanceOf(BuildTask.DisabledByConfiguration::class.java, needs.unavailability)
        assertEquals("app.off", why.configKey)
        assertTrue("Disabled by configuration (app.off)" in why.message, why.message)
        assertThrows<UserError> { needs.result }

        val mayUse = MayUse(Off())
        assertNull(mayUse.unavailability)
        assertNull(mayUse.off)
        // The string template renders the null dependency as "null".
        assertEquals("built without null", mayUse.result.resolve("out.txt").readText().trim())
    }

    @Test
    fun `a failed build leaves no cache entry`() {
        val failing = object : CachedTreeTask(build) {
            override val cacheKey get() = "Fails"
            override fun build(shell: Shell) {
                shell.write("half-done.txt", "x")
                throw IllegalStateException("boom")
            }
        }
        assertEquals("boom", assertThrows<IllegalStateException> { failing.result }.message)
        // The partly written output must not survive as a directory under the cache's tasks
        // folder.
        assertEquals(emptyList<Path>(), build.cacheDirectory.resolve("tasks").listDirectoryEntries().filter { Files.isDirectory(it) })
    }
}
