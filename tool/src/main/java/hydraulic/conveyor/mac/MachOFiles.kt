package hydraulic.conveyor.mac

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path

import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes

private const val FAT_MAGIC = 0xcafebabe.toInt()

/**
 * Replaces every thin Mach-O slice of [file] with what [transform] makes of it. A fat file keeps its slices in order,
 * each placed again at its alignment, so slices may change size. A thin file is rewritten whole.
 */
internal fun rewriteMachOSlices(file: Path, transform: (ByteArray) -> ByteArray) {
    val bytes = file.readBytes()
    val header = ByteBuffer.wrap(bytes)     // Fat headers are big-endian.
    // Anything shorter than 8 bytes, or without the fat magic, is treated as one thin image and
    // handed to transform whole.
    if (bytes.size < 8 || header.getInt(0) != FAT_MAGIC) {
        file.writeBytes(transform(bytes))
        return
    }
    val count = header.getInt(4)
    // After the 8 byte header, each fat_arch entry takes 20 bytes: CPU type, subtype, offset (+8),
    // size (+12) and alignment as a power of two (+16).
    val slices = (0 until count).map { i ->
        val at = 8 + 20 * i
        transform(bytes.copyOfRange(header.getInt(at + 8), header.getInt(at + 8) + header.getInt(at + 12)))
    }
    val offsets = ArrayList<Int>()
    var end = 8 + 20 * count
    // Slices are laid out in their original order, each at the next aligned offset after the
    // previous one, so the old offsets are not kept.
    for ((i, slice) in slices.withIndex()) {
        // The alignment is stored as an exponent. For example, 14 means 16384, so with a table
        // ending at 48 the first slice starts at 16384.
        offsets += alignUp(end, 1 shl header.getInt(8 + 20 * i + 16))
        end = offsets[i] + slice.size
    }
    val out = ByteArray(end)
    // The copied arch table keeps the CPU types and alignments, while offsets and sizes are
    // overwritten below.
    System.arraycopy(bytes, 0, out, 0, 8 + 20 * count)
    val outHeader = ByteBuffer.wrap(out)
    for ((i, slice) in slices.withIndex()) {
        outHeader.putInt(8 + 20 * i + 8, offsets[i]).putInt(8 + 20 * i + 12, slice.size)
        System.arraycopy(slice, 0, out, offsets[i], slice.size)
    }
    file.writeBytes(out)
}

/**
 * Rounds n up to a multiple of alignment, for example alignUp(45, 8) = 48. The alignment must be
 * positive.
 */
internal fun alignUp(n: Int, alignment: Int) = (n + alignment - 1) / alignment * alignment

/**
 * The header and load commands of one thin little-endian Mach-O image (32 or 64 bit), held in [bytes] for editing.
 */
internal class MachOSlice(val bytes: ByteArray) {
    val buf: ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    /**
     * Only little-endian magics are accepted, so a big-endian slice throws.
     */
    val is64: Boolean = when (buf.getInt(0)) {
        0xfeedfacf.toInt() -> true
        0xfeedface.toInt() -> false
        else -> throw IllegalArgumentException("Not a little-endian Mach-O image")
    }
    val cpuType: Int get() = buf.getInt(4)
    val fileType: Int get() = buf.getInt(12)
    private val headerSize = if (is64) 32 else 28

    /** The offsets of the load commands, in order. */
    val loadCommands: List<Int>
        get() {
            val result = ArrayList<Int>()
            var at = headerSize
            // Offset 16 holds the command count. Each command's size at offset 4 gives the start
            // of the next one.
            repeat(buf.getInt(16)) {
                result += at
                at += buf.getInt(at + 4)
            }
            return result
        }

    fun command(type: Int): Int? = loadCommands.firstOrNull { buf.getInt(it) == type }

    /** The offset of the load command of the segment called [name]. */
    fun segment(name: String): Int? = loadCommands.firstOrNull {
        buf.getInt(it) == (if (is64) LC_SEGMENT_64 else LC_SEGMENT) &&
            String(bytes, it + 8, 16, Charsets.US_ASCII).trimEnd('\u0000') == name
    }

    // Segment command fields: 64 bit segments hold them as 64 bit numbers.
    fun segmentFileOffset(seg: Int): Long = if (is64) buf.getLong(seg + 40) else buf.getInt(seg + 32).toUInt().toLong()
    fun segmentFileSize(seg: Int): Long = if (is64) buf.getLong(seg + 48) else buf.getInt(seg + 36).toUInt().toLong()
    fun setSegmentSizes(seg: Int, fileSize: Long, vmSize: Long) {
        // In a segment command, vmsize comes before fileoff and filesize: at 32 and 48 in 64 bit
        // images, and at 28 and 36 in 32 bit ones.
        if (is64) buf.putLong(seg + 48, fileSize).putLong(seg + 32, vmSize)
        else buf.putInt(seg + 36, fileSize.toInt()).putInt(seg + 28, vmSize.toInt())
    }

    /**
     * Appends [command] to the load commands. It must fit in the padding between the load commands and the first
     * section's contents.
     */
    fun addLoadCommand(command: ByteArray) {
        // Offset 20 holds the total size of the load commands, so the new command goes right after
        // them.
        val commandsEnd = headerSize + buf.getInt(20)
        // The content that follows the load commands starts at the lowest non-zero section or segment file offset.
        var contentStart = bytes.size.toLong()
        for (cmd in loadCommands) {
            if (buf.getInt(cmd) != LC_SEGMENT && buf.getInt(cmd) != LC_SEGMENT_64) continue
            // Zero offsets are skipped because the segment that maps the header itself starts at
            // offset 0 and would otherwise leave no room.
            if (segmentFileOffset(cmd) > 0) contentStart = minOf(contentStart, segmentFileOffset(cmd))
            val sections = buf.getInt(cmd + if (is64) 64 else 48)
            for (i in 0 until sections) {
                // Section headers follow the segment command. In 64 bit images they are 80 bytes
                // each from offset 72, with the file offset at 48. In 32 bit images they are 68
                // bytes each from offset 56, with the file offset at 40.
                val offset = buf.getInt(cmd + (if (is64) 72 + 80 * i + 48 else 56 + 68 * i + 40)).toLong()
                if (offset > 0) contentStart = minOf(contentStart, offset)
            }
        }
        check(commandsEnd + command.size <= contentStart) {
            "No room for another load command in the Mach-O header (${contentStart - commandsEnd} bytes free, ${command.size} needed)"
        }
        System.arraycopy(command, 0, bytes, commandsEnd, command.size)
        // Both the count and the total size must grow, or loadCommands and loaders would not see
        // the new command.
        buf.putInt(16, buf.getInt(16) + 1).putInt(20, buf.getInt(20) + command.size)
    }

    companion object {
        const val LC_SEGMENT = 0x1
        const val LC_SEGMENT_64 = 0x19
        const val LC_CODE_SIGNATURE = 0x1d
        const val MH_EXECUTE = 2
    }
}
