/*
 * Wraps another stream and XORs each byte read, through either read overload, with one fixed byte.
 */
package hydraulic.conveyor.mac

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import kotlin.experimental.xor

/**
 * Input stream that XORs every byte it reads with a fixed pattern.
 */
internal class XorInputStream(input: InputStream, private val pattern: Byte) : FilterInputStream(
    input
) {
    @Throws(IOException::class)
    override fun read(): Int {
        var read = `in`.read()
        // The sign-extended Int xor is masked to 0..255 so -1 still means end of stream. For
        // example, byte 0x10 with pattern 0xFF gives -17, and the mask turns that into 0xEF (239).
        if (read != -1) read = read xor pattern.toInt() and 0xFF

        return read
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val read = `in`.read(b, off, len)

        // Zero or -1 means no bytes were filled, so the buffer is left untouched.
        if (read <= 0) {
            return read
        }

        for (i in 0..<read)
            b[off + i] = b[off + i] xor pattern

        return read
    }
}
