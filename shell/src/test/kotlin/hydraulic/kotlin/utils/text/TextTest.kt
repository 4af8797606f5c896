/*
 * Checks the casing helpers, brace expansion and quoted splitting, calling each in both extension
 * and plain-function form where both are shown.
 */
package hydraulic.kotlin.utils.text

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TextTest {
    @Test
    fun `casing conversions keep acronyms and digits with their words`() {
        assertEquals("timestamping-server", "timestampingServer".toKebabCase())
        assertEquals("base-url", "baseURL".toKebabCase())
        assertEquals("url-base", toKebabCase("URLBase"))
        // A run of digits stays with the letters before it, so sha256 is one word.
        assertEquals("sha256-sum", "sha256Sum".toKebabCase())
        assertEquals("XML Parse", withSpacesBetweenRunTogetherWords("XMLParse"))
        // The kebab words become PascalCase, which the spacing step then splits back at each
        // capital.
        assertEquals("My Cool Project", fromKebabCaseTo("my-cool-project", CasingStyle.PASCAL_CASE).withSpacesBetweenRunTogetherWords())
    }

    @Test
    fun `brace expansion nests and keeps order`() {
        assertEquals(
            listOf("AppleRootCA-G2.cer", "AppleRootCA-G3.cer", "AppleIncRootCertificate.cer", "AppleComputerRootCertificate.cer"),
            braceExpandToSequence("Apple{RootCA-G{2,3},{Inc,Computer}RootCertificate}.cer").toList())
        // A brace group without a comma, like {x}, stays literal text, and the later group varies
        // fastest.
        assertEquals(listOf("{x}a1", "{x}a2", "{x}b1", "{x}b2"), braceExpandToSequence("{x}{a,b}{1,2}").toList())
    }

    @Test
    fun `quoted splitting groups quoted words and reports the quote`() {
        // Runs of spaces separate words, either quote kind groups a word, '' gives an empty word,
        // and a quote of the other kind stays inside.
        assertEquals(listOf("cp", "a b", "it's", "", "x\"y"), """ cp  "a b" "it's" '' 'x"y' """.splitQuoted())
        // The transform gets each word paired with its quote character, or null when the word was
        // unquoted.
        assertEquals(listOf("~:null", "~/x:\""), "~ \"~/x\"".splitQuoted { "${it.first}:${it.second}" })
        assertThrows<IllegalArgumentException> { "echo 'oops".splitQuoted() }
    }
}
