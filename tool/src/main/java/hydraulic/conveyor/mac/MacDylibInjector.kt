package hydraulic.conveyor.mac

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path

/**
 * Adds a load command for the dylib at [dylibPath] (LC_LOAD_WEAK_DYLIB if [weak], else LC_LOAD_DYLIB) to every
 * slice of the thin or fat Mach-O file [exe], in place, using the padding after the existing load commands.
 * Must run before signing.
 */
fun injectMacDylib(exe: Path, dylibPath: String, weak: Boolean) = rewriteMachOSlices(exe) { slice ->
    val image = MachOSlice(slice)
    val name = dylibPath.toByteArray() + 0
    // A dylib_command: type, size, offset of the name, timestamp, current and compatibility versions (1.0.0), then
    // the name, padded to the image's pointer size.
    val size = alignUp(24 + name.size, if (image.is64) 8 else 4)
    // The name is stored with a trailing NUL, so the zero byte counts toward the size. For
    // example, a 20 byte path gives a 21 byte name, and a 64 bit slice gets alignUp(45, 8) = 48
    // bytes.
    val command = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(if (weak) LC_LOAD_WEAK_DYLIB else LC_LOAD_DYLIB).putInt(size).putInt(24).putInt(2)
        .putInt(0x10000).putInt(0x10000).put(name).array()
    // This throws if the header padding can't hold the command. Because that check comes before
    // any write, the slice is left unchanged on failure.
    image.addLoadCommand(command)
    image.bytes
}

private const val LC_LOAD_DYLIB = 0xc
private const val LC_LOAD_WEAK_DYLIB = 0x80000018.toInt()
