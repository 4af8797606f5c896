package hydraulic.shell.impl

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import org.tinylog.kotlin.Logger

/**
 * Copies the rest of this stream to [out] and returns the number of bytes copied. Neither stream is closed. File to
 * file copies go through the channels, everything else through a large buffer.
 */
internal fun InputStream.fasterTransferTo(out: OutputStream): Long {
    if (this is FileInputStream && out is FileOutputStream) {
        val src = channel
        var total = 0L
        // The transfer may move fewer bytes than asked for, so it loops. Transferring at an
        // explicit position does not advance the channel, so the position is advanced by hand.
        while (src.position() < src.size())
            total += src.transferTo(src.position(), src.size() - src.position(), out.channel).also { src.position(src.position() + it) }
        return total
    }
    // Neither stream is a file here, so the bytes are copied in 256 KiB chunks.
    return copyTo(out, 256 * 1024)
}

internal fun trace(message: () -> String) = Logger.trace(message)
