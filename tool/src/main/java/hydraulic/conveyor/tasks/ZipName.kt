package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.CLibraries
import dev.hydraulic.types.machines.LinuxMachine
import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.config.views.AppConfig

/**
 * The file name of an archive of the app for [machine], e.g. "my-app-1.2-mac-aarch64.zip". The archives of all
 * machines end up in one site directory, so the name holds the OS and CPU (and a C library other than glibc).
 * A positive revision is appended to the version, as in the MSIX file name.
 */
fun zipName(appConfig: AppConfig, machine: Machine, extension: String = "zip"): String {
    // A revision of zero or below leaves the version as is, so version 1.2 with revision 3 gives
    // "1.2-3" but revision 0 gives "1.2".
    val version = if (appConfig.revision > 0) "${appConfig.version}-${appConfig.revision}" else appConfig.version
    // Non-Linux machines and Linux machines using glibc add nothing here.
    val cLibrary = (machine as? LinuxMachine)?.cLibrary?.takeIf { it != CLibraries.GLIBC }?.let { "-${it.identifier}" } ?: ""
    return "${appConfig.fsname}-$version-${machine.os.identifier}-${machine.cpu.identifier}$cLibrary.$extension"
}
