package dev.hydraulic.types.machines

/** The C runtime library a Linux machine's binaries are linked against. */
interface CLibrary {
    val identifier: String
}

enum class CLibraries(override val identifier: String) : CLibrary {
    GLIBC("glibc"),
    MUSL("muslc");

    companion object {
        /**
         * Exact match only, null otherwise. The musl identifier is `muslc`, not `musl`.
         */
        internal fun fromIdentifier(identifier: String): CLibraries? = entries.firstOrNull { it.identifier == identifier }
    }
}
