/*
 * Checks Machine's text form: each listed name parses and prints back unchanged, a Linux name
 * without a C library parses to the glibc machine, and malformed names are refused with the name
 * in the message.
 */
package dev.hydraulic.types.machines

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MachineTest {
    @Test
    fun `text form round trips and Linux machines carry the C library`() {
        for (text in listOf("mac.aarch64", "windows.amd64", "linux.amd64.glibc", "linux.aarch64.muslc"))
            assertEquals(text, Machine.parse(text).toString())
        val linux = Machine.parse("linux.amd64")
        assertTrue(linux is LinuxMachine)
        assertEquals(Machine.LINUX_AMD64, linux)
        assertEquals(linux, Machine.of(OperatingSystems.Linux, CPUArchitectures.AMD64))
        // The C library is part of equality, so the muslc machine differs from the glibc one.
        assertTrue(Machine.parse("linux.amd64.muslc") != linux)
        // Machine is Comparable; for these three the sorted order happens to match the order of
        // their text forms.
        assertEquals(listOf("linux.amd64.glibc", "mac.aarch64", "windows.amd64"),
            listOf(Machine.WINDOWS_AMD64, Machine.MACOS_AARCH64, linux).sorted().map { it.toString() })
    }

    @Test
    fun `bad names are refused`() {
        // Refused in turn: an unknown OS name, a missing CPU, an unknown CPU, a C library on
        // Windows, an unknown C library and a fourth part.
        for (bad in listOf("macos.amd64", "mac", "mac.sparc", "windows.amd64.glibc", "linux.amd64.uclibc", "linux.amd64.glibc.x")) {
            val e = assertThrows<IllegalArgumentException>(bad) { Machine.parse(bad) }
            assertTrue(e.message!!.contains(bad), e.message)
        }
    }
}
