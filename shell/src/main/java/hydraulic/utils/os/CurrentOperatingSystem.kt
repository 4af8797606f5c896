package hydraulic.utils.os

import java.nio.file.Path

/** What OS this JVM runs on, from the `os.name` system property. */
object CurrentOperatingSystem {
    /**
     * Read once when the object loads and lowercased, so e.g. "Mac OS X" matches the "mac" prefix.
     */
    private val osName = System.getProperty("os.name").lowercase()

    fun isRunningOnWindows(): Boolean = osName.startsWith("windows")
    fun isRunningOnMac(): Boolean = osName.startsWith("mac")
    fun isRunningOnLinux(): Boolean = osName.startsWith("linux")
}

object OperatingSystemPaths {
    /** The user's home directory. */
    val home: Path get() = Path.of(System.getProperty("user.home"))
}
