/*
 * Keeps one zip fragment in a file. Writes go through one output stream that closeForWriting
 * closes once, and getInputStream reopens the file for reading. close ends writing if needed, then
 * deletes the file even if that close throws.
 */
package hydraulic.shell.impl

import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import org.apache.commons.compress.parallel.ScatterGatherBackingStore

/** Holds one zip fragment in the file [target], which is deleted on close. */
internal class NIOScatterGatherBackingStore(private val target: Path) : ScatterGatherBackingStore {
    /**
     * An existing file at target is emptied rather than appended to.
     */
    private val out: OutputStream = Files.newOutputStream(target, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
    private var closed = false

    override fun writeOut(data: ByteArray, offset: Int, length: Int) = out.write(data, offset, length)

    override fun closeForWriting() {
        // The flag makes repeat calls, including the one from close, do nothing.
        if (!closed) {
            out.close()
            closed = true
        }
    }

    override fun getInputStream(): InputStream = Files.newInputStream(target)

    override fun close() {
        try {
            closeForWriting()
        } finally {
            Files.deleteIfExists(target)
        }
    }
}
