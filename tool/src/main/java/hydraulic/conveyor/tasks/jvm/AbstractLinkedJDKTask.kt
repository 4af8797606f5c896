/*
 * Links a custom Java runtime with jlink for one target machine and caches the result. Subclasses
 * supply a PlanState (the imported JDK, module paths and base flags) and a type label. The cache
 * key is built from the type, Java version, machine and quoted flags, and loadFrom rebuilds a JDK
 * from a cache entry. build runs the linker JDK's jlink and, for macOS targets, wraps the output
 * in a bundle layout.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.config.InputDefinition
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.CachedBuildTask
import hydraulic.kotlin.utils.getSingleEntry
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError

import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

abstract class AbstractLinkedJDKTask(build: ConveyorBuild,
                                     version: Int,
                                     protected val appConfig: AppConfig,
                                     private val linkerJDKTask: LinkerJDKTask,
                                     protected val machine: Machine) : CachedBuildTask<JDK>(build, version) {
    /**
     * Only machine-independent flags go into the key; module paths and the release info are left
     * out of it.
     */
    override val cacheKey: String
        get() =
            """
        Linking a $type for Java ${planState.jdk.javaVersion} targeting $machine
        
        $ jlink ${planState.inputInvariantFlagsStr}
        
        Task version: 2
        """.trimIndent()

    override val unavailability: BuildTask.Unavailable?
        get() = if (jvmInputs.isNullOrEmpty()) BuildTask.Unavailable("No JVM inputs for $machine") else null

    /**
     * Null and empty lists both make unavailability non-null, so the task is not run.
     */
    val jvmInputs: List<InputDefinition>? = appConfig.jvm.inputsFor(machine)

    override val displayName: String
        get() = "Linked $type ${extraData["display-label"]}"

    abstract class PlanState(detectedJDK: JDK?,
                             private val appConfig: AppConfig,
                             private val processedJarsTask: ProcessedJarsTask) {
        /**
         * Fails at construction with a UserError when no JDK was detected.
         */
        val jdk: JDK = detectedJDK ?: throw UserError("No JDK was imported, so cannot link.")
        val jdkPath: Path = jdk.path!!

        open val modulePaths: Set<Path>
            get() {
                // Insertion order is kept: the JDK's own jmods directory comes first, followed by
                // each explicit module location from the processed jars.
                return setOf(jdkPath.resolve("jmods")) +
                        processedJarsTask.result.explicitModules.map { Paths.get(it.location().get()) }
            }

        /** These flags are independent of the machine properties/inputs. */
        abstract val jlinkFlagsBase: List<String>

        /**
         * Base flags come before the user's jlinkFlags, and each flag is single-quoted, e.g.
         * [--strip-debug, --compress=2] becomes '--strip-debug' '--compress=2'.
         */
        val inputInvariantFlagsStr: String
            get() = (jlinkFlagsBase + appConfig.jvm.jlinkFlags).joinToString(" ") { "'$it'" }
    }

    abstract val planState: PlanState
    abstract val type: String

    private val releaseFileFlag: String
        get() {
            // Module names come from the file names, e.g. /x/jmods/java.base.jmod becomes
            // java.base, and the names are space-separated.
            val modules = planState.jdk.modulesForLinking.joinToString(" ") { Path.of(it).last().toString().removeSuffix(".jmod") }
            val arch = planState.jdk.machine.cpu.identifier
            // Maps the OS to uname-style names; any other OS throws.
            val os = when (planState.jdk.machine.os) {
                OperatingSystems.Linux -> "Linux"
                OperatingSystems.macOS -> "Darwin"
                OperatingSystems.Windows -> "Windows"
                else -> throw IllegalStateException("Unreachable: ${planState.jdk.machine.os}")
            }
            val opts = mapOf(
                    "MODULES" to modules,
                    "JAVA_VERSION" to planState.jdk.javaVersion.toString(),
                    "OS_NAME" to os,
                    "OS_ARCH" to arch,
            )
            // Yields a string like add:MODULES=java.base
            // java.sql:JAVA_VERSION=…:OS_NAME=Linux:OS_ARCH=… for jlink's --release-info.
            return "add:" + opts.map { "${it.key}=${it.value}" }.joinToString(":")
        }

    override fun loadFrom(cacheEntry: Path): JDK {
        // The cache entry must hold exactly one entry, which is the linked runtime directory.
        return JDK.detect(cacheEntry.getSingleEntry())
    }

    override fun build(shell: Shell) {
        // The returned home path is ignored here; loadFrom finds the JDK again from the cache
        // entry.
        shell.runJLink()
    }

    class LinkException(msg: String, cause: Throwable?) : Exception(msg, cause)

    /** Runs jlink, writing into a subdirectory named "jdk", and returns the JDK home inside it. */
    protected fun Shell.runJLink(): Path {
        /**
         * Checked before anything is written, so no partial output is left behind.
         */
        if (planState.jdk.modulesForLinking.isEmpty()) {
            throw UserError("The JDK you provide must supply modules for linking.")
        }
        val jdkOutputDir = path("jdk")
        val flags = "-v " +
                "--module-path '${planState.modulePaths.joinToString(File.pathSeparator)}' " +
                "--output '${jdkOutputDir}' " +
                "--release-info '${releaseFileFlag}' " +
                planState.inputInvariantFlagsStr
        val jlinkOutput = mutableListOf<String>()
        try {
            runOptions.logWarningOnFailure = false
            // Output is captured in jlinkOutput only so the catch block can read jlink's first
            // line; failures are turned into a UserError or LinkException rather than a logged
            // warning.
            "${linkerJDKTask.result.path!! / "bin" / "jlink"} $flags >arg:1 >log:trace"(jlinkOutput)
        } catch (e: SubprocessFailed) {
            // jlink reports the error on the first line of its output.
            val strippedErrMsg = (jlinkOutput.firstOrNull() ?: "<no output>").removePrefix("Error: ")
            // A hash mismatch is turned into advice to upgrade the JDK instead of a bare link
            // error.
            if ("differs to expected hash" in strippedErrMsg) {
                throw UserError("Sorry, when using JDK11 Conveyor only supports 11.0.16 or " +
                        "higher due to a JMOD format change released in that version. Please switch to a newer JDK11 build.")
            }
            throw LinkException("Could not link: $strippedErrMsg", cause = e)
        }
        if (planState.jdk.machine.os != OperatingSystems.macOS) {
            return jdkOutputDir
        }

        // On macOS the JDK is wrapped in a bundle layout, with the JDK itself under Contents/Home.
        cd("macjdk")
        /**
         * Contents/MacOS is created and marked executable, giving the bundle its standard layout.
         */
        chmod(mkdir("Contents/MacOS"), "", "+x")
        write("Contents/Info.plist", appConfig.jvm.mac.plist)
        /**
         * The runtime must be moved out before macjdk is renamed, because the name jdk has to be
         * free first.
         */
        mv(jdkOutputDir, "Contents/Home")
        cd("..")
        /**
         * The top-level directory is still named jdk, just as for the other operating systems.
         */
        mv("macjdk", "jdk")

        return dir() / "jdk" / "Contents" / "Home"
    }
}
