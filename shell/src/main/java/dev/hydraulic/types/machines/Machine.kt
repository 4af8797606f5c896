package dev.hydraulic.types.machines

/**
 * An operating system plus CPU architecture. The text form, e.g. `mac.aarch64` or `windows.amd64`, is used as a config key
 * and directory name and can be read back with [parse]. Linux machines are always [LinuxMachine]s, which add the C library.
 */
open class Machine(val os: OperatingSystem, val cpu: CPUArchitecture) : Comparable<Machine> {
    /**
     * Comparing classes keeps a plain Machine unequal to a LinuxMachine with the same os and cpu,
     * so equals stays symmetric with LinuxMachine's override.
     */
    override fun equals(other: Any?): Boolean =
        other is Machine && other.javaClass == javaClass && other.os == os && other.cpu == cpu

    override fun hashCode(): Int = os.hashCode() * 31 + cpu.hashCode()

    override fun toString(): String = "${os.identifier}.${cpu.identifier}"

    /**
     * Ordering is by text form. For example, `linux.amd64.glibc` sorts before `mac.aarch64`, which
     * sorts before `windows.amd64`.
     */
    override fun compareTo(other: Machine): Int = toString().compareTo(other.toString())

    companion object {
        @JvmField val WINDOWS_AMD64: Machine = Machine(OperatingSystems.Windows, CPUArchitectures.AMD64)
        @JvmField val MACOS_AMD64: Machine = Machine(OperatingSystems.macOS, CPUArchitectures.AMD64)
        @JvmField val MACOS_AARCH64: Machine = Machine(OperatingSystems.macOS, CPUArchitectures.AARCH64)
        // Linux machines are LinuxMachines using glibc, matching of() and parse().
        @JvmField val LINUX_AMD64: LinuxMachine = LinuxMachine(CPUArchitectures.AMD64, CLibraries.GLIBC)

        /** Returns a [LinuxMachine] using glibc for Linux, a plain [Machine] otherwise. */
        @JvmStatic
        fun of(os: OperatingSystem, cpu: CPUArchitecture): Machine =
            if (os == OperatingSystems.Linux) LinuxMachine(cpu, CLibraries.GLIBC) else Machine(os, cpu)

        /** The machine this JVM is running on, from the `os.name` and `os.arch` system properties. */
        @JvmStatic
        fun current(): Machine {
            val osName = System.getProperty("os.name").lowercase()
            val os = when {
                osName.startsWith("windows") -> OperatingSystems.Windows
                osName.startsWith("mac") -> OperatingSystems.macOS
                osName.startsWith("linux") -> OperatingSystems.Linux
                else -> throw UnsupportedOperationException("Unsupported operating system: ${System.getProperty("os.name")}")
            }
            // An unrecognised architecture still gives a machine, with UNKNOWN, rather than
            // failing.
            val cpu = CPUArchitectures.fromName(System.getProperty("os.arch")) ?: CPUArchitectures.UNKNOWN
            if (os == OperatingSystems.Linux) {
                // Alpine and other musl based distributions ship the musl dynamic loader instead of glibc's.
                val musl = java.io.File("/lib").listFiles()?.any { it.name.startsWith("ld-musl-") } == true
                return LinuxMachine(cpu, if (musl) CLibraries.MUSL else CLibraries.GLIBC)
            }
            return Machine(os, cpu)
        }

        /**
         * Parses the text form produced by [toString]: `os.cpu`, plus `.clibrary` for Linux, where a missing C library
         * means glibc. Throws [IllegalArgumentException] naming the valid choices if the text isn't a machine.
         */
        @JvmStatic
        fun parse(text: String): Machine {
            // Empty text splits into one empty part and fails the OS lookup. Lookups are
            // case-sensitive, so `Mac.amd64` is refused.
            val parts = text.trim().split('.')
            val os = OperatingSystems.fromIdentifier(parts[0])
                ?: throw IllegalArgumentException("'$text' is not a machine: unknown operating system '${parts[0]}', expected one of ${OperatingSystems.entries.joinToString { it.identifier }}")
            // UNKNOWN is excluded, so parse only ever yields a known architecture.
            val cpu = parts.getOrNull(1)?.let { name -> CPUArchitectures.entries.firstOrNull { it.identifier == name && it != CPUArchitectures.UNKNOWN } }
                ?: throw IllegalArgumentException("'$text' is not a machine: expected a CPU architecture after the operating system, one of ${CPUArchitectures.entries.filter { it != CPUArchitectures.UNKNOWN }.joinToString { it.identifier }}")
            if (os == OperatingSystems.Linux) {
                // At most `os.cpu.clibrary`. Plain `linux.amd64` means glibc.
                require(parts.size <= 3) { "'$text' is not a machine: too many parts" }
                val lib = parts.getOrNull(2)?.let {
                    CLibraries.fromIdentifier(it)
                        ?: throw IllegalArgumentException("'$text' is not a machine: unknown C library '$it', expected one of ${CLibraries.entries.joinToString { l -> l.identifier }}")
                } ?: CLibraries.GLIBC
                return LinuxMachine(cpu, lib)
            }
            // Non-Linux text must be exactly two parts, so `mac.aarch64.glibc` is refused.
            require(parts.size == 2) { "'$text' is not a machine: only Linux machines take a C library, e.g. ${OperatingSystems.Linux.identifier}.${cpu.identifier}.${CLibraries.GLIBC.identifier}" }
            return Machine(os, cpu)
        }
    }
}

/** A Linux machine. The C library is part of its identity and its text form, e.g. `linux.amd64.glibc`. */
class LinuxMachine(cpu: CPUArchitecture, val cLibrary: CLibrary) : Machine(OperatingSystems.Linux, cpu) {
    /**
     * The cast cannot fail, because super.equals returned true only if other has this exact class.
     */
    override fun equals(other: Any?): Boolean = super.equals(other) && (other as LinuxMachine).cLibrary == cLibrary

    override fun hashCode(): Int = super.hashCode() * 31 + cLibrary.hashCode()

    override fun toString(): String = "${super.toString()}.${cLibrary.identifier}"
}
