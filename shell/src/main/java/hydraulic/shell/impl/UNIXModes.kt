package hydraulic.shell.impl

import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermission.GROUP_EXECUTE
import java.nio.file.attribute.PosixFilePermission.GROUP_READ
import java.nio.file.attribute.PosixFilePermission.GROUP_WRITE
import java.nio.file.attribute.PosixFilePermission.OTHERS_EXECUTE
import java.nio.file.attribute.PosixFilePermission.OTHERS_READ
import java.nio.file.attribute.PosixFilePermission.OTHERS_WRITE
import java.nio.file.attribute.PosixFilePermission.OWNER_EXECUTE
import java.nio.file.attribute.PosixFilePermission.OWNER_READ
import java.nio.file.attribute.PosixFilePermission.OWNER_WRITE

/** Conversions between POSIX permission sets and octal UNIX modes as stored in archives. */
internal object UNIXModes {
    /**
     * Each permission maps to its bit in the nine-bit rwxrwxrwx layout, e.g. OWNER_READ is octal
     * 400 and OTHERS_EXECUTE is octal 1.
     */
    private val bits = listOf(
        OWNER_READ to 0b100_000_000, OWNER_WRITE to 0b010_000_000, OWNER_EXECUTE to 0b001_000_000,
        GROUP_READ to 0b000_100_000, GROUP_WRITE to 0b000_010_000, GROUP_EXECUTE to 0b000_001_000,
        OTHERS_READ to 0b000_000_100, OTHERS_WRITE to 0b000_000_010, OTHERS_EXECUTE to 0b000_000_001,
    )

    /**
     * Example: OWNER_READ, OWNER_WRITE, GROUP_READ and OTHERS_READ sum to octal 644 (decimal 420);
     * an empty set gives 0.
     */
    fun getMode(perms: Set<PosixFilePermission>): Int = bits.sumOf { (perm, bit) -> if (perm in perms) bit else 0 }

    /** File type bits above 0777, as carried by tar and zip modes, are ignored. */
    fun convertOctalPermissions(mode: Int): Set<PosixFilePermission> =
        bits.filter { (_, bit) -> mode and bit != 0 }.mapTo(HashSet()) { it.first }

    /** Parses an octal mode such as "755". */
    fun convertOctalPermissions(mode: String): Set<PosixFilePermission> = convertOctalPermissions(Integer.parseInt(mode, 8))
}
