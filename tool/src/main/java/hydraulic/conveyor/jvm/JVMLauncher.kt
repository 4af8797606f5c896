package hydraulic.conveyor.jvm

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.config.models.JVMConfigWrapper
import hydraulic.conveyor.config.views.JVMConfig
import hydraulic.utils.error.UserError

import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.writeText

/**
 * A launcher named [launcherName] that starts the app's bundled JVM on [machine] with the main class of [jvmConfig].
 *
 * @param useConsoleLauncher Set when the app is signed.
 * @param aggressiveUpdates Whether the app checks for updates before it starts (macOS).
 * @param consoleMode Whether the launcher is a console program (Windows).
 */
data class JVMLauncher(
    val launcherName: String,
    val machine: Machine,
    val jvmConfig: JVMConfig.Launcher,
    val useConsoleLauncher: Boolean = false,
    val aggressiveUpdates: Boolean = false,
    val consoleMode: Boolean = false,
) {
    /**
     * Writes the launcher into [launcherDir], the launcher directory of the app's layout: `bin` beside `lib/app` and
     * `lib/runtime` on Linux, `Contents/MacOS` beside `Contents/Resources` and `Contents/runtime/Contents/Home` on
     * macOS. On Linux and macOS it is a shell script, which finds the app through a link to it such as a Debian package's
     * `/usr/bin/<fsname>`. On Windows it refuses: the native launcher
     * binary isn't shipped with this build.
     */
    fun generate(launcherDir: Path, config: JVMConfigWrapper) {
        // Checked before the OS switch, so a missing main class is reported even for Windows
        // targets.
        val mainClass = UserError.verifyNotNull(jvmConfig.mainClass, "The launcher $launcherName has no main class.")
        // Both paths are relative to APP_DIR, the parent of the launcher directory.
        val (appFiles, javaHome) = when (machine.os) {
            OperatingSystems.Linux -> "lib/app" to "lib/runtime"
            // On macOS APP_DIR is Contents, so these resolve to Contents/Resources and
            // Contents/runtime/Contents/Home.
            OperatingSystems.macOS -> "Resources" to "runtime/Contents/Home"
            // No native Windows launcher EXE ships with this build, so none can be made here.
            else -> throw UserError("JVM launchers for ${machine.os} need the native launcher binary, which this build doesn't ship.")
        }
        val command = listOf("exec \"\$APP_DIR/$javaHome/bin/java\"", "-cp \"\$APP_DIR/$appFiles/*\"") +
            config.options(machine, jvmConfig).map { shellQuote(it) } + shellQuote(mainClass) + "\"\$@\""
        // readlink -f resolves symlinks in $0, so a link elsewhere still leads to the real
        // launcher directory, whose parent becomes APP_DIR.
        val script = "#!/bin/sh\nAPP_DIR=\"\$(cd \"\$(dirname \"\$(readlink -f \"\$0\")\")/..\" && pwd)\"\n" + command.joinToString(" ") + "\n"
        // writeText truncates any existing file at this path.
        val path = Files.createDirectories(launcherDir).resolve(launcherName)
        path.writeText(script)
        // On filesystems without POSIX attributes the script is written but not marked executable.
        if ("posix" in FileSystems.getDefault().supportedFileAttributeViews())
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwxr-xr-x"))
    }

    /**
     * Wraps the value in single quotes; an embedded quote closes, escapes and reopens, so it's
     * becomes 'it'\''s'.
     */
    private fun shellQuote(s: String) = "'" + s.replace("'", "'\\''") + "'"
}
