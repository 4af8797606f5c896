package hydraulic.factory.config

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.CachedTreeTask
import hydraulic.shell.RemapSpec
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.name

/**
 * A tree laid out from imported inputs: local files, directories, globs and URLs. Each lands in the input's `to`
 * directory (the root by default): a file under its own name, a directory as its contents, a glob as the files it
 * matches and an archive unpacked (unless the input says otherwise). Remap rules move or drop the paths copied or
 * extracted. Later inputs overwrite earlier ones.
 *
 * What to import is worked out on first need by [calculateImports]. The config form of the constructor imports the
 * [InputDefinition]s under `configKey` and then under the same key in each more specific section for the machine, e.g.
 * `inputs`, `mac.inputs`, `mac.aarch64.inputs`.
 */
abstract class AbstractLayoutTreeTask(private val build: Build, schemaVersion: Int = 1) : CachedTreeTask(build, schemaVersion) {
    constructor(build: Build, appConfig: AppConfig, machine: Machine, configKey: String, layoutName: String) : this(build) {
        layout = "$layoutName ($configKey)"
        configuredImports = {
            val sections = listOf("") + machine.toString().split('.').runningReduce { a, b -> "$a.$b" }.map { "$it." }
            for (section in sections) importFromInputDefinitions(InputDefinition.fromConfig("$section$configKey", appConfig.config))
        }
    }

    private var layout: String? = null
    private var configuredImports: () -> Unit = {}

    /** If set, building with nothing to import fails. */
    var zeroImportsAreAnError = true

    private class Import(val url: URI, val to: String?, val remap: List<String>, val extract: Boolean, val from: String = url.toString())
    private class Source(val path: Path?, val import: Import)

    private val pending = ArrayList<Import>()
    /**
     * Worked out once on first use; anything imported after that is ignored.
     */
    private val imports: List<Import> by lazy { calculateImports(); pending.toList() }
    /**
     * Expanding globs reads the file system, so it's done once and cacheKey and build see the same
     * file list.
     */
    private val sources: List<Source> by lazy { imports.flatMap(::expand) }

    /** Says what to import, by calling [importFromInputDefinitions] and [importURL]. */
    open fun calculateImports() = configuredImports()

    fun importFromInputDefinitions(defs: List<InputDefinition>) {
        for (def in defs) for (url in def.expandToURLs(build.originDirectory))
            pending += Import(url, def.to, def.remap, def.extract, def.from)
    }

    fun importURL(url: URI, remap: List<String> = emptyList()) {
        pending += Import(url, null, remap, true)
    }

    fun hasImports(): Boolean = imports.isNotEmpty()

    val jarFilesWereImported: Boolean
        get() = Files.walk(result).use { paths -> paths.anyMatch { it.name.endsWith(".jar") } }

    override val cacheKey: String
        get() = buildString {
            appendLine("Import ${layout ?: javaClass.simpleName}")
            val shell = Shell()
            for (source in sources) {
                val i = source.import
                val content = when {
                    // A remote URL is keyed by its text alone, so new content at the same URL
                    // leaves the cache key unchanged.
                    source.path == null -> i.url.toString()
                    source.path.isDirectory() -> "${source.path}\n" + shell.tree(source.path, annotator = shell.annotateWithFingerprints())
                    else -> "${source.path} [${shell.hash(source.path, Shell.FINGERPRINT)}]"
                }
                appendLine("$content -> ${i.to ?: "."}" + (if (i.extract) "" else " (not extracted)"))
                for (rule in i.remap) appendLine("  remap: $rule")
            }
        }

    override fun build(shell: Shell) {
        if (sources.isEmpty() && zeroImportsAreAnError)
            throw UserError("There are no inputs for ${layout ?: displayName}.")
        val root = shell.dir
        for (source in sources) {
            val i = source.import
            val file = source.path ?: download(i.url)
            val dest = i.to?.let { root.resolve(it) } ?: root
            val spec = if (i.remap.isEmpty()) null else RemapSpec(i.remap.joinToString("\n"))
            when {
                // Archives are recognised by file name suffix; with extract off an archive is
                // copied as an ordinary file.
                i.extract && Shell.supportedArchiveExtensions.any { file.name.endsWith(it) } -> {
                    shell.extractOptions.remapSpec = spec
                    shell.unzip(file, dest)
                }
                file.isDirectory() -> {
                    shell.copyOptions.remapSpec = spec
                    shell.cp(file, dest)
                }
                else -> {
                    // A remap rule that maps the name to null drops the file.
                    val target = if (spec == null) dest.resolve(file.name) else spec.map(file.name)?.let { dest.resolve(it.toString()) } ?: continue
                    Files.createDirectories(target.parent)
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING)
                }
            }
            // The shell's options are shared across sources, so the remap is cleared before the
            // next source.
            shell.extractOptions.remapSpec = null
            shell.copyOptions.remapSpec = null
        }
    }

    /** Downloads [url] once into a cache entry of its own, and returns the file. */
    private fun download(url: URI): Path = get("Download $url") { dir -> Shell(dir).use { it.trackProgressWith(progressTracker).wget(url, dir) } }
        .let { Files.list(it).use { files -> files.findFirst().get() } }

    /** The local files an import stands for: a glob is expanded to the files it matches (in sorted order), and a missing file is an error. */
    private fun expand(import: Import): List<Source> {
        if (import.url.scheme != "file") return listOf(Source(null, import))
        val path = Path.of(import.url)
        // Backslashes are normalised so Windows paths split the same way.
        val names = path.toString().replace('\\', '/').split('/')
        // Everything before the first segment with a glob character is a literal base directory.
        val firstGlob = names.indexOfFirst { n -> n.any { it in "*?[" } }
        if (firstGlob == -1) {
            if (!path.exists()) throw UserError("Input file not found: $path (from ${import.from})")
            return listOf(Source(path, import))
        }
        val base = Path.of(names.take(firstGlob).joinToString("/").ifEmpty { "/" })
        // A base that isn't a directory gives no matches and so the error below.
        val matches = if (base.isDirectory()) Shell().find(names.drop(firstGlob).joinToString("/"), base, includeHidden = true).toList() else emptyList()
        if (matches.isEmpty()) throw UserError("No files match the input ${import.from} (looked for $path)")
        return matches.map { Source(it, import) }
    }
}
