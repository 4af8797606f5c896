package hydraulic.app.impl

import com.github.ajalt.mordant.markdown.Markdown
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextColors.Companion.gray
import com.github.ajalt.mordant.rendering.TextColors.Companion.hsl
import com.github.ajalt.mordant.rendering.TextColors.black
import com.github.ajalt.mordant.rendering.TextColors.blue
import com.github.ajalt.mordant.rendering.TextColors.brightWhite
import com.github.ajalt.mordant.rendering.TextColors.brightYellow
import com.github.ajalt.mordant.rendering.TextColors.red
import com.github.ajalt.mordant.rendering.TextColors.white
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.terminal.Terminal

import hydraulic.app.Application
import hydraulic.types.printables.Notice
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.hashToHSLColor
import hydraulic.utils.os.CurrentOperatingSystem

import java.io.BufferedWriter
import java.io.InputStream
import java.lang.management.ManagementFactory
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.io.path.absolute
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.isReadable
import kotlin.io.path.notExists
import kotlin.io.path.outputStream
import kotlin.io.path.readText
import kotlin.io.path.useLines
import kotlin.io.path.writeText
import kotlin.system.exitProcess

import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger
import org.tinylog.provider.ProviderRegistry

import picocli.CommandLine
import picocli.CommandLine.IExecutionStrategy
import picocli.CommandLine.ParseResult
import picocli.CommandLine.RunLast

const val AGREE_TO_LICENSE_FLAG = "--agree-to-license"

/**
 * The instantiated application framework, setup to operate on a particular app.
 * This is an implementation detail and is not meant to be called from an app type.
 */
class AppFrameworkInstance internal constructor(internal val app: InternalAccess, private val metadata: Application.Metadata) : IExecutionStrategy {

    private var loggingInitialized = false
    private val tinyLogOverrideFile = app.pathToLogging.resolve("logging.txt")
    private val loggingShutdownAlready = AtomicBoolean(false)

    override fun execute(parseResult: ParseResult): Int {
        Thread.currentThread().name = "${metadata.displayName} main thread"

        // If showing help or version we don't want anything else to happen.
        if (parseResult.isUsageHelpRequested || parseResult.isVersionHelpRequested)
            // Help and version output return before logging, EULA checks and app.init run, so
            // these work even when startup would fail.
            return CommandLine.RunLast().execute(parseResult)

        try {
            // Set the user agent to the vendor, app name and version.
            HTTP.setDefaultUserAgent(
                    "${metadata.vendor} ${metadata.displayName} ${metadata.version}")

            // This triggers creating the terminal.
            TerminalAccess.terminal

            // Logging is configured before anything logs. Configuration.replace fails once tinylog
            // has been used, which is why any earlier Logger call breaks setup.
            setupTinyLog()
            logStartupMessage(parseResult)
            maybeCreateCacheDirectory()
            Logger.trace { "Reached app startup in ${secondsSinceMainWasReached()} seconds." }
            maybeDisplayThirdPartyLegalNotices()
            // The EULA check runs after legal notices, so --show-legal exits without needing
            // agreement first.
            maybeShowEULA(parseResult)
            app.init()
        } catch (e: Exception) {
            // Startup failures go through the shared handler and return 1, without running the
            // command or closing the app.
            ExceptionHandler(this).handleExecutionException(e, null, parseResult)
            return 1
        }

        // Now run the command.
        return app.use { RunLast().execute(parseResult) }
    }

    private fun maybeCreateCacheDirectory() {
        try {
            // This is called again by maybeShowEULA, so it has to be idempotent. Filesystems that
            // cannot create directories are tolerated here and fail later on write.
            if (app.pathToCache.notExists())
                app.pathToCache.createDirectories()
        } catch (e: UnsupportedOperationException) {
            // The filesystem doesn't support this.
        }
    }

    fun finish(exitCode: Int) {
        closeGlobalProgressTracker()
        // If startup failed before setupTinyLog finished, no provider was configured, and shutting
        // it down is skipped.
        if (loggingInitialized) shutdownLogging(exitCode)
        // Exit code 2 is the non-interactive EULA refusal, so a log is not shown for it. The log
        // is only displayed for other failures when --show-log is set to "error".
        if (exitCode != 0 && exitCode != 2 && app.baseFlags.showLog == "error") {
            displayLastLogFile(startAtEnd = true)
        }
        exitProcess(exitCode)
    }

