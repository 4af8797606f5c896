package hydraulic.factory.tasks

import hydraulic.factory.builds.Build
import hydraulic.factory.builds.Summarizable
import hydraulic.progress.IgnoreProgress
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.HexFormat
import java.util.UUID
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.writeText

/**
 * A task whose output is kept on disk. [build] runs in a fresh, empty directory which, if the build succeeds, becomes
 * the cache entry that [loadFrom] turns into the [result]. The entry is found again by a key made of the task's class,
 * [schemaVersion] (bump it when the output format changes), its [cacheKey] and the summaries of its dependencies, so
 * an unchanged task is not rebuilt. A failed build leaves no entry.
 */
abstract class CachedBuildTask<T>(private val build: Build, private val schemaVersion: Int) :
    BuildTaskWithResult<T>, Summarizable, Progress.Trackable, Gettable {

    /** Human-readable description of everything, other than the dependencies, that the output depends on. */
    abstract val cacheKey: String

    abstract fun loadFrom(cacheEntry: Path): T

    /** True if building downloads things. */
    open val usesNetwork: Boolean get() = false

    /** The progress report the build is wrapped in, or null if the task reports its progress itself. */
    open val progressReportBase: ProgressReport? get() = ProgressReport(displayName)

    var progressTracker: Progress.Consumer = IgnoreProgress
        private set

    override fun trackProgressWith(consumer: Progress.Consumer): CachedBuildTask<T> {
        progressTracker = consumer
        return this
    }

    private lateinit var cacheEntry: Path
    private val built: T by lazy { make() }

    /** Builds the dependencies, then this task unless its cache entry exists, and loads the entry. */
    override val result: T get() = built

    override val pathToGet: Path
        get() {
            val r = result
            return (r as? Gettable)?.pathToGet ?: (r as? Path) ?: cacheEntry
        }

    /** What [dependency] contributes to this task's cache key. */
    open fun summarizeDependency(dependency: Summarizable): String = when (dependency) {
        is CachedBuildTask<*> -> {
            dependency.result
            "${dependency.javaClass.name}: ${dependency.cacheEntry.fileName}"
        }
        is BuildTask -> "${dependency.javaClass.name}: " + dependency.dependencies.joinToString { summarizeDependency(it) }
        else -> dependency.toString()
    }

    /**
     * A cache entry of this task's own for [key]: [populate] fills the empty directory it's given when there's no entry
     * yet.
     */
    protected fun get(key: String, populate: (Path) -> Unit): Path = entryFor("${javaClass.name}\n$key", populate)

    /** A fresh shell for work outside the build directory. */
    protected fun shell(): Shell = Shell().trackProgressWith(progressTracker)

    private fun make(): T {
        unavailability?.let { throw UserError("$displayName can't be built: ${it.message}") }
        val deps = dependencies.filter { it.unavailability == null }
        for (dep in deps) (dep as? BuildTaskWithResult<*>)?.result
        val key = "${javaClass.name}\nSchema version: $schemaVersion\n\n$cacheKey\n\n" + deps.joinToString("\n") { summarizeDependency(it) }
        cacheEntry = entryFor(key) { dir ->
            val report = progressReportBase?.withExpectedTotal(1)
            report?.let { progressTracker.accept(it) }
            Shell(dir).use { shell ->
                shell.trackProgressWith(progressTracker)
                build(shell)
            }
            report?.let { progressTracker.accept(it.withIncremented(1)) }
        }
        return loadFrom(cacheEntry)
    }

    @OptIn(ExperimentalPathApi::class)
    private fun entryFor(key: String, populate: (Path) -> Unit): Path {
        val hash = sha256(key)
        val dir = build.cacheDirectory.resolve("tasks")
        val entry = dir.resolve(hash)
        if (entry.isDirectory()) return entry
        val tmp = dir.resolve(".tmp-$hash-${UUID.randomUUID()}").createDirectories()
        try {
            populate(tmp)
            dir.resolve("$hash.key.txt").writeText(key)
            Files.move(tmp, entry, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: IOException) {
            // Another thread or process may have made the same entry meanwhile.
            if (!entry.isDirectory()) throw e
        } finally {
            if (tmp.exists()) tmp.deleteRecursively()
        }
        return entry
    }

    private fun sha256(text: String) = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))
}
