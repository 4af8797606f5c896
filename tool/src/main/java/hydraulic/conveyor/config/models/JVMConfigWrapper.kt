package hydraulic.conveyor.config.models

import com.typesafe.config.ConfigFactory
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.views.JVMConfig
import hydraulic.conveyor.config.views.JVMConfig.Launcher
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.JarFile
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile

/**
 * The JVM settings with what was found in the app's files: [inputs] (the laid out inputs), the [javaVersion] of
 * the JDK and the `--add-opens` flags ([opens]) the app's code needs.
 */
class JVMConfigWrapper(
    private val inputs: Path,
    val javaVersion: Runtime.Version,
    val opens: List<String>,
    val jvm: JVMConfig,
) {
    /** The GUI launcher. Without a configured main class, the Main-Class of the first JAR that has one is used. */
    val gui: Launcher by lazy {
        val gui = jvm.gui
        // Inference runs only when no main class is configured. A null result keeps the configured
        // launcher unchanged.
        val inferred = if (gui.mainClass == null) inferMainClass() else null
        if (inferred == null) gui
        else Launcher(ConfigFactory.parseMap(mapOf("main-class" to inferred, "exe-name" to gui.exeName, "console" to gui.console, "options" to gui.options)))
    }

    /**
     * An absent cli list means no CLI launchers.
     */
    val cli: List<Launcher> get() = jvm.cli ?: emptyList()

    /** Paths relative to the JDK home to leave out of the bundled runtime. */
    val unwantedJDKFiles: Iterable<String> get() = jvm.unwantedJdkFiles

    /** The options a launcher passes to the JVM on [machine]: configured, inferred, the launcher's own, then system properties. */
    fun options(machine: Machine, launcher: Launcher): List<String> =
        jvm.getOptions(machine) + opens + launcher.options + jvm.systemProperties.map { (k, v) -> "-D$k=$v" }

    /** The effective settings for [machine], for cache keys. */
    fun asString(machine: Machine): String = buildString {
        appendLine("Java version: $javaVersion")
        // The GUI launcher comes first, then each CLI launcher, all labelled "cli".
        for ((name, launcher) in listOf("gui" to gui) + cli.map { "cli" to it }) {
            appendLine("$name: main-class=${launcher.mainClass} exe-name=${launcher.exeName} console=${launcher.console}")
            // The options vary with the machine, so each machine gets its own string and cache
            // key.
            appendLine("  options: ${options(machine, launcher).joinToString(" ")}")
        }
        appendLine("Unwanted JDK files: ${unwantedJDKFiles.joinToString()}")
    }

    private fun inferMainClass(): String? {
        // A missing inputs directory means nothing is inferred, not an error.
        if (!Files.isDirectory(inputs)) return null
        // Sorting makes "first JAR" follow path order rather than walk order. `use` closes the
        // walk stream.
        val jars = Files.walk(inputs).use { s -> s.filter { it.isRegularFile() && it.extension == "jar" }.sorted().toList() }
        // JARs with no manifest or no Main-Class attribute are passed over.
        return jars.firstNotNullOfOrNull { jar -> JarFile(jar.toFile()).use { it.manifest?.mainAttributes?.getValue("Main-Class") } }
    }
}