    private fun getLogFile() = app.pathToLogging.resolve("log.{count}.txt")

    /** Log a nice header for the log file. */
    private fun logStartupMessage(parseResult: ParseResult) {
        // Continuation lines are indented to line up with the values after the bullet labels in
        // the header below.
        fun List<String>.indent() = joinToString("\n|                     ")
        Logger.debug {"""
                |${metadata.displayName} ${metadata.version} starting up. Time is ${ZonedDateTime.now(ZoneId.systemDefault()).format(DateTimeFormatter.RFC_1123_DATE_TIME)}
                |• Command line:      ${parseResult.expandedArgs().indent()} 
                |• Working directory: ${Path.of(".").absolute().normalize()}
                |• JVM arguments:     ${ManagementFactory.getRuntimeMXBean().inputArguments.indent()}
                |• JVM info:          ${System.getProperty("java.vm.vendor")} ${System.getProperty("java.version")} (${System.getProperty("java.vendor.version")})
                |• Running on:        ${System.getProperty("os.name")} ${System.getProperty("os.version")} ${System.getProperty("os.arch")}
                |• Logging to:        ${getLogFile().toString().replace("{count}", "latest")}
                |You may specify TinyLog logging configuration in $tinyLogOverrideFile (see https://tinylog.org/v2/configuration/).
                |
            """.trimMargin()
        }
    }

    private fun setupTinyLog() {
        // The syntax for these property files is: https://tinylog.org/v2/configuration/
        val logFilePath = getLogFile().toString().replace("\\", "\\\\") // Escape backslashes as this is a properties file, which eats them.
        val latestFilePath = app.pathToLogging.resolve(LATEST_LOG).toString().replace("\\", "\\\\")
        // The LOGGING environment variable sets the file log level and defaults to debug.
        val verbosity = System.getenv("LOGGING") ?: "debug"

        // Only log source file names and lines if every frame has debug info.
        val hasFileNameInLogFile = Throwable().stackTrace.all { it.fileName != null }

        // All apps get regular logging to a file. Additional/overridden properties are loaded from
        // tinylog.properties files, if present.
        var config = """
            # Normal logging to a file, viewable with --show-log. 20 logs are kept and old logs are deleted.
            writer1 = rolling file
            writer1.level = $verbosity
            writer1.format = {L{level-code} {T{thread-id}|min-size=4} {uptime: HH:mm:ss.SS} [{context: scope-name}] ${if (hasFileNameInLogFile) "{file}:{line}" else "{class-name}"}|min-size=48}{pipe}  {message|indent=2}  
            writer1.file = $logFilePath
            writer1.latest = $latestFilePath
            writer1.policies = startup
            writer1.locale = en_US
            writer1.charset = UTF-8
            writer1.backups = 20

            # We'll handle shutdown ourselves thanks.
            autoshutdown = false
            
            # Cleaner error messages.
            exception = strip: jdk.internal
        """
        // Enable console logging if -v is used.
        val verbosityLevel = app.baseFlags.verbosity.size
        // One -v gives info, two give debug, and three or more give trace on the console. Without
        // -v only the file writer exists.
        if (verbosityLevel > 0) {
            val level = when (verbosityLevel) { 1 -> "info"; 2 -> "debug"; else -> "trace" }
            config += """
            # Enabled by the --verbose flag.
            writer2 = colored console
            writer2.level = $level
            """
        }

        // Load up any settings files provided on the classpath.
        config += Collections.list(app::class.java.classLoader.getResources("tinylog.properties"))
                .joinToString("\n\n") { url ->
                    url.openStream().use { it.bufferedReader().readText() }
                }
        // Load up any override file in the log directory.
        if (tinyLogOverrideFile.exists()) config += tinyLogOverrideFile.readText()

        // Replace tinylog's configuration with the combined properties.
        @Suppress("UNCHECKED_CAST")
        val prop = Properties().apply { load(config.trimIndent().reader()) } as Map<String, String>
        try {
            Configuration.replace(prop)
        } catch (e: UnsupportedOperationException) {
            throw IllegalStateException("You accessed the logging system from the constructor of your application class. " +
                    "This prevents logging from being properly configured.")
        }

        // This is set only after Configuration.replace succeeds, so finish does not shut down an
        // unconfigured provider.
        loggingInitialized = true
    }

