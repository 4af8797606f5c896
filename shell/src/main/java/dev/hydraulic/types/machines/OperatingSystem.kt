package dev.hydraulic.types.machines

/** An operating system family. [identifier] is the lowercase form used in config keys, e.g. `mac.inputs`. */
interface OperatingSystem {
    val identifier: String
    val displayName: String
}

/** The constant names are the display names, so `"for ${machine.os}"` reads naturally. */
@Suppress("EnumEntryName")
enum class OperatingSystems(override val identifier: String, override val displayName: String) : OperatingSystem {
    Windows("windows", "Windows"),
    Linux("linux", "Linux"),
    /**
     * The identifier is `mac`, so text forms read `mac.aarch64`.
     */
    macOS("mac", "macOS");

    companion object {
        /**
         * Exact, case-sensitive match. Returns null for anything else.
         */
        internal fun fromIdentifier(identifier: String): OperatingSystems? = entries.firstOrNull { it.identifier == identifier }
    }
}
