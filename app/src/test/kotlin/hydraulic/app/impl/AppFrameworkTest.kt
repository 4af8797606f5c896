/*
 * Tests the app framework's argument preview, its exception handler and the coloured console log
 * writer against a stub InternalAccess whose paths all sit under one temporary directory. The
 * stub's metadata supplies the bug report address that the crash path prints, and each test builds
 * a fresh AppFrameworkInstance from it. The handler test swaps System.err for a buffer and
 * restores the stream and the default uncaught exception handler after every call, so one case
 * cannot leak into the next.
 */
package hydraulic.app.impl

import hydraulic.app.Application
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintStream
import java.net.URI
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.tinylog.Level
import org.tinylog.configuration.ServiceLoader
import org.tinylog.writers.Writer
import picocli.CommandLine

class AppFrameworkTest {
    private val dir = Files.createTempDirectory("app-test")

    /**
     * Progress reports go nowhere, and trackProgressWith hands back the same stub rather than a
     * new one.
     */
    private val app = object : InternalAccess {
        override val applicationMetadata = Application.Metadata("Test App", "test-app", "Vendor", "1.0", false,
            bugSubmissionURL = URI("mailto:bugs@example.com"))
        override val pathToCache = dir.resolve("cache")
        override val pathToPersistentData = dir.resolve("data")
        override val pathToConfiguration = dir.resolve("config")
        override val pathToAppFiles = dir
        override val pathToLogging = dir.resolve("logs")
        override val baseFlags = BaseFlags()
        override val progressTracker = Progress.Consumer { }
        override fun trackProgressWith(consumer: Progress.Consumer) = this
    }

    private fun instance() = AppFrameworkInstance(app, app.applicationMetadata)

    @Test
    fun `previewArgs leaves flags that picocli handles in place`() {
        // previewArgs must return these arguments unchanged, with the same contents in the same
        // order.
        val args = arrayOf("-v", "--show-log=error", "--show-legal", "build")
        assertArrayEquals(args, instance().previewArgs(args))
    }

    @Test
    fun `exception handler reports user errors plainly and crashes with the bug address`() {
        TerminalAccess.terminal  // Let the terminal capture the real streams first.
        // Parsing no arguments gives the parse result that the handler takes as its third
        // argument.
        val parseResult = CommandLine(BaseFlags()).parseArgs()
        val savedErr = System.err
        val savedHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Returns the handler's exit code together with everything it wrote to standard error
        // during the call.
        fun handle(e: Exception): Pair<Int, String> {
            val err = ByteArrayOutputStream()
            System.setErr(PrintStream(err, true))
            try {
                return ExceptionHandler(instance()).handleExecutionException(e, null, parseResult) to err.toString()
            } finally {
                System.setErr(savedErr)
                Thread.setDefaultUncaughtExceptionHandler(savedHandler)
            }
        }

        // A UserError exits with 2 and prints its message, then its cause as the cause's short
        // name and message on the next line.
        val (userCode, userErr) = handle(UserError("The input is not valid.", IOException("disk full")))
        assertEquals(2, userCode)
        assertEquals(listOf("The input is not valid.", "IO: disk full"), userErr.lines().take(2))

        // Any other exception is treated as a crash: exit code 1, a request for a bug report
        // naming the metadata's address, and the exception's simple class name with its message.
        val (crashCode, crashErr) = handle(IllegalStateException("boom"))
        assertEquals(1, crashCode)
        assertTrue("Internal error. Please submit a bug report to bugs@example.com." in crashErr, crashErr)
        assertTrue("IllegalStateException: boom" in crashErr, crashErr)
    }

    @Test
    fun `coloured console writer is registered and renders a warning`() {
        assertTrue(ServiceLoader(Writer::class.java, Map::class.java).create("colored console", emptyMap<String, String>()) is ColoredConsoleWriter)
        // ANSI colour escapes are stripped so the assertions see plain text.
        val text = ColoredConsoleWriter.renderPaddedMessage(IOException("disk full"), Level.WARN, "Careful\nnow", "build")!!
            .replace(Regex("\u001B\\[[0-9;]*m"), "")
        assertTrue(text.startsWith("\u276f [build] Careful\n"), text)
        // Later message lines follow on the platform's line separator, then the exception with a
        // location inside this test class.
        assertTrue("now" + System.lineSeparator() + "java.io.IOException: disk full @ hydraulic.app.impl.AppFrameworkTest" in text, text)
        // At Level.OFF nothing is rendered and the result is null.
        assertNull(ColoredConsoleWriter.renderPaddedMessage(null, Level.OFF, "x", null))
    }
}
