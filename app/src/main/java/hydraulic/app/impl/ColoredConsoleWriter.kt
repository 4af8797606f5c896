package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.terminal.Terminal
import java.util.EnumSet
import org.tinylog.Level
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.writers.Writer

/**
 * This writer is a simple use of stdout and stderr, is not thread-safe, and does not attempt to clear space for itself
 * to write. Do not write any other data to stdout or stderr while using it.
 *
 * To use this writer, add the line 'writer = hydraulic.app.impl.ColoredConsoleWriter' to tinylog.properties.
 */
class ColoredConsoleWriter(properties: Map<String, String>) : Writer {

	override fun getRequiredLogEntryValues(): Collection<LogEntryValue> = EnumSet.of(
		LogEntryValue.LEVEL,
		LogEntryValue.MESSAGE,
		LogEntryValue.EXCEPTION
	)

	override fun write(logEntry: LogEntry) {
		val message = logEntry.message
		val exception = logEntry.exception
		val level = logEntry.level!!
		val scope = logEntry.context?.get("scope-name")

		val renderedString = renderPaddedMessage(exception, level, message, scope) ?: return
		// ERROR entries go straight to stderr. All other levels go through the shared terminal.
		when (logEntry.level) {
			Level.ERROR -> System.err.println(renderedString)
			else -> TerminalAccess.terminal.println(renderedString)
		}
	}

	/**
	 * Only stdout is flushed.
	 */
	override fun flush() {
		System.out.flush()
	}

	override fun close() {}

	companion object {
		private const val symbol = "\u276f "

		/**
		 * Renders a log message prefixed with the prompt symbol and styled by [level]; returns null for [Level.OFF].
		 */
		internal fun renderPaddedMessage(exception: Throwable?, level: Level, loggedMessage: String?, scope: String?): String? =
			TerminalAccess.terminal.run {
			// Falls back to the exception message, then to a placeholder. Continuation lines get a
			// tab so they stay indented under the entry.
			val message = (loggedMessage ?: exception?.message ?: "<no message>").replace("\n", "\n\t")
			val scopeText = scope?.let { scope -> theme.muted("[$scope] ") } ?: ""
				when (level) {
					Level.ERROR -> TextColors.red(symbol + scopeText + message) addException exception
					Level.WARN -> theme.warning(symbol + scopeText + message) addException exception
					Level.INFO -> symbol + scopeText + message addException exception
					Level.DEBUG -> symbol + scopeText + message addException exception
					// TRACE entries never include the exception.
					Level.TRACE -> TextStyles.dim(symbol + scopeText + message)
					// Returns null from renderPaddedMessage itself, which write treats as nothing
					// to print.
					Level.OFF -> return null
				}
			}.run(TerminalAccess.terminal::render)

		/**
		 * Adds only the exception and its top stack frame, e.g. "msg" + newline +
		 * "java.io.IOException: x @ Foo.bar(Foo.kt:3)". An exception with an empty stack trace
		 * is added without a frame.
		 */
		private infix fun String.addException(e: Throwable?) = this + e?.let { System.lineSeparator() + it + it.stackTrace.firstOrNull()?.let { frame -> " @ $frame" }.orEmpty() }.orEmpty()
	}
}
