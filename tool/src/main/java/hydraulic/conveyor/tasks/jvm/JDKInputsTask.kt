package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.factory.jvm.JDK
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.nio.file.Path
import java.util.Collections
import java.util.HashSet

import kotlin.io.path.Path
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.relativeTo

/**
 * Imports the JDK inputs for one machine, keeps only the entries named in [keep] at the top level
 * and detects the JDK within them.
 */
@MachineScope
class JDKInputsTask(
    build: ConveyorBuild,
    private val machine: Machine,
    private val appConfig: AppConfig,
) : AbstractLayoutTreeTask(build) {
    /** Which directories to keep and move up to the root. */
    var keep: Set<String> = setOf("release", "jmods")

    override val cacheKey: String get() = super.cacheKey + "Keep: ${keep.sorted().joinToString()}\n"

    /** The JDK found in the imported inputs, or null if nothing was imported. */
    val detectedJDK: JDK? by lazy {
        val imports = result
        val jdk = runCatching { JDK.detect(imports) }
        if (jdk.isFailure) {
            // An empty import area means no inputs were defined for this machine, which yields
            // null instead of an error.
            if (imports.listDirectoryEntries().isNotEmpty()) {
                val hint =
                    if (machine.cpu == CPUArchitectures.AMD64) ""
                    else
                        "\nDoes your chosen JDK support ARM? OpenJDK only starts to support it starting with Java 17."
                val tree = Shell(imports).use { it.tree() }
                throw UserError(
                    "You have JDK inputs for $machine but no JDK could be located.\n" +
                        "Look in: $imports\n" +
                        jdk.exceptionOrNull()!!.message +
                        "$hint\n\n" +
                        tree
                )
            } else null
        } else {
            val j = jdk.getOrThrow()
            // The bundle root is preferred when present; otherwise the JDK path is required to be
            // non-null.
            val jdkPath = j.bundleRoot ?: j.path!!
            val relPath = jdkPath.relativeTo(result)
            // Only an empty relative path is accepted, meaning the bundle root or JDK path is the
            // working area itself; any deeper location is rejected.
            if (relPath != Path(""))
                throw UserError(
                    "An imported JDK must be placed at the root of the working area, but it was found at: ${relPath}"
                )
            j
        }
    }

    override fun calculateImports() {
        // Zero imports are allowed here; detectedJDK then returns null instead of failing.
        zeroImportsAreAnError = false
        // Import inputs, for example, OS packages or redistributable builds of the JDK.
        importFromInputDefinitions(appConfig.jvm.inputsFor(machine) ?: emptyList())
    }

    override fun build(shell: Shell) {
        super.build(shell)
        with(shell) {
            // Kept entries are moved up before the cleanup, because the cleanup deletes every
            // top-level entry whose name isn't in keep, including the directories that still hold
            // them.
            moveKeptToTopLevel()
            deleteAllUnkeptTopLevels()
        }
    }

    /**
     * Searches the whole tree for entries named in [keep] and moves those that aren't already at the
     * top level up to it.
     */
    private fun Shell.moveKeptToTopLevel() {
        for (keep in findAllKept()) {
            if (keep.parent != dir()) {
                // A top-level symlink with the same name that points at this entry would block the move, so remove it.
                if (
                    dir().div(keep.fileName).isSymbolicLink() &&
                        dir().div(dir().div(keep.fileName).readSymbolicLink()) ==
                            keep
                ) {
                    rm(keep.fileName.toString())
                }
                // Move it to the top level.
                mv(keep, keep.fileName.toString())
            }
        }
    }

    private fun Shell.deleteAllUnkeptTopLevels() {
        val allFilesAndDirs = ls()
        // Only names are compared, so any top-level file or directory called release or jmods
        // survives, whatever its contents.
        val unkept = allFilesAndDirs.filter { it.fileName.toString() !in keep }
        for (toRemove in unkept) {
            rm(toRemove)
        }
    }

    private fun Shell.findAllKept(): Set<Path> {
        // The walk visits paths from several threads at once, so the set must be synchronized; a
        // plain HashSet could lose entries.
        val results = Collections.synchronizedSet(HashSet<Path>())
        parallelWalk(dir()) { p: Path ->
            if (!p.isSymbolicLink() && p.fileName.toString() in keep) {
                results.add(p)
            }
        }
        return results
    }
}
