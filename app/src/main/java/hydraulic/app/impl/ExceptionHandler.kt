/*
 * Turns exceptions from command execution, and uncaught exceptions on any thread, into console
 * messages, log entries and an exit code. handleExecutionException unwraps ExecutionException and
 * picks an exit code of 2 for user and file-not-found errors and 1 otherwise. It prints a styled
 * message on an interactive terminal or plain text elsewhere, logs the error, then closes the
 * shared progress tracker and shuts logging down. Both paths first mark
 * ExtendedNoSuchFileException chains with the app directories whose contents may be logged.
 * Building an instance installs it as the default uncaught exception handler.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.rendering.Whitespace
import com.github.ajalt.mordant.terminal.Terminal

import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.kotlin.utils.text.withSpacesBetweenRunTogetherWords
import hydraulic.types.printables.Notice
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError

import java.io.FileNotFoundException
import java.io.PrintStream
import java.lang.Thread.UncaughtExceptionHandler
import java.nio.file.NoSuchFileException
import java.util.concurrent.ExecutionException

import org.tinylog.kotlin.Logger

import picocli.CommandLine
import picocli.CommandLine.IExecutionExceptionHandler
import picocli.CommandLine.ParseResult

/**
 * Handles any exception thrown during execution.  Attempts to translate the exception into a useful message
 * and also close any extant file loggers or progress trackers.
 */
class ExceptionHandler(private val instance: AppFrameworkInstance) : IExecutionExceptionHandler, UncaughtExceptionHandler {

    /**
     * Captured once at construction, so uglyError and the last-resort catch write to the stream
     * System.err held then, even if it is replaced later.
     */
    private val cachedStdErr = System.err

