package hydraulic.conveyor.win

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

import net.jsign.pe.PEFile
import net.jsign.pe.Section

val PEFile.rsrc get() = sections.single { it.name == ".rsrc" }.apply {
    // The section is loaded into one ByteBuffer, whose capacity is an Int.
    check(sizeOfRawData < Int.MAX_VALUE)
}

internal fun loadSection(section: Section, fromFile: FileChannel) = ByteBuffer.allocate(section.sizeOfRawData.toInt()).order(ByteOrder.LITTLE_ENDIAN).also {
    fromFile.read(it, section.pointerToRawData)
    // Flip leaves position 0 and limit at the bytes actually read, which can be fewer than the
    // section size.
    it.flip()
}
