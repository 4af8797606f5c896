/*
 * Checks that the message of a failed Path.assertExists is the path, an en dash and the reason,
 * and that a directory listing joins it only once the exception's allowed parents include that
 * directory.
 */
package hydraulic.utils.error

import hydraulic.kotlin.utils.assertExists
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories

class ExtendedNoSuchFileExceptionTest {
    @Test
    fun `directory contents reach the message only inside allowed directories`(@TempDir tmp: Path) {
        tmp.resolve("secret-dir").createDirectories()
        // The missing parent directory sits in tmp next to secret-dir, the only entry there.
        val e = assertThrows<ExtendedNoSuchFileException> { tmp.resolve("missing/file").assertExists("needed") }
        assertEquals("${tmp.resolve("missing/file")} – needed", e.message)
        e.parentsInWhichContentsLoggingIsOK = setOf(tmp)
        // The same exception now shows tmp's contents, so its message is built each time it is
        // read.
        assertTrue(e.message.contains("secret-dir/"), e.message)
    }
}