    init {
        // Runs in the constructor, so the handler covers every thread without its own handler from
        // the moment the instance exists.
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    private val pathToLogFile = instance.app.pathToLogging.resolve(LATEST_LOG)

    /**
     * Walks the whole cause chain, not just the top exception. pathToCache and
     * pathToPersistentData are wrapped in runCatching, so a failure to resolve either drops it
     * from the set (setOfNotNull removes nulls) instead of aborting the logging.
     */
    private fun prepareExceptionForLogging(e: Throwable) {
        var ex: Throwable? = e
        while (ex != null) {
            if (ex is ExtendedNoSuchFileException) {
                ex.parentsInWhichContentsLoggingIsOK = setOfNotNull(
                        instance.app.pathToLogging,
                        runCatching { instance.app.pathToCache }.getOrNull(),
                        runCatching { instance.app.pathToPersistentData }.getOrNull(),
                        instance.app.pathToConfiguration)
            }
            ex = ex.cause
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        prepareExceptionForLogging(e)
        Logger.error(e, "Uncaught exception in ${t.name} (TID ${t.id})")
    }

    override fun handleExecutionException(originalEx: Exception, cmd: CommandLine?, parseResult: ParseResult): Int {
        try {
            // If an ExecutionException has a null cause, the !! throws and the outer catch returns
            // -99.
            val e: Throwable = if (originalEx is ExecutionException) originalEx.cause!! else originalEx
            val exitCode = if (nonCrashExceptions(e)) 2 else 1
            val terminal = TerminalAccess.terminal
            // Non-interactive output gets plain text with no styling or width handling.
            if (terminal.info.interactive) {
                prettyError(e, terminal)
            } else {
                uglyError(e)
            }
            // A UserError is logged with its message followed by the stack trace minus the leading
            // message text, so the message appears once; anything else is logged as an uncaught
            // exception.
            if (e is UserError) {
                prepareExceptionForLogging(e)
                Logger.error("User error, reported on the console:\n${e.message}${e.stackTraceToString().substringAfter(e.message)}")
            } else {
                uncaughtException(Thread.currentThread(), e)
            }
            // The progress tracker is closed before logging shuts down, and the exit code is
            // passed to that shutdown.
            closeGlobalProgressTracker()
            instance.shutdownLogging(exitCode)
            return exitCode
        } catch (e: Throwable) {
            // Any failure while handling is printed raw and reported as -99, distinct from the
            // normal 1 and 2.
            e.printStackTrace(cachedStdErr)
            return -99
        }
    }

    private fun uglyError(ex: Throwable) {
        if (printNonCrashingError(ex, cachedStdErr)) {
            if (ex is UserError) {
                // Bullets are used only when there are at least two causes. For UserError →
                // IOException → null, the single cause is printed without a bullet.
                val hasNestedCauses = ex.cause?.cause != null
                var lastMsg: String? = ex.message
                var cause = ex.cause
                while (cause != null) {
                    // Skip a cause whose message is the same as the one printed just before it.
                    if (cause.message != lastMsg) {
                        val msg = betterExceptionMessage(cause)
                        cachedStdErr.println(if (hasNestedCauses) " • $msg" else msg)
                        lastMsg = cause.message
                    }
                    cause = cause.cause
                }
            }
        } else {
            val bugURL = instance.app.applicationMetadata.bugSubmissionURL
            // The mailto: prefix is stripped so an email address reads plainly; a null URL adds
            // nothing.
            val bugOrEmptyMsg = if (bugURL == null) "" else "Please submit a bug report to ${bugURL.toString().removePrefix("mailto:")}. "
            cachedStdErr.println("Internal error. $bugOrEmptyMsg\nFull log can be found in $pathToLogFile")
            cachedStdErr.println(ex.stackTraceToString())
        }
    }

    /**
     * These types decide the exit code of 2 rather than 1.
     */
    private fun nonCrashExceptions(ex: Throwable) = ex is UserError ||
            ex is FileNotFoundException ||
            ex is NoSuchFileException  ||
            ex is kotlin.io.NoSuchFileException

    /**
     * Returns true when it printed its own message for a known non-crash type; false tells the
     * caller to report an internal error. The extended branch comes before the plain
     * file-not-found branches because when takes the first match.
     */
    private fun printNonCrashingError(ex: Throwable, err: PrintStream) : Boolean {
        return when (ex) {
            is UserError -> {
                err.println(Notice.Error(ex.localizedMessage))
                true
            }
            is ExtendedNoSuchFileException -> {
                err.println(Notice.Error("File not found: ${ex.messagePlusJustification}"))
                // The directory listing and any suggestion go to standard output, after the notice
                // on the error stream.
                println()
                println("Contents of ${ex.descriptionOfRelativePath}:")
                println(ex.contentsOfNearestParent)
                ex.mostSimilarFileName?.let {
                    println()
                    println(MimeTypedString.markdown("Did you mean **$it**?"))
                }
                true
            }
            is FileNotFoundException, is NoSuchFileException -> {
                err.println(Notice.Error("File not found: ${ex.message}"))
                true
            }
            is kotlin.io.NoSuchFileException -> {
                // Falls back to the file path when the exception carries no message.
                err.println(Notice.Error("File not found: ${ex.message ?: ex.file.toString()}"))
                true
            }
            else -> false
        }
    }

    private fun prettyError(ex: Throwable, t: Terminal) {
        // Refreshed first because printExceptionCauses wraps to t.info.width.
        t.info.updateTerminalSize()
        val err = System.err
        if (printNonCrashingError(ex, err)) {
            if (ex is UserError) {
                printExceptionCauses(ex, t, t.theme.info)
            }
        } else {
            System.err.println(Notice.Error("Internal error: ${TextStyles.bold(betterExceptionMessage(ex))}"))
            printExceptionCauses(ex, t, t.theme.danger)
            // The hyperlink targets the full URL while its visible text drops mailto:.
            val bugMessage = instance.app.applicationMetadata.bugSubmissionURL?.let { url ->
                val theURL = TextStyles.hyperlink(url.toString())
                "to ${theURL("${url.toString().removePrefix("mailto:")}")} "
            } ?: ""
            System.err.println(t.render(t.theme.info("The application has crashed. Use --show-log for details.\n\nPlease submit a bug report $bugMessage" +
                    "with the log file below:\n$pathToLogFile")))
        }
    }

    private fun printExceptionCauses(ex: Throwable, t: Terminal, style: TextStyle) {
        val multipleCauses = ex.cause?.cause != null
        var msg = ex.message
        var cause = ex.cause
        while (cause != null) {
            // Skip a cause whose message is the same as the one printed just before it.
            if (cause.message != msg) {
                val betterMsg = betterExceptionMessage(cause)
                val msgToDisplay = if (multipleCauses) " • $betterMsg" else betterMsg
                // PRE_WRAP keeps the message's own whitespace, and the width never drops below 120
                // columns even on a narrower terminal.
                System.err.println(t.render(style(msgToDisplay), Whitespace.PRE_WRAP, width = Integer.max(120, t.info.width)))
                msg = cause.message
            }
            cause = cause.cause
        }
    }

    /**
     * The name is the class's simple name minus an Exception suffix, passed through
     * withSpacesBetweenRunTogetherWords. A class named exactly Exception, or an anonymous class,
     * gives a blank name, so only the details are shown, or "An unknown error occurred" if there
     * are none. A named class with no message gives "Error: name".
     */
    private fun betterExceptionMessage(ex: Throwable): String {
        val name = withSpacesBetweenRunTogetherWords(ex.javaClass.simpleName.removeSuffix("Exception"))
        val details = ex.localizedMessage ?: ex.message ?: ""
        return if (name.isBlank() && details.isNotBlank())
            details
        else if (name.isBlank() && details.isBlank())
            "An unknown error occurred"
        else if (details.isNotBlank())
            "$name: $details"
        else
            "Error: $name"
    }
}
