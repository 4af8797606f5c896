package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine

import hydraulic.config.ConfigReaders
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.xxhash64

import java.lang.module.ModuleReference
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Manages the creation of a JVM image suitable for placing alongside the application.
 */
@MachineScope
class LinkedDistributionJVMTask(
    build: ConveyorBuild,
    appConfig: AppConfig,
    linkerJDK: LinkerJDKTask,
    private val jdkInputs: JDKInputsTask,
    machine: Machine,
    internal val processedJarsTask: ProcessedJarsTask
) :
    AbstractLinkedJDKTask(build, 3, appConfig, linkerJDK, machine) {
    override val type: String = "distribution JVM"

    override val planState: PlanState by lazy { PlanState() }

    override fun summarizeDependency(dependency: Summarizable): String {
        return if (dependency == processedJarsTask) summarizeRepackedJars()
        else super.summarizeDependency(dependency)
    }

    private fun summarizeRepackedJars(): String {
        val result = processedJarsTask.result
        // Prints a placeholder rather than an empty list, so "not detected" and "nothing required"
        // read differently.
        val required = result.requiredJDKModules?.joinToString() ?: "<detection not requested>"
        val explicit = Shell(Path.of(".")).use { shell ->
            result.explicitModules.parallelStream().map {
                "${it.descriptor().name()} [${shell.hash(Path.of(it.location().get().toURL().toURI()), Shell.FINGERPRINT)}]"
            }.toList().sorted().joinToString()
        }
        return "Required: $required\nExplicit: $explicit"
    }

    inner class PlanState(
    ) : AbstractLinkedJDKTask.PlanState(jdkInputs.detectedJDK, appConfig, processedJarsTask) {

        val modules: Pair<List<String>, Boolean> by lazy {
            val final = ArrayList<String>()
            val explicitModules = processedJarsTask.result.explicitModules.map { it.descriptor().name() }
                .toSet()
            final.addAll(explicitModules.toList())

            // Always add the launcher module.
            final += "hydraulic.conveyor.launcher"

            // And if the app doesn't supply the control module, we'll add it automatically.
            val needControlModule = "dev.hydraulic.conveyor.control" !in explicitModules
            if (needControlModule)
                final += "dev.hydraulic.conveyor.control"

            // User can add any additional modules they like.
            final += appConfig.jvm.modules.flatMap { item ->
                if (item == "detect") {
                    // Use jdeps results instead.
                    val modules = processedJarsTask.result.requiredJDKModules
                        ?: error("'detect' in modules list but jdeps wasn't run.")
                    // Sorted so the detected modules are added in a stable order whatever order
                    // jdeps reported them in.
                    modules.toSortedSet()
                } else {
                    setOf(item)
                }
            }

            // When java.desktop is included or required, also include jdk.accessibility for OS accessibility support.
            if ("java.desktop" !in final) {
                // A null result from jdeps counts as not required, so jdk.accessibility is only
                // added when java.desktop was detected or listed.
                val requiredDesktop = processedJarsTask.result.requiredJDKModules?.contains("java.desktop") == true
                if (requiredDesktop)
                    final += "jdk.accessibility"
            } else {
                final += "jdk.accessibility"
            }

            // Entries prefixed with "-" remove modules from the list.
            val finalStrings =
                ConfigReaders.applyItemRemovalsPrefixedWith(final, "-")

            // The flag records whether the control module was added, and so whether control.jar must be on the
            // module path.
            Pair(finalStrings, needControlModule)
        }

        override val modulePaths: Set<Path> by lazy {
            // Construct the module path by copying the launcher and control jars into a cache directory keyed by
            // their fingerprints, and arranging for all modules from the target JVM to be available too. jlink then
            // produces a new image with those modules included.
            val launcherJar = "launcher.jar"
            val controlJar = "control.jar"
            val names = listOf(launcherJar, controlJar)
            // The cache key contains each jar's fingerprint, so a changed launcher or control jar
            // produces a new directory instead of reusing stale copies.
            val toplevelCacheDir =
                get(names.joinToString { "$it [${jarFingerprint(it)}]" }) { cacheDir: Path ->
                    for (name in names) javaClass.copyResourceTo("/launchers/$name", cacheDir.resolve(name))
                }

            // Now assemble the set of module paths.
            val launcherJarPath = toplevelCacheDir.resolve(launcherJar)
            val controlJarPath = toplevelCacheDir.resolve(controlJar)
            // The flag is true only when the application does not ship the control module itself,
            // so the bundled control.jar is never added alongside the app's own copy.
            val (explicitRequiredModules, needControlModule) = modules
            val moduleRefs: List<Path> =
                processedJarsTask.result.explicitModules.mapNotNull { ref: ModuleReference ->
                    val name = ref.descriptor().name()
                    // Only explicit modules that survive the removals in the final list go onto
                    // the module path; a module removed with "-" is dropped here too.
                    if (name !in explicitRequiredModules) null else Paths.get(ref.location().get())
                }
            val out = LinkedHashSet<Path>()
            out.add(launcherJarPath)
            // Listed before the explicit module jars, so the target JDK's own jmods come after the
            // launcher jar and ahead of application modules in the module path order.
            out.add(jdkPath.resolve("jmods"))  // jmods directory contains all modules from the target JDK.
            out += moduleRefs
            if (needControlModule) out.add(controlJarPath)
            out
        }

        override val jlinkFlagsBase: List<String>
            get() = listOf(
                // Native commands are kept: the app's launcher (JVMLauncher, a script on Linux and macOS) runs bin/java.
                "--no-man-pages",
                "--no-header-files",
                "--compress=1",
                "--add-modules", "ALL-MODULE-PATH",
                "--limit-modules", modules.first.joinToString(","),
            )
    }

    companion object {
        fun jarFingerprint(name: String): String {
            // Fails with a NullPointerException if the named jar is not bundled under /launchers.
            val bytes = LinkedDistributionJVMTask::class.java.getResourceAsStream("/launchers/$name")!!
                .use { it.readAllBytes() }
            // Hex form of the 64-bit hash, used as the cache key text and in summaries.
            return xxhash64(bytes).toString(16)
        }
    }
}
