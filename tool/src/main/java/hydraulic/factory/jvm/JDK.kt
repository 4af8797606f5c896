package hydraulic.factory.jvm

import dev.hydraulic.types.machines.CLibraries
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.LinuxMachine
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readLines

/**
 * A JDK found on disk, described by its `release` file.
 *
 * @property path The JDK home, which holds `release`, `bin` and `jmods`.
 * @property bundleRoot For a macOS JDK bundle, the directory holding `Contents/Home`; otherwise null.
 * @property machine The OS and CPU the JDK runs on.
 */
class JDK(val path: Path?, val bundleRoot: Path?, val javaVersion: Runtime.Version, val machine: Machine) {
    /** Paths of the JDK's `jmods/` files, which jlink links from. */
    val modulesForLinking: List<String>
        get() = path?.resolve("jmods")?.takeIf { it.toFile().isDirectory }?.listDirectoryEntries("*.jmod")?.map { it.toString() }?.sorted() ?: emptyList()

    override fun toString() = "Java $javaVersion for $machine at ${bundleRoot ?: path}"

    companion object {
        /** Finds the JDK whose home or macOS bundle is [path]. */
        fun detect(path: Path): JDK {
            val bundleHome = path.resolve("Contents/Home")
            val home = when {
                path.resolve("release").isRegularFile() -> path
                bundleHome.resolve("release").isRegularFile() -> bundleHome
                else -> throw IllegalArgumentException("No JDK found at $path: there is no 'release' file there or in Contents/Home.")
            }
            val release = home.resolve("release").readLines()
                .mapNotNull { line -> line.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim().removeSurrounding("\"") } }
                .toMap()
            fun value(key: String) = release[key] ?: throw IllegalArgumentException("The JDK release file ${home.resolve("release")} lacks $key.")
            val os = when (value("OS_NAME").lowercase()) {
                "linux" -> OperatingSystems.Linux
                "darwin" -> OperatingSystems.macOS
                "windows" -> OperatingSystems.Windows
                else -> throw IllegalArgumentException("The JDK at $home is for an unsupported operating system: ${value("OS_NAME")}")
            }
            val cpu = CPUArchitectures.fromName(value("OS_ARCH"))
                ?: throw IllegalArgumentException("The JDK at $home is for an unsupported CPU architecture: ${value("OS_ARCH")}")
            val machine = if (os == OperatingSystems.Linux)
                LinuxMachine(cpu, if (release["LIBC"] == "musl") CLibraries.MUSL else CLibraries.GLIBC)
            else
                Machine(os, cpu)
            return JDK(home, if (home == bundleHome) path else null, Runtime.Version.parse(value("JAVA_VERSION")), machine)
        }
    }
}
