/*
 * Checks that DownloadPageGenerator returns one rendered page per language, keyed by language
 * code. One test uses the built-in template and the other a download.html file in a template
 * directory. The params helper builds DownloadPageParams whose download URLs come from the
 * platform keys passed in.
 */
package hydraulic.conveyor.tasks

import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Files
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DownloadPageGeneratorTest {
    private fun params(vararg downloads: String, languages: List<String> = listOf("en")) = DownloadPageParams(
        "Foo <Bar>", "1.2", downloads.associateWith { DownloadPageParams.Download("https://example.com/$it.bin") },
        null, 0, languages, URI("https://example.com/"), "generator"
    )

    @Test
    fun builtInTemplateShowsOnlyTheOfferedDownloads() {
        val pages = DownloadPageGenerator(null).generate(params("debian", "macAmd64"))
        val page = pages.getValue("en")
        // The angle brackets in the app name come out HTML-escaped.
        assertTrue("Foo &lt;Bar&gt;" in page)
        assertTrue("https://example.com/macAmd64.bin" in page)
        assertTrue("sudo apt install ./debian.bin" in page)
        assertFalse("Windows" in page)
        // No unexpanded template tag is left in the page.
        assertFalse("{{" in page)
    }

    @Test
    fun customTemplateSectionsAndErrors() {
        val dir = Files.createTempDirectory("template")
        // {{#x}} renders its body when x holds and {{^x}} when it does not. With only macAmd64
        // offered, hasMac holds while macAarch64 and hasWindows do not, giving "en:mac, no
        // windows".
        dir.resolve("download.html").writeText("{{lang}}:{{#hasMac}}mac{{#macAarch64}}-arm{{/macAarch64}}{{/hasMac}}{{^hasWindows}}, no windows{{/hasWindows}}")
        val pages = DownloadPageGenerator(dir).generate(params("macAmd64", languages = listOf("en", "de")))
        assertEquals(mapOf("en" to "en:mac, no windows", "de" to "de:mac, no windows"), pages)

        dir.resolve("download.html").writeText("{{nope}}")
        // A tag the generator doesn't know makes generate throw UserError.
        assertThrows<UserError> { DownloadPageGenerator(dir).generate(params()) }
    }
}
