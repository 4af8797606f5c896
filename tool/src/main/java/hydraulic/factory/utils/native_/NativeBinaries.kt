package hydraulic.factory.utils.native_

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path

// Reads just the headers of native binaries to find which CPU (and for ELF, which Unix) they are for.

private fun Path.header(size: Int): ByteBuffer = ByteBuffer.wrap(Files.newInputStream(this).use { it.readNBytes(size) })

/** The CPU an ELF binary (Linux/BSD executable or shared library) is for. */
fun Path.cpuArchitectureFromELF(): CPUArchitecture {
    val h = header(20)
    require(h.limit() == 20 && h.getInt(0) == 0x7F454C46) { "$this is not an ELF file" }
    h.order(if (h.get(5).toInt() == 2) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN)
    return when (h.getShort(18).toInt()) {
        62 -> CPUArchitectures.AMD64
        183 -> CPUArchitectures.AARCH64
        3 -> CPUArchitectures.X86
        else -> CPUArchitectures.UNKNOWN
    }
}

/** The Unix an ELF binary is for, from its OS/ABI byte: "linux", "freebsd", "netbsd", "openbsd", "solaris" or "unknown". */
fun Path.unixFlavorFromELF(): String {
    val h = header(8)
    require(h.limit() == 8 && h.getInt(0) == 0x7F454C46) { "$this is not an ELF file" }
    return when (h.get(7).toInt()) {
        // Most Linux binaries are marked System V (0) rather than Linux (3).
        0, 3 -> "linux"
        9 -> "freebsd"
        2 -> "netbsd"
        12 -> "openbsd"
        6 -> "solaris"
        else -> "unknown"
    }
}

/** The CPU a Windows PE file (EXE or DLL) is for. */
fun Path.cpuArchitectureFromPE(): CPUArchitecture {
    val bytes = Files.readAllBytes(this)
    val h = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    require(bytes.size > 0x40 && h.getShort(0) == 0x5A4D.toShort()) { "$this is not a PE file" }
    val pe = h.getInt(0x3C)
    require(pe >= 0 && pe + 6 <= bytes.size && h.getInt(pe) == 0x00004550) { "$this is not a PE file" }
    return when (h.getShort(pe + 4).toInt() and 0xFFFF) {
        0x8664 -> CPUArchitectures.AMD64
        0xAA64 -> CPUArchitectures.AARCH64
        0x14C -> CPUArchitectures.X86
        else -> CPUArchitectures.UNKNOWN
    }
}

/** The CPUs a Mach-O file is for: one for a thin binary, one per slice for a universal ("fat") one. */
fun Path.cpuArchitecturesFromMachO(): Set<CPUArchitecture> {
    val h = ByteBuffer.wrap(Files.readAllBytes(this))
    fun cpu(type: Int) = when (type) {
        0x01000007 -> CPUArchitectures.AMD64
        0x0100000C -> CPUArchitectures.AARCH64
        7 -> CPUArchitectures.X86
        else -> CPUArchitectures.UNKNOWN
    }
    require(h.limit() >= 8) { "$this is not a Mach-O file" }
    return when (val magic = h.getInt(0)) {
        0xCAFEBABE.toInt(), 0xCAFEBABF.toInt() -> {
            val entrySize = if (magic == 0xCAFEBABE.toInt()) 20 else 32
            (0 until h.getInt(4)).map { cpu(h.getInt(8 + it * entrySize)) }.toSet()
        }
        0xFEEDFACE.toInt(), 0xFEEDFACF.toInt() -> setOf(cpu(h.getInt(4)))
        0xCEFAEDFE.toInt(), 0xCFFAEDFE.toInt() -> setOf(cpu(h.order(ByteOrder.LITTLE_ENDIAN).getInt(4)))
        else -> throw IllegalArgumentException("$this is not a Mach-O file")
    }
}
