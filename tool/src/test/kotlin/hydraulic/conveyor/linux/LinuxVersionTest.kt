/*
 * Checks LinuxPackageContentsBuilder.isVersionStringOK on lists of accepted and rejected strings.
 * It compares the filtered lists, so a failure shows every misjudged string at once.
 */
package hydraulic.conveyor.linux

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LinuxVersionTest {
    @Test
    fun versionStringRules() {
        val ok = listOf("1", "1.2.3", "1.2-3", "2.0~beta1+dfsg", "10.0a-1ubuntu2")
        val bad = listOf("0.0", "v1.0", "1.2-", "1.2-3-4", "1_2", "-1", "")
        assertEquals(ok, ok.filter { LinuxPackageContentsBuilder.isVersionStringOK(it) })
        assertEquals(listOf<String>(), bad.filter { LinuxPackageContentsBuilder.isVersionStringOK(it) })
    }
}
