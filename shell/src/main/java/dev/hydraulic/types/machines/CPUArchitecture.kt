package dev.hydraulic.types.machines

/** A CPU instruction set. [identifier] is the lowercase form used in config keys, file and directory names. */
interface CPUArchitecture {
    val identifier: String
    val displayName: String
}

enum class CPUArchitectures(override val identifier: String, override val displayName: String) : CPUArchitecture {
    AMD64("amd64", "Intel/AMD 64-bit"),
    AARCH64("aarch64", "ARM 64-bit"),
    X86("x86", "Intel 32-bit"),
    /**
     * Stands for any unrecognised os.arch. fromName never returns it, current() falls back to it,
     * and Machine.parse refuses it.
     */
    UNKNOWN("unknown", "Unknown");

    companion object {
        /** Maps an identifier or a value of the `os.arch` system property to a constant, or null if it isn't recognised. */
        internal fun fromName(name: String): CPUArchitectures? = when (name.lowercase()) {
            "amd64", "x86_64", "x64", "x86-64" -> AMD64
            "aarch64", "arm64" -> AARCH64
            "x86", "i386", "i486", "i586", "i686" -> X86
            else -> null
        }
    }
}
