/*
 * Checks xxhash64 against fixed values for empty input and for abc, and that a file's fingerprint
 * equals the fingerprint of the same text as a string.
 */
package hydraulic.utils.grabbag

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText

class HashingTest {
    @Test
    fun `xxhash64 matches known vectors and file fingerprints match string ones`(@TempDir tmp: Path) {
        // toULong makes the hex unsigned; a negative Long would print with a minus sign.
        assertEquals("ef46db3751d8e999", xxhash64(ByteArray(0)).toULong().toString(16))
        assertEquals("44bc2cf5ad770999", "abc".toByteArray().xxhash64().toULong().toString(16))
        // At 300,000 one-byte characters against a 262,144-byte buffer, the streaming hash takes
        // at least two updates.
        val text = "x".repeat(300_000)  // longer than one read buffer
        val file = tmp.resolve("f").apply { writeText(text) }
        assertEquals(text.fingerprint(), file.fingerprint())
    }
}
