package hydraulic.config

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigIncludeContext
import com.typesafe.config.ConfigIncluder
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigParseOptions
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

/**
 * Lets a config include the output of a command: `include "#!command args"` runs the command with the shell,
 * in the directory of the including file, and parses what it prints to stdout as HOCON. Every other include is
 * handled as usual. In [Mode.IGNORE] command includes contribute nothing and no command is run.
 */
class ExecIncluder(val mode: Mode = Mode.EXECUTE, private val fallback: ConfigIncluder? = null) : ConfigIncluder {
    enum class Mode { EXECUTE, IGNORE }

    /**
     * Returns itself when the fallback is the same instance, so repeated calls don't build new
     * includers.
     */
    override fun withFallback(fallback: ConfigIncluder): ConfigIncluder =
        if (this.fallback === fallback) this else ExecIncluder(mode, fallback)

    override fun include(context: ConfigIncludeContext, what: String): ConfigObject {
        if (!what.startsWith(COMMAND_PREFIX))
            // Only command includes are handled here; without a fallback from withFallback, every
            // ordinary include fails with this message.
            return checkNotNull(fallback) { "No fallback includer" }.include(context, what)
        if (mode == Mode.IGNORE)
            return ConfigFactory.empty().root()
        val command = what.removePrefix(COMMAND_PREFIX).trim()
        // Only the parent of the sibling "x" is used, giving the including file's directory; with
        // no file origin, such as a parsed string, the command runs in the current directory.
        val dir = context.relativeTo("x")?.origin()?.filename()?.let { Path.of(it).toAbsolutePath().parent }
        val output = run(command, dir?.toFile())
        // Passing this includer on lets the command's output hold further command includes, which
        // run in the same mode.
        val options = ConfigParseOptions.defaults().setOriginDescription("output of `$command`").setIncluder(this)
        return ConfigFactory.parseString(output, options).root()
    }

    private fun run(command: String, dir: File?): String {
        // The whole command goes to the shell as one argument, so quoting and pipes in it are
        // interpreted by cmd or sh.
        val shell = if (System.getProperty("os.name").startsWith("Windows")) listOf("cmd", "/c") else listOf("sh", "-c")
        // Standard input is inherited, so the command can prompt on the user's terminal.
        val process = ProcessBuilder(shell + command).directory(dir).redirectInput(ProcessBuilder.Redirect.INHERIT).start()
        // Stderr is drained on another thread while stdout is read here, so a full stderr pipe
        // can't stall the process before stdout ends.
        val stderr = CompletableFuture.supplyAsync { process.errorStream.bufferedReader().readText() }
        val stdout = process.inputStream.bufferedReader().readText()
        val exitCode = process.waitFor()
        if (exitCode != 0)
            throw ConfigException.Generic("The included command `$command` failed with exit code $exitCode: ${stderr.get().trim()}")
        return stdout
    }

    companion object {
        const val COMMAND_PREFIX = "#!"
    }
}
