package hydraulic.shell.impl

import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.io.PrintWriter
import java.util.LinkedList
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference
import java.util.spi.ToolProvider
import org.tinylog.Level
import org.tinylog.format.MessageFormatter
import org.tinylog.kotlin.Logger
import org.tinylog.provider.ProviderRegistry

/**
 * Pipes default to a 1 KiB buffer; 64 KiB lets a writer get this far ahead of its reader before it
 * blocks.
 */
private const val PIPE_SIZE = 64 * 1024

/** A redirect such as `2>>file` as written after a command: [spec] is the whole word, [target] what follows the `>`. */
internal data class ParsedRedirect(val isStdErr: Boolean, val target: String, val isAppend: Boolean, val spec: String)

/** One command of a script, with the handlers for its output and where a `>return:` redirect leaves its value. */
internal class RunLine(
    val args: List<String>,
    val stdOutHandlers: List<HandlerAndSpec>,
    val stdErrHandlers: List<HandlerAndSpec>,
    val returnValue: AtomicReference<Any>?
) {
    class HandlerAndSpec(val handler: (InputStream) -> Unit, val spec: String)
}

/** A started command, either a process or an in-JVM tool. [stdOut] is null when the command writes to the console. */
internal class ExecState(
    val stdOut: InputStream?,
    val stdErr: InputStream,
    val future: CompletableFuture<Int>,
    val destroy: () -> Unit,
    val cmdAsString: String
)

/**
 * Reads [stream] to its end on a thread of its own from construction on, logging each line at [level] and keeping the
 * last [linesToSave] for error reports.
 */
internal class StdErrCollector(stream: InputStream, private val linesToSave: Int, private val level: Level) {
    private val lines = LinkedList<String>()

    /**
     * Only the collector thread touches lines. The future returns a copy of the last lines once
     * the stream ends.
     */
    val asyncCollectLines: Future<List<String>> = CompletableFuture.supplyAsync({
        stream.bufferedReader().useLines { seq ->
            for (line in seq) {
                log(level, line)
                lines.add(line)
                // Keeps a sliding window. With linesToSave = 20, the 21st line pushes out the 1st.
                if (lines.size > linesToSave) lines.removeFirst()
            }
        }
        lines.toList()
    }, { r -> Thread(r, "stderr collector").apply { isDaemon = true }.start() })

    /** Logs [message] at this collector's level: the lines themselves were logged as they arrived. */
    fun logError(message: String) = log(level, message)

    /**
     * The formatter returns the message unchanged, so braces in a command's output are logged as
     * written.
     */
    private fun log(level: Level, message: String) =
        ProviderRegistry.getLoggingProvider().log(3, "EXEC", level, null, MessageFormatter { m, _ -> m }, message)
}

/**
 * Runs a [ToolProvider] on its own thread. Its output is readable from [stdOut] (if [captureStdOut], else it goes to
 * System.out) and [stdErr]; [exitCodeFuture] completes with its return value, or with what it threw.
 */
internal class ToolProviderThread(
    private val tool: ToolProvider,
    private val args: List<String>,
    private val captureStdOut: Boolean
) : Thread(tool.name()) {
    val stdOut: InputStream = PipedInputStream(PIPE_SIZE)
    val stdErr: InputStream = PipedInputStream(PIPE_SIZE)
    val exitCodeFuture = CompletableFuture<Int>()

    private val outWriter = PrintWriter(if (captureStdOut) PipedOutputStream(stdOut as PipedInputStream) else System.out)
    private val errWriter = PrintWriter(PipedOutputStream(stdErr as PipedInputStream))

    init {
        // Daemon, so a tool that never returns does not keep the JVM from exiting.
        isDaemon = true
        // Nobody reads stdOut when it isn't captured, so it is closed straight away.
        if (!captureStdOut) stdOut.close()
    }

    override fun run() {
        try {
            val code = try {
                tool.run(outWriter, errWriter, *args.toTypedArray())
            } finally {
                // Closed in finally so readers of the pipes reach end of stream even when the tool
                // throws.
                errWriter.close()
                // System.out stays open.
                if (captureStdOut) outWriter.close() else outWriter.flush()
            }
            // Completed only after the streams are closed, so a waiter for the exit code has seen
            // all captured output end.
            exitCodeFuture.complete(code)
        } catch (e: Throwable) {
            // Throwable is caught so the future always completes and waiters never hang.
            exitCodeFuture.completeExceptionally(e)
        }
    }
}

/** Feeds what is written to [writeSide] to [handler], on this thread. */
internal class OutputHandlerThread(val spec: String, name: String, val handler: (InputStream) -> Unit) : Thread(name) {
    private val readSide = PipedInputStream(PIPE_SIZE)
    val writeSide: OutputStream = PipedOutputStream(readSide)

    override fun run() {
        try {
            // The pipe is closed once the handler returns or throws, even if it stopped reading
            // early.
            readSide.use { handler(it) }
        } catch (e: Throwable) {
            // A failing handler is logged, not rethrown; only this thread ends.
            Logger.error(e, "Redirect $spec failed")
        }
    }
}
