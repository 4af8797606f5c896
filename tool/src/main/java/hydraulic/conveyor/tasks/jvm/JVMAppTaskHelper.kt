/*
 * Lays out a runnable JVM application for one machine under a target directory. It copies the
 * processed JARs and the non-JAR configured inputs into the app files path, copies the linked JDK
 * into the runtime path, and drops JNI libraries into the JDK's native directory. It then
 * generates the GUI and CLI launchers from the enhanced JVM config and, except on Windows, adjusts
 * file permissions. The same tasks also feed the dependency list, the unavailability check and the
 * cache key. The enhanced config is computed lazily once per instance; the enhancements tip flag
 * is shared by every instance.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.app.printables.PrintUtils
import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.models.JVMConfigWrapper
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.tasks.AbstractIconConversionTask
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.progress.IgnoreProgress
import hydraulic.shell.RemapSpec
import hydraulic.shell.Shell
import hydraulic.shell.kotlin.cd
import hydraulic.types.printables.Notice
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.isDirectory

import org.tinylog.kotlin.Logger

/**
 * Apart from the lazily built enhanced config, the helper holds no mutable state of its own;
 * everything else is read from the results of the injected tasks.
 */
@MachineScope
class JVMAppTaskHelper

constructor(
    private val build: ConveyorBuild,
    private val machine: Machine,
    private val appConfig: AppConfig,
    private val baseConfiguredInputs: BaseConfiguredInputsTask,
    private val linkJDKTask: LinkedDistributionJVMTask,
    private val processedJarsTask: ProcessedJarsTask,
    private val jdkInputsTask: JDKInputsTask,
) {

    // Re-evaluated on every read: it is null when the JDK inputs task has imports and an
    // Unavailable otherwise.
    val unavailability: BuildTask.Unavailable? get() =
        BuildTask.Unavailable("No JVM inputs provided").takeIf { !jdkInputsTask.hasImports() }


    // This only fails when JARs exist without a JDK; with neither, nothing is thrown and
    // unavailability reports the gap instead.
    fun maybeVerifyWeHaveAJVM() {
        if (baseConfiguredInputs.jarFilesWereImported && !jdkInputsTask.hasImports())
            throw UserError("JAR files were imported but no JVM inputs were supplied for '$machine'. Does your chosen JDK offer builds for this platform? If not try setting the app.machines key to exclude it, or switch to another JDK vendor.")
    }

    // runCatching turns any exception from the lookup into null, so callers must handle a missing
    // icon task.
    private fun getIconsTask(): AbstractIconConversionTask? {
        // null if no icon conversion task can be obtained for this machine
        return runCatching { build.objectForMachine(machine, AbstractIconConversionTask::class) }.getOrNull()
    }

    // ofNotNull drops a null icon task, so machines without icon conversion still get a valid
    // dependency set.
    val dependencies: TaskDependencies get() {
        return TaskDependencies.ofNotNull(
            baseConfiguredInputs,
            linkJDKTask,
            processedJarsTask,
            getIconsTask(),
            jdkInputsTask
        )
    }

    // This is computed on first access only and needs detectedJDK to be non-null, otherwise the !!
    // throws; both cacheKey and build read it.
    val enhancedConfig: JVMConfigWrapper by lazy {
        val opens = autoOpens()
        JVMConfigWrapper(
            baseConfiguredInputs.result,
            jdkInputsTask.detectedJDK!!.javaVersion,
            opens,
            appConfig.jvm,
        )
    }


    private fun autoOpens(): List<String> {
        val requiredOpenPackages = processedJarsTask.result.requiredOpenPackages ?: return listOf()
        // For example, a required package "java.base/java.lang" becomes
        // "--add-opens=java.base/java.lang=ALL-UNNAMED".
        val result = requiredOpenPackages.flatMap { listOf("--add-opens=$it=ALL-UNNAMED") }
        Logger.debug {
            "Inferred JVM options: $result"
        }
        // Are any of the opens necessary but not specified explicitly? Generate a helpful warning if so.
        val newOpens = result.toSet()
        val existingOption = appConfig.jvm.getOptions(machine)
        // Only --add-opens flags the user already wrote are subtracted; the warning lists the
        // inferred ones the config does not already state. The explicit options are read for the
        // target machine.
        val guessedOnesOnly = newOpens - (existingOption.filter { it.startsWith("--add-opens=") }).toSet()
        // The match is on the exact string. If the user wrote only the flag for package A and A
        // and B were inferred, the warning lists B alone; a user flag with another target than
        // ALL-UNNAMED does not count.
        if (guessedOnesOnly.isNotEmpty())
            PrintUtils.warnOnce(
                "Application accesses internal Java APIs, inferring:\n" +
                        "${bulletedList(guessedOnesOnly)}"
            )
        // This returns every inferred flag, including those the user already listed, not just the
        // ones in the warning.
        return result
    }

    // A change to either the raw JVM config JSON or the per-machine enhanced config changes this
    // key; reading it forces enhancedConfig.
    val cacheKey: String get() {
        return "## Raw JVM config object\n" +
                "\n" +
                "${appConfig.jvm.obj.let { ConfigUtilities.getJson(it) }}\n" +
                "\n" +
                "## Enhanced JVM config\n" +
                "\n" +
                "${enhancedConfig.asString(machine)}"
    }

    // All Options paths are resolved against to. The order matters: the JDK must be in place
    // before the JNI libraries go into its directory, and permissions are fixed only after every
    // file is copied.
    fun build(to: Path, options: Options, progress: Progress.Consumer?) {
        val shell = Shell(to).apply { trackProgressWith(progress ?: IgnoreProgress) }
        Logger.debug {
            "JVM app options: launcher path ${options.launcherPath}, app files path ${options.appFilesPath}, runtime path ${options.runtimePath}"
        }
        // getAndSet lets exactly one caller in the process print the tip, and only when the config
        // lacks that key.
        if (!appConfig.outerConfig.hasPath("internal.conveyor.client-enhancements-version") &&
            !displayedEnhancementsTip.getAndSet(true)
        )
            println(
                Notice.Info(
                    """
                |Tip. Consider including /stdlib/jvm/enhancements/client/v1.conf in your config for various JVM related enhancements. See https://conveyor.hydraulic.dev/${ConveyorApplication.metadata.version}/stdlib/jvm-clients/ for details.""".trimMargin()
                )
            )
        // Copy all app files, skipping JARs that are already on the linked JDK's module path.
        copyAppFiles(shell, options)
        copyJDK(shell, options) // Copy the JDK, possibly to a sub-path.
        val libDir = copyExtractedJNILibs(shell, options) // Copy the JNI libraries.

        // Generate the launchers.
        shell.mkdir(options.launcherPath)
        // If a file already exists under the launcher name, the GUI launcher is not generated, and
        // neither the main-class check nor the icon copy happens.
        options.guiLauncher?.let { guiLauncher ->
            if (!shell.exists(shell.div(options.launcherPath, guiLauncher.launcherName))) {
                val mainClass = guiLauncher.jvmConfig.mainClass
                UserError.verifyNotNull(
                    mainClass,
                    "The app.jvm.gui.main-class key must be specified or inferred if app.jvm.gui is not null.",
                )
                // Exactly one 256-pixel icon is needed here: with zero or several, singleOrNull
                // gives null and a UserError is thrown. If the icon task or its resolved list is
                // null, the copy is skipped quietly.
                if (mainClass == "hydraulic.conveyor.defaultgui.DefaultGUI") {
                    // The default GUI needs a 256x256 app icon.
                    val iconsTask = getIconsTask()
                    val icons = iconsTask?.fetchIconsTask?.resolved
                    icons?.run {
                        val icon256 = filter { it.size == 256 }.singleOrNull()
                        shell.cp(
                            UserError.verifyNotNull(
                                icon256,
                                "When using the default GUI, an icon of size 256x256 is required."
                            ).let { it.path },
                            shell.div(
                                options.appFilesPath,
                                "app-icon-256.png"
                            )

                        )
                    }
                }
                guiLauncher.generate(shell.div(shell.dir(), options.launcherPath), enhancedConfig)
            }
        }
        // CLI launchers have no existence check, unlike the GUI launcher.
        for (cliLauncher in options.cliLaunchers) {
            cliLauncher.generate(shell.div(shell.dir(), options.launcherPath), enhancedConfig)
        }

        if (machine.os != OperatingSystems.Windows) {
            // All files are copied now, so we can adjust the permissions of any that need it.
            fixPermissions(shell, libDir, options)
        }
    }

    // jspawnhelper is chmodded without a presence check, unlike jexec; the legal directory sits at
    // runtime path, then JDK offset, then "legal".
    private fun fixPermissions(
        shell: Shell,
        libDir: Path,
        options: Options,
    ) {
        // Make jspawnhelper executable.
    shell.chmod(shell.div(libDir, "jspawnhelper"), "+x", "")

    // jexec might be absent depending on where the JDK came from.
    val jexec = shell.div(libDir, "jexec")
    if (Files.exists(jexec)) shell.chmod(shell.div(libDir, "jexec"), "+x", "")

    // Make the JDK's legal directory read-only.
    shell.chmod(shell.div(shell.div(shell.div(shell.dir(), options.runtimePath), options.jdkOffsetPath), "legal"), "-w", "")
    }

    // Returns the directory the JNI libraries were copied into.
    private fun copyExtractedJNILibs(shell: Shell, options: Options): Path {
        // For example, with runtimePath "runtime" and the default offset ".", this is
        // <to>/runtime/./lib on Linux or macOS and <to>/runtime/./bin on Windows.
        val libDir =
            shell.div(
                shell.div(shell.div(shell.dir(), options.runtimePath), options.jdkOffsetPath),
                if (machine.os == OperatingSystems.Windows) "bin" else "lib" // On Windows DLL files go next to the executables.
            )
        // This throws IllegalStateException if copyJDK did not produce this directory, so it must
        // run after copyJDK.
        check(libDir.isDirectory())
        // Only the libraries that the processed JARs supply for this machine are copied.
        val javaNativeLibraries = processedJarsTask.result.libsForMachine(machine)
        Logger.trace { "JNI libraries: ${javaNativeLibraries.map { it.fileName }}" }
        for (lib in javaNativeLibraries)
            shell.cp(lib, libDir)
        return libDir
    }

    private fun copyJDK(shell: Shell, options: Options) {
        // Copy the JDK
        val jdk = linkJDKTask.result
        // bundleRoot takes precedence; when both it and path are null, the !! throws.
        val source = jdk.bundleRoot ?: jdk.path!!
        shell.cp(source, shell.div(shell.dir(), options.runtimePath))
    }

    private fun copyAppFiles(shell: Shell, options: Options) {
        // Inside this block "." refers to the app files path, so every copy lands there.
        shell.cd(options.appFilesPath) {
            for (dep in processedJarsTask.result.jars) {
                // JARs already on the linked JDK's module path are skipped so that they are not
                // shipped twice.
                if (linkJDKTask.planState.modulePaths.contains(dep)) {
                    Logger.debug { "Not copying $dep as it is on the module path" }
                    continue  // Ignore dependencies that will be in the module path
                }
                shell.cp(dep, ".")
            }

            shell.copyOptions.remapSpec = RemapSpec("-*.jar") // Leave out JAR files when copying the configured inputs.
            shell.cp(baseConfiguredInputs.result, ".")
            // Clearing the spec matters because copyOptions belongs to this shell: a later copy
            // would otherwise also leave out JAR files.
            shell.copyOptions.remapSpec = null
        }
    }

    // The paths are relative to the build target directory; jdkOffsetPath locates the JDK home
    // inside the runtime path and defaults to the runtime root itself.
    class Options(
        val launcherPath: Path,
        val appFilesPath: Path,
        val runtimePath: Path,
        val guiLauncher: JVMLauncher?,
        val cliLaunchers: List<JVMLauncher>,
        val jdkOffsetPath: Path = Path.of(".")
    ) {
        /**
         * Any absolute path makes check throw IllegalStateException, since these paths are later
         * joined under the shell's directory.
         */
        init {
            check(!launcherPath.isAbsolute)
            check(!appFilesPath.isAbsolute)
            check(!runtimePath.isAbsolute)
            check(!jdkOffsetPath.isAbsolute)
        }
    }

    companion object {
        /**
         * The flag is shared by all instances in the process, so the tip appears at most once
         * across all machines.
         */
        private val displayedEnhancementsTip = AtomicBoolean()
    }
}