    /**
     * If the user passes the --show-log flag, shows the last log file and exits before any other startup work
     * happens. Otherwise returns the args unchanged.
     */
    fun previewArgs(args: Array<String>): Array<String> {
        // --show-log is checked on the raw args before picocli parsing. The process exits with 0
        // whether or not the log could be displayed.
        if ("--show-log" in args) {
            try {
                displayLastLogFile(startAtEnd = false)
            } catch (e: Throwable) {
                exitProcess(0)  // Exit quietly if displaying the log fails or is interrupted.
            }
            exitProcess(0)
        }
        return args
    }

    private val eulaStream: InputStream? get() = app::class.java.getResourceAsStream("/EULA.md")
    /**
     * Each access opens a new resource stream. This one is closed at once and only its presence is
     * tested.
     */
    val hasEULA: Boolean get() = eulaStream?.close() != null

    private fun maybeShowEULA(parseResult: ParseResult) {
        val eulaStream = eulaStream ?: return  // Not distributing a EULA.
        // The first line must contain "version N", case-insensitively, with N an integer. For
        // example "# EULA Version 3" requires agreement to version 3 or later.
        val firstLine = eulaStream.bufferedReader().useLines { it.first() }.lowercase()
        val requiredVersion = Regex("version ([0-9]+)").find(firstLine)?.let { it.groupValues[1].toInt() }
        checkNotNull(requiredVersion) { "Could not locate 'version X' string in first line of $EULA_FILE_NAME, where X must be an integer" }

        // See if the user has already agreed this version or later.
        var extraMessage: String? = null
        maybeCreateCacheDirectory()
        val eulaAcceptedFile = app.pathToCache.resolve("license-agreement")
        if (eulaAcceptedFile.isReadable()) {
            // A stored version at or above the required one counts as acceptance. For example, a
            // stored 3 satisfies a requirement of 2, but not of 4.
            if (eulaAcceptedFile.readText().toInt() >= requiredVersion)
                return
            extraMessage = "Please review this updated license agreement."
        }

        // The user hasn't agreed yet, check for an environment variable like MY_APP_AGREE_TO_LICENSE,
        // which takes precedence over the flag below.
        val agreeVar = app.applicationMetadata.cliName.uppercase().replace("-", "_") + "_AGREE_TO_LICENSE"
        val license = System.getenv(agreeVar)?.toIntOrNull()
        if (license != null) {
            if (license >= requiredVersion) {
                Logger.info("Automatically agreeing to license agreement via the $agreeVar environment variable ($license >= $requiredVersion)")
                eulaAcceptedFile.writeText(license.toString())
                return
            } else {
                extraMessage = "The `$agreeVar=$license` environment variable is agreeing to a previous version.\nPlease review this updated license agreement."
            }
        }

        // Check for explicit flag.
        if (parseResult.hasMatchedOption("--agree-to-license")) {
            val agreementVersion = parseResult.matchedOption("--agree-to-license").getValue<Int>()
            if (agreementVersion >= requiredVersion) {
                Logger.info("Automatically agreeing to license agreement version $requiredVersion via flag ($agreementVersion >= $requiredVersion)")
                eulaAcceptedFile.writeText(agreementVersion.toString())
                return
            } else {
                extraMessage = "The --agree-to-license=$agreementVersion flag is agreeing to a previous version. Please review this updated license agreement."
            }
        }

        // User hasn't accepted, show it on a console.
        Logger.info("Showing license agreement.")
        // The stream read earlier for the version was consumed by useLines, so a fresh one is
        // opened here.
        val eula = this.eulaStream!!.bufferedReader().use { it.readText() }
        if (TerminalAccess.fancy) {
            pager("LEGAL") { writer ->
                if (extraMessage != null) {
                    writer.write(TerminalAccess.terminal.render(Markdown("**$extraMessage**\n")))
                }
                writer.write("After reviewing the agreement press 'q' to exit the pager.\n")
                writer.write("\n")
                val md = Markdown(eula)
                writer.write(TerminalAccess.terminal.render(md))
            }
            println("To indicate agreement, please type 'agree' and press enter, or anything else to disagree and quit.")
            // Quotes and case are ignored, so 'Agree' is accepted. Any other input, or end of
            // input, ends with a UserError.
            val agree = System.console().readLine("❯ ")?.trim()?.removeSurrounding("'")?.lowercase()
            if (agree != "agree") {
                throw UserError("You must agree to the license before using this software.")
            }
            println()
            println(Notice.Info("Nice. You can use the --agree-to-license=$requiredVersion flag or set $agreeVar=$requiredVersion to bypass this prompt in future."))
            println()
            eulaAcceptedFile.writeText(requiredVersion.toString())
        } else {
            extraMessage?.let { println("$it\n\n") }
            println(eula)
            println()
            println("--------")
            println()
            println("No supported terminal is available with which to interactively obtain agreement.")
            val instructions = "Use the --agree-to-license=$requiredVersion flag or set $agreeVar=$requiredVersion to indicate agreement non-interactively after reviewing the above agreement."
            println(instructions)
            if (CurrentOperatingSystem.isRunningOnWindows()) {
                println()
                println("Tip: use Windows Terminal to benefit from full functionality: https://docs.microsoft.com/en-us/windows/terminal/")
            }
            // Without an interactive terminal agreement can't be obtained, so the process exits
            // with code 2, which finish also treats as not worth showing the log for.
            exitProcess(2)
        }
    }

