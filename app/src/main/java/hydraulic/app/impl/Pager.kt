/*
 * Shows text produced by a caller's block in a less-style pager on the system terminal. The block
 * writes into a pipe on a background thread while Less reads from the other end. Lines are cut
 * instead of wrapped unless wrapLines is set, and showLineNumbers adds line numbers.
 */
package hydraulic.app.impl

import java.io.BufferedWriter
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.nio.file.Path

import kotlin.concurrent.thread

import org.jline.builtins.Less
import org.jline.builtins.Options
import org.jline.builtins.Source
import org.jline.terminal.TerminalBuilder

fun pager(fileName: String = "File", startAtEnd: Boolean = false, showLineNumbers: Boolean = false,
          wrapLines: Boolean = false, block: (BufferedWriter) -> Unit) {
    // Use the system's terminal
    TerminalBuilder.builder().build().use { terminal ->
        // The block writes into one end of the pipe on its own thread while less reads from the other end.
        val stream = PipedOutputStream()

        // Connected before the writer thread starts, so every write has a reader attached.
        val pipedInputStream = PipedInputStream(stream)
        thread(name = "Pager thread") {
            // use closes the writer when the block returns or throws, which ends the input that
            // Less sees.
            stream.writer(terminal.encoding()).buffered().use { writer ->
                block(writer)
            }
        }
        val options = Options.compile(Less.usage()).parse(listOfNotNull(
                if (!wrapLines) "-S" else null,
                if (showLineNumbers) "-N" else null))

        val editor = Less(terminal, Path.of("."), options)
        editor.run(mutableListOf<Source>(object : Source {
            override fun getName() = fileName

            override fun read(): InputStream = pipedInputStream

            // Null because the line count is not known in advance.
            override fun lines(): Long? = null
        }))
    }
}
