package hydraulic.conveyor.win

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

/** The name Microsoft's package formats (MSIX, App Installer) use for [cpu]'s architecture. */
fun getMicrosoftName(cpu: CPUArchitecture): String = when (cpu) {
    // Any other architecture throws, so callers need one of these three.
    CPUArchitectures.AMD64 -> "x64"
    CPUArchitectures.AARCH64 -> "arm64"
    CPUArchitectures.X86 -> "x86"
    else -> throw IllegalArgumentException("No Microsoft name for the CPU architecture $cpu")
}