    private fun maybeDisplayThirdPartyLegalNotices() {
        if (app.baseFlags.showLegal) {
            val notices = app.pathToAppFiles.resolve("legal").resolve("NOTICES")
            if (notices.notExists()) {
                println("There are no obligatory legal notices for this app.")
                return
            } else {
                if (TerminalAccess.fancy) {
                    pager("NOTICES", wrapLines = true) { writer ->
                        notices.inputStream().bufferedReader().use {
                            it.copyTo(writer)
                        }
                    }
                } else {
                    notices.useLines { lines -> lines.forEach(::println) }
                }
            }
            // --show-legal always exits with 0 after showing the notices, and the app command
            // never runs.
            exitProcess(0)
        }
    }

    private fun displayLastLogFile(startAtEnd: Boolean) {
        val log = app.pathToLogging.resolve(LATEST_LOG)
        // Without a console the pager can't be used, so the log is printed plain and uncolored.
        if (System.console() != null) {
            pager("Log", startAtEnd, false) {
                colorLogFileAndWriteTo(log, it)
            }
        } else {
            log.useLines { lines -> lines.forEach(::println) }
        }
    }

    private fun colorLogFileAndWriteTo(logFile: Path, output: BufferedWriter) {
        // Perform coloring of the log file and insert a header at top.
        val badgeSize = 8
        val terminal = Terminal()
        var indentAmount: Int = 0
        var badgeColor: TextStyle? = null
        var textColor: TextColors? = null
        var textStyle: TextStyle? = null
        var stripes = "  "
        terminal.info.updateTerminalSize()
        val header = "\uD83D\uDCA1 Type -S<return> to toggle wrapping. / to search. Arrow keys to move. Stripes indicate threads/source files."
        // The header is padded with spaces to the terminal width so the blue bar spans the whole
        // line.
        output.append((brightWhite on blue)(header + " ".repeat(maxOf(0, terminal.info.width - header.length))))
                .append('\n')
        FileChannel.open(logFile).use { channel ->
            for (line in Channels.newInputStream(channel).bufferedReader().lineSequence()) {
                // Log lines written by writer1 start with 'L' and the level code, and the format
                // puts a '|' before the message, so a leading 'L' plus a '|' marks the start of an
                // entry. Anything else is treated as a continuation of the previous entry.
                val pipeIndex = line.indexOf('|')
                if (line.startsWith('L') && pipeIndex != -1) {
                    // This appears to be the beginning of a log line.
                    val badge = line.substring(badgeSize until pipeIndex-1)
                    val text = line.substring(pipeIndex + 3)
                    val thread = badge.substringAfter(" ").split(':').firstOrNull()
                    var badgeFull = badge.substringBefore(" ")

                    // Header may contain thread ID as well.
                    var threadId = -1
                    // Position 3 holds 'T' only when the thread id follows the level code. The id
                    // comes from the four columns after it, which matches the min-size=4 padding
                    // in the format.
                    if (line[3] == 'T') {
                        threadId = line.substring(4..7).trim().toInt()
                        badgeFull += " T${threadId}".padEnd(5)
                    }

                    // The second character is the tinylog level code. Lower numbers are more
                    // severe: 1 and 2 get the red and yellow badges, and 4 and 5 are styled as the
                    // quieter levels.
                    val levelInt = line[1].digitToInt()

                    // Add pretty stripes indicating the debug level and thread name.
                    fun stripe(i: Int, o: Any?): String {
                        // Hashing the thread id and the thread name gives each thread a stable
                        // stripe color, so interleaved threads can be told apart. Levels below 2
                        // show '!' in the stripe.
                        val (h, s, l) = o.hashToHSLColor()
                        return (white on hsl(h, s.toFloat(), l.toFloat()))(if (i < 2) "!" else " ")
                    }
                    stripes = if (thread != null) stripe(levelInt, threadId) + stripe(levelInt, thread) else "  "
                    indentAmount = badgeFull.length
                    badgeColor = when (levelInt) {
                        1 -> red
                        2 -> brightYellow
                        else -> gray(0.2)
                    }
                    textColor = when (levelInt) {
                        2 -> black
                        4, 5 -> white
                        else -> brightWhite
                    }
                    textStyle = when (levelInt) {
                        4 -> TextStyle()
                        5 -> TextStyle(dim = true)
                        else -> TextStyle(bold = true)
                    }
                    val badgeText = (textColor!! on badgeColor!!)(badgeFull)
                    output.append(terminal.render(badgeText + stripes + " " + textStyle!!(text))).append('\n')
                } else if (line.startsWith("Exited with code ")) {
                    output.append(line).append('\n')
                } else {
                    // This appears to be a subsequent (additional) log line for the prior log entry.
                    // We assume that any non-logger output is associated with a logging message from the
                    // same thread and need to preserve the stripes. If there are multiple threads mixing
                    // on the same line... oh well, we just won't color properly.
                    val spaces = (textColor!! on badgeColor!!)(" ".repeat(indentAmount))
                    // The first two characters are dropped to undo the two-space indent that the
                    // message format adds to continuation lines.
                    output.append(terminal.render(spaces + stripes + " " + textStyle!!(line.drop(2)))).append('\n')
                }
                output.flush()
            }
        }
    }

    /**
     * Shuts down logging and appends a line to the latest log file recording the exit code.
     * Only does anything the first time it's called.
     */
    fun shutdownLogging(exitCode: Int) {
        // getAndSet makes this run once, even when finish and other callers race. A second
        // shutdown of the provider, or a duplicate exit line, is avoided.
        if (loggingShutdownAlready.getAndSet(true)) return
        Logger.debug { "Execution complete in ${secondsSinceMainWasReached()} seconds" }
        // Shut down the logging provider.
        ProviderRegistry.getLoggingProvider().shutdown()
        // Now logging is shut down, we can write one final line to the latest log to note our exit code.
        val latestLogFile = app.pathToLogging.resolve(LATEST_LOG)
        // The exit line is written only after the provider has shut down, so it cannot interleave
        // with buffered log output. It is skipped if logging never created the file.
        if (latestLogFile.exists()) {
            latestLogFile.outputStream(StandardOpenOption.APPEND).writer().use {
                it.append("Exited with code $exitCode").append('\n')
            }
        }
    }

    companion object {
        private const val EULA_FILE_NAME = "EULA.md"
    }
}
