/*
 * Checks that DiskCache.edit maps a key to one directory under the root, found again by a new
 * instance on the same root with its files kept, while another key gets another directory.
 */
package hydraulic.diskcache

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText

class DiskCacheTest {
    @Test
    fun `a key gets the same directory across runs`(@TempDir tmp: Path) {
        // edit returns whatever the block returns, here the directory it was given.
        val first = DiskCache(tmp).edit("Authorization request for x") { dir -> dir.resolve("auth.bin").writeText("1"); dir }
        // A new instance stands for a later run.
        DiskCache(tmp).edit("Authorization request for x") { dir ->
            assertEquals(first, dir)
            assertEquals("1", dir.resolve("auth.bin").readText())
        }
        assertNotEquals(first, DiskCache(tmp).edit("Authorization request for y") { it })
    }
}
