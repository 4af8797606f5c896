/*
 * Reports the ELF content type when a file's first four bytes, read big-endian, equal the fixed
 * signature; otherwise returns null.
 */
package hydraulic.shell.impl

import java.io.DataInputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.spi.FileTypeDetector

class ELFDetector : FileTypeDetector() {
    override fun probeContentType(path: Path): String? =
        try {
            val magic =
                DataInputStream(Files.newInputStream(path)).use { dis ->
                    dis.readInt().toLong() and 0xffffffffL
                }
            when (magic) {
                0x7f454c46L -> "application/x-elf"
                else -> null
            }
        } catch (e: IOException) {
            // Files shorter than four bytes also end here, because readInt throws EOFException.
            null
        }
}
