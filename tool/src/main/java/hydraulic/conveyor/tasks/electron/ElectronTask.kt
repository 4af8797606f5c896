/*
 * Fetches the Electron runtime zip that matches the target machine's OS and CPU and imports it
 * into a layout tree, with OS-specific remap rules applied. The task reports itself disabled by
 * configuration when app.electron.version is unset. Otherwise calculateImports first checks that
 * the stdlib Electron config was included. It then warns once about untested major versions,
 * builds the download URL from the base URL, version, OS and CPU names, and passes the remap rules
 * to importURL.
 */
package hydraulic.conveyor.tasks.electron

import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.unreachable

@MachineScope
class ElectronTask(build: ConveyorBuild, private val machine: Machine, private val appConfig: AppConfig) : AbstractLayoutTreeTask(build, 1) {
    private val config = appConfig.electron
    private val isElectronApp = config.version != null
    private val electronVersion: String
        get() {
            // check throws IllegalStateException when no version is set, so this getter is only
            // read after isElectronApp has been confirmed.
            check(isElectronApp)
            return config.version!!
        }

    override val unavailability: BuildTask.Unavailable? get() {
        return if (config.version == null) BuildTask.DisabledByConfiguration("app.electron.version") else null
    }

    private val electronOS: String
        get() {
            return when (machine.os) {
                // macOS builds use the plain darwin archives, not the Mac App Store ("mas") ones.
                OperatingSystems.macOS                -> "darwin"
                OperatingSystems.Windows              -> "win32"
                OperatingSystems.Linux                -> "linux"
                else -> unreachable("Unsupported Electron operating system ${machine.os}")
            }
        }
    private val electronCPU: String
        get() {
            return when (machine.cpu) {
                CPUArchitectures.AMD64 -> "x64"
                CPUArchitectures.AARCH64 -> "arm64"
                else -> unreachable("Unsupported Electron CPU architecture ${machine.cpu}")
            }
        }
    private val remap: List<String>
        get() {
            return when (machine.os) {
                // On macOS the Electron executable is excluded and the bundle's Contents tree maps
                // to Contents, while Windows and Linux drop default_app.asar and rename the
                // executable to the display name.
                OperatingSystems.macOS                -> listOf("-Electron.app/Contents/MacOS/Electron", "Electron.app/Contents/** -> Contents", "-**")
                OperatingSystems.Windows              -> listOf("-resources/default_app.asar", "electron.exe -> " + appConfig.displayName + ".exe")
                OperatingSystems.Linux                -> listOf("-resources/default_app.asar", "electron -> " + appConfig.displayName)
                else -> throw UserError("Unsupported operating system for Electon apps:" + machine.os.displayName)
            }
        }

    override fun calculateImports() {
        if (!isElectronApp) return
        UserError.verify(appConfig.outerConfig.hasPath("internal.electron-stdlib-imported"),
            "Electron not configured correctly. You must have 'include required(\"/stdlib/electron/electron.conf\")' in your config at the top level to use Electron.")

        // Takes the text before the first dot, so "19.0.8" gives 19; a non-numeric major part
        // throws NumberFormatException.
        val versionMajor = electronVersion.split('.').first().toInt()
        // The range is 18 until 20, so both tested bounds pass without warning, while 17 or 20
        // warn.
        if (versionMajor !in LOWEST_VERSION_TESTED until HIGHEST_VERSION_TESTED + 1)
            PrintUtils.warnOnce("Only Electron versions between $LOWEST_VERSION_TESTED and $HIGHEST_VERSION_TESTED have been tested. Using Electron $versionMajor will probably work but verify the results thoroughly.")

        // For version 19.0.8 on Windows AMD64 this resolves
        // "v19.0.8/electron-v19.0.8-win32-x64.zip" against the base URL.
        val url = config.downloadBaseURL.resolve("v${electronVersion}/electron-v${electronVersion}-$electronOS-$electronCPU.zip")
        importURL(url, remap = this.remap)
    }
}
