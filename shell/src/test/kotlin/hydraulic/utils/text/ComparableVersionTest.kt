/*
 * Checks that ComparableVersion sorts part by part as numbers: 10.9 before 10.13, and 11 before
 * 11.0.1.
 */
package hydraulic.utils.text

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ComparableVersionTest {
    @Test
    fun `versions order numerically`() {
        val sorted = listOf("11.0.1", "10.13", "10.9", "11").map { ComparableVersion(it) }.sorted().map { it.toString() }
        assertEquals(listOf("10.9", "10.13", "11", "11.0.1"), sorted)
    }
}
