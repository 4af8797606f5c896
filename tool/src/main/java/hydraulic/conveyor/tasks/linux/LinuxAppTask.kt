/*
 * Builds the Linux application directory tree as a cached task. The app counts as a JVM app only
 * when `jvmHelper.unavailability` is null, and that one test picks the dependencies, the cache key
 * and the build path. For a JVM app, the helper lays out launchers under bin, app files under
 * lib/app and the runtime under lib/runtime, and afterwards listed unwanted JDK files are deleted.
 * Otherwise the configured inputs are hard-linked into the output unchanged.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.LinuxMachine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.nio.file.Path

import org.tinylog.kotlin.Logger

@LinuxScope
open class LinuxAppTask(
        build: ConveyorBuild,
        val appConfig: AppConfig,
        private val machine: LinuxMachine,
        private val baseConfiguredInputs: BaseConfiguredInputsTask,
        private val jvmHelper: JVMAppTaskHelper
) : CachedTreeTask(build, 1) {

    init {
        // Constructing this task for a non-Linux machine throws IllegalArgumentException.
        require(machine.os == OperatingSystems.Linux)
    }

    private val isJVMApp: Boolean
        get() {
            return jvmHelper.unavailability == null
        }
    
    override val dependencies: TaskDependencies
        get() = super.dependencies + jvmHelper.dependencies.takeIf { isJVMApp }

    override val cacheKey: String
        get() = if (isJVMApp) jvmHelper.cacheKey else
            "<not a JVM app>"

    public override fun build(shell: Shell) {
        // This runs before the branch, so it is reached for JVM and non-JVM apps alike.
        jvmHelper.maybeVerifyWeHaveAJVM()

        if (isJVMApp) {
            populateJVMApp(shell)
        } else {
            // Not a JVM app: the configured inputs are used as they are.
            shell.hardLink(baseConfiguredInputs.result, ".")
            // An empty input tree leaves the directory empty and fails here with a UserError.
            UserError.verify(shell.ls().isNotEmpty(), "No Linux inputs existed.")
        }
    }

    private fun populateJVMApp(shell: Shell) {

        val config = jvmHelper.enhancedConfig

        val launcher = JVMLauncher(appConfig.fsname, machine, jvmHelper.enhancedConfig.gui)
        // Each CLI entry point must have an exeName, or `!!` throws. Each launcher is a copy
        // carrying that entry point's own JVM config.
        val cli = config.cli.map { launcher.copy(it.exeName!!, jvmConfig = it) }
        
        // A GUI launcher is only made when a main class is set and it is not the default GUI
        // class; otherwise gui is null.
        val gui = if (config.gui.mainClass != "hydraulic.conveyor.defaultgui.DefaultGUI" && config.gui.mainClass != null) {
            // The name falls back to fsname, so a CLI entry point already named fsname, plus a GUI
            // with no exe-name, trips the check below.
            val exeName = config.gui.exeName ?: appConfig.fsname
            UserError.verify(cli.none { it.launcherName == exeName },
                "The Linux GUI entry point has the same binary name as a CLI entrypoint " +
                "($exeName).\nRename one of them by setting the exe-name key in the entry point object " +
                "e.g. app.jvm.gui.exe-name = \"${appConfig.fsname}-gui\""
            )
            launcher.copy(exeName)
        } else null

        // These paths are relative to the shell's directory, which is passed to the helper as the
        // root.
        val options = JVMAppTaskHelper.Options(
                launcherPath = Path.of("bin"),
                appFilesPath = Path.of("lib", "app"),
                runtimePath = Path.of("lib", "runtime"),
                guiLauncher = gui, cliLaunchers = cli
        )
        jvmHelper.build(shell.dir(), options, progressTracker)

        // Delete the JDK files that the config marks as unwanted.
        for (path in jvmHelper.enhancedConfig.unwantedJDKFiles) {
            // This runs after the helper build, and paths absent from the output are skipped
            // rather than failing.
            if (shell.exists(path)) {
                Logger.debug { "Removing unwanted JDK file $path" }
                shell.rm(path)
            }
        }
    }
}
